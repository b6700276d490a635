/*
 * Collects a name, a mobile number and a plate number for a person the current user recommends,
 * then submits them to the server. Each of the three list rows opens an editor through
 * startActivityForResult, and the title's right button picks a phone contact instead.
 * onActivityResult stores the returned value, rebuilds datas and refreshes the adapter. The submit
 * button checks the fields in order and starts AddRecommendInfoWorker, which builds the query,
 * calls HTTPostman and posts the outcome to MyHandler. MyHandler closes the screen on success.
 */
package com.selvonia.recommend.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonLimitedEditorActivity;
import com.selvonia.common.activity.CommonSimpleEditorActivity;
import com.selvonia.common.component.CommonLimitedProvider;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.component.MobilePhoneNoProvider;
import com.selvonia.common.component.TruckNoInfoProvider;
import com.selvonia.common.activity.ContacterInfoActivity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 推荐用户  
 * 	1.推荐人触发推荐用户信息
 * 	2.信息录入（姓名，手机号，车牌号码均不能为空）
 * 	3.向服务器发送请求
 * @action addRecommendInfo.action
 * @param recommendName
 * @param recommendTel
 * @param recommendCarno
 * @param userId
 * @param userName
 * @return
 * 		obj 结果
 * 			isSuccess 操作状态
 * 			message 操作信息
 */
public class RecommendActivity extends Activity {
	/**
	 * msg.what code for the worker's reply; MyHandler's switch handles only this code.
	 */
	private static final int ADD_RECOMMEND_INFO_WORKER = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; sharing the value 1
	 * with ADD_RECOMMEND_INFO_WORKER is harmless because the two are compared in different places.
	 */
	private static final int USER_NAME = 1;
	private static final int USER_TELEPHONE = 2;
	private static final int TRUCK_NO = 3;
	private static final int GET_CELL_PHONE_CONTACT = 4;
	
	private RecommendActivity myActivity;
	private MyHandler myHandler;
	
	/**
	 * These stay null until an editor or a contact pick returns a value; null or "" blocks
	 * submission.
	 */
	private String recommendName;
	private String recommendTel;
	private String recommendCarno;
	
	private String userId;
	private String userName;
	
