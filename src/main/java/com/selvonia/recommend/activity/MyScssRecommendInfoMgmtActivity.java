/*
 * Shows the users whom the signed-in user recommended successfully, first from a local SQLite
 * cache and then from the server. onCreate reads userId from the "userInfo" preferences, loads the
 * cached rows into datas, binds datas to the list and starts MyRecommendInfoScout on a background
 * thread. The worker sends the cached row count to the server, writes any returned users to the
 * cache and posts them to MyHandler. MyHandler then appends them to the list or shows a toast.
 * Tapping a row opens SecondLevelScssRecommendInfo with that row's userName and userId.
 */
package com.selvonia.recommend.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.db.DatabaseHelper;
import com.selvonia.util.constant.Constant;
import com.selvonia.util.constant.ServiceType;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此为成功推荐的依次刊登
 * @action querySuccessRecommendLst.action
 * @return
 * 		flag 操作状态	
 * 		obj 查询结果
 * 			用户姓名 userName
 * 			用户手机 userTel
 * 			推荐成功个数 recommendScssCount
 * 			用户编号 userId
 */
public class MyScssRecommendInfoMgmtActivity extends Activity {
	/**
	 * Self reference that the anonymous listeners and MyHandler use to reach the activity.
	 */
	private MyScssRecommendInfoMgmtActivity myActivity;
	private MyHandler myHandler;
	private TitleView titleView;
	private SimpleAdapter listAdapter;
	private DatabaseHelper dbHelper;

	private String userId;
	
	/**
	 * Backing list shared by the adapter, the click listener and both loaders; each map holds
	 * userName, userTel, recommendScssCount and userId.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String,String>>();
	/**
	 * Number of cached rows found at startup; the worker sends it to the server as the rows
	 * parameter.
	 */
	private int rows = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = this;
		myHandler = new MyHandler(myActivity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst);
		
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		dbHelper = new DatabaseHelper(myActivity, Constant.DATABASE_VERSION);
		// The cache is read before the adapter is built, so stored rows appear at once; it must
		// also run before the worker starts, because the worker reads rows.
		rows = loadDatabaseInfos(datas);
		
