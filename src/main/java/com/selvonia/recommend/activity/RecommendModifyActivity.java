/*
 * Lets the user edit a recommended contact's phone number and plate number, then sends name,
 * phone, plate, record id and the stored user name to the server on a background thread. Values
 * arrive as intent extras and are shown as three list rows built by assembleDatas. The phone and
 * plate rows open CommonLimitedEditorActivity for a result, whose returned value replaces the
 * field and rebuilds the rows. The submit button checks that all three values are non-empty before
 * starting UpdateRecommendInfoWorker. The worker posts its outcome through MyHandler to the main
 * thread; on success the new phone and plate are returned to the caller and the screen closes.
 */
package com.selvonia.recommend.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonLimitedEditorActivity;
import com.selvonia.common.component.CommonLimitedProvider;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.component.MobilePhoneNoProvider;
import com.selvonia.common.component.TruckNoInfoProvider;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.common.view.TitleView.OnLeftButtonClickListener;
import com.selvonia.util.constant.Constant;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 修改盟友信息.
 */
public class RecommendModifyActivity extends Activity {

	/**
	 * Extra keys read from the starting intent; the caller supplies the record id and the three
	 * current values under these names.
	 */
	public static final String REC_ID_IDX = "recId";
	public static final String USER_NAME_IDX = "userName";
	public static final String TRUCK_NO_IDX = "truckNo";
	public static final String USER_TELEPHONE_IDX = "userTelephone";
	/**
	 * Keys under which processScssResult hands the edited plate and phone back to the caller.
	 */
	public static final String RETURN_USER_TRUCK_NO = "rtnTruckNO";
	public static final String RETURN_USER_TELEPHONE = "rtnTruckTel";
	/**
	 * Message what for the worker's result, matched in MyHandler.
	 */
	private static final int MODIFY_RECOMMEND_INFO_WORKER = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to decide which field
	 * the returned "resultValue" replaces.
	 */
	private static final int USER_TELEPHONE = 2;
	private static final int TRUCK_NO = 3;
	private MyHandler myHandler;
	private RecommendModifyActivity myActivity;
	/**
	 * Maps row position to icon resource for the adapter; notNextLst holds the rows drawn without
	 * a next arrow, here only row 0, the name, which cannot be edited.
	 */
	private SparseIntArray imageLst = new SparseIntArray();
	private Set<Integer> notNextLst = new HashSet<Integer>();
	private ImageTextNextItemListAdapter adapter;
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private String recommendName;
	private String recommendTel;
	private String recommendCarno;
	private String recId;
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_common_lst_btn);
		this.myActivity = this;
		TitleView titleView = (TitleView) this.findViewById(R.id.title);
		titleView.setTitle("修改盟友信息");
		titleView.setLeftButton(R.string.back, new OnLeftButtonClickListener() {

			@Override
			public void onClick(View v) {
				myActivity.finish();
			}
		});
		// 获取用户信息
		SharedPreferences myPreferences = this.getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		// Null if no user name has been stored; it is later URL-encoded into the request.
		this.userName = myPreferences.getString("userName", null);

		Intent intent = this.getIntent();
		this.recId = intent.getStringExtra(RecommendModifyActivity.REC_ID_IDX);
		this.recommendName = intent
				.getStringExtra(RecommendModifyActivity.USER_NAME_IDX);
		this.recommendCarno = intent
				.getStringExtra(RecommendModifyActivity.TRUCK_NO_IDX);
		this.recommendTel = intent
				.getStringExtra(RecommendModifyActivity.USER_TELEPHONE_IDX);

		// Rows are built before the adapter is created because the adapter is given this same
		// datas list, which later rebuilds refill in place.
		assembleDatas();
		ListView listView = (ListView) this.findViewById(R.id.common_lst);
		adapter = new ImageTextNextItemListAdapter(this.myActivity, this.datas,
				this.imageLst, this.notNextLst);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				CommonLimitedProvider commonLimitedProvider = null;
				// Positions follow the row order in assembleDatas: 1 is phone and 2 is plate;
				// position 0, the name, has no case, so tapping it does nothing.
				switch (position) {
				case 1:
					commonLimitedProvider = new MobilePhoneNoProvider();
					// The provider travels as a Serializable extra, so the cast requires its class
					// to implement Serializable.
					intent.putExtra("provider", (Serializable) commonLimitedProvider);
					intent.setClass(myActivity,
							CommonLimitedEditorActivity.class);
					myActivity.startActivityForResult(intent, USER_TELEPHONE);
					break;
				case 2:
					commonLimitedProvider = new TruckNoInfoProvider();
					intent.putExtra("provider", (Serializable) commonLimitedProvider);
					intent.setClass(myActivity,
							CommonLimitedEditorActivity.class);
					myActivity.startActivityForResult(intent, TRUCK_NO);
					break;
				}

			}
		});
		Button doRecommendPeople = (Button) this
				.findViewById(R.id.common_todo_btn);
		doRecommendPeople.setText("修改盟友信息");
		doRecommendPeople.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in the order name, phone, plate, so only the first missing value is
				// reported; null and the empty string both count as missing.
				if ("".equals(recommendName) || recommendName == null) {
					Toast.makeText(myActivity,
							R.string.tip_recommend_user_name, Toast.LENGTH_SHORT)
							.show();
				} else if ("".equals(recommendTel) || recommendTel == null) {
					Toast.makeText(myActivity,
							R.string.tip_recommend_user_tel, Toast.LENGTH_SHORT)
							.show();
				} else if ("".equals(recommendCarno) || recommendCarno == null) {
					Toast.makeText(myActivity,
							R.string.tip_recommend_trcuk_no, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The request runs off the main thread, and its result comes back through
					// myHandler.
					new Thread(new UpdateRecommendInfoWorker()).start();
				}
			}
		});
		// myHandler is set at the end of onCreate, which is still before any button click can
		// start the worker that uses it.
		this.myActivity = this;
		this.myHandler = new MyHandler(this.myActivity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 如果修改成功更新内容
		if (resultCode == Constant.SUCCESS.intValue()) {
			if (requestCode == USER_TELEPHONE) {
				// Whatever the editor returns replaces the current value; an empty value is caught
				// later by the submit checks.
				this.recommendTel = data.getStringExtra("resultValue");
			} else if (requestCode == TRUCK_NO) {
				this.recommendCarno = data.getStringExtra("resultValue");
			}
			// Rebuilding refills datas in place, so the adapter's reference stays valid and
			// notifyDataSetChanged is enough to show the new value.
			this.assembleDatas();
			this.adapter.notifyDataSetChanged();
		}

	}

	/**
	 * 装配数据
	 */
	private void assembleDatas() {
		// Each rebuild writes the same three keys and re-adds 0 to the set, so repeated calls
		// leave the icons and arrow flags unchanged.
		this.imageLst.append(0, R.drawable.bulk_user_center);
		this.imageLst.append(1, R.drawable.bulk_telephone);
		this.imageLst.append(2, R.drawable.bulk_truck_no);
		this.notNextLst.add(0);
		Map<String, String> item = null;
		// Clearing first keeps exactly three rows after every rebuild, in the order name, phone,
		// plate that the click positions rely on.
		this.datas.clear();
		item = new HashMap<String, String>();
		item.put("itemLb", "推荐用户姓名:");
		item.put("itemTxt", this.recommendName);
		this.datas.add(item);

		item = new HashMap<String, String>();
		item.put("itemLb", "推荐用户手机号:");
		item.put("itemTxt", this.recommendTel);
		this.datas.add(item);

		item = new HashMap<String, String>();
		item.put("itemLb", "推荐用户车牌号码:");
		item.put("itemTxt", this.recommendCarno);
		this.datas.add(item);

	}

	/**
	 * 修改盟友信息的工作者
	 */
	private class UpdateRecommendInfoWorker implements Runnable {
		@Override
		public void run() {
			// The bundle and what are set before the request so every path, including exceptions,
			// sends a message the handler recognises.
			Bundle bundle = new Bundle();
			Message msg = myHandler.obtainMessage();
			msg.what = RecommendModifyActivity.MODIFY_RECOMMEND_INFO_WORKER;
			msg.setData(bundle);
			try {
				// 与服务器通信获取信息
				StringBuffer urlSB = new StringBuffer();
				urlSB.append("http://");
				urlSB.append("www.truckapp.example/updateRecommendInfo.action");
				// Name, plate and user name are URL-encoded as UTF-8, the phone uses Uri.encode
				// and recId is appended as is; a null value makes URLEncoder.encode throw, which
				// the catch below reports.
				urlSB.append("?recommendName=").append(
						URLEncoder.encode(recommendName, "UTF-8"));
				urlSB.append("&recommendTel=").append(Uri.encode(recommendTel));
				urlSB.append("&recommendCarno=").append(
						URLEncoder.encode(recommendCarno, "UTF-8"));
				urlSB.append("&recId=").append(recId);
				urlSB.append("&userName=").append(
						URLEncoder.encode(userName, "UTF-8"));
				HTTPostman postman = new HTTPostman(urlSB.toString());
				HTTPostman.JsonRtnMessage jsonRtnMessage = postman
						.doWorkRtnJsonObject();
				// Transport success only means the server answered; the server's own isSuccess and
				// message decide the outcome.
				if (jsonRtnMessage.isTalkingSuccess()) {
					JSONObject userJObj = jsonRtnMessage.getData();
					// If the reply carries no data object, the bundle gets no isSuccess key, and
					// getBoolean in the handler then reads false.
					if (null != userJObj) {
						bundle.putBoolean("isSuccess",
								userJObj.getBoolean("isSuccess"));
						bundle.putString("resultMessage",
								userJObj.getString("message"));
						msg.setData(bundle);
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage",
							jsonRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				// Any exception here, from encoding, the request or missing JSON keys, is reported
				// with the same generic message.
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
				msg.setData(bundle);
			}

			// Sent from the worker thread and handled on the main thread, where myHandler was
			// created.
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 处理成功信息.
	 */
	private void processScssResult() {
		// Only phone and plate are returned, because the name is never edited on this screen.
		Intent intent = new Intent();
		intent.putExtra(RecommendModifyActivity.RETURN_USER_TELEPHONE,
				recommendTel);
		intent.putExtra(RecommendModifyActivity.RETURN_USER_TRUCK_NO,
				recommendCarno);
		this.myActivity.setResult(Constant.SUCCESS.intValue(), intent);
		this.myActivity.finish();
		Toast.makeText(this.myActivity, "修改盟友成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 处理返回信息
	 */
	private static class MyHandler extends Handler {
		/**
		 * Held weakly so that a pending message does not keep a finished activity alive.
		 */
		private WeakReference<RecommendModifyActivity> rf;

		public MyHandler(RecommendModifyActivity _myActivity) {
			super();
			this.rf = new WeakReference<RecommendModifyActivity>(_myActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case MODIFY_RECOMMEND_INFO_WORKER:
				// A missing isSuccess key reads as false, so such replies take the failure branch.
				if (bundle.getBoolean("isSuccess")) {
					rf.get().processScssResult();
				} else {
					Toast.makeText(rf.get().myActivity,
							bundle.getString("resultMessage"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
