/*
 * A selection panel that fills up to nine predeclared buttons, with ids status_1 to status_9, from
 * two parallel intent arrays: commonSelectorLst gives labels and commonSelectorDicLst gives
 * values. Tapping a button returns its value under "selectedValue" with RESULT_OK, and the button
 * whose value equals defaultValue is shown highlighted. The title's right button and the cover
 * view close the panel without a result, using a fade transition.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;

public class DropDownActivity extends Activity {

	private DropDownActivity mActivity;
	private TitleView titleView;
	private int maxSize=9;
	private String selectedValue="all";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_drop_down);
		final Intent intent=getIntent();
		titleView=(TitleView) findViewById(R.id.title);
		// The "title" extra is a string resource id; 0 means keep the default title.
		if(intent.getIntExtra("title", 0)!=0){
			titleView.setTitle(this.getResources().getString(intent.getIntExtra("title", 0)));
		}
		// defaultValue must be present, since equals is called on it for each shown button.
		selectedValue=intent.getStringExtra("defaultValue");
		final String[] statusDicLst=intent.getStringArrayExtra("commonSelectorDicLst");
		final String[] commonLst=intent.getStringArrayExtra("commonSelectorLst");
		for(int i=0;i<maxSize;i++){
			final String buttonId="status_"+(i+1);
			// Looks up the id by name, so a layout with fewer than nine such buttons just skips
			// the missing ones.
			if(findViewById(this.getResources().getIdentifier(buttonId, "id", this.getPackageName()))!=null){
				Button button=(Button) findViewById(this.getResources().getIdentifier(buttonId, "id", this.getPackageName()));
				// Buttons past the label count are hidden; commonSelectorDicLst must be at least
				// as long as commonSelectorLst.
				if(i<commonLst.length){
					button.setText(commonLst[i]);
					button.setTag(statusDicLst[i]);
					button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent=new Intent();
							if(v.getTag()!=null){
								intent.putExtra("selectedValue", v.getTag().toString());
							}
							mActivity.setResult(RESULT_OK, intent);
							mActivity.finish();
						}
					});
					if(selectedValue.equals(statusDicLst[i])){
						button.setTextColor(Color.WHITE);
						button.setBackgroundResource(R.drawable.radius_border_blue_solid);
					}
				}else{
					button.setVisibility(View.INVISIBLE);
				}
			}
		}
		titleView.setRightButton("收起", new TitleView.OnRightButtonClickListener(){

			@Override
			public void onClick(View button) {
				mActivity.finish();
				// Called right after finish() to set the exit animation.
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
			
		});
		View coverV=findViewById(R.id.cover);
		coverV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.finish();
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		});
		// Set last, which still works because the listeners above only run after onCreate returns.
		mActivity=this;
	}

}
