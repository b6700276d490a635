/*
 * Lets the user set an oil-card recharge amount, confirm it, create a recharge record on a server
 * and then move on to online payment. onCreate reads the truck number, user id and points from the
 * "userInfo" preferences, builds a two-row list and wires the pay button. The amount row opens an
 * editor, whose result returns through onActivityResult and rebuilds the rows. Confirming runs
 * OilCardRechCreator on a worker thread, which posts its outcome to MyHandler. Success leads to
 * doDispatch, and failure re-enables the button.
 */
package com.selvonia.valueaddservice.oilcard.activity;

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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonUnlimitedEditorActivity;
import com.selvonia.common.component.AmountNumberProvider;
import com.selvonia.common.component.TextNextItemLstAdapter;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.payment.activity.OnlinePaymentWizardActivity;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*********************************************************
 * 用于显示待支付信息的项目
 * 目前这里只能进行充值不能进行关联信息变更
 *********************************************************/
public class OilCardPaymentActivity extends Activity {
	private String truckNo ;
	/**
	 * Starts at "0.00", so the pay button shows the prompt toast until an amount is entered. It
	 * holds the editor's string as returned and is sent unchanged to the server and to payment.
	 */
	private String amt = "0.00" ;
	private String userId;
	/**
	 * Set from the response's rtnObj.recId on the worker thread, and read by doDispatch after the
	 * handler message arrives.
	 */
	private String materializationId ;
	
	private int useablePoints;

	private OilCardPaymentActivity myActivity;

	private TextNextItemLstAdapter listAdapter;

	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private Set<Integer> notNextLst = new HashSet<Integer>();

	/**
	 * Request code for the amount editor, matched again in onActivityResult.
	 */
	private static final int AMT = 1; 

