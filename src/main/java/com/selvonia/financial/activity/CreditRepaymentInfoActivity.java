/*
 * Shows the repayment schedule of one financing request, taking the request id from the
 * finRequestId extra and the user id from the userInfo shared preferences. A worker thread queries
 * the server through HTTPostman, maps each element of the JSON obj array to a string map and posts
 * the list to UpdateHandler. The handler replaces the rows in datas on the main thread and
 * refreshes the adapter, or shows a toast on failure.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditRepaymentInfoActivity extends Activity {
	private CreditRepaymentInfoActivity myActivity;
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private UpdateHandler handler;

	public static final String ID = "id";
	public static final String USER_ID = "userId";
	
	private String id;
	private String userId;
	
	private static final int CREDIT_REPAYMENT_INFO_SCOUT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);

		myActivity = this;
		this.id = this.getIntent().getStringExtra("finRequestId");
		SharedPreferences sp = myActivity.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// With no stored userId this is null, and StringBuffer.append then writes the text null
		// into the query string.
		this.userId = sp.getString("userId", null);
		// Created before the worker starts, since the worker sends every result through this
		// field.
		handler = new UpdateHandler(myActivity);

		TitleView tv = (TitleView) this.findViewById(R.id.title);
		tv.setTitle("还款计划");
		
		tv.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// Keys pair with view ids by position, so statusDicValue fills status. The raw status code
		// is not shown as text; it drives the image in getView.
		adapter = new CreditRepaymentInfoLstAdapter(myActivity, datas,
				R.layout.lst_item_credit_repayment_info, new String[] { "sequence",
						"repaymentDate","principal","interest","total", "statusDicValue" },
				new int[] { R.id.sequence, R.id.repayment_date,
						R.id.principal, R.id.interest, 	R.id.total,  R.id.status });

		ListView lstView = (ListView) findViewById(R.id.common_info_lst);
		lstView.setAdapter(adapter);
		// Divider height is given in pixels.
		lstView.setDividerHeight(10);

		new Thread(new CreditRepaymentInfoScout()).start();
	}

	private class CreditRepaymentInfoLstAdapter extends SimpleAdapter {
 
		private LayoutInflater mLayoutInflater;
		
		public CreditRepaymentInfoLstAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
	        super(context, data, resource, from, to);
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reused row views carry a ListItemView in their tag, and handing convertView to
		 * super.getView lets SimpleAdapter bind the text into that same view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		    ListItemView lstItemView;
		    if (convertView == null) {
		    	lstItemView = new ListItemView();
		        convertView = mLayoutInflater.inflate(R.layout.lst_item_credit_repayment_info, parent, false);
		        lstItemView.statusIV = (ImageView)convertView.findViewById(R.id.status_img);
		        convertView.setTag(lstItemView);
		    } else {
		    	lstItemView = (ListItemView)convertView.getTag();
		    }
		    Map<String,String> lstItem = datas.get(position);
		    // Status 1 shows the ok image and 0 the cancel image; any other status leaves the
		    // image view as it is.
		    if ("1".equals(lstItem.get("status"))) {
		    	lstItemView.statusIV.setImageResource(R.drawable.ok);
		    } else if ("0".equals(lstItem.get("status"))) {
		    	lstItemView.statusIV.setImageResource(R.drawable.cancel);
		    } 
		    return	super.getView(position, convertView, parent);
		}
	}

	/**
	 * Holds the activity weakly, so a late reply does not keep a finished activity in memory.
	 */
	private static class UpdateHandler extends Handler {
		private WeakReference<CreditRepaymentInfoActivity> rf;

		public UpdateHandler(CreditRepaymentInfoActivity creditRepaymentInfoActivity) {
			rf = new WeakReference<CreditRepaymentInfoActivity>(creditRepaymentInfoActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle data = msg.getData();
			// Rows are replaced only for a matching code with isSuccess true. A failure message,
			// or the catch message, which has no isSuccess, ends in a toast of resultMessage.
			if (msg.what == CreditRepaymentInfoActivity.CREDIT_REPAYMENT_INFO_SCOUT && data.getBoolean("isSuccess")) {
				if (msg.obj != null) {
					rf.get().datas.clear();
					rf.get().datas.addAll((List<Map<String, String>>) msg.obj);
					rf.get().adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(rf.get().myActivity,
						data.getString("resultMessage"), Toast.LENGTH_SHORT)
						.show();
			}
			super.handleMessage(msg);
		}
	}

	private final class ListItemView {
	    public ImageView statusIV;
	}
	
	private class CreditRepaymentInfoScout implements Runnable {
		@Override
		public void run() {
			try {
				Message msg = handler.obtainMessage();
				msg.what = CreditRepaymentInfoActivity.CREDIT_REPAYMENT_INFO_SCOUT;
				Bundle data = new Bundle();
				msg.setData(data);

				StringBuffer interfaceURL = new StringBuffer();
				interfaceURL.append("http://203.0.113.1/queryFinRepayment.action?");
				// Both values are appended without URL encoding.
				interfaceURL.append("userId=").append(userId)
						.append("&finRequestId=").append(id);
				
				HTTPostman postman = new HTTPostman(interfaceURL.toString());
				HTTPostman.JsonRtnMessage rtn = postman.doWorkRtnJsonObject();
				if (rtn.isTalkingSuccess()) {
					List<Map<String, String>> tmpDatas = new ArrayList<Map<String, String>>();
					JSONObject jsonObj = rtn.getData();
					if (jsonObj.has("obj") && !jsonObj.isNull("obj")) {
						JSONArray array = jsonObj.getJSONArray("obj");
						for (int i = 0; i < array.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject obj = array.getJSONObject(i);
							// The period number is wrapped for display, so a sequence of 3 becomes
							// 第3期.
							map.put("sequence", "第"+obj.getString("sequence")+"期");
							map.put("repaymentDate", obj.getString("repaymentDate"));
							map.put("principal", obj.getString("principal"));
							map.put("interest", obj.getString("interest"));
							map.put("total", obj.getString("total"));
							// status keeps the raw code for the image choice, while statusDicValue
							// is the text shown.
							map.put("status", obj.getString("status"));
							map.put("statusDicValue", obj.getString("statusDicValue"));
							tmpDatas.add(map);
						}
						data.putBoolean("isSuccess", true);
						msg.obj = tmpDatas;
					} 
				} else {
					data.putBoolean("isSuccess", false);
					data.putString("resultMessage", rtn.getTalkingErrMessage());
				}
				// Sent from the worker; handler was created on the main thread, so handleMessage
				// runs there.
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception sends a new message with the same code and a generic parse error
				// text.
				Message failure = handler.obtainMessage(CREDIT_REPAYMENT_INFO_SCOUT);
				failure.getData().putString("resultMessage", "解析数据错误，请稍后再试");
				handler.sendMessage(failure);
			}
		}
	}
}
