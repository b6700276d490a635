/*
 * Shows four credit profile fields as a list, of which monthly earnings and self-drive can be
 * picked from fixed option lists and submitted. onCreate reads userId from the "userInfo"
 * preferences, builds the rows, and starts ManagementCreditInfoScout on a worker thread to load
 * all four values. A picked value comes back through onActivityResult, is stored in its field, and
 * the rows are rebuilt. The submit button runs ManagementCreditInfoProcessor, and both workers
 * post to MyHandler, which rebuilds the list or shows a toast on the main thread.
 */
package com.selvonia.auth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.selvonia.common.activity.CommonSimpleSelectorActivity;
import com.selvonia.common.component.TextNextItemLstAdapter;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementCreditInfoAuthActivity extends Activity {

	/**
	 * Request codes for the two selectors; they do not match the row positions, since the earnings
	 * row is position 2 and the self-drive row position 3.
	 */
	private static final int SELF_DRIVE = 2;
	private static final int MONTH_EARNING = 3;
    
	/**
	 * Message what codes that MyHandler uses to tell a load from a submit result.
	 */
	private static final int QUERY_MANAGEMENT_CREDIT_INFO=1;
	private static final int UPDATE_MANAGEMENT_CREDIT_INFO=2;
	
	private ManagementCreditInfoAuthActivity myActivity;
	private TextNextItemLstAdapter listAdapter;
	private MyHandler myHandler;

	/**
	 * selfDrive and monthEarning stay null until loaded or picked and are sent only when non-null;
	 * usedRunLine and truckType are set only by the load and are display-only.
	 */
	private String selfDrive;
	private String monthEarning;
	private String usedRunLine;
	private String truckType;
	private String userId;
	
	/**
	 * One map per row with an "lbTxt" label and an "infoTxt" value; notNextLst holds the positions
	 * of rows that cannot be edited.
	 */
	private List<Map<String,String>> datas = new ArrayList<Map<String, String>>();
	private Set<Integer> notNextLst = new HashSet<Integer>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = ManagementCreditInfoAuthActivity.this;
		myHandler = new MyHandler(myActivity);
		
		SharedPreferences preferences = myActivity.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		userId = preferences.getString("userId", null);

		assembleLstDatas();

		myActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst_btn);
		// title
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("基础信息");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		
		// listView
		ListView listView = (ListView) findViewById(R.id.common_lst);
		listAdapter = new TextNextItemLstAdapter(myActivity, datas,
				notNextLst);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow assembleLstDatas: 2 is monthly earnings and 3 is self-drive;
				// taps on rows 0 and 1 do nothing.
				switch (position) {
				case 2:
					processMonthEarning();
					break;
				case 3:
					processSelfDrive();
					break;
				}
			}

		});

		// button
		Button updateBtn = (Button) findViewById(R.id.common_todo_btn);
		updateBtn.setText("提交信息");
		// Submits only if at least one of the two editable fields is non-null, whether from a pick
		// or from the load.
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果做了修改，则调用updateProcessor
				if(selfDrive!=null||monthEarning!=null){
					new Thread(new ManagementCreditInfoProcessor()).start();
				}
			}
		});
		
		// Started after listAdapter is set, since the handler's query branch calls
		// notifyDataSetChanged on it.
		new Thread(new ManagementCreditInfoScout()).start();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than Constant.SUCCESS leave the fields as they were.
		if(resultCode==Constant.SUCCESS){
			switch(requestCode){
			case SELF_DRIVE:
				selfDrive = data.getStringExtra("resultValue");
				break;
			case MONTH_EARNING:
				monthEarning = data.getStringExtra("resultValue");
				break;
			}

			assembleLstDatas();
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private void processSelfDrive(){
		Intent intent = new Intent();

		// Preselects the current answer: selfDrive "否" gives selectedValue 1; with no match no
		// selectedValue extra is put.
		String[] selfDriveLst = { "是", "否" };

		for (int i = 0; i < selfDriveLst.length; i++) {
			if (selfDriveLst[i].equals(selfDrive)) {
				intent.putExtra("selectedValue", i);
			}
		}
		intent.putExtra("commonSelectorLst", selfDriveLst);
		intent.putExtra("commonSelectorDicLst", selfDriveLst);
		intent.putExtra("title","您是否为自驾");
		intent.setClass(myActivity, CommonSimpleSelectorActivity.class);

		myActivity.startActivityForResult(intent, SELF_DRIVE);
	}
	
	private void processMonthEarning(){
		Intent intent = new Intent();

		String[] familyMonthEarningLst = { "3000 元以下", "3000 元 - 5000 元",
				"5000 元 -8000 元", "8000 元 -12000 元", "12000 元 -15000 元",
				"15000 元以上" };
		// If monthEarning is "5000 元 -8000 元" the loop puts selectedValue 2; the stored string
		// must equal an option exactly to be preselected.
		for (int i = 0; i < familyMonthEarningLst.length; i++) {
			if (familyMonthEarningLst[i].equals(monthEarning)) {
				intent.putExtra("selectedValue", i);
			}
		}

		// The same array is passed as both the shown list and the dictionary list.
		intent.putExtra("commonSelectorLst", familyMonthEarningLst);
		intent.putExtra("commonSelectorDicLst", familyMonthEarningLst);
		intent.putExtra("title","选择您的月收入");
		intent.setClass(myActivity, CommonSimpleSelectorActivity.class);

		myActivity.startActivityForResult(intent, MONTH_EARNING);
	}
	
	/**
	 * Refills the list objects given to the adapter in onCreate; rows 0 and 1 are marked not
	 * editable, and rows 2 and 3 are editable and must stay at the positions the click switch
	 * uses.
	 */
	private void assembleLstDatas() {
		datas.clear();
		notNextLst.clear();

		Map<String,String> dt;
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "常跑线路");
		dt.put("infoTxt", usedRunLine);
		datas.add(dt);
		notNextLst.add(datas.size()-1);
		
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "车型");
		dt.put("infoTxt", truckType);
		datas.add(dt);
		notNextLst.add(datas.size()-1);
		
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "月收入");
		dt.put("infoTxt", monthEarning);
		datas.add(dt);
		
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "是否自驾");
		dt.put("infoTxt", selfDrive);
		datas.add(dt);
	}
	

	private class ManagementCreditInfoScout implements Runnable{

		@Override
		public void run() {
			// The message is sent on every path, so the list is rebuilt on the main thread after
			// each attempt with whichever fields were loaded.
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = QUERY_MANAGEMENT_CREDIT_INFO;
			msg.setData(bundle);
			StringBuffer url = new StringBuffer();
			url.append("http://203.0.113.10/queryManagementCreditInfo.action?");
			url.append("userId=").append(userId);

			HTTPostman postman = new HTTPostman(url.toString());
			HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();

			if(baseRtnMsg.isTalkingSuccess()){
				JSONObject rtnObj = baseRtnMsg.getData();
				try {
					
					// Each field is assigned only when present and non-null, so a missing key
					// keeps the current value.
					if(!rtnObj.isNull("selfDrive")){
						selfDrive = rtnObj.getString("selfDrive");
					}
					if(!rtnObj.isNull("monthEarning")){
						monthEarning = rtnObj.getString("monthEarning");
					}
					if(!rtnObj.isNull("usedRunLine")){
						usedRunLine = rtnObj.getString("usedRunLine");
					}
					if(!rtnObj.isNull("truckType")){
						truckType = rtnObj.getString("truckType");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage",baseRtnMsg.getTalkingErrMessage());
			}
			
			myHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Sends userId plus monthEarning and selfDrive when set, each URL-encoded as UTF-8, and puts
	 * the server's isSuccess and, on failure, its message into the bundle.
	 */
	private class ManagementCreditInfoProcessor implements Runnable{
		@Override
		public void run() {
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = UPDATE_MANAGEMENT_CREDIT_INFO;
			msg.setData(bundle);

			try{
				StringBuffer url = new StringBuffer(); 
		        url.append("http://203.0.113.10/updateCreditManagementInfo.action?");
		        url.append("userId=").append(userId);
		        
		        if(monthEarning!=null){
		        	url.append("&monthEarning=").append(URLEncoder.encode(monthEarning , "UTF-8"));
		        }
		        if(selfDrive!=null){
		        	url.append("&selfDrive=").append(URLEncoder.encode(selfDrive , "UTF-8"));
		        }
		        
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				
				if(baseRtnMsg.isTalkingSuccess()){
					JSONObject rtnObj = baseRtnMsg.getData();
					bundle.putBoolean("isSuccess", rtnObj.getBoolean("isSuccess"));
					// 失败时的提示信息
					if(!rtnObj.getBoolean("isSuccess")){
						bundle.putString("resultMessage", rtnObj.getString("message"));
					}
				}else{
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage",baseRtnMsg.getTalkingErrMessage());
				}
			}catch(Exception e){
				// If encoding or reading the reply throws, isSuccess is never put;
				// Bundle.getBoolean then reads false and the handler shows the failure toast.
				e.printStackTrace();
			}
			
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Static, holding the activity only through a WeakReference so a queued message does not keep
	 * a finished activity reachable; built in onCreate with no looper argument, it handles
	 * messages on the main thread.
	 */
	private static class MyHandler extends Handler {

		private WeakReference<ManagementCreditInfoAuthActivity> activityRef;

		public MyHandler(ManagementCreditInfoAuthActivity managementCreditInfoAuthActivity){
			super();
			activityRef = new WeakReference<ManagementCreditInfoAuthActivity>(managementCreditInfoAuthActivity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// 页面已被回收时不再处理
			if (activityRef.get() == null) { return; }
			Bundle bundle = msg.getData();
			
			if(msg.what == UPDATE_MANAGEMENT_CREDIT_INFO){
				if(bundle.getBoolean("isSuccess")){
					Toast.makeText(activityRef.get().myActivity, "提交基础信息成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(activityRef.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
				}
			}else if(msg.what == QUERY_MANAGEMENT_CREDIT_INFO){
				// A load result just rebuilds the rows from the fields the worker assigned and
				// redraws them.
				activityRef.get().assembleLstDatas();
				activityRef.get().listAdapter.notifyDataSetChanged();
			}
		}

	}
	
}
