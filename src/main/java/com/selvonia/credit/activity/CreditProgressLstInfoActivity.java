/*
 * Lists the current user's loan requests with status text and loan amount, and opens a detail
 * screen for the tapped request. onCreate reads the optional type extra and the stored userId,
 * shows a loading indicator, and starts a worker thread that queries the server and packs parsed
 * rows or an error text into a Bundle. MyHandler takes that message on the main thread, hides the
 * indicator, then passes the rows to assembleData or shows a toast. The shared datas list feeds
 * both the adapter and the click listener and is replaced only inside the handler.
 */
package com.selvonia.credit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditProgressLstInfoActivity extends Activity{

	private ImageTextNextItemListAdapter adapter;
	private List<Map<String,String>> datas =new ArrayList<Map<String,String>>();
	private CreditProgressLstInfoActivity myActivity;
	private MyHandler myHandler;
	public static final String FIN_REQUEST_TYPE="type";
	private String type;
	private String userId;
	/**
	 * These values equal the map keys the worker thread writes for each row, so the click listener
	 * reads and forwards them with the same constants.
	 */
	public static final String REQUEST_STATUS = "requestStatus";
	public static final String REQUEST_DATE="requestDate";
	public static final String EXPIRES="expires";
	
	private static final int QUERY_CREDIT_REQUEST_INFO = 1;
	
	/**
	 * list中每项对应的图标
	 */
	private SparseIntArray imageLst = new SparseIntArray();
	private TitleView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);
		myActivity=this;
		// Created on the main thread, so replies are handled on the main looper, where UI calls
		// are allowed.
		myHandler =new MyHandler(myActivity);
		type=getIntent().getStringExtra(FIN_REQUEST_TYPE);
		
		SharedPreferences settings = myActivity.getSharedPreferences("userInfo", MODE_PRIVATE);
		// Null when no user is stored; the query then carries the text null as userId.
		userId = settings.getString("userId", null);
		
		
		// 初始化标题
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("贷款审批进度");
		TitleView.OnLeftButtonClickListener btnBack = new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			};
		};
		titleView.setLeftButton("返回", btnBack);
		titleView.showLoading();
		// init list
		ListView listView =(ListView)findViewById(R.id.common_info_lst);
		adapter =new ImageTextNextItemListAdapter(myActivity,datas,imageLst);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes datas directly, matching the adapter rows because both use the
				// same list.
				Map<String,String> data =datas.get(position);
				Intent intent=new Intent();
				intent.setClass(myActivity, CreditProgressDetailLstInfoActivity.class);
				intent.putExtra(REQUEST_DATE, data.get(REQUEST_DATE));
				intent.putExtra(REQUEST_STATUS, data.get(REQUEST_STATUS));
				intent.putExtra(EXPIRES, data.get(EXPIRES));
				myActivity.startActivity(intent);
			}
		});
		listView.setAdapter(adapter);
		//加载贷款审批进度信息并绘制界面
		new Thread(new QueryCreditRequestInfosScout()).start();
	}
	
	/**
	 * Runs off the main thread so the network call does not block the UI; each run, success or any
	 * exception, ends in one message to myHandler.
	 */
	private class QueryCreditRequestInfosScout implements Runnable{

		@Override
		public void run() {
			Message msg = myHandler.obtainMessage();
			msg.what = QUERY_CREDIT_REQUEST_INFO;
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/queryFinRequest.action?");
				url.append("userId="+userId);
				// type is URL-encoded as UTF-8; userId is appended without encoding.
				if(type!=null){
					url.append("&type="+URLEncoder.encode(type,"UTF-8"));
				}
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				if (baseRtnMsg.isTalkingSuccess()) {
					JSONArray jsnArray = baseRtnMsg.getData().getJSONArray("obj");
					List<Map<String,String>> tmp = new ArrayList<Map<String,String>>();
					// Each JSON object becomes one row: itemTxt holds the status text, itemLb the
					// labelled amount, and the raw fields are kept for the detail screen. A
					// missing field makes getString throw, which fails the whole list.
					for(int i=0;i<jsnArray.length();i++){
						Map<String,String> data =new HashMap<String, String>();
						JSONObject requestObj = jsnArray.getJSONObject(i);
						data.put("itemTxt",DictionaryEntity.getRequestStatusDicValue(requestObj.getString("requestStatus")));
						data.put("itemLb","借款额："+requestObj.getString("reallyShouldLoan"));
						data.put("requestStatus", requestObj.getString("requestStatus"));
						data.put("requestDate", requestObj.getString("requestDate"));
						data.put("expires", requestObj.getString("expires"));
						tmp.add(data);
					}
					bundle.putBoolean("isSuccess", true);
					// The cast holds because tmp is an ArrayList of HashMaps, both serializable.
					bundle.putSerializable("resultValue", (Serializable)tmp);
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			} catch (Exception e) {
				// Network and parsing failures both end here with one generic message.
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
				bundle.putBoolean("isSuccess", false);
			}
			myHandler.sendMessage(msg);
		}
	} 

	private static class MyHandler extends Handler {
		private WeakReference<CreditProgressLstInfoActivity> rf;

		public MyHandler(CreditProgressLstInfoActivity creditProgressLstInfoActivity) {
			rf = new WeakReference<CreditProgressLstInfoActivity>(creditProgressLstInfoActivity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			if (msg.what == QUERY_CREDIT_REQUEST_INFO) {
				rf.get().titleView.hiddenLoading();
				Bundle bundle = msg.getData();
				if (bundle.getBoolean("isSuccess")) {
					@SuppressWarnings("unchecked")
					List<Map<String,String>> tmpDatas = (List<Map<String, String>>) bundle.getSerializable("resultValue");
					rf.get().assembleData(tmpDatas);
				} else {
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Replaces the rows in place because the adapter holds this same list, then gives each
	 * position the same icon in imageLst. With no rows it shows the empty dialog instead.
	 */
	private void assembleData(List<Map<String,String>> tmpDatas) {
			this.datas.clear();
			this.datas.addAll(tmpDatas);
		if (!this.datas.isEmpty()) {
			imageLst.clear();
			for (int i = 0; i < this.datas.size(); i++) {
				imageLst.append(i, R.drawable.bulk_ok);
			}
			this.adapter.notifyDataSetChanged();
		} else {
			this.showEmptyDataDialog();
		}
	}

	private void showEmptyDataDialog() {
		// 页面已关闭时不再弹出提示
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setNegativeButton(R.string.back,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog's only button also closes the list screen.
						myActivity.finish();
					}
				});
		builder.setMessage("您暂时没有处于申请中的按揭，赶快去申请感受一下吧！");
		builder.show();
	}

}
