/*
 * Shows a list of requests for one user and type. onCreate reads the extras, binds an adapter to
 * the shared datas list and starts a worker thread. The worker queries the server through
 * HTTPostman, turns each element of the JSON obj array into a string map and posts the list in a
 * message. UpdateHandler then swaps those rows into datas and refreshes the adapter, or shows a
 * toast.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.content.Context;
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
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditInfoActivity extends Activity {
	private CreditInfoActivity myActivity;
	/**
	 * Backing rows for the adapter. The worker builds a separate list, and only the handler, on
	 * the main thread, replaces these contents.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private UpdateHandler handler;

	public static final String TYPE = "type";
	public static final String USER_ID = "userId";
	public static final String TITLE = "title";
	
	private String type;
	private String userId;
	
	private static final int CREDIT_INFO_SCOUT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);

		myActivity = this;
		this.type = this.getIntent().getStringExtra(TYPE);
		this.userId = this.getIntent().getStringExtra(USER_ID);
		// Created before the worker thread starts, because the worker reads this field to send its
		// result.
		handler = new UpdateHandler(myActivity);

		TitleView tv = (TitleView) this.findViewById(R.id.title);
		tv.setTitle(this.getIntent().getStringExtra(TITLE));
		tv.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// Keys and view ids pair by position, so userName fills request_user_name and
		// requestReason fills request_reason; both arrays must keep the same order and length.
		adapter = new CreditInfoLstAdapter(myActivity, datas,
				R.layout.lst_item_credit_info, new String[] { "userName",
						"requestDate","requestStatus","rate","cycle","repayment", "requestReason" },
				new int[] { R.id.request_user_name, R.id.request_date,
						R.id.request_status, R.id.request_rate, R.id.request_cycle, 
						R.id.request_repayment, R.id.request_reason });

		ListView lstView = (ListView) findViewById(R.id.common_info_lst);
		lstView.setAdapter(adapter);

		new Thread(new CreditInfoScout()).start();
	}

	private class CreditInfoLstAdapter extends SimpleAdapter {
 
		private LayoutInflater mLayoutInflater;
		
		public CreditInfoLstAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
	        super(context, data, resource, from, to);
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A new row view gets a ListItemView holder in its tag, so later reuse skips findViewById.
		 * Passing the non-null convertView to super.getView makes SimpleAdapter bind the text into
		 * this same view instead of inflating another.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		    ListItemView lstItemView;
		    if (convertView == null) {
		    	lstItemView = new ListItemView();
		        convertView = mLayoutInflater.inflate(R.layout.lst_item_credit_info, parent, false);
		        lstItemView.statusIV = (ImageView)convertView.findViewById(R.id.status_img);
		        convertView.setTag(lstItemView);
		    } else {
		    	lstItemView = (ListItemView)convertView.getTag();
		    }
		    Map<String,String> lstItem = datas.get(position);
		    // A recycled view may still show the marker from the row it held before, so the image
		    // is cleared before the status check.
		    lstItemView.statusIV.setImageDrawable(null);
		    // only requests in status "0" get a marker image
		    if ("0".equals(lstItem.get("requestStatusInit"))) {
		    	lstItemView.statusIV.setImageResource(R.drawable.border_attention);
		    }
		    return	super.getView(position, convertView, parent);
		}
	}

	/**
	 * Static and holding only a weak reference, so a reply that arrives after the activity is gone
	 * does not keep it alive.
	 */
	private static class UpdateHandler extends Handler {
		private WeakReference<CreditInfoActivity> rf;

		public UpdateHandler(CreditInfoActivity creditInfoActivity) {
			rf = new WeakReference<CreditInfoActivity>(creditInfoActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle data = msg.getData();
			// Rows are applied only when the code matches and isSuccess is true. Every other
			// message, including the worker's catch message, which never sets isSuccess, shows
			// resultMessage as a toast.
			if (msg.what == CreditInfoActivity.CREDIT_INFO_SCOUT && data.getBoolean("isSuccess")) {
				if (msg.obj != null) {
					// Clearing and refilling keeps the same list instance the adapter was built
					// with, so notifyDataSetChanged sees the new rows.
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
	
	private class CreditInfoScout implements Runnable {
		@Override
		public void run() {
			try {
				Message msg = handler.obtainMessage();
				msg.what = CreditInfoActivity.CREDIT_INFO_SCOUT;
				Bundle data = new Bundle();
				msg.setData(data);

				StringBuffer interfaceURL = new StringBuffer();
				interfaceURL.append("http://203.0.113.1/queryFinRequest.action?");
				// Only type is URL-encoded as UTF-8, so a type such as "a b" is sent as a+b;
				// userId is appended as given.
				interfaceURL.append("userId=").append(userId)
						.append("&type=").append(
								URLEncoder.encode(type,"UTF-8"));
				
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
							map.put("userName", obj.getString("userName"));
							map.put("requestDate", obj.getString("requestDate"));
							// The displayed status is the dictionary value, while the raw code
							// goes under requestStatusInit for getView's marker check.
							map.put("requestStatus", DictionaryEntity.getRequestStatusDicValue(obj.getString("requestStatus")));
							map.put("requestStatusInit", obj.getString("requestStatus"));
							// A JSON null reason becomes an empty string; rate, cycle and
							// repayment are added only when their keys exist.
							if (!obj.isNull("requestReason"))
								map.put("requestReason", obj.getString("requestReason"));
							else
								map.put("requestReason","");
							if (obj.has("rate"))
								map.put("rate", obj.getString("rate"));
							if (obj.has("cycle"))
								map.put("cycle", obj.getString("cycle"));
							if (obj.has("repayment"))
								map.put("repayment", obj.getString("repayment"));
							
							tmpDatas.add(map);
						}
						data.putBoolean("isSuccess", true);
						msg.obj = tmpDatas;
					} 
				} else {
					data.putBoolean("isSuccess", false);
					data.putString("resultMessage", rtn.getTalkingErrMessage());
				}
				// handler was built on the main thread in onCreate, so handleMessage runs there
				// even though this send happens on the worker.
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from encoding, the request or JSON parsing sends a fresh message
				// with the same code and a generic error text.
				Message failure = handler.obtainMessage(CREDIT_INFO_SCOUT);
				failure.getData().putString("resultMessage", "解析数据错误，请稍后再试");
				handler.sendMessage(failure);
			}
		}
	}
}
