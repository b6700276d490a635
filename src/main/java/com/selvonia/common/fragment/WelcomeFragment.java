/*
 * Shows a user's points summary. After the activity is created it reads the stored user id, and
 * then it queries a server on a worker thread both then and on every resume. The worker fills
 * three counters from the JSON reply and always posts one message. UpdateHandler runs on the
 * thread that created it and passes successful results to updateUserInfo, which refreshes
 * WelcomeInfoView and stores the usable points back in the same preferences file. The counters are
 * plain fields that the worker writes and the handler reads.
 */
package com.selvonia.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.valueaddservice.ui.WelcomeInfoView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WelcomeFragment extends Fragment{
	private Activity myActivity;
	private UpdateHandler updateHandler;
	private static final int QUERY_APP_INFO = 1;
	private WelcomeInfoView welcomeInfoView;
	private String userId;
	private int alliesEarn;
	private int useablePoints;
	private int alliesCntNum;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_welcome, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myActivity = this.getActivity();
		// Created here on the main thread, so its messages are handled there and the worker never
		// touches views.
		updateHandler = new UpdateHandler(this);
		
		welcomeInfoView = (WelcomeInfoView) myActivity.findViewById(R.id.welcome_info_view);
		
		SharedPreferences preferences = myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		// onResume follows this step, so the first display starts two queries.
		new Thread(new AppWelcomeInfoScout()).start();
	}
	
	/**
	 * Runs on the handler's thread and writes the key "useablePoint" with the last value the
	 * worker parsed.
	 */
	private void updateUserInfo(){
		welcomeInfoView.updatePointsInfoView(alliesCntNum, alliesEarn, useablePoints);
		SharedPreferences preferences = myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("useablePoint", useablePoints);
		editor.commit();
	}
	private static class UpdateHandler extends Handler {
		/**
		 * Held weakly so that pending messages do not keep a closed fragment reachable.
		 */
		private WeakReference<WelcomeFragment> rf;

		public UpdateHandler(WelcomeFragment welcomeFragment) {
			super();
			rf = new WeakReference<WelcomeFragment>(welcomeFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// getBoolean returns false when the key is absent, so only a parsed, successful reply
			// triggers an update.
			if(msg.what == QUERY_APP_INFO && bundle.getBoolean("isSuccess")){
				rf.get().updateUserInfo();
			}
			
			
		}
	}
	private class AppWelcomeInfoScout implements Runnable {

		@Override
		public void run() {
			Bundle bundle = new Bundle();
			// The message is taken before the request so that it is sent whatever happens below.
			Message msg = updateHandler.obtainMessage();
			msg.setData(bundle);
			msg.what = QUERY_APP_INFO;
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.1/")
				.append("getAppWelcomeInfo.action")
				.append("?userId=")
				.append(userId);
				HTTPostman postman = new HTTPostman(url.toString());	
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				if (baseRtnMsg.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMsg.getData();
					if (jsnObj != null && jsnObj.has("obj")) {
						JSONObject userJObj = jsnObj.getJSONObject("obj");
						// Each counter is set only when its key exists; an absent key keeps the
						// value from the previous query, or 0 on the first.
						if (userJObj.has("alliesCntNum")) {
							alliesCntNum = userJObj.getInt("alliesCntNum");
						}
						if (userJObj.has("alliesEarn")) {
							alliesEarn = userJObj.getInt("alliesEarn");
						}
						if (userJObj.has("useablePoints")) {
							useablePoints = userJObj.getInt("useablePoints");
						}
					}
					
					// Set even when the reply holds no "obj", in which case the old counters are
					// shown again.
					bundle.putBoolean("isSuccess", true);
				}
			} catch (Exception e) {
				// a failed query leaves "isSuccess" unset
			}
			updateHandler.sendMessage(msg);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		new Thread(new AppWelcomeInfoScout()).start();
	}
	
}
