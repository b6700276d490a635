/*
 * Shows a user's basic credit profile as a list and lets the user edit marital status, current
 * address and registered residence, then submit them. onCreate reads name, phone and ID number
 * from the "userInfo" preferences, builds the rows, and starts BaseCreditInfoScout on a worker
 * thread to load the stored profile. Tapping an editable row opens a selector or editor activity;
 * onActivityResult stores the returned value in the matching field and rebuilds the rows. The
 * submit button runs BaseCreditInfoProcessor, and both workers post a Message to MyHandler, which
 * refreshes the list or shows a toast on the main thread.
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonSimpleEditorActivity;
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

public class BaseCreditInfoAuthActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell which field a
	 * returned value belongs to.
	 */
	private static final int MARITAL_STATUS = 11; // 婚姻状况
	private static final int RESIDENCE = 21; // 户口地址
	private static final int ADDRESS = 22; //现住地址
	
	/**
	 * Message what codes that MyHandler uses to tell a profile load from a submit result.
	 */
	private static final int QUERY_BASE_CREDIT_INFO=1;
	private static final int UPDATE_BASE_CREDIT_INFO=2;
    
	private BaseCreditInfoAuthActivity myActivity;
	private TextNextItemLstAdapter listAdapter;
	private MyHandler myHandler;

	private String userName;
	private String userTel;
	private String userCardId;
	private String userId;
	/**
	 * These three stay null until loaded from the server or picked by the user; the submit check
	 * and BaseCreditInfoProcessor treat null as not set and leave it out of the request.
	 */
	private String maritalStatus;//婚姻状态
	private String address;//地址
	private String registeredResidence;//户口所在地

	/**
	 * One map per row, with "lbTxt" as the label and "infoTxt" as the value; notNextLst holds the
	 * positions of rows that cannot be edited.
	 */
	private List<Map<String,String>> datas = new ArrayList<Map<String, String>>();
	private Set<Integer> notNextLst = new HashSet<Integer>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = BaseCreditInfoAuthActivity.this;
		myHandler = new MyHandler(myActivity);
		
		SharedPreferences preferences = myActivity.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		userName = preferences.getString("userName", null);
		userTel = preferences.getString("userTel", null);
		userCardId = preferences.getString("userCardId", null);

		// Rows are built before the adapter is created so the list has content on first draw, with
		// the editable fields still null until the worker returns.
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
				// Positions 3 to 5 are the marital status, address and residence rows built by
				// assembleLstDatas, so reordering rows there requires changing these cases.
				switch (position) {
				case 3:
					processMaritalStatus();
					break;
				case 4:
					processAddress();
					break;
				case 5:
					processResidence();
					break;
				}
			}
		});

		// button
		Button updateBtn = (Button) findViewById(R.id.common_todo_btn);
		updateBtn.setText("提交信息");
		// Nothing is sent unless at least one editable field is non-null, which is also the case
		// after a load that returned any of them.
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果做了修改，则调用updateProcessor
				if(maritalStatus!=null||address!=null||registeredResidence!=null){
					new Thread(new BaseCreditInfoProcessor()).start();
				}
			}
		});

		// Started after listAdapter is set, because the handler's query branch calls
		// notifyDataSetChanged on it.
		new Thread(new BaseCreditInfoScout()).start();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancelled pick, leaves the fields unchanged.
		if(resultCode==Constant.SUCCESS){
			switch(requestCode){
			case MARITAL_STATUS:
				maritalStatus = data.getStringExtra("resultValue");
				break;
			case RESIDENCE:
				registeredResidence = data.getStringExtra("resultValue");
				break;
			case ADDRESS:
				address = data.getStringExtra("resultValue");
				break;
			}

			assembleLstDatas();
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Preselects the current value: if maritalStatus is "未婚" the loop puts selectedValue 1, and if
	 * it matches no option no selectedValue extra is added.
	 */
	private void processMaritalStatus(){
		Intent intent = new Intent();

		String[] maritalStatusLst = { "已婚", "未婚" };
		
		// 默认选择
		for (int i = 0; i < maritalStatusLst.length; i++) {
			if (maritalStatusLst[i].equals(maritalStatus)) {
				intent.putExtra("selectedValue", i);
			}
		}
		intent.putExtra("commonSelectorLst", maritalStatusLst);
		intent.putExtra("commonSelectorDicLst", maritalStatusLst);
		intent.putExtra("title","选择您的婚姻状况");
		intent.setClass(myActivity, CommonSimpleSelectorActivity.class);

		myActivity.startActivityForResult(intent, MARITAL_STATUS);
	}
	
	/**
	 * Opens the text editor prefilled with the current address, which may be null, and returns
	 * under request code ADDRESS.
	 */
	private void processAddress(){
		Intent intent = new Intent();

		intent.putExtra("defaultValue", address);
		intent.putExtra("inputType", EditorInfo.TYPE_CLASS_TEXT);
		intent.putExtra("title","住址");
		intent.setClass(myActivity, CommonSimpleEditorActivity.class);

		myActivity.startActivityForResult(intent, ADDRESS);
	}
	
	private void processResidence(){
		Intent intent = new Intent();

		intent.putExtra("defaultValue", registeredResidence);
		intent.putExtra("inputType", EditorInfo.TYPE_CLASS_TEXT);
		intent.putExtra("title","户口所在地");
		intent.setClass(myActivity, CommonSimpleEditorActivity.class);

		myActivity.startActivityForResult(intent, RESIDENCE);
	}
	
	/**
	 * Rebuilds every row from the current fields, refilling the same list objects handed to the
	 * adapter in onCreate so that notifyDataSetChanged can show the new values. Rows 0 to 2 and
	 * the two trailing rows go into notNextLst; rows 3 to 5 are the editable ones.
	 */
	private void assembleLstDatas() {
		datas.clear();
		notNextLst.clear();

		Map<String,String> dt;
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "姓名");
		dt.put("infoTxt", userName);
		datas.add(dt);
		notNextLst.add(datas.size()-1);
		
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "电话号码");
		dt.put("infoTxt", userTel);
		datas.add(dt);
		notNextLst.add(datas.size()-1);
		
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "身份证号");
		dt.put("infoTxt", userCardId);
		datas.add(dt);
		notNextLst.add(datas.size()-1);
		
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "婚姻状况");
		dt.put("infoTxt", maritalStatus);
		datas.add(dt);
		
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "住址");
		dt.put("infoTxt", address);
		datas.add(dt);
		
		dt = new HashMap<String, String>();
		dt.put("lbTxt", "户口所在地");
		dt.put("infoTxt", registeredResidence);
		datas.add(dt);
		
		// Two empty maps end the list; they carry no label or value and are marked as not
		// editable.
		dt = new HashMap<String, String>();
		datas.add(dt);
		notNextLst.add(datas.size()-1);
		
		dt = new HashMap<String, String>();
		datas.add(dt);
		notNextLst.add(datas.size()-1);
		
	}
	
	private class BaseCreditInfoScout implements Runnable{

		@Override
		public void run() {
			// The message is sent on every path below, so the list is rebuilt on the main thread
			// after each attempt.
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = QUERY_BASE_CREDIT_INFO;
			msg.setData(bundle);
			StringBuffer url = new StringBuffer();
			url.append("http://203.0.113.10/queryBaseCreditInfo.action?");
			url.append("userId=").append(userId);

			HTTPostman postman = new HTTPostman(url.toString());
			HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();

			if(baseRtnMsg.isTalkingSuccess()){
				JSONObject rtnObj = baseRtnMsg.getData();
				try {
					// getString throws if userCardId is missing, so the catch then skips the other
					// three fields and they keep their current values.
					userCardId = rtnObj.getString("userCardId");
					
					// A null or missing optional field is skipped, so a value the user already
					// picked is not cleared.
					if(!rtnObj.isNull("maritalStatus")){
						maritalStatus = rtnObj.getString("maritalStatus");
					}
					if(!rtnObj.isNull("address")){
						address = rtnObj.getString("address");
					}
					if(!rtnObj.isNull("registeredResidence")){
						registeredResidence = rtnObj.getString("registeredResidence");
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
	 * Sends userId plus each non-null editable field, URL-encoded as UTF-8, and puts the server's
	 * isSuccess and, on failure, its message into the bundle.
	 */
	private class BaseCreditInfoProcessor implements Runnable{
		@Override
		public void run() {
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = UPDATE_BASE_CREDIT_INFO;
			msg.setData(bundle);

			try{
				StringBuffer url = new StringBuffer(); 
		        url.append("http://203.0.113.10/updateCreditBaseInfo.action?");
		        url.append("userId=").append(userId);
		        
		        if(maritalStatus!=null){
		        	url.append("&maritalStatus=").append(URLEncoder.encode(maritalStatus , "UTF-8"));
		        }
		        if(address!=null){
		        	url.append("&address=").append(URLEncoder.encode(address , "UTF-8"));
		        }
		        if(registeredResidence!=null){
		        	url.append("&registeredResidence=").append(URLEncoder.encode(registeredResidence , "UTF-8"));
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

		private WeakReference<BaseCreditInfoAuthActivity> activityRef;

		public MyHandler(BaseCreditInfoAuthActivity baseCreditInfoAuthActivity){
			super();
			activityRef = new WeakReference<BaseCreditInfoAuthActivity>(baseCreditInfoAuthActivity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// 页面已被回收时不再处理
			if (activityRef.get() == null) { return; }
			Bundle bundle = msg.getData();
			
			if(msg.what == UPDATE_BASE_CREDIT_INFO){
				if(bundle.getBoolean("isSuccess")){
					Toast.makeText(activityRef.get().myActivity, "提交基础信息成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(activityRef.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
				}
			}else if(msg.what == QUERY_BASE_CREDIT_INFO){
				// A load result just rebuilds the rows from the fields the worker assigned and
				// redraws.
				activityRef.get().assembleLstDatas();
				activityRef.get().listAdapter.notifyDataSetChanged();
			}
		}

	}
	
}
