/*
 * Shows a paged, pull-to-refresh list of the users the current user has recommended, loaded from a
 * web service on background threads. onCreate reads the user id from the "userInfo" preferences,
 * wires the list listeners and starts the first fetch. Each fetch is a RecommendLstScout runnable
 * that parses the JSON reply into Recommend objects and posts a Message to MyHandler, which hands
 * the list to assembleDatasInfo to replace or append rows. RecommendAdapter draws each row with
 * call, SMS and edit icons. The edit icon records selectedIdx and starts RecommendModifyActivity,
 * and onActivityResult writes that screen's result back into the same row.
 */
package com.selvonia.recommend.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.ui.OnMoreLoadListener;
import com.selvonia.common.ui.OnRefreshListener;
import com.selvonia.common.ui.RefreshListView;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.recommend.entity.Recommend;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendMgmtActivity extends Activity {

	/**
	 * Load type carried through each fetch and back in the Message: REFRESH_NEW replaces the list
	 * and resets paging, REFRESH_MORE appends and advances it.
	 */
	private static final int REFRESH_NEW = 100;
	private static final int REFRESH_MORE = 101;
	private static final int MODIFY_REQUEST_CODE = 1;
	/**
	 * Message.what value that MyHandler uses to recognise fetch results.
	 */
	private static final int RECOMMEND_LST_SCOUT_WHAT = 28;
	private RecommendMgmtActivity myActivity;

	private TitleView titleView;
	private RefreshListView listView;
	private MyHandler handler;
	private BaseAdapter recommendAdapter;
	private List<Recommend> datas = new ArrayList<Recommend>();
	/**
	 * Last page loaded successfully; it only advances in assembleDatasInfo after a REFRESH_MORE
	 * result, so a failed load-more asks for the same page again next time.
	 */
	private int page = 1;
	private int rows = 15;
	private String userId;
	/**
	 * Position of the row whose edit screen is open; set in the edit click handler before
	 * startActivityForResult and read back in onActivityResult.
	 */
	private int selectedIdx = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = this;
		// Built on the main thread with the default Handler constructor, so its messages, and
		// every view update that follows a fetch, run on the UI thread.
		handler = new MyHandler(myActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_refresh_lst);

		SharedPreferences settings = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Null when no user id is stored; the value is appended as-is to every request URL.
		userId = settings.getString("userId", null);

		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("我推荐的盟友");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {

			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		titleView.showLoading();

		listView = (RefreshListView) findViewById(R.id.common_info_lst);
		recommendAdapter = new RecommendAdapter(myActivity);
		listView.setAdapter(recommendAdapter);
		listView.setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts paging and asks for page 1 as a REFRESH_NEW load.
				page = 1;
				new Thread(new RecommendLstScout(1, rows, REFRESH_NEW)).start();
			}
		});
		listView.setOnMoreLoadListener(new OnMoreLoadListener() {
			@Override
			public void onMore() {
				// Asks for the page after the last loaded one, e.g. page 2 when page is 1; the
				// page field itself only moves once that result arrives.
				new Thread(new RecommendLstScout(page + 1, rows, REFRESH_MORE))
						.start();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		});
		// First load of page 1, handled like a refresh so the list is replaced.
		new Thread(new RecommendLstScout(page, rows, REFRESH_NEW)).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only SUCCESS results are applied; any other result code leaves the row as it was.
		if (resultCode == Constant.SUCCESS) {
			switch (requestCode) {
			case MODIFY_REQUEST_CODE:
				// Updates the Recommend object in place and then redraws the list, with no reload
				// from the server.
				Recommend recommendUser = datas.get(selectedIdx);
				if (recommendUser != null) {
					recommendUser.setTruckNo(data.getStringExtra("rtnTruckNO"));
					recommendUser
							.setUserTel(data.getStringExtra("rtnTruckTel"));
				}
				recommendAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * View holder cached in each row's tag so findViewById runs only when a row view is first
	 * inflated.
	 */
	private final class ListItemView {
		public TextView recommendTimeTV;
		public TextView recommendRemainderTimeTV;
		public TextView usernameTV;
		public TextView userTelTV;
		public TextView recommendStatusTV;
		public TextView truckNoTV;
		public ImageView telephoneIV;
		public ImageView editorIV;
		public ImageView msgIV;
	}

	private class RecommendAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public RecommendAdapter(Context context) {
			this.mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return datas.size();
		}

		public Object getItem(int position) {
			return datas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are recycled, so every tag, listener and visibility is set again on each bind,
		 * because a reused view may have shown another position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = null;
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = mLayoutInflater.inflate(
						R.layout.lst_item_recommend, parent, false);
				listItemView.telephoneIV = (ImageView) convertView
						.findViewById(R.id.telephone);
				listItemView.editorIV = (ImageView) convertView
						.findViewById(R.id.edit);
				listItemView.msgIV = (ImageView) convertView
						.findViewById(R.id.msg);
				listItemView.recommendTimeTV = (TextView) convertView
						.findViewById(R.id.recommend_time);
				listItemView.recommendRemainderTimeTV = (TextView) convertView
						.findViewById(R.id.recommend_remainder_time);
				listItemView.usernameTV = (TextView) convertView
						.findViewById(R.id.user_name);
				listItemView.userTelTV = (TextView) convertView
						.findViewById(R.id.user_tel);
				listItemView.recommendStatusTV = (TextView) convertView
						.findViewById(R.id.recommend_status);
				listItemView.truckNoTV = (TextView) convertView
						.findViewById(R.id.truck_no);

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			Recommend recommendUser = datas.get(position);
			listItemView.usernameTV.setText(recommendUser.getUserName());
			listItemView.userTelTV.setText(recommendUser.getUserTel());
			listItemView.recommendStatusTV.setText(recommendUser
					.getRecommendStatus());
			listItemView.truckNoTV.setText(recommendUser.getTruckNo());
			listItemView.recommendTimeTV.setText(recommendUser
					.getRecommendTime());
			listItemView.recommendRemainderTimeTV.setText(recommendUser
					.getRecommendRemainderTime());

			// The position is stored as the tag; the click handlers parse it back to find the item
			// in datas at click time.
			listItemView.telephoneIV.setTag(position);
			listItemView.telephoneIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						Recommend recommendUser = datas.get(Integer
								.parseInt(v.getTag().toString()));
						if (recommendUser.getUserTel() != null) {
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse(new StringBuilder("tel:")
											.append(recommendUser.getUserTel())
											.toString()));
							myActivity.startActivity(intent);
						}
					}
				}
			});
			// The edit icon is hidden when the status equals the literal; a recycled row may keep
			// an old listener, so the visibility flag alone decides whether editing is reachable.
			if ("推荐成功".equals(recommendUser
					.getRecommendStatus())) {
				listItemView.editorIV.setVisibility(View.INVISIBLE);
			} else {
				listItemView.editorIV.setVisibility(View.VISIBLE);
				listItemView.editorIV.setTag(position);
				listItemView.editorIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() != null) {
							int index = Integer.parseInt(v.getTag().toString());
							Recommend recommendUser = datas.get(index);
							if (recommendUser.getUserTel() != null) {
								selectedIdx = index;
								Intent intent = new Intent();
								intent.putExtra("recId",
										recommendUser.getRecId());
								intent.putExtra("userName",
										recommendUser.getUserName());
								intent.putExtra("userTelephone",
										recommendUser.getUserTel());
								intent.putExtra("truckNo",
										recommendUser.getTruckNo());
								intent.setClass(myActivity,
										RecommendModifyActivity.class);
								myActivity.startActivityForResult(intent,
										MODIFY_REQUEST_CODE);
							}
						}
					}
				});
			}
			// Opens the SMS composer for the row's number with a body made of the user name
			// followed by fixed text; rows with a null number do nothing.
			listItemView.msgIV.setTag(position);
			listItemView.msgIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						int index = Integer.parseInt(v.getTag().toString());
						Recommend recommendUser = datas.get(index);
						if (recommendUser.getUserTel() != null) {
							Uri smsToUri = Uri.parse(new StringBuilder(
									"smsto:").append(recommendUser.getUserTel())
									.toString());
							String body = new StringBuilder(
									String.valueOf(recommendUser.getUserName()))
									.append("赶快来注册老鸟平台了 ").toString();
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									smsToUri);
							intent.putExtra("sms_body", body);
							RecommendMgmtActivity.this.startActivity(intent);
						}
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Shows a dialog whose only button finishes the activity; the isFinishing check skips showing
	 * it on an activity that is already closing.
	 */
	private void isEmptyData() {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setNegativeButton(R.string.back,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myActivity.finish();
					}
				});
		builder.setMessage("哎呀！ 您还没有推荐的盟友，赶快去推荐用户让他来注册老鸟吧");
		builder.show();
	}

	/**
	 * Runs on the main thread via MyHandler. Example: with page 1 and 15 rows shown, a
	 * REFRESH_MORE result of 15 items grows the list to 30 and sets page to 2.
	 */
	private void assembleDatasInfo(List<Recommend> tmpDatas, int loadingType) {
		titleView.hiddenLoading();
		if (loadingType == REFRESH_NEW) {
			datas = tmpDatas;
			page = 1;
			listView.onRefreshNewLoadingComplete();
		} else if (loadingType == REFRESH_MORE) {
			datas.addAll(tmpDatas);
			page++;
			listView.onRefreshMoreLoadingComplete();
		}
		// The check is on the merged list, so an empty load-more page after earlier rows does not
		// bring up the dialog.
		if (datas.isEmpty()) {
			isEmptyData();
		} else {
			recommendAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each request runs this on a fresh thread; its own page field shadows the activity's, so the
	 * request uses the page given at construction.
	 */
	private class RecommendLstScout implements Runnable {

		private Integer page;
		private Integer rows;
		private Integer refreshFlag;
		private SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日",
				Locale.getDefault());

		public RecommendLstScout(Integer page, Integer rows, Integer refreshFlag) {
			this.page = page;
			this.rows = rows;
			this.refreshFlag = refreshFlag;
		}

		@Override
		public void run() {

			// The message is built before the try so the request always ends with the single
			// sendMessage below, carrying resultFlag whether the call succeeds, the service
			// reports an error or an exception is caught.
			Message msg = handler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			bundleData.putInt("resultFlag", refreshFlag);
			msg.what = RECOMMEND_LST_SCOUT_WHAT;
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://service.example/queryRecommendInfosList.action")
						.append("?userId=").append(userId).append("&page=")
						.append(page).append("&rows=").append(rows);
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();

				// On a service-level failure the postman's error text is passed on to be shown as
				// a toast.
				if (baseRtnMessage.isTalkingSuccess()) {
					JSONObject rtnObj = baseRtnMessage.getData();
					JSONObject rtnMsgObj = rtnObj.getJSONObject("obj");
					List<Recommend> tmpDatas = new ArrayList<Recommend>();
					// A reply with no rtnObj array yields an empty list, which on a new load leads
					// to the empty-data dialog.
					if (rtnMsgObj.has("rtnObj")) {
						JSONArray recommendUserLst = rtnMsgObj
								.getJSONArray("rtnObj");
						for (int i = 0; i < recommendUserLst.length(); i++) {
							JSONObject recommendObj = recommendUserLst
									.getJSONObject(i);
							Recommend recommend = new Recommend();
							// getString throws when a key is missing, which is caught below and
							// fails the whole page, not just that entry.
							recommend.setTruckNo(recommendObj
									.getString("recommend_carno"));
							recommend.setUserTel(recommendObj
									.getString("recommend_tel"));
							recommend.setUserName(recommendObj
									.getString("recommend_name"));
							recommend.setRecommendStatus(recommendObj
									.getString("recommend_status"));
							recommend.setRecId(recommendObj
									.getString("rec_id"));

							// recommend_time is optional; when absent, both time fields of the
							// entry stay unset.
							if (recommendObj.has("recommend_time")) {
								JSONObject timeJO = recommendObj
										.getJSONObject("recommend_time");
								long recommendTime = timeJO.getLong("time");
								// Example: sent 10.5 days ago, the integer divisions give 10 whole
								// days, so the remainder shown is "20"; past 30 days the value
								// goes negative.
								Date recommendDate = new Date(recommendTime);
								// days left of the 30-day recommendation period
								recommend.setRecommendRemainderTime(Long
										.toString(30L
												- (System.currentTimeMillis() - recommendTime)
												/ 1000L
												/ 60L
												/ 60L
												/ 24L));
								recommend.setRecommendTime(format
										.format(recommendDate));
							}
							tmpDatas.add(recommend);
						}
					}
					msg.obj = tmpDatas;
					bundleData.putBoolean("isSuccess", true);
				} else {
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				// Covers network and JSON parsing failures alike with one fixed message.
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Static with a weak reference so queued messages do not keep a destroyed activity alive;
	 * handleMessage drops messages once it is gone.
	 */
	private static class MyHandler extends Handler {

		private WeakReference<RecommendMgmtActivity> activityRef;

		public MyHandler(RecommendMgmtActivity recommendMgmtActivity) {
			activityRef = new WeakReference<RecommendMgmtActivity>(
					recommendMgmtActivity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (activityRef.get() == null) {
				return;
			}
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case RECOMMEND_LST_SCOUT_WHAT:
				if (bundle.getBoolean("isSuccess")) {
					if (msg.obj != null) {
						// The cast matches the List of Recommend that the fetch thread puts in
						// msg.obj.
						activityRef.get().assembleDatasInfo(
								(List<Recommend>) msg.obj,
								bundle.getInt("resultFlag"));
					}
				} else {
					// On failure the loading indicator that matches resultFlag is closed so the
					// list does not stay stuck in its loading state; page is left unchanged.
					activityRef.get().titleView.hiddenLoading();
					if (bundle.getInt("resultFlag") == REFRESH_NEW) {
						activityRef.get().listView.onRefreshNewLoadingComplete();
					} else {
						activityRef.get().listView.onRefreshMoreLoadingComplete();
					}
					Toast.makeText(activityRef.get().myActivity,
							bundle.getString("resultMessage"),
							Toast.LENGTH_SHORT).show();
				}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
