/*
 * Screen that lets a truck owner add a frequently run route by picking a start and an end location
 * and sending them to the server. Tapping either row opens LocationCommonActivity for a result.
 * onActivityResult stores the returned name, code and level and updates that row's label. The
 * submit button requires both levels to be at least 2, then runs UsedRoadAddProcessor on a new
 * thread. That thread calls HTTPostman with userId and both area codes, then posts a CREATE_WHAT
 * message to MyHandler, which finishes with Constant.SUCCESS or shows the returned message.
 */
package com.selvonia.truckmgmt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.LocationCommonActivity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class TruckOwnerAddUsedRoadActivity extends Activity {
	/**
	 * 处理添加常跑路线结果的Handler
	 */
	private static class MyHandler extends Handler {
		private WeakReference<TruckOwnerAddUsedRoadActivity> rf;

		public MyHandler(
				com.selvonia.truckmgmt.activity.TruckOwnerAddUsedRoadActivity truckOwnerAddUsedRoadActivity) {
			rf = new WeakReference<TruckOwnerAddUsedRoadActivity>(
					truckOwnerAddUsedRoadActivity);
		}

		public void handleMessage(final Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) { return; }
			Bundle bundle = msg.getData();

			// Only CREATE_WHAT results are acted on; any other what value just falls through to
			// the base handler.
			if (msg.what == TruckOwnerAddUsedRoadActivity.CREATE_WHAT) {
				if (bundle.getBoolean("isSuccess")) {
					// Success closes the screen, and the caller's onActivityResult receives
					// Constant.SUCCESS.
					rf.get().processSuccess();
				} else {
					Toast.makeText(rf.get().myActivity,
							bundle.getString("resultMessage"), Toast.LENGTH_SHORT)
							.show();
				}
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 选择出发地的请求码
	 */
	private static final int START_LOCATION = 1;

	/**
	 * 选择目的地的请求码
	 */
	private static final int END_LOCATION = 2;
	
	/**
	 * 添加常跑路线的消息标识
	 */
	private static final int CREATE_WHAT = 3;

	private TextView startNameTV;

	private TextView endNameTV;

	private RelativeLayout startNameRL;

	private RelativeLayout endNameRL;

	private Activity myActivity;

	private MyHandler myHandler;
	
	/**
	 * Initial start selection shown in the label; its level of 1 makes doAddRoad refuse to submit
	 * until a location is picked.
	 */
	private String startLocationName = "云南省";

	private String startLocationCode = "53";

	private int startLocationLevel = 1;
	
	/**
	 * Same defaults as the start side, so the destination must also be picked before submitting.
	 */
	private String endLocationName = "云南省";

	private String endLocationCode = "53";

	private int endLocationLevel = 1;
	
	/**
	 * Read from the userInfo preferences in onCreate; null when no userId was saved.
	 */
	private String userId;

	/**
	 * 向服务器提交常跑路线
	 */
	private class UsedRoadAddProcessor implements Runnable {

		@Override
		public void run() {
			// obtainMessage binds the message to myHandler, so sendMessage below delivers it on
			// the UI thread that created the handler in onCreate.
			Message msg = myHandler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.what = CREATE_WHAT;
			msg.setData(bundleData);
			// Parameters are appended as they are; e.g. userId u1 with codes 5301 and 5325 yields
			// addLine.action?userId=u1&startAreaCode=5301&endAreaCode=5325.
			StringBuffer url = new StringBuffer();
			
			url.append("http://203.0.113.10/addLine.action?userId=").append(userId);
			url.append("&startAreaCode=").append(startLocationCode);
			url.append("&endAreaCode=").append(endLocationCode);
			try {
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman
						.doWorkRtnBaseObject();
				// Transport success only means the server answered; the real outcome is the
				// isSuccess flag inside the obj object of the returned JSON text.
				if (baseRtnMessage.isTalkingSuccess()) {
					JSONObject userJObj = new JSONObject(baseRtnMessage.getData()).getJSONObject("obj");
					if (userJObj != null) {
						if(userJObj.getBoolean("isSuccess")){
							bundleData.putBoolean("isSuccess", true);
						}else{
							bundleData.putBoolean("isSuccess", false);
							bundleData.putString("resultMessage", userJObj.getString("message"));
						}
					}else {
						bundleData.putBoolean("isSuccess", false);
					}
				} else {
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			}
			myHandler.sendMessage(msg);
		}
	}
	
	

	private void processSuccess() {
		setResult(Constant.SUCCESS);
		myActivity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences preferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		
		myActivity = this;
		myHandler = new MyHandler(this);

		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_used_road);

		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(R.string.add_used_road);
		mTitle.setLeftButton(R.string.used_road,
				new TitleView.OnLeftButtonClickListener() {
					public void onClick(View button) {
						myActivity.finish();
					}
				});

		startNameTV = (TextView) findViewById(R.id.start_name);
		startNameTV.setText(startLocationName);
		endNameTV = (TextView) findViewById(R.id.end_name);
		endNameTV.setText(endLocationName);

		startNameRL = (RelativeLayout) findViewById(R.id.start_name_modular);
		endNameRL = (RelativeLayout) findViewById(R.id.end_name_modular);
		startNameRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker always opens at the same fixed province name, code and level 2, not
				// at the current selection.
				Intent intent = new Intent();
				intent.setClass(myActivity, LocationCommonActivity.class);
				intent.putExtra("title_name", "选择起始地点");
				intent.putExtra("location_name", "云南省");
				intent.putExtra("location_code", "53");
				intent.putExtra("location_level", 2);
				// The request code tells onActivityResult which side the returned location belongs
				// to.
				myActivity.startActivityForResult(intent, START_LOCATION);
			}
		});

		endNameRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity, LocationCommonActivity.class);
				intent.putExtra("title_name", "选择到达地点");
				intent.putExtra("location_name", "云南省");
				intent.putExtra("location_code", "53");
				intent.putExtra("location_level", 2);
				myActivity.startActivityForResult(intent, END_LOCATION);
			}
		});

		Button todoBtn = (Button) findViewById(R.id.common_todo_btn);
		todoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doAddRoad();
			}
		});

		todoBtn.setText("添加为常跑地址");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a Constant.SUCCESS result is used, so a cancelled picker keeps the previous
		// selection. A missing location_level extra falls back to the current level.
		if (resultCode == Constant.SUCCESS) {
			switch (requestCode) {
			case START_LOCATION:
				startLocationName = data.getStringExtra("location_name");
				startLocationCode = data.getStringExtra("location_code");
				startLocationLevel = data.getIntExtra("location_level",
						startLocationLevel);
				startNameTV.setText(startLocationName);
				break;
			case END_LOCATION:
				endLocationName = data.getStringExtra("location_name");
				endLocationCode = data.getStringExtra("location_code");
				endLocationLevel = data.getIntExtra("location_level",
						endLocationLevel);
				endNameTV.setText(endLocationName);
				break;

			default:
				break;
			}
		}

	}

	public void doAddRoad() {
		// Start is checked before end, so with both at level 1 only the start message shows. With
		// start at level 2 and end at level 1, the destination toast shows and nothing is sent.
		if (startLocationLevel < 2) {
			Toast.makeText(this, "至少要选择一个二级出发地", Toast.LENGTH_SHORT)
					.show();
		} else if (endLocationLevel < 2) {
			Toast.makeText(this, "至少要选择一个二级目的地", Toast.LENGTH_SHORT).show();
		} else {
			// The network call runs off the UI thread; its result returns through myHandler.
			new Thread(new UsedRoadAddProcessor()).start();
		}
	}

}
