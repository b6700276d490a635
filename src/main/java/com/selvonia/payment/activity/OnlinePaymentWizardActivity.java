/*
 * Shows a checkout screen for one order. It reads the user's name, phone and id from the
 * "userInfo" preferences and the order fields from the launching intent, then shows them with a
 * total of unit price times quantity and three fixed detail rows. Pressing the confirm button
 * disables it and starts a worker thread that sends the order fields to the server and posts one
 * message to UpdateHandler on the main thread. On success the handler opens
 * OnlinePaymentFinishActivity with the total, points, description, server order id and type, then
 * closes this screen. On failure it shows the message and enables the button again.
 */
package com.selvonia.payment.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OnlinePaymentWizardActivity extends Activity {
	
	/**
	 * Rows for the detail list; each map holds an "itemLb" label and an "itemTxt" value, matching
	 * the from-keys given to the SimpleAdapter.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	
	/**
	 * Message what-code shared by the worker thread and UpdateHandler to tag the order-creation
	 * reply.
	 */
	private final static int CREATE_ONLPAY_ORDER_INFO = 1;
	
	private String userId;
	
	private String userName;
	
	private String userTel;
	
	private int useablePoints;
	
	private String orderDesc;
	
	private String orderType;
	
	/**
	 * Set by the worker thread from the server's recId and read later by finishPaymentWizard.
	 */
	private String orderId;
	
	private String materializationId;
	
	private BigDecimal paymentNum;
	
	/**
	 * Starts at zero, so the total is 0 when the intent carries no unit price.
	 */
	private BigDecimal unitPrice = new BigDecimal(0);
	
	/**
	 * Computed once in onCreate; finishPaymentWizard passes it on as a string.
	 */
	private BigDecimal paymentSum;
	
	private OnlinePaymentWizardActivity myActivity;
	
	private UpdateHandler updateHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_payment_wizard);
		
		myActivity = this;
		
		// Must run before the adapter is built, because the adapter is bound to this same list and
		// nothing notifies it later.
		assembleDatas();
		
		Intent itt = getIntent();
		
		SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		userName = preferences.getString("userName", null);
		userTel = preferences.getString("userTel", null);
		
		// Created on the UI thread, so the replies it receives are handled there.
		updateHandler = new UpdateHandler(myActivity);
		
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(R.string.payment_wizard);
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		
		TextView userNameTV = (TextView)findViewById(R.id.user_name);
		userNameTV.setText(userName);
		
		TextView userTelTV = (TextView)findViewById(R.id.user_tel);
		userTelTV.setText(userTel);
		
		
		// Missing extras give 0 for the points and null for the strings.
		useablePoints = itt.getIntExtra(PaymentConstant.USEABLE_POINTS, 0);
		orderDesc = itt.getStringExtra(PaymentConstant.ORDER_DESC);
		orderType = itt.getStringExtra(PaymentConstant.ORDER_TYPE);
		materializationId =  itt.getStringExtra(PaymentConstant.MATERIALIZATION_ID);
		
		TextView useablePointsTV = (TextView)findViewById(R.id.useable_points);
		useablePointsTV.setText("有"+useablePoints+" 点积分可用");
		
		if(itt.getStringExtra(PaymentConstant.ORDER_DESC)!=null){
			TextView paymentItemTV = (TextView)findViewById(R.id.payment_item);
			paymentItemTV.setText(itt.getStringExtra(PaymentConstant.ORDER_DESC));
		}
		
		// Quantity arrives as an int extra; when it is absent it is 0, which makes the total 0.
		paymentNum = new BigDecimal(itt.getIntExtra(PaymentConstant.PAYMENT_NUM, 0));
		
		TextView paymentNumTV = (TextView)findViewById(R.id.payment_num);
		paymentNumTV.setText("x"+paymentNum);
		
		if(itt.getStringExtra(PaymentConstant.UNIT_PRICE)!=null){
			// The price comes as a decimal string; a non-numeric value makes the BigDecimal
			// constructor throw NumberFormatException, and onCreate does not catch it.
			unitPrice = new BigDecimal(itt.getStringExtra(PaymentConstant.UNIT_PRICE));
		}
		
		TextView unitPriceTV = (TextView)findViewById(R.id.unit_price);
		unitPriceTV.setText(CommonUtil.getAmtValue(unitPrice)+"(元)");
		
		TextView paymentSumTV = (TextView)findViewById(R.id.payment_sum);
		// Example: a unit price of "12.50" and a quantity of 3 give 37.50.
		paymentSum = unitPrice.multiply(paymentNum);
		paymentSumTV.setText("总计:"+CommonUtil.getAmtValue(paymentSum)+" 元");
		
		ListView listView = (ListView)findViewById(R.id.payment_detail_lst);
		
		SimpleAdapter listAdapter = new SimpleAdapter(myActivity, datas,
				R.layout.lst_item_common_lb_text,
				new String[]{"itemLb", "itemTxt"},
				new int[]{R.id.lst_item_common_lb, R.id.lst_item_common_txt});
		listView.setAdapter(listAdapter);
		
		Button onlineMakeSurePayment = (Button) findViewById(R.id.online_payment_make_sure);
		onlineMakeSurePayment.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Disabled so a second tap cannot start another request while one is running; the
				// handler enables it again only on failure.
				v.setEnabled(false);
				new Thread(new CreateOnlPayOrderInfoProcessor()).start();
			}
		});
		
	}
	/**
	 * fill the fixed order detail items shown in the list
	 */
	private void assembleDatas(){
		Map<String, String> data1 = new HashMap<String, String>();
		data1.put("itemLb", "送达时间");
		data1.put("itemTxt", "尽快送达");
		datas.add(data1);
		
		Map<String, String> data2 = new HashMap<String, String>();
		data2.put("itemLb", "订单备注");
		data2.put("itemTxt", "");
		datas.add(data2);
		
		Map<String, String> data3 = new HashMap<String, String>();
		data3.put("itemLb", "发票抬头");
		data3.put("itemTxt", "商家不支持开发票");
		datas.add(data3);
	}
	
	/**
	 * Runs only after the server returned an order id; the finish screen receives the total as a
	 * plain string such as "37.50".
	 */
	private void finishPaymentWizard(){
		Intent itt = new Intent();
		
		itt.putExtra(PaymentConstant.PAYMENT_SUM, paymentSum.toString());
		itt.putExtra(PaymentConstant.USEABLE_POINTS, useablePoints);
		itt.putExtra(PaymentConstant.ORDER_DESC, orderDesc);
		itt.putExtra(PaymentConstant.ORDER_ID, orderId);
		itt.putExtra(PaymentConstant.ORDER_TYPE, orderType);
		
		itt.setClass(myActivity, OnlinePaymentFinishActivity.class);
		myActivity.startActivity(itt);
		
		myActivity.finish();
	}
	
	/**
	 * Holds the activity weakly so a pending reply does not keep a closed screen in memory; a
	 * reply that arrives after the activity is collected is dropped.
	 */
	private static class UpdateHandler extends Handler{
		private WeakReference<OnlinePaymentWizardActivity> rf;
		public UpdateHandler(OnlinePaymentWizardActivity onlinePaymentWizardActivity){
			rf = new WeakReference<OnlinePaymentWizardActivity>(onlinePaymentWizardActivity);
		}
		public void handleMessage(android.os.Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle data = msg.getData();
			if (msg.what == OnlinePaymentWizardActivity.CREATE_ONLPAY_ORDER_INFO) {
				if (data.getBoolean("isSuccess")) {
					rf.get().finishPaymentWizard();
				} else {
					Toast.makeText(rf.get().myActivity, data.getString("resultMessage"),
							Toast.LENGTH_LONG).show();
					// Enables the confirm button again so the user can retry.
					rf.get().findViewById(R.id.online_payment_make_sure).setEnabled(true);
				}
			}
		};
	}
	
	/**
	 * Runs on a worker thread and sends its one message at the end, whether the request succeeded
	 * or not.
	 */
	private class CreateOnlPayOrderInfoProcessor implements Runnable{
		
		@Override
		public void run(){

			android.os.Message msg = updateHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = OnlinePaymentWizardActivity.CREATE_ONLPAY_ORDER_INFO;

			msg.setData(bundle);
			
			try{
				StringBuffer url = new StringBuffer();
				
				// Each query value is percent-encoded; orderDesc goes through URLEncoder with
				// UTF-8, which also turns spaces into '+'.
				url.append("http://203.0.113.10/createOnlPayOrderInfo.action?userId=").append(Uri.encode(userId));
				url.append("&userTel=").append(Uri.encode(userTel)).append("&orderType=").append(Uri.encode(orderType));
				url.append("&materializationId=").append(Uri.encode(materializationId));
				url.append("&orderDesc=").append(URLEncoder.encode(orderDesc,"UTF-8"));
				
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				
				if(baseRtnMsg.isTalkingSuccess()){
					
					JSONObject jsnObj = baseRtnMsg.getData();
					// Success needs a non-null rtnObj; if it is absent, isSuccess is never put,
					// and the handler reads that as false with no message.
					if( jsnObj.has("rtnObj") && !jsnObj.isNull("rtnObj") ){
						
						JSONObject rtnObj = jsnObj.getJSONObject("rtnObj");
						orderId = rtnObj.getString("recId");
						
						bundle.putBoolean("isSuccess", true);
					}
					
				}else{
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			}catch(Exception e){
				// Any exception, such as a network or JSON error, is reported with the same
				// generic parse-error message.
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			updateHandler.sendMessage(msg);
		}
	}
}
