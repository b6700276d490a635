/*
 * Shows the users recommended by a given user. onCreate reads the userName and userId extras, sets
 * the title, binds a SimpleAdapter over datas and starts SecondLevelScssRecommendScout on a new
 * thread. The worker fetches a JSON reply and turns each element of its "obj" array into a map of
 * name, phone and count. The list travels as msg.obj and the status in the bundle. MyHandler, on
 * the main thread, swaps the list contents and refreshes the adapter, or shows a toast on failure.
 */
package com.selvonia.recommend.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.common.view.TitleView.OnLeftButtonClickListener;
import com.selvonia.util.HttpProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondLevelScssRecommendInfo extends Activity {
	/**
	 * Created at the start of onCreate, before the worker that posts to it is started.
	 */
	private MyHandler myHandler;
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private SecondLevelScssRecommendInfo myActivity;
	private SimpleAdapter listAdapter;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.myActivity = this;
		this.myHandler = new MyHandler(this.myActivity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_common_lst);
		Intent intent = this.getIntent();
		String userName = intent.getStringExtra("userName");
		this.userId = intent.getStringExtra("userId");
		TitleView titleView = (TitleView) this.findViewById(R.id.title);
		titleView.setTitle(userName + "的推荐用户");
		titleView.setLeftButton("我的推荐", new OnLeftButtonClickListener() {

			@Override
			public void onClick(View v) {
				myActivity.finish();
			}
		});
		// "userName" is bound twice, to user_name and user_name_replace, so both views show the
		// same name.
		this.listAdapter = new SimpleAdapter(this.myActivity, this.datas,
				R.layout.lst_item_second_level_recommend, new String[] {
						"userName", "userTel", "recommendScssCount", "userName" }, new int[] {
						R.id.user_name, R.id.user_tel, R.id.recommend_scss_count,
						R.id.user_name_replace });
		ListView listView = (ListView) myActivity
				.findViewById(R.id.common_info_lst);
		listView.setAdapter(listAdapter);
		// The query runs once per onCreate; there is no refresh.
		new Thread(new SecondLevelScssRecommendScout()).start();
	}

	/**
	 * 查询推荐成功的用户列表
	 */
	private class SecondLevelScssRecommendScout implements Runnable {
		@Override
		public void run() {
			Bundle bundle = new Bundle();
			Message msg = myHandler.obtainMessage();
			// setData keeps this bundle object, so the values put into it afterwards still reach
			// the handler.
			msg.setData(bundle);
			// The handler routes on this flag rather than on msg.what, which stays at its default.
			bundle.putString("resultFlag", "SecondLevelScssRecommendScout");
			StringBuffer buffer = new StringBuffer();
			BufferedReader input = null;
			try {
				StringBuffer url = new StringBuffer();
				// userId is appended without encoding.
				url.append("http://www.truckapp.example/querySuccessRecommendLst.action?userId=").append(userId);
				URLConnection connection = HttpProcessor
						.assembleConnect(url.toString());
				input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = null;
				// Lines are joined without separators, which is enough for JSON parsing.
				while ((line = input.readLine()) != null) {
					buffer.append(line);
				}
				JSONObject rtnObj = new JSONObject(buffer.toString());
				JSONArray userJArray = rtnObj.getJSONArray("obj");
				if (null != userJArray) {
					List<Map<String, String>> tmpDatas = new ArrayList<Map<String, String>>();
					// The list is attached before parsing; if a row fails, the partial list stays
					// on msg.obj but isSuccess is false, so the handler never reads it.
					msg.obj = tmpDatas;
					for (int i = 0; i < userJArray.length(); i++) {
						JSONObject recommendUserJO = (JSONObject) userJArray.get(i);
						Map<String, String> data = new HashMap<String, String>();
						data.put("userName", recommendUserJO.getString("userName"));
						data.put("userTel", recommendUserJO.getString("userTel"));
						data.put("recommendScssCount", recommendUserJO.getString("recommendScssCount"));
						tmpDatas.add(data);
					}
					// Success follows the server's "flag" field and is read only after every row
					// has parsed.
					bundle.putBoolean("isSuccess", rtnObj.getBoolean("flag"));
				}
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is a subclass of IOException, so it must be caught first
				// to get the timeout message.
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", myActivity.getResources()
						.getString(R.string.network_timeout));
				msg.setData(bundle);
			} catch (IOException e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", myActivity.getResources()
						.getString(R.string.network_exception));
				msg.setData(bundle);
			} catch (Exception e) {
				// JSON errors and any other failure fall through to a processing-error message.
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", myActivity.getResources()
						.getString(R.string.network_process_exception));
				msg.setData(bundle);
			} finally {
				// The reader is closed on every path; a failure while closing is only printed.
				if (null != input) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Sent on every path; the bundle carries a status or message whatever happened.
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 处理返回信息
	 */
	private static class MyHandler extends Handler {
		private WeakReference<SecondLevelScssRecommendInfo> rf;

		public MyHandler(SecondLevelScssRecommendInfo _myActivity) {
			super();
			this.rf = new WeakReference<SecondLevelScssRecommendInfo>(
					_myActivity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle bundler = msg.getData();
			// Only messages tagged by the worker are processed.
			if ("SecondLevelScssRecommendScout".equals(bundler
					.getString("resultFlag"))) {
				if (bundler.getBoolean("isSuccess")) {
					// 列表数据只在主线程中更换
					rf.get().datas.clear();
					// The cast relies on the worker having stored its list in msg.obj; a true
					// isSuccess is only set after that list was filled.
					rf.get().datas.addAll((List<Map<String, String>>) msg.obj);
					rf.get().listAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(rf.get().myActivity,
							bundler.getString("resultMessage"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
