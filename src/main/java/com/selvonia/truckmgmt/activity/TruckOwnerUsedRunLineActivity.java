/*
 * Shows the user's frequently run routes, lets the user add one through another screen and delete
 * one after a confirm dialog. Each server call runs on a worker thread. The worker builds a
 * Message whose Bundle carries isSuccess and resultMessage, then posts it to UpdateHandler on the
 * main thread. The handler replaces or trims datas and refreshes the adapter. The adapter reads
 * datas directly, so the rows shown are whatever datas holds at the time notifyDataSetChanged
 * runs.
 */
package com.selvonia.truckmgmt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.util.LoadingViewCreator;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 常跑路线
 */
public class TruckOwnerUsedRunLineActivity extends Activity {

	/**
	 * QUERY_WHAT and DELETE_WHAT tag Message.what so the handler can tell a load result from a
	 * delete result. ADD_ROAD is a request code for startActivityForResult, so sharing the value 1
	 * with QUERY_WHAT causes no clash.
	 */
	private static final int QUERY_WHAT = 1;
	private static final int DELETE_WHAT = 2;
	private static final int ADD_ROAD = 1;
	private UpdateHandler updateHandler;
	/**
	 * Each row map holds startName, endName and recId. The handler replaces this list on load and
	 * removes from it on delete.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private TitleView mTitle;
	private ListView usedRoadLstView;
	private UsedRoadAdaptor listAdapter;
	private LoadingViewCreator creator;
	private TruckOwnerUsedRunLineActivity myActivity;
	private String userId;
	/**
	 * Index of the row whose delete button was tapped last, or -1 before any tap; the handler
	 * reads it when a delete result arrives.
	 */
	private int selectedPosition = -1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);
		datas = new ArrayList<Map<String, String>>();
		myActivity = this;
		creator = new LoadingViewCreator(myActivity);
		// If no userId is stored this is null, and StringBuffer.append then puts the text "null"
		// into the query URL.
		userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString(
				"userId", null);
		listAdapter = new UsedRoadAdaptor(this);
		usedRoadLstView = (ListView) findViewById(R.id.common_info_lst);
		usedRoadLstView.setAdapter(listAdapter);

		mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(R.string.used_road);
		mTitle.setLeftButton("用户中心",
				new TitleView.OnLeftButtonClickListener() {

					@Override
					public void onClick(View button) {
						myActivity.finish();
					}
				});

		mTitle.setRightButton(R.string.btnAddRoad,
				new TitleView.OnRightButtonClickListener() {

					@Override
					public void onClick(View button) {
						Intent intent = new Intent();
						intent.setClass(myActivity,
								TruckOwnerAddUsedRoadActivity.class);
						myActivity.startActivityForResult(intent, ADD_ROAD);
					}
				});

		// The handler must exist before the first worker starts, because the worker calls
		// updateHandler.obtainMessage.
		updateHandler = new UpdateHandler(this);
		new Thread(new LoadUsedRunLineProcessor()).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any other request code or result code leaves the current list untouched.
		if (ADD_ROAD == requestCode
				&& Constant.SUCCESS == resultCode) {
			new Thread(new LoadUsedRunLineProcessor()).start();
		}
	}

	/**
	 * Swaps in the new list instead of copying into the old one; the adapter reads datas on every
	 * call, so the refresh shows the new rows.
	 */
	private void processLstDataInfos(List<Map<String, String>> tmpDatas) {

		datas = tmpDatas;
		listAdapter.notifyDataSetChanged();
	}

	/** 更新handler保持对手机屏幕的更新维护 */
	static class UpdateHandler extends Handler {
		private WeakReference<TruckOwnerUsedRunLineActivity> rf;

		public UpdateHandler(TruckOwnerUsedRunLineActivity truckOwnerUsedRunLineActivity) {
			rf = new WeakReference<TruckOwnerUsedRunLineActivity>(
					truckOwnerUsedRunLineActivity);
		}

		@Override
		public void handleMessage(Message message) {
			// 页面已被回收时不再处理
			if (rf.get() == null) { return; }
			if (message.getData() != null) {
				Bundle bundle = message.getData();
				// On a successful load, message.obj carries the list built by
				// LoadUsedRunLineProcessor.
				if (message.what == QUERY_WHAT) {
					if (bundle.getBoolean("isSuccess")) {
						rf.get().processLstDataInfos(
								(List<Map<String, String>>) message.obj);
					} else {
						Toast.makeText(rf.get().myActivity,
								bundle.getString("resultMessage"),
								Toast.LENGTH_SHORT).show();
					}
				} else if (message.what == DELETE_WHAT) {
					// Hides the loading view before checking the outcome, so it is dismissed on
					// success and on failure alike.
					rf.get().creator.hideLoadingView();
					if (bundle.getBoolean("isSuccess")) {
						// Removes the row locally instead of reloading. For example, a tap on the
						// third row sets selectedPosition to 2, and datas.remove(2) drops that row
						// once the server confirms.
						rf.get().datas.remove(rf.get().selectedPosition);
						rf.get().listAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(rf.get().myActivity,
								bundle.getString("resultMessage"),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

	}

	/**
	 * Asks the server to delete one route by its recId. Only a reply whose obj equals 1 counts as
	 * success; any other value, a failed call or a parse exception reports failure with a message.
	 */
	private class DeleteUsedRoadProcessor implements Runnable {
		private String recId;

		public DeleteUsedRoadProcessor(String recId) {
			this.recId = recId;
		}

		public void run() {

			Message msg = updateHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			msg.what = DELETE_WHAT;

			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/").append("delTrack.action");
				url.append("?rec_id=").append(recId);
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();
				if (baseRtnMessage.isTalkingSuccess()) {

					JSONObject jSonRet = new JSONObject(baseRtnMessage.getData());
					if (jSonRet.getInt("obj") == 1) {
						bundle.putBoolean("isSuccess", true);
					} else {
						bundle.putBoolean("isSuccess", false);
						bundle.putString("resultMessage",
								"删除常跑线路失败，请稍后再试");
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage",
						"解析网络数据异常，请联系管理人员");
			}
			// Sent on every path, because the loading view is hidden only when a DELETE_WHAT
			// message arrives.
			updateHandler.sendMessage(msg);
		}

	}

	/**
	 * Requests the first page of at most 50 routes for userId and turns each JSON element into a
	 * row map.
	 */
	private class LoadUsedRunLineProcessor implements Runnable {

		public void run() {
			Message msg = updateHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			msg.what = QUERY_WHAT;

			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/").append("queryLineList.action");
				url.append("?userId=").append(userId);
				url.append("&page=").append("1");
				url.append("&rows=").append("50");

				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();
				if (baseRtnMessage.isTalkingSuccess()) {
					JSONObject jSonRet = new JSONObject(baseRtnMessage.getData());
					JSONArray jsonLst = jSonRet.getJSONArray("obj");
					if (jsonLst != null) {
						List<Map<String, String>> moduleLst = new ArrayList<Map<String, String>>();
						// getString throws if any element lacks a key, so one bad element sends
						// the whole load to the catch block.
						for (int i = 0; i < jsonLst.length(); i++) {
							JSONObject jsonObj = (JSONObject) jsonLst.opt(i);
							Map<String, String> moduleMap = new HashMap<String, String>();
							moduleMap.put("startName", jsonObj.getString("startName"));
							// The " - " prefix makes the two text views read as start - end
							// without a separator in the layout.
							moduleMap.put("endName", " - " + jsonObj.getString("endName"));
							moduleMap.put("recId", jsonObj.getString("recId"));
							moduleLst.add(moduleMap);
						}
						msg.obj = moduleLst;
						bundle.putBoolean("isSuccess", true);
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage",
							baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage",
						"解析网络数据异常，请联系管理人员");
			}
			// Sent on every path; if isSuccess was never put, Bundle.getBoolean returns false and
			// the toast branch runs.
			updateHandler.sendMessage(msg);
		}
	}

	/** 自定义的列表显示适配器 */
	class UsedRoadAdaptor extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		/**
		 * 构造函数
		 * 
		 * @param context
		 */
		public UsedRoadAdaptor(Context context) {
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/** 获取列表的显示数目 */
		public int getCount() {

			return datas.size();
		}

		/** 根据指定位置的position获取列表中的对象 */
		public Object getItem(int pos) {

			return datas.get(pos);
		}

		/** 获取列表中对象的id */
		public long getItemId(int pos) {

			// The row position doubles as the item id.
			return pos;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {

			ListItemView listItemView = null;

			// Inflates and caches the child views only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if (convertView == null) {

				listItemView = new ListItemView();
				convertView = mLayoutInflater.inflate(
						R.layout.lst_item_used_road_info, parent, false);
				listItemView.deleteItemBtn = (Button) convertView
						.findViewById(R.id.delete_item_btn);
				listItemView.startNameTV = (TextView) convertView
						.findViewById(R.id.start_name);
				listItemView.endNameTV = (TextView) convertView
						.findViewById(R.id.end_name);
				convertView.setTag(listItemView);

			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			if (listItemView != null) {

				listItemView.startNameTV.setText(datas.get(pos).get("startName"));
				listItemView.endNameTV.setText(datas.get(pos).get("endName"));
				// Views are recycled, so the button carries the position it is currently bound to.
				// The listener reads that tag at click time rather than trusting the captured pos.
				listItemView.deleteItemBtn.setTag(pos);
				listItemView.deleteItemBtn
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// recId is read now and captured for the dialog, while
								// selectedPosition stays set for the handler to use after the
								// delete finishes.
								selectedPosition = Integer.parseInt(v.getTag().toString());
								final String recId = datas.get(selectedPosition).get("recId");
								AlertDialog.Builder builder = new AlertDialog.Builder(
										myActivity);
								builder.setMessage("确定要删除该条常跑线路吗?")
										.setCancelable(false)
										.setPositiveButton(
												"删除",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The loading view shown here stays up until the
														// handler receives the DELETE_WHAT result.
														creator.showLoadingView();
														new Thread(new DeleteUsedRoadProcessor(recId)).start();
													}
												})
										.setNegativeButton("取消", null);
								builder.create().show();
							}
						});

			}

			return convertView;
		}

		/**
		 * 列表项的类
		 */
		private final class ListItemView { // 自定义控件集合
			private Button deleteItemBtn;
			private TextView startNameTV;
			private TextView endNameTV;
		}
		
	
		
	}
}