	/**
	 * Icon for each list position from 0 to 2, in the same order as the rows in datas.
	 */
	private SparseIntArray imageLst = new SparseIntArray();
	private List<Map<String, String>> datas = new ArrayList<Map<String,String>>();
	private ImageTextNextItemListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst_btn);
		
		myActivity = this;
		
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.recommend_user);
		title.setLeftButton(R.string.welcome, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		title.setRightButton("添加手机联系人", new TitleView.OnRightButtonClickListener() {
			@Override
			public void onClick(View button) {
				Intent intent = new Intent();
				intent.setClass(myActivity, ContacterInfoActivity.class);
				myActivity.startActivityForResult(intent, GET_CELL_PHONE_CONTACT);
			}
		});
		
		assembleDatas();
		ListView listView = (ListView) findViewById(R.id.common_lst);
		adapter = new ImageTextNextItemListAdapter(myActivity, datas, imageLst);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Positions follow assembleDatas: 0 is the name, 1 the phone and 2 the plate. The
				// name editor gets the current value as its default, while the phone and plate
				// editors each get a Serializable provider.
				switch(position) {
				case 0: 
					intent.putExtra("defaultValue", recommendName);
					intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
					intent.putExtra("title", "请输入推荐人姓名");
					intent.setClass(myActivity, CommonSimpleEditorActivity.class);
					myActivity.startActivityForResult(intent, USER_NAME);
					break;
				case 1:
					CommonLimitedProvider provider = new MobilePhoneNoProvider();
					intent.putExtra("provider", (Serializable)provider);
					intent.setClass(myActivity, CommonLimitedEditorActivity.class);
					myActivity.startActivityForResult(intent, USER_TELEPHONE);
					break;
				case 2:
					provider = new TruckNoInfoProvider();
					intent.putExtra("provider", (Serializable)provider);
					intent.setClass(myActivity, CommonLimitedEditorActivity.class);
					myActivity.startActivityForResult(intent, TRUCK_NO);
					break;
				}
			}
		});
		
		Button doRecommendPeople = (Button) findViewById(R.id.common_todo_btn);
		doRecommendPeople.setText("推荐盟友");
		doRecommendPeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the name, then the phone, then the plate; the first empty one shows its
				// toast and no request is sent.
				if("".equals(recommendName) || recommendName == null) {
					Toast.makeText(myActivity, R.string.tip_recommend_user_name, Toast.LENGTH_SHORT).show();
				} else if("".equals(recommendTel) || recommendTel == null) {
					Toast.makeText(myActivity, R.string.tip_recommend_user_tel, Toast.LENGTH_SHORT).show();
				} else if ("".equals(recommendCarno) || recommendCarno == null) {
					Toast.makeText(myActivity, R.string.tip_recommend_trcuk_no, Toast.LENGTH_SHORT).show();
				} else {
					new Thread(new AddRecommendInfoWorker()).start();
				}
			}
		});
		
		// myHandler is created before onCreate returns, so it exists before any click can start
		// the worker.
		myActivity = this;
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		userName = preferences.getString("userName", null);
		myHandler = new MyHandler(myActivity);
		
	}

	/**
	 * Rebuilds the three rows from the current field values, so an unset field gives a null
	 * itemTxt. SparseIntArray.append with existing keys replaces their values, so repeated calls
	 * still leave three icons.
	 */
	private void assembleDatas() {
		imageLst.append(0, R.drawable.bulk_user_center);
		imageLst.append(1, R.drawable.bulk_telephone);
		imageLst.append(2, R.drawable.bulk_truck_no);
		
		datas.clear();
		Map<String, String> userNameInfo = new HashMap<String, String>();
		userNameInfo.put("itemLb", "推荐用户姓名:");
		userNameInfo.put("itemTxt", recommendName);
		datas.add(userNameInfo);
		
		Map<String, String> userTelInfo = new HashMap<String, String>();
		userTelInfo.put("itemLb", "推荐用户手机号:");
		userTelInfo.put("itemTxt", recommendTel);
		datas.add(userTelInfo);
		
		Map<String, String> truckNoInfo = new HashMap<String, String>();
		truckNoInfo.put("itemLb", "推荐用户车牌号码:");
		truckNoInfo.put("itemTxt", recommendCarno);
		datas.add(truckNoInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other resultCode is ignored, and the list is not refreshed.
		if(resultCode == Constant.SUCCESS.intValue()) {
			switch(requestCode) {
			case USER_NAME: 
				recommendName = data.getStringExtra("resultValue");
				break;
			case USER_TELEPHONE:
				recommendTel = data.getStringExtra("resultValue");
				break;
			case TRUCK_NO:
				recommendCarno = data.getStringExtra("resultValue");
				break;
			// A picked contact fills both the name and the phone number, overwriting earlier
			// entries.
			case GET_CELL_PHONE_CONTACT:
				recommendName = data.getStringExtra("returnUserName");
				recommendTel = data.getStringExtra("returnUserTel");
				break;
			}
			assembleDatas();
			adapter.notifyDataSetChanged();
		}
	}

	private class AddRecommendInfoWorker implements Runnable {
		@Override
		public void run() {
			Bundle bundle = new Bundle();
			Message msg = myHandler.obtainMessage();
			// msg.what lets MyHandler's switch route this result.
			msg.what = ADD_RECOMMEND_INFO_WORKER;
			msg.setData(bundle);
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://www.truckapp.example/addRecommendInfo.action?recommendName=");
				url.append(URLEncoder.encode(recommendName, "UTF-8"));
				// All whitespace is removed from the phone number before encoding; for example,
				// "138 0000 1111" becomes "13800001111".
				url.append("&recommendTel=").append(Uri.encode(recommendTel.replaceAll("\\s*", "")));
				url.append("&recommendCarno=").append(URLEncoder.encode(recommendCarno, "UTF-8"));
				url.append("&userId=").append(userId);
				// userName comes from preferences; if it is null, encode throws and the catch
				// reports the generic error.
				url.append("&userName=").append(URLEncoder.encode(userName, "UTF-8"));
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage jsonRtnMessage = postman.doWorkRtnJsonObject();
				if(jsonRtnMessage.isTalkingSuccess()) {
					JSONObject userJObj = jsonRtnMessage.getData().getJSONObject("obj");
					if(userJObj != null) {
						// The server's obj.isSuccess and obj.message decide both the toast and
						// whether the screen closes.
						bundle.putBoolean("isSuccess", userJObj.getBoolean("isSuccess"));
						bundle.putString("resultMessage", userJObj.getString("message"));
						msg.setData(bundle);
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", jsonRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
				msg.setData(bundle);
			}
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 线程通讯专用
	 */
	private static class MyHandler extends Handler {
		/**
		 * A weak reference, so a queued reply does not keep a finished activity in memory.
		 */
		private WeakReference<RecommendActivity> rf;
		
		public MyHandler(RecommendActivity recommendActivity) {
			rf = new WeakReference<RecommendActivity>(recommendActivity);
		}
		
		/**
		 * On success it shows a toast and finishes the activity; otherwise it shows resultMessage
		 * and keeps the entered values so the user can retry.
		 */
		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case ADD_RECOMMEND_INFO_WORKER:
				if(bundle.getBoolean("isSuccess")) {
					Toast.makeText(rf.get().myActivity, "推荐盟友成功", Toast.LENGTH_SHORT).show();
					rf.get().myActivity.finish();
				} else {
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