	/**
	 * Holds the activity through a WeakReference, so a pending message does not keep a finished
	 * activity reachable.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<OilCardPaymentActivity> activityRef;

		public MyHandler(OilCardPaymentActivity oilCardPaymentActivity) {
			this.activityRef = new WeakReference<OilCardPaymentActivity>(
					oilCardPaymentActivity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			// 页面已被回收时不再处理
			if (activityRef.get() == null) {
				return;
			}
			super.dispatchMessage(msg);

			// A missing "isSuccess" key reads as false, so any result without it counts as a
			// failure.
			if (msg.getData().getBoolean("isSuccess")) {
				activityRef.get().doDispatch();
			} else {
				// Re-enables the pay button that the confirm dialog disabled, so the user can try
				// again.
				activityRef.get().findViewById(R.id.common_todo_btn).setEnabled(true);
			}
		}
	}

	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = this;
		
		myHandler = new MyHandler(myActivity);
		
		// 通过requestWindowFeature(int featureId)方法设置窗口特征,其中Window.FEATURE_NO_TITLE表示不显示标题栏;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst_btn);
		
		SharedPreferences sp = myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		truckNo = sp.getString("truckNo", null);
		userId = sp.getString("userId", null);	
		// Defaults to 0 when nothing is stored, and is forwarded to the payment screen as
		// "useablePoints".
		useablePoints = sp.getInt("useablePoint", 0);

		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle("油卡充值");
		mTitle.setLeftButton(R.string.oil_card_service,
				new TitleView.OnLeftButtonClickListener() {
					public void onClick(View button) {
						myActivity.finish();
					}
				});

		Button commonTodoRightBtn = (Button) findViewById(R.id.common_todo_btn);
		commonTodoRightBtn.setText(R.string.payment);

		commonTodoRightBtn
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 1.校验所有的数据是否都符合提交要求
						// 1.1判断金额是否有效
						if (amt != null && Float.valueOf(amt) > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									myActivity);
							builder.setMessage(
									"是否确认需要为您的油卡充值" + amt +"元?")
									.setCancelable(false);
							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// The button stays disabled while the request runs.
											// Only the failure path in MyHandler turns it back on;
											// on success the activity finishes.
											commonTodoRightBtn.setEnabled(false);
											// The network call runs off the main thread, and its
											// result comes back through myHandler.
											new Thread(new OilCardRechCreator()).start();
										}
									}).setNegativeButton("取消", null);
							builder.show();
						} else {
							Toast.makeText(myActivity, "请输入需要充值的金额", Toast.LENGTH_SHORT).show();
						}
					}

				});

		assembleLstDatas();
		ListView oilListView = (ListView) findViewById(R.id.common_lst);
		listAdapter = new TextNextItemLstAdapter(myActivity, datas, notNextLst);
		oilListView.setAdapter(listAdapter);

		oilListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// Only position 1, the amount row, reacts to taps; the truck row
								// at position 0 is listed in notNextLst.
								switch (position) {
									case 1:
									    // 处理金额
										processAmt();
										
										break;
									default:
										break;
									}
								}

						});
	}

	private void assembleLstDatas() {
		datas.clear();
		// Both lists are cleared and refilled in place, which keeps the same objects that were
		// given to TextNextItemLstAdapter.
		notNextLst.clear();
		// 给出待修改信息清单
		Map<String, String> truckNoDt = new HashMap<String, String>();
		truckNoDt.put("lbTxt", "油卡关联的车牌号");
		truckNoDt.put("infoTxt", truckNo);
		datas.add(truckNoDt);
		// This is the index of the row just added (0), which marks the truck number row in
		// notNextLst.
		notNextLst.add(datas.size() - 1);

		Map<String, String> amtDt = new HashMap<String, String>();
		amtDt.put("lbTxt", "冲值金额(元)");
		amtDt.put("infoTxt", amt);
		
		datas.add(amtDt);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than Constant.SUCCESS, such as a cancelled editor, leaves amt and the
		// list untouched.
		if (resultCode == Constant.SUCCESS.intValue()) {
			switch (requestCode) {
			case AMT:
				// A request code other than AMT skips this step but still rebuilds the list below.
				amt = data.getStringExtra("resultValue");
				break;
			default:
				break;
			}
			assembleLstDatas();
			listAdapter.notifyDataSetChanged();
		}
	}

	private void processAmt() {
		Intent intent = new Intent();
		intent.putExtra("provider",
				new AmountNumberProvider());
		intent.setClass(myActivity, CommonUnlimitedEditorActivity.class);
		myActivity.startActivityForResult(intent, AMT);

	}
	
	private class OilCardRechCreator implements Runnable{

		@Override
		public void run() {
			//创建一条记录
			Message msg = myHandler.obtainMessage();
			Bundle data = new Bundle();			
			// The Bundle is attached before the try, so values put into it later still travel with
			// msg.
			msg.setData(data);
			try {
				StringBuffer url = new StringBuffer();
				// The user id and amount are URL-encoded as query parameters.
				url.append("http://203.0.113.10/createOilCardRechg.action?");
				url.append("userId=").append(Uri.encode(userId)).append("&rechgAmt=")
						.append(Uri.encode(amt));

				HTTPostman httPostman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage jsonRtnMessage = httPostman
						.doWorkRtnJsonObject();
				// isTalkingSuccess reports on the exchange itself. The server's own isSuccess flag
				// and message are then read from the body.
				if (jsonRtnMessage.isTalkingSuccess()) {
					JSONObject resultObj = jsonRtnMessage.getData();
					// recId is taken only when rtnObj is present; otherwise materializationId
					// keeps its previous value.
					if (resultObj.has("rtnObj")) {
						JSONObject jsonAuthOrder = resultObj
								.getJSONObject("rtnObj");
						materializationId = jsonAuthOrder
								.getString("recId");
					}
					data.putBoolean("isSuccess",
							resultObj.getBoolean("isSuccess"));
					data.putString("resultMessage",
							resultObj.getString("message"));
				} else {
					data.putBoolean("isSuccess", false);
					data.putString("resultMessage",
							jsonRtnMessage.getTalkingErrMessage());
				}
			} catch (JSONException e) {
				// A malformed body ends here with isSuccess false, so the handler re-enables the
				// button.
				data.putBoolean("isSuccess", false);
				data.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			// Sent on the success, failure and parse-error paths alike, so the UI receives an
			// outcome in each of these cases.
			myHandler.sendMessage(msg);
		}
		
	}
	
	private void doDispatch() {
		// 进入在线支付，并关闭当前界面
		Intent intent = new Intent();
		intent.setClass(myActivity, OnlinePaymentWizardActivity.class);
		intent.putExtra("useablePoints", useablePoints);
		intent.putExtra("orderType", "0001");
		intent.putExtra("orderDesc", "增值服务充值");
		intent.putExtra("paymentNum", 1);
		// The recharge amount string is passed as the unit price, with paymentNum fixed at 1.
		intent.putExtra("unitPrice", amt);
		intent.putExtra("materializationId", materializationId);

		myActivity.startActivity(intent);
		// Finishing here removes this form from the back stack, so leaving the payment screen does
		// not return to it.
		myActivity.finish();
	}
}
