/*
 * Looks up the signed-in user's oil card on a background thread, then shows its number, forwards
 * to a progress screen, or offers to apply for a card. Tapping a fixed amount creates a recharge
 * order and hands it to the payment wizard. Each Runnable builds a query URL with the user id,
 * calls HTTPostman, fills a Bundle with isSuccess and resultMessage, and posts it to MyHandler,
 * which acts on it on the UI thread according to the message code. The amt field works as a lock:
 * a tap sets it, and only a failed order clears it.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.payment.activity.OnlinePaymentWizardActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OilCardRechargeActivity extends Activity {
	/**
	 * 查找是否已经办理了办油卡
	 */
	private static final int OIL_CARD_SCOUT = 1;
	/**
	 * 增加办理用户加油卡请求
	 */
	private static final int ADD_OIL_CARD = 2;
	/**
	 * Message code for the create-order result, which either opens payment or releases amt.
	 */
	private static final int RECHARGE_OIL_CARD = 3;

	private String userId;
	private OilCardRechargeActivity myActivity;
	private TextView oilCardNOTV;
	private MyHandler myHandler;
	// 选中的充值金额, 下单请求未回复前不再接受其它金额
	private String amt;
	/**
	 * Set to the order's recId on the worker thread and read by processOilCardRecharge only after
	 * the handler delivers the result; it stays null if the response has no rtnObj.
	 */
	private String materializationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Alias used by the anonymous listeners below and by MyHandler through
		// rf.get().myActivity.
		myActivity = this;
		// Created before any worker starts, because every Runnable posts its result through this
		// handler.
		myHandler = new MyHandler(myActivity);
		SharedPreferences sp = myActivity.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		userId = sp.getString("userId", null);
		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_oilcard_recharge);
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("油卡充值");
		titleView.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						myActivity.finish();
					}
				});

		ImageView imageView100 = (ImageView) findViewById(R.id.recharge_100);
		imageView100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: tapping 100 and then 200 quickly sets amt to "100.00" and starts one
				// order; the second tap sees a non-null amt and returns, so only one order is
				// created.
				if (amt != null) { return; }
				amt = "100.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});
		ImageView imageView200 = (ImageView) findViewById(R.id.recharge_200);
		imageView200.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amt != null) { return; }
				amt = "200.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});
		ImageView imageView300 = (ImageView) findViewById(R.id.recharge_300);
		imageView300.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amt != null) { return; }
				amt = "300.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});
		ImageView imageView400 = (ImageView) findViewById(R.id.recharge_400);
		imageView400.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amt != null) { return; }
				amt = "400.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});
		ImageView imageView500 = (ImageView) findViewById(R.id.recharge_500);
		imageView500.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amt != null) { return; }
				amt = "500.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});
		ImageView imageView600 = (ImageView) findViewById(R.id.recharge_600);
		imageView600.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amt != null) { return; }
				amt = "600.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});
		ImageView imageView800 = (ImageView) findViewById(R.id.recharge_800);
		imageView800.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amt != null) { return; }
				amt = "800.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});
		ImageView imageView1000 = (ImageView) findViewById(R.id.recharge_1000);
		imageView1000.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amt != null) { return; }
				amt = "1000.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});
		ImageView imageView2000 = (ImageView) findViewById(R.id.recharge_2000);
		imageView2000.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amt != null) { return; }
				amt = "2000.00";
				new Thread(new OilCardRechCreator()).start();
			}
		});

		oilCardNOTV = (TextView) findViewById(R.id.oil_card_no);
		// Started last so that oilCardNOTV is already bound when the handler writes the card
		// number into it.
		new Thread(new OilCardScout()).start();
	}

	/**
	 * Static, holding the activity only weakly, so queued messages do not keep a closed screen
	 * alive; it is built in onCreate and so handles messages on the main thread.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<OilCardRechargeActivity> rf;

		public MyHandler(OilCardRechargeActivity oilCardRechargeActivity) {
			rf = new WeakReference<OilCardRechargeActivity>(
					oilCardRechargeActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			if (msg.what == OIL_CARD_SCOUT) {
				if (bundle.getBoolean("isSuccess")) {
					// Card number and status are both null when the lookup found no matching
					// record.
					rf.get().processOilCardInfo(bundle.getString("resultValue"), bundle.getString(OilCardProgressActivity.OIL_CARD_STATUS));
				} else {
					Toast.makeText(rf.get().myActivity,
							bundle.getString("resultMessage"), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (msg.what == ADD_OIL_CARD) {
				if (bundle.getBoolean("isSuccess")) {
					Toast.makeText(rf.get().myActivity, "办卡申请提交成功, 我们工作人员会尽快联系您",
							Toast.LENGTH_SHORT).show();
					// Looks up the card again after a successful application, so that the new
					// status sends the user to the progress screen.
					new Thread(rf.get().new OilCardScout()).start();
				} else {
					Toast.makeText(rf.get().myActivity,
							bundle.getString("resultMessage"), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (msg.what == RECHARGE_OIL_CARD) {
				if (bundle.getBoolean("isSuccess")) {
					// amt stays set, so any further taps are ignored while this screen moves on to
					// payment.
					rf.get().processOilCardRecharge();
				} else {
					// Clearing amt lets the user choose an amount again after a failed order.
					rf.get().amt = null;
					Toast.makeText(rf.get().myActivity,
							bundle.getString("resultMessage"), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * 搜索是否已经办理了油卡
	 * 
	 */
	private class OilCardScout implements Runnable {
		@Override
		public void run() {
			// 1. 准备查询
			Bundle bundle = new Bundle();
			// The bundle is attached first and filled afterward; the putX calls change the same
			// object, so the sent message carries them.
			Message msg = myHandler.obtainMessage();
			msg.setData(bundle);
			msg.what = OIL_CARD_SCOUT;
			StringBuffer url = new StringBuffer();
			/** 2. 调用后台查询是否已经办理 */
			url.append(
					"http://203.0.113.10/"
							+ "loadCardProcessProgress.action?").append(
					"userId=" + Uri.encode(userId));
			HTTPostman postman = new HTTPostman(url.toString());
			// 3.回显
			HTTPostman.JsonRtnMessage baseRtnMessage = postman
					.doWorkRtnJsonObject();
			if (baseRtnMessage.isTalkingSuccess()) {
				try {
					JSONObject rtnObj = baseRtnMessage.getData();
					if (rtnObj != null && rtnObj.has("obj")) {
						JSONArray jsonLst = rtnObj.getJSONArray("obj");
						if (jsonLst != null) {
							// Each entry overwrites the previous values, so the last matching
							// entry wins; a JSON null comes back as the text "null", which
							// processOilCardInfo treats like a missing number.
							for (int i = 0; i < jsonLst.length(); i++) {
								JSONObject jsonObj = (JSONObject) jsonLst
										.opt(i);
								if (jsonObj.getString("oil_card") != null) {
									bundle.putString("resultValue",
											jsonObj.getString("oil_card"));
									bundle.putString(OilCardProgressActivity.OIL_CARD_STATUS,
											jsonObj.getString("card_status"));
								}
							}
							// Success is reported even for an empty array, in which case the
							// handler receives null values and shows the apply dialog.
							bundle.putBoolean("isSuccess", true);
						}
					} else {
						bundle.putBoolean("isSuccess", false);
					}
				} catch (Exception e) {
					// Also catches the ClassCastException from a non-object array entry and the
					// JSONException from a missing key.
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", "解析数据错误，请稍后再试");
				}
			} else {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage",
						baseRtnMessage.getTalkingErrMessage());
			}
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 显示查询到的油卡信息
	 * 
	 * @param oilCardNo
	 */
	private void processOilCardInfo(String oilCardNo, String oilCardStatus) {
		// Example: number "null" with a status goes to the progress screen; number and status both
		// null opens the apply dialog; any other number is shown in the text view.
		if ((oilCardNo == null || "null".equals(oilCardNo)) && oilCardStatus != null) {
			// 已申请办卡但还没有卡号时，显示办卡进度
			Intent intent = new Intent(myActivity, OilCardProgressActivity.class);
			intent.putExtra(OilCardProgressActivity.OIL_CARD_STATUS, oilCardStatus);
			startActivity(intent);
			finish();
		} else if (oilCardNo == null || "null".equals(oilCardNo)) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle("提示");
			myAlertDialog.setNegativeButton(R.string.back,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							myActivity.finish();
						}
					});
			myAlertDialog.setPositiveButton("办理",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(new AddOilCardProcessor()).start();
						}
					});
			myAlertDialog
					.setMessage("您还没有在我公司办理中石化加油卡，是否需要办理?");
			// 页面已关闭时不再弹出
			if (!isFinishing()) {
				myAlertDialog.show();
			}
		} else {
			// A valid card number leaves the user on this screen to choose an amount.
			oilCardNOTV.setText(oilCardNo);
		}
	}

	/**
	 * 增加办理加油卡
	 * 
	 */
	private class AddOilCardProcessor implements Runnable {
		@Override
		public void run() {
			// 1. 准备请求
			Bundle bundle = new Bundle();
			Message msg = myHandler.obtainMessage();
			msg.setData(bundle);
			msg.what = ADD_OIL_CARD;
			StringBuffer url = new StringBuffer();
			/** 2. 调用后台提交办理申请 */
			url.append(
					"http://203.0.113.10/" + "doAddOilCard.action?").append(
					"userId=" + Uri.encode(userId));
			// The request always sends getType 1.
			url.append("&getType=").append(1);
			HTTPostman postman = new HTTPostman(url.toString());
			// 3.回显
			HTTPostman.JsonRtnMessage baseRtnMessage = postman
					.doWorkRtnJsonObject();
			if (baseRtnMessage.isTalkingSuccess()) {
				JSONObject data;
				try {
					data = baseRtnMessage.getData();
					JSONObject obj = data.getJSONObject("obj");
					// Success here is the server's answer inside obj, not just a completed
					// exchange.
					bundle.putBoolean("isSuccess", obj.getBoolean("isSuccess"));
					bundle.putString("resultMessage", obj.getString("message"));
				} catch (JSONException e) {
					// On a parse error the bundle gets no keys, so the handler reads isSuccess as
					// false and shows a toast with no message text.
					e.printStackTrace();
				}
			} else {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage",
						baseRtnMessage.getTalkingErrMessage());
			}
			myHandler.sendMessage(msg);
		}
	}

	private class OilCardRechCreator implements Runnable {
		@Override
		public void run() {
			Message msg = myHandler.obtainMessage();
			Bundle data = new Bundle();
			msg.setData(data);
			msg.what = RECHARGE_OIL_CARD;
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/"
						+ "createOilCardRechg.action?");
				// amt was set on the UI thread before this thread was started, so the value read
				// here is the tapped amount.
				url.append("userId=").append(Uri.encode(userId)).append("&rechgAmt=")
						.append(amt);
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman
						.doWorkRtnJsonObject();
				if (baseRtnMsg.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMsg.getData();
					if (jsnObj.has("rtnObj")) {
						JSONObject rtnObj = jsnObj.getJSONObject("rtnObj");
						materializationId = rtnObj.getString("recId");
					}
					// Unlike AddOilCardProcessor, this response carries isSuccess and message at
					// the top level of the data.
					data.putBoolean("isSuccess", jsnObj.getBoolean("isSuccess"));
					data.putString("resultMessage",
							jsnObj.getString("message"));
				} else {
					data.putBoolean("isSuccess", false);
					data.putString("resultMessage",
							baseRtnMsg.getTalkingErrMessage());
				}
			} catch (JSONException e) {
				// A parse error counts as a failed order, so the handler clears amt and the user
				// can retry.
				data.putBoolean("isSuccess", false);
				data.putString("resultMessage",
						"解析数据错误，请稍后再试");
			}
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs only after a successful order. It passes the payment wizard one unit at the chosen
	 * amount, so the total equals that amount. It also passes the stored usable points, which
	 * default to 0, and the order id from the server.
	 */
	private void processOilCardRecharge() {
		Intent intent = new Intent();
		intent.setClass(myActivity, OnlinePaymentWizardActivity.class);
		intent.putExtra("useablePoints", getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("useablePoint", 0));
		intent.putExtra("orderType", "0001");
		intent.putExtra("orderDesc", "增值服务充值");
		intent.putExtra("paymentNum", 1);
		intent.putExtra("unitPrice", amt);
		intent.putExtra("materializationId", materializationId);
		myActivity.startActivity(intent);
		// Finishing here means returning from payment does not land back on this screen while amt
		// is still set.
		myActivity.finish();
	}
}
