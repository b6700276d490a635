/*
 * Shows the signed-in user's phone, name and ID-card number, read from the "userInfo" preferences,
 * as a three-row list, and lets the user edit the name and ID-card rows in editor screens started
 * for a result. When an editor returns success, the new value goes into a field, the list is
 * rebuilt, and a background UserInfoUpdater sends that one changed property to the server. The
 * updater reports back through UpdateHandler on the main thread. The handler writes name and card
 * number to the preferences only when the server reports success, and otherwise shows the returned
 * message in a toast.
 */
package com.selvonia.usermgmt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonEditorActivity;
import com.selvonia.common.activity.CommonLimitedEditorActivity;
import com.selvonia.common.component.TextNextItemLstAdapter;
import com.selvonia.common.component.UserIDCardNOProvider;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.util.HTTPostman.JsonRtnMessage;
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

import org.json.JSONObject;

public class UserInfoActivity extends Activity {
	
	/**
	 * Rows backing the list adapter, each holding a label under "lbTxt" and a value under
	 * "infoTxt". assembleUserInfo clears and refills this same list object, so the adapter built
	 * over it sees every rebuild.
	 */
	private List<Map<String, String>> datas = null;
	private UserInfoActivity myActivity;
	private TextNextItemLstAdapter listAdapter;
	/**
	 * Row positions handed to the adapter. Only position 0, the phone row, is added, and the click
	 * handler likewise starts no editor for that position.
	 */
	private Set<Integer> notNextLst  = new HashSet<Integer>();
	private ListView userInfoLstView;
	private String userId;
	private String userTel;
	private String userName;
	private String userCardId;
	/**
	 * Request codes for the two editors. MODIFY_USER_INFO is used instead as the what of the
	 * message the updater sends to the handler.
	 */
	private static final int MODIFY_USER_NAME = 1;
	private static final int MODIFY_USER_CARD_ID = 2;
	private static final int MODIFY_USER_INFO = 3;
	private UpdateHandler updateHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The list must exist before assembleUserInfo fills it and the adapter wraps it.
		datas = new ArrayList<Map<String, String>>();
		super.onCreate(savedInstanceState);
		myActivity = this;
		updateHandler = new UpdateHandler(myActivity);
		// Any key never stored comes back null, and that null is placed into its row as is.
		SharedPreferences preferences=getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		userTel = preferences.getString("userTel", null);
		userName = preferences.getString("userName", null);
		userCardId = preferences.getString("userCardId", null);
		// Android requires requestWindowFeature before setContentView, or it throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst);
		TitleView mTitle =(TitleView) findViewById(R.id.title);
		mTitle.setTitle(R.string.user_info);
		myActivity = this;
		mTitle.setLeftButton("用户中心",new TitleView.OnLeftButtonClickListener() {
			
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		notNextLst.add(0);
		assembleUserInfo();
		listAdapter=new TextNextItemLstAdapter(UserInfoActivity.this, datas, notNextLst);
		userInfoLstView = (ListView)findViewById(R.id.common_info_lst);
		userInfoLstView.setAdapter(listAdapter);
		userInfoLstView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The editor's default name is read from preferences, not from the field.
				// Preferences change only after the server confirms, so the default is the last
				// confirmed name.
				SharedPreferences preferences=myActivity.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
				Intent intent = new Intent();
				switch(position){
				case 1:
					intent.putExtra("title","设置用户姓名");
					intent.putExtra("defaultValue",preferences.getString("userName", null));
					intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
					intent.setClass(myActivity, CommonEditorActivity.class);
					myActivity.startActivityForResult(intent, MODIFY_USER_NAME);
					break;
				case 2:
					// The ID-card editor is configured only by the provider object placed in the
					// intent, with no default value.
					intent.putExtra("provider", new UserIDCardNOProvider());
					intent.setClass(myActivity, CommonLimitedEditorActivity.class);
					myActivity.startActivityForResult(intent, MODIFY_USER_CARD_ID);
					break;
				}
				
			}
			
		});
	}

	/**
	 * Rows are always built in the order phone, name, card, so positions 0, 1 and 2 line up with
	 * the cases in the click handler and with notNextLst.
	 */
	private void assembleUserInfo(){
		datas.clear();
		Map<String,String> userTelMap = new HashMap<String,String>();
		userTelMap.put("lbTxt", "手机号:");
		userTelMap.put("infoTxt", userTel);
		datas.add(userTelMap);
		Map<String,String> userNameMap = new HashMap<String,String>();
		userNameMap.put("lbTxt", "姓名:");
		userNameMap.put("infoTxt", userName);
		datas.add(userNameMap);
		Map<String,String> userCardIdMap = new HashMap<String,String>();
		userCardIdMap.put("lbTxt", "身份证号:");
		userCardIdMap.put("infoTxt", userCardId);
		datas.add(userCardIdMap);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result equal to Constant.SUCCESS is acted on. A cancelled editor or any other
		// code leaves the fields and the list unchanged.
		if(resultCode == Constant.SUCCESS.intValue()){
			String propertyName = null;
			String propertyValue = null;
			switch(requestCode){
			case MODIFY_USER_NAME:
				userName = data.getStringExtra("resultValue");
				// The query parameter name sent for this field; the ID-card case uses "certID".
				propertyName ="Name";
				propertyValue =userName;
				break;
			case MODIFY_USER_CARD_ID:
				userCardId = data.getStringExtra("resultValue");
				propertyName ="certID";
				propertyValue =userCardId;
				break;
			}
			// The list shows the new value at once, before the server answers, while the
			// preferences are updated later and only on success.
			new Thread(new UserInfoUpdater(propertyName, propertyValue)).start();
			assembleUserInfo();
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds a URL carrying userId and one URL-encoded property, sends it through HTTPostman, and
	 * always ends by posting exactly one MODIFY_USER_INFO message, because every exception is
	 * caught first.
	 */
	private class UserInfoUpdater  implements Runnable{
		private String propertyName;
		private String propertyValue;
		
		public UserInfoUpdater(String propertyName,String propertyValue){
			this.propertyName = propertyName;
			this.propertyValue=propertyValue;
		}

		@Override
		public void run() {
			Message msg = updateHandler.obtainMessage();
			Bundle bundle = new Bundle();
			// Filling the bundle after setData still reaches the handler, because the message
			// holds this same bundle object.
			msg.setData(bundle);
			msg.what=MODIFY_USER_INFO;
			try {
				StringBuffer url=new StringBuffer();
				url.append("http://203.0.113.1/personInfo4MB.action?userId=").append(userId);
				// For the name "Ann Lee" this appends "&Name=Ann+Lee", since URLEncoder turns a
				// space into '+'.
				url.append("&").append(propertyName).append("=").append(URLEncoder.encode(propertyValue,"UTF-8"));
			
				HTTPostman postman = new HTTPostman(url.toString());
				JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				if(baseRtnMsg.isTalkingSuccess() ){
					JSONObject jsnObj = baseRtnMsg.getData();
					// If the reply has no "obj", no flag is put, and the handler's
					// getBoolean("isSuccess") then reads false.
					if(jsnObj.has("obj")){
						JSONObject userObj = jsnObj.getJSONObject("obj");
						if(userObj.getBoolean("isSuccess")){
							bundle.putBoolean("isSuccess", true);
							bundle.putString("resultMessage", userObj.getString("message"));
						}else{
							bundle.putBoolean("isSuccess", false);
							bundle.putString("resultMessage", userObj.getString("message"));
						}
					}
				}else{
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据异常，请稍后再试");
			}
			updateHandler.sendMessage(msg);
		}
	}
	
	 /**
	  * Writes both name and card number, not only the changed one. commit writes synchronously on
	  * the calling main thread.
	  */
	 private  void updateUserInfoCache(){
		 SharedPreferences preferences=getSharedPreferences("userInfo",Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
	        editor.putString("userName", userName);
	        editor.putString("userCardId", userCardId);
	        editor.commit();
	 }
	 
	 /**
	  * Static and holding only a weak reference, so a queued message does not keep a finished
	  * activity in memory.
	  */
	 static class UpdateHandler extends Handler {  
	        private final WeakReference<UserInfoActivity>  activityRef;  
	  
	        public UpdateHandler (UserInfoActivity userInfoActivity) {  
	        	activityRef = new WeakReference<UserInfoActivity> (userInfoActivity);  
	        }  
	  
	        @Override  
	        public void handleMessage(Message message) {  
	            super.handleMessage(message);  
	             // 页面已被回收时不再处理
	             if (activityRef.get() == null) { return; }
	             Bundle data = message.getData();  
	             if(MODIFY_USER_INFO == message.what){
					if(data.getBoolean("isSuccess") ){
						// Only here does the preferences cache catch up with the value already
						// shown in the list.
						activityRef.get().updateUserInfoCache();
					}else{
						Toast.makeText(activityRef.get().myActivity, data.getString("resultMessage"), Toast.LENGTH_SHORT).show();
					}
	             }
	        }  
	 }

}