		titleView = (TitleView)findViewById(R.id.title);
		titleView.setTitle("我成功推荐的盟友");
		titleView.setLeftButton("首页", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// The spinner stays until MyHandler calls hiddenLoading when the worker reports back.
		titleView.showLoading();
		// "userName" is bound twice, to user_name and to user_name_replace, so both views show the
		// same name.
		listAdapter = new SimpleAdapter(myActivity, datas, R.layout.lst_item_my_recommend, 
				new String[]{"userName", "userTel", "recommendScssCount", "userName"}, 
				new int[]{R.id.user_name, R.id.user_tel, R.id.recommend_scss_count, R.id.user_name_replace});
		ListView listView = (ListView) myActivity.findViewById(R.id.common_info_lst);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes datas directly, so datas must stay in the order the rows are
				// shown.
				Map<String, String> data = datas.get(position);
				String userName = data.get("userName");
				String userId = data.get("userId");
				Intent intent = new Intent();
				intent.putExtra("userName", userName);
				intent.putExtra("userId", userId);
				intent.setClass(myActivity, SecondLevelScssRecommendInfo.class);
				myActivity.startActivity(intent);
			}
		});
		// Network work runs off the main thread, and its result comes back through myHandler.
		new Thread(new MyRecommendInfoScout()).start();
	}

	/**
	 * Shows a dialog whose only button closes the activity; it returns early when the activity is
	 * already finishing, so no dialog is attached to a closing window.
	 */
	private void isEmptyData() {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myActivity.finish();
			}
		});
		builder.setMessage("哎呀！ 您还没有任何推荐成功的盟友，赶快打电话给他让他来注册老鸟吧");
		builder.show();
	}
	
	/**
	 * New rows are appended after the cached ones, so the empty dialog appears only when neither
	 * the cache nor the server produced a row.
	 */
	private void assembleDatasInfo(List<Map<String, String>> tmpDatas) {
		datas.addAll(tmpDatas);
		if(datas.isEmpty()){
			isEmptyData();
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads this user's cached RECOMMEND_SUCCESS rows from t_records and maps param1 to param4
	 * onto userName, userTel, recommendScssCount and userId, appending them to the given list. It
	 * returns the cursor's row count, or 0 if the query throws.
	 */
	private int loadDatabaseInfos(List<Map<String, String>> datas) {
		int rows = 0;
		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			Cursor cursor = database.rawQuery("select * from t_records where user_id=? and service_type=?", 
					new String[]{userId, String.valueOf(ServiceType.RECOMMEND_SUCCESS)});
			if((rows = cursor.getCount()) >= 0) {
				int userNameIdx = cursor.getColumnIndex("param1");
				int userTelIdx = cursor.getColumnIndex("param2");
				int recommendScssCountIdx = cursor.getColumnIndex("param3");
				int userIdIdx = cursor.getColumnIndex("param4");
				while(cursor.moveToNext()) {
					Map<String, String> data = new HashMap<String, String>();
					data.put("userName", cursor.getString(userNameIdx));
					data.put("userTel", cursor.getString(userTelIdx));
					data.put("recommendScssCount", cursor.getString(recommendScssCountIdx));
					data.put("userId", cursor.getString(userIdIdx));
					datas.add(data);
				}
				return rows;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	private class MyRecommendInfoScout implements Runnable {
		@Override
		public void run() {
			// The bundle starts empty, so when no branch below sets isSuccess, getBoolean yields
			// false and the handler shows resultMessage.
			List<Map<String, String>> tmpDatas = new ArrayList<Map<String,String>>();
			Bundle bundle = new Bundle();
			Message msg = myHandler.obtainMessage();
			msg.setData(bundle);
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://www.truckapp.example/querySuccessRecommendLst.action?userId=").append(userId);
				// rows is the number of cached entries; with 3 cached rows, for example, the query
				// ends in &rows=3.
				url.append("&rows=").append(rows);
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();
				if(baseRtnMessage.isTalkingSuccess()) {
					JSONObject rtnObj = baseRtnMessage.getData();
					JSONArray userJArray = rtnObj.getJSONArray("obj");
					if(userJArray != null) {
						for (int i = 0; i < userJArray.length(); i++) {
							JSONObject recommendUserJO = (JSONObject) userJArray.get(i);
							Map<String, String> data = new HashMap<String, String>();
							data.put("userName", recommendUserJO.getString("userName"));
							data.put("userTel", recommendUserJO.getString("userTel"));
							data.put("recommendScssCount", recommendUserJO.getString("recommendScssCount"));
							data.put("userId", recommendUserJO.getString("userId"));
							tmpDatas.add(data);
						}
						// Only a non-empty reply is written, so an empty reply adds nothing to the
						// cache.
						if(userJArray.length() != 0) {
							save2Database(tmpDatas);
						}
						bundle.putSerializable("resultValue", (Serializable)tmpDatas);
						// isSuccess comes from the server's flag field, not from whether the array
						// had entries.
						bundle.putBoolean("isSuccess", rtnObj.getBoolean("flag"));
					}
				} else {
					// On a transport failure only the message is set, so isSuccess reads as false.
					bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				// Any network or parse exception becomes one generic failure message.
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
				msg.setData(bundle);
			}
			myHandler.sendMessage(msg);
		}
		
		/**
		 * Inserts each fetched user as a t_records row tagged with the current userId and
		 * RECOMMEND_SUCCESS, using the param1 to param4 columns that loadDatabaseInfos reads. All
		 * inserts share one transaction: if any insert throws, setTransactionSuccessful is skipped
		 * and endTransaction rolls all of them back.
		 */
		private void save2Database(List<Map<String, String>> tmpDatas) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			try {
				database.beginTransaction();
				for (Map<String, String> data : tmpDatas) {
					StringBuffer sql = new StringBuffer();
					sql.append("insert into t_records ").
					append("(user_id, service_type, param1, param2, param3, param4) ")
					.append("values (?,?,?,?,?,?)");
					String[] paramInfos = new String[]{
							userId, 
							String.valueOf(ServiceType.RECOMMEND_SUCCESS),
							data.get("userName"),
							data.get("userTel"),
							data.get("recommendScssCount"),
							data.get("userId")
					};
					database.execSQL(sql.toString(), paramInfos);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(database != null) {
					database.endTransaction();
				}
			}
		}
	}
	
	private static class MyHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep a finished activity in memory.
		 */
		private WeakReference<MyScssRecommendInfoMgmtActivity> rf;
		
		public MyHandler(MyScssRecommendInfoMgmtActivity myRecommendInfoMgmtActivity) {
			rf = new WeakReference<MyScssRecommendInfoMgmtActivity>(myRecommendInfoMgmtActivity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			// The handler is built in onCreate, so this runs on the main thread and can touch the
			// views; super.dispatchMessage runs first.
			super.dispatchMessage(msg);
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			rf.get().titleView.hiddenLoading();
			Bundle bundler = msg.getData();
			// When isSuccess is missing or false, the toast shows resultMessage instead.
			if(bundler.getBoolean("isSuccess")) {
				@SuppressWarnings("unchecked")
				List<Map<String, String>> tmpDatas = (List<Map<String, String>>) bundler.getSerializable("resultValue");
				rf.get().assembleDatasInfo(tmpDatas);
			} else {
				Toast.makeText(rf.get().myActivity, bundler.getString("resultMessage"), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
