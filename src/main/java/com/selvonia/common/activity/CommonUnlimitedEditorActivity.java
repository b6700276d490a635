/*
 * A key-by-key text entry screen whose key set comes from the CommonLimitedProvider passed in the
 * launching intent. assembleKeyboardView asks the provider for the labels allowed at the next
 * position and lays them out as rows of equal-width buttons, columnNum per row. A key tap appends
 * its label, counts it in keyLength, then asks the provider whether input is complete and whether
 * the key set changed, rebuilding the grid if so. Delete removes the last character and runs the
 * same change check. Save and completion both return the text under "resultValue" with
 * Constant.SUCCESS.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.common.component.CommonLimitedProvider;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.util.ArrayList;
import java.util.List;

public class CommonUnlimitedEditorActivity extends Activity {
	
	public static final String DATA_PROVIDER="provider";
	public static final String INIT_DATA_LIST_INFO="initDataLstInfo";
	
	private EditText commonEditor;
	
	private LinearLayout commonLimitedEdModular;
	
	private CommonUnlimitedEditorActivity myActivity;
	
	/**
	 * Labels of the grid now shown; a button's tag is its index into this list, so the list is
	 * replaced only after the old buttons are removed.
	 */
	private List<CharSequence> keysLst=new ArrayList<CharSequence>();
	
	/**
	 * Key presses minus deletions; keyLength+1 is the position the next key will fill.
	 */
	private int keyLength=0;
	
	/**
	 * Default only; onCreate replaces it with the provider's value.
	 */
	private int columnNum=6;
	
	private CommonLimitedProvider provider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity=this;
		/*获取参数信息*/
		final Intent intent=getIntent();
		// The launching intent must carry a CommonLimitedProvider under DATA_PROVIDER, because the
		// next line reads it at once.
		provider=(CommonLimitedProvider) intent.getSerializableExtra(DATA_PROVIDER);
		columnNum=provider.getColumnNum();
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_limited_editor);
		/*页面初始化*/
		commonLimitedEdModular=(LinearLayout) findViewById(R.id.common_limited_editor_modular);
		commonEditor=(EditText) findViewById(R.id.common_editor);
		TitleView mTitle=(TitleView) findViewById(R.id.title);
		mTitle.setTitle("");
		mTitle.setLeftButton("返回", new TitleView.OnLeftButtonClickListener(){

			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
			
		});
		mTitle.setRightButton("保存", new TitleView.OnRightButtonClickListener(){

			@Override
			public void onClick(View button) {
				// With empty text Save does nothing and the screen stays open.
				if(!"".equals(commonEditor.getText().toString())){
					Intent intent=new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("resultValue", commonEditor.getText().toString());
					intent.putExtras(bundle);
					setResult(Constant.SUCCESS, intent);
					myActivity.finish();
				}
			}
			
		});
		TextView deleteBtn=(TextView) findViewById(R.id.delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(commonEditor.length()>0){
					commonEditor.getEditableText().delete(commonEditor.length()-1, commonEditor.length());
					keyLength--;
					// Passes keyLength+1, the same next-key position assembleKeyboardView uses.
					// The grid is rebuilt only when the provider reports a change.
					if (provider.contentChanged(keyLength+1, commonEditor.getText().toString())){
						commonLimitedEdModular.removeAllViews();
						assembleKeyboardView();
					}
				}
			}
			
		});
		assembleKeyboardView();
	}
	
	private void assembleKeyboardView(){
		// Example: after two key presses the provider is asked for the keys of position 3, given
		// the current text.
		keysLst=provider.getDataInfos(keyLength+1, commonEditor.getText().toString());
		LinearLayout lineLL=null;
		RelativeLayout.LayoutParams commonLimitedModularLP=null;
		LinearLayout.LayoutParams lineLLLP=null;
		LinearLayout.LayoutParams buttonLP=null;
		for(int index=0;index<keysLst.size();index++){
			Button button=new Button(myActivity);
			// An empty label still fills its grid cell, as INVISIBLE keeps layout space, so later
			// keys stay in their columns.
			if("".equals(keysLst.get(index))){
				button.setVisibility(View.INVISIBLE);
			}else{
				button.setText(keysLst.get(index));
				button.setBackgroundResource(R.drawable.button_light_gray_blue);
				button.setTag(index);
				button.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int keyIndex=Integer.parseInt(v.getTag().toString());
						commonEditor.getEditableText().append(keysLst.get(keyIndex));
						keyLength++;
						// finish() does not return, so the contentChanged check below still runs
						// after a completed input.
						if(provider.isFinish(keyLength, commonEditor.getText().toString())){
							Intent intent=new Intent();
							Bundle bundle=new Bundle();
							bundle.putString("resultValue", commonEditor.getText().toString());
							intent.putExtras(bundle);
							setResult(Constant.SUCCESS, intent);
							myActivity.finish();
						}
						if(provider.contentChanged(keyLength, commonEditor.getText().toString())){
							commonLimitedEdModular.removeAllViews();
							assembleKeyboardView();
						}
					}
					
				});
			}
			// A new row starts at each multiple of columnNum; with 6 columns, indices 0, 6 and 12
			// open rows, so 14 keys make three rows. columnNum must be above zero or the modulo
			// throws.
			if(index%columnNum==0){
				lineLL=new LinearLayout(myActivity);
				lineLL.setOrientation(LinearLayout.HORIZONTAL);
				lineLL.setPadding(2, 0, 2, 0);
				commonLimitedEdModular.addView(lineLL);
				// The params exist only after addView, which gives the child
				// LinearLayout.LayoutParams from the parent container.
				lineLLLP=(LinearLayout.LayoutParams)lineLL.getLayoutParams();
				lineLLLP.width=ViewGroup.LayoutParams.MATCH_PARENT;
				lineLLLP.height=ViewGroup.LayoutParams.WRAP_CONTENT;
				// Only the first row gets a top margin; every row gets a bottom margin of 5.
				if(index==0){
					lineLLLP.topMargin=5;
				}
				lineLLLP.bottomMargin=5;
			}
			lineLL.addView(button);
			// Weight 1 with width 0 splits the row evenly between its buttons; with 14 keys in 6
			// columns the two buttons of the last row each take half the width.
			buttonLP=(LinearLayout.LayoutParams)button.getLayoutParams();
			buttonLP.weight=1;
			buttonLP.width=0;
			// Every button but index 0 gets a 2-pixel left margin.
			if(index!=0){
				buttonLP.leftMargin=2;
			}
		}
		commonLimitedModularLP=(RelativeLayout.LayoutParams)commonLimitedEdModular.getLayoutParams();
		// Setting the container's own params again makes it request a new layout pass for the
		// rebuilt rows.
		commonLimitedEdModular.setLayoutParams(commonLimitedModularLP);
	}
	
	/**
	 * Replaces the provider used by later rebuilds; onCreate still sets it from the intent.
	 */
	public void setProvider(CommonLimitedProvider provider) {
		this.provider = provider;
	}
	
}
