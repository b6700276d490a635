/*
 * Lets the user pick one of four insurance kinds from a single-choice list and submits the choice
 * to a server. Tapping a row stores the matching code from selectorDicLst in type and highlights
 * that row. The button starts a worker thread running CreateInsuranceProcessor, which sends userId
 * and type over HTTP and packs the outcome into a message. MyHandler receives that message, shows
 * a toast with the result and closes the activity on success.
 */
package com.selvonia.insurance.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.component.TextSelectedAbleItemLstAdapter;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InsurancePurchaseWizardActivity extends Activity {
	
	private InsurancePurchaseWizardActivity myActivity;
	
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

	private TextSelectedAbleItemLstAdapter listAdapter;
	
	private MyHandler myHandler;
	
	/**
	 * Message code shared by CreateInsuranceProcessor and MyHandler to tag the creation result.
	 */
	private static final int CREATE_INSURANCE = 2;
	
	private String userId;
	
	/**
	 * Code sent to the server; it stays 0, the first option's code, if the user presses next
	 * without tapping a row.
	 */
	private String type = "0";
	
	private String[] selectorLst = {"新车出单", "过户只出商业险车辆", "转保", "继保"};
	
	/**
	 * Codes parallel to selectorLst by index, so both arrays must keep the same length and order.
	 */
	private String[] selectorDicLst = {"0", "1", "2", "3"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = this;
		myHandler = new MyHandler(myActivity);
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// If no userId is stored this is null, and StringBuffer.append then writes the text null
		// into the URL.
		userId = sp.getString("userId", null);
				
		// Must be called before setContentView, since Android rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst_btn);
		assembleSelectorInfos(selectorLst);
		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle("请选择您要投保的种类");
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener(){
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
			
		});
		
		listAdapter = new TextSelectedAbleItemLstAdapter(this, datas); 
		ListView commonInfoLst = (ListView) findViewById(R.id.common_lst);
		commonInfoLst.setAdapter(listAdapter);
		commonInfoLst.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes selectorDicLst directly; for example, tapping the
						// third row sets type to 2.
						type = selectorDicLst[position];
						listAdapter.setSelectedIndex(position);
						listAdapter.notifyDataSetChanged();
					}
				}
				);
		Button createInsuranceBtn = (Button) findViewById(R.id.common_todo_btn);
		createInsuranceBtn.setText(R.string.next);
		createInsuranceBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// Network work runs off the main thread, and its result comes back through
            	// myHandler.
            	new Thread(new CreateInsuranceProcessor()).start();
            }
        });
	}
	
	private class CreateInsuranceProcessor implements Runnable {

		@Override
		public void run() {
			Bundle bundle = new Bundle();
			Message msg = myHandler.obtainMessage();
			msg.what = CREATE_INSURANCE;
			// The same bundle is attached now and filled below, so the message carries whatever
			// the branches put into it.
			msg.setData(bundle);
			StringBuffer url = new StringBuffer();
			url.append("http://203.0.113.10/doCreateInsurance.action?userId=").append(userId);
			url.append("&type=").append(type);
			try {
				HTTPostman postman = new HTTPostman(url.toString());;
				HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();
				// On success the server's JSON data must hold isSuccess and message; a missing key
				// throws JSONException, which is handled below.
				if(baseRtnMessage.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMessage.getData();
					bundle.putBoolean("isSuccess", jsnObj.getBoolean("isSuccess"));
					bundle.putString("resultMessage", jsnObj.getString("message"));
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (JSONException e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			// Sent on every path, so the handler gets a result for each button press.
			myHandler.sendMessage(msg);
		}
		
	}
	
	private void assembleSelectorInfos(String[] selectorLst) {
		for(String selectorInfo : selectorLst) {
			Map<String, String> _item = new HashMap<String, String>();
			_item.put("selectorTxt",selectorInfo);
			datas.add(_item);
		}
	}
	
	private static class MyHandler extends Handler {
		
		/**
		 * A weak reference, so that a queued message does not keep a finished activity alive.
		 */
		private WeakReference<InsurancePurchaseWizardActivity> rf;

		public MyHandler(InsurancePurchaseWizardActivity insurancePurchaseWizardActivity) {
			 rf = new WeakReference<InsurancePurchaseWizardActivity>(
					 insurancePurchaseWizardActivity
		             );
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case CREATE_INSURANCE:
				// A false or missing isSuccess shows the server's or the parsing error message
				// instead.
				if(bundle.getBoolean("isSuccess")) {
					Toast.makeText(rf.get().myActivity, 
					"恭喜！申请保险成功, 我们的客户人员会尽快联系您, 请保持手机通畅",Toast.LENGTH_SHORT).show();
					rf.get().finish();
				} else {
					Toast.makeText(rf.get().myActivity, 
							bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
				}
        	default:
				break;
			}
		}
		
	}
	
}
