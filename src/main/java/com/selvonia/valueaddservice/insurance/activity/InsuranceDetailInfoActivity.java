/*
 * Shows one insurance request as seven label/value rows, first filled from intent extras and then
 * refreshed from the server. onCreate builds the rows from the date, status, amount and paid flag
 * it was given, leaving plate, truck type and policy detail blank, and then starts a worker
 * thread. The worker fetches the record by recId, writes the new values straight into the
 * activity's fields and posts a message. The handler then rebuilds the rows on the main thread and
 * tells the adapter to redraw.
 */
package com.selvonia.valueaddservice.insurance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.selvonia.R;
import com.selvonia.common.component.TextNextItemLstAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InsuranceDetailInfoActivity extends Activity {

	private final static int QUERY_INSURANCE_DETAIL = 1;

	private InsuranceDetailInfoActivity myActivity;
	private String requestDate = "";
	private String amt = "";
	private String requestStatus = "";
	private TextNextItemLstAdapter adapter;
	private MyHandler myHandler;
	private String recId;
	private String truckNo = "";
	private String truckType = "";
	private boolean isPaid;
	private String detail = "";
	/**
	 * Default payment text; it is replaced with the paid text when the isPaid extra or the server
	 * response is true.
	 */
	private String isPaidTxt = "未付款";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Map<String, String>> datas = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst_btn);

		myActivity = this;
		myHandler = new MyHandler(myActivity);

		Intent intent = getIntent();
		requestDate = intent.getStringExtra("requestDate");
		amt = intent.getStringExtra("amt");
		requestStatus = intent.getStringExtra("requestStatus");
		recId = intent.getStringExtra("recId");
		// A missing extra yields false, so the row shows the unpaid text until the server answers.
		isPaid = intent.getBooleanExtra("isPaid", false);
		
		if(isPaid){
			isPaidTxt = "已付款";
		}
		// Runs before the adapter exists so the list has rows at once; the server-only fields are
		// still empty at this point.
		assembleData();

		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("保险申请详情");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// 初始化列表
		ListView listView = (ListView) findViewById(R.id.common_lst);
		// The adapter is given this same datas list, which assembleData refills in place.
		adapter = new TextNextItemLstAdapter(myActivity, datas);
		listView.setAdapter(adapter);

		// The fetch starts last, after the adapter is set, because its message leads to
		// notifyDataSetChanged on that adapter.
		new Thread(new InsuranceDetailScout()).start();
	}

	private void processBtn() {
	}

	private void assembleData() {
		// Clearing first lets the handler call this again without doubling the rows; the seven
		// rows always come out in this fixed order.
		datas.clear();
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Map<String, String> data = new HashMap();
		data.put("lbTxt", "申请时间");
		data.put("infoTxt", requestDate);
		datas.add(data);

		data = new HashMap();
		data.put("lbTxt", "申请状态");
		data.put("infoTxt", DictionaryEntity.getInsuranceStatusDicValue(requestStatus));
		datas.add(data);

		data = new HashMap();
		data.put("lbTxt", "保险金额");
		data.put("infoTxt", amt);
		datas.add(data);
		
		data = new HashMap();
		data.put("lbTxt", "投保车牌");
		data.put("infoTxt", truckNo);
		datas.add(data);
		
		data = new HashMap();
		data.put("lbTxt", "投保车型");
		data.put("infoTxt", truckType);
		datas.add(data);
		
		data = new HashMap();
		data.put("lbTxt", "付款状态");
		data.put("infoTxt", isPaidTxt);
		datas.add(data);
		
		data = new HashMap();
		data.put("lbTxt", "保单详情");
		data.put("infoTxt", detail);
		datas.add(data);
		
		
	}

	/**
	 * Runs off the main thread. It assigns the shared fields before sendMessage, and the handler
	 * reads them only after the message arrives.
	 */
	private class InsuranceDetailScout implements Runnable {

		public void run() {
			Message msg = myHandler.obtainMessage();
			msg.what = QUERY_INSURANCE_DETAIL;
			Bundle data = new Bundle();
			msg.setData(data);

			StringBuffer url = new StringBuffer();
			url.append("http://203.0.113.10/queryInsuranceDetailInfo.action?");
			// recId is appended as given, so a null extra becomes the text "null".
			url.append("recId=").append(recId);

			try {
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				if (baseRtnMsg.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMsg.getData();
					// Without "obj", isSuccess is never set; Bundle.getBoolean then reads false
					// and the handler leaves the rows as they were.
					if (jsnObj.has("obj")) {
						JSONObject detailObj = jsnObj.getJSONObject("obj");
						
						detail = detailObj.getString("detail");
						truckType = detailObj.getString("truckType"); 
						truckNo = detailObj.getString("truckNo");
						isPaid = detailObj.getBoolean("isPaid");
						
						if(isPaid){
							isPaidTxt = "已付款";
						}else{
							isPaidTxt = "未付款";
						}
						data.putBoolean("isSuccess", true);
					}
				} else {
					data.putBoolean("isSuccess", false);
					data.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			} catch (Exception e) {
				data.putBoolean("isSuccess", false);
				data.putString("resultMessage", "解析数据错误，请稍后再试");
			}

			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Holds the activity weakly so that a pending message does not keep a finished screen alive.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<InsuranceDetailInfoActivity> rf;
		public MyHandler(InsuranceDetailInfoActivity insuranceDetailInfoActivity) {
			this.rf = new WeakReference<InsuranceDetailInfoActivity>(insuranceDetailInfoActivity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			switch (msg.what) {
			case QUERY_INSURANCE_DETAIL:
				// Only the success flag is read; on failure nothing on screen changes.
				if (msg.getData().getBoolean("isSuccess")) {
					
					rf.get().assembleData();
					rf.get().adapter.notifyDataSetChanged();
					rf.get().processBtn();
				}

				break;
			default:
				break;
			}

		}
	}

}
