/*
 * Runs the last step of paying an order. It reads the order id, type and total from the launching
 * intent and the user name from saved preferences. The user can take loyalty points off the total
 * and pick WeChat Pay or one of two bank transfer methods. On confirm, a background Runnable calls
 * the server and posts the outcome to UpdateHandler on the main thread, which either launches
 * WeChat Pay with the returned prepay id and nonce or closes the screen. thirdPaymentAmt,
 * usePoints, payName, prepayId and nonceStr are shared between the UI thread and these worker
 * threads.
 */
package com.selvonia.payment.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.CommonUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OnlinePaymentFinishActivity extends Activity {

	// 生成订单
	private static final int WEIX_UNIFORM_PLACE_ORDER = 1;
	// 完成汇单操作
	private static final int FINISH_REMITTANCE_ORDER = 2;

	// 微信开放平台应用ID
	private static final String WEIX_APP_ID = "YOUR_WEIX_APP_ID";
	// 微信支付商户号
	private static final String WEIX_MCH_ID = "YOUR_WEIX_MCH_ID";
	// 服务器地址
	private static final String SERVER_URL_PATH = "http://203.0.113.10";

	// 在线支付activity
	private OnlinePaymentFinishActivity myActivity;

	/**
	 * Shows the amount still due after points; processPoints refreshes it.
	 */
	private TextView thirdPaymentAmtTV;

	/**
	 * Points toggle icon; its image is swapped on each tap of the points row.
	 */
	private ImageView usePointIV;

	// 界面更新handler
	private UpdateHandler updateHandler;

	// 提交在线支付按钮
	private Button onlPayMakeSure;

	// userName
	private String userName;
	// 选中了哪个付款方式
	private String payName;
	// 积分使用情况
	private boolean isUsePoints;

	// 传递过来的参数
	private String orderId;
	private String orderType;
	// 总金额
	private BigDecimal paymentSum;
	// 可使用的积分
	private BigDecimal useablePoints;

	// 使用了的积分
	private BigDecimal usePoints = new BigDecimal(0);
	// 需要第三方支付的金额
	private BigDecimal thirdPaymentAmt;

	/**
	 * Set by WeixUniformPlaceOrderProcessor on a worker thread and read by dispatchWechat once the
	 * handler gets the success message.
	 */
	private String prepayId;

	private String nonceStr;

	// 图片 勾选框列表
	private List<ImageView> cbImageViewLst;

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_payment_finish);

		myActivity = this;
		// Defaults to WeChat Pay, which matches index 0 of cbImageViewLst; any other payName takes
		// the bank transfer path on confirm.
		payName = "weix";
		isUsePoints = false;
		// 支付勾选框列表
		cbImageViewLst = new ArrayList<ImageView>();
		api = WXAPIFactory.createWXAPI(this, WEIX_APP_ID);

		SharedPreferences sharedPreferences = myActivity.getSharedPreferences("userInfo", MODE_PRIVATE);
		userName = sharedPreferences.getString("userName", null);

		Intent intent = getIntent();
		orderId = intent.getStringExtra("orderId");
		orderType = intent.getStringExtra("orderType");
		// Built here on the main thread, so its messages are handled on the main thread even when
		// worker Runnables send them.
		updateHandler = new UpdateHandler(myActivity);

		// 设置自定义标题栏
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(R.string.payment_finish);
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// paymentSum arrives as a decimal string, and thirdPaymentAmt starts equal to it before
		// any points are applied.
		if (intent.getStringExtra("paymentSum") != null) {
			paymentSum = new BigDecimal(intent.getStringExtra("paymentSum"));
			thirdPaymentAmt = paymentSum;
		}

		TextView orderAmt = (TextView) findViewById(R.id.order_amt);
		orderAmt.setText("¥ " + CommonUtil.getAmtValue(paymentSum) + " 元");

		useablePoints = new BigDecimal(intent.getIntExtra("useablePoints", 0));
		TextView usePointsTV = (TextView) findViewById(R.id.use_points);
		// Displays the most points usable, capped at the order total. For example, a total of
		// 120.50 with 200 points shows 120. processPoints then sets usePoints back to 0 because
		// isUsePoints starts false.
		if (useablePoints.compareTo(paymentSum) >= 0) {
			usePoints = paymentSum;
		} else {
			usePoints = useablePoints;
		}
		usePointsTV.setText(usePoints.intValue() + " 点积分");

		thirdPaymentAmtTV = (TextView) findViewById(R.id.third_payment_amt);
		// Sets the starting amount due, which equals paymentSum while points are off.
		processPoints();

		usePointIV = (ImageView) findViewById(R.id.use_points_img);
		RelativeLayout usePointsRL = (RelativeLayout) findViewById(R.id.use_points_module);
		usePointsRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips isUsePoints and its icon, then recomputes both amounts.
				if (isUsePoints) {
					isUsePoints = false;
					usePointIV.setImageResource(R.drawable.ok_2_on_32);
				} else {
					isUsePoints = true;
					usePointIV.setImageResource(R.drawable.ok_2_32);
				}
				processPoints();
			}
		});

		onlPayMakeSure = (Button) findViewById(R.id.online_payment_make_sure);
		onlPayMakeSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (payName.equals("weix")) {
					// Disabling the button blocks repeat submissions while the request runs;
					// UpdateHandler enables it again on failure.
					v.setEnabled(false);
					new Thread(new WeixUniformPlaceOrderProcessor()).start();
				} else {
					// Transfer methods are paid outside the app, so the user must confirm sending
					// thirdPaymentAmt before the server is told the order was remitted. Answering
					// no closes the screen.
					AlertDialog dialog = new AlertDialog.Builder(myActivity).setTitle("您没有选择在线支付方式")
							.setMessage(
									"您好，您选择的支付方式需要您到银行给固定账户汇款，您是否已经到银行将" + String.valueOf(thirdPaymentAmt)
											+ " 元 汇给了指定账户")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									onlPayMakeSure.setEnabled(false);
									new Thread(new FinishRemittanceOrderProcessor()).start();
								}
							}).setNegativeButton("不是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(myActivity, "对不起，您没有完成这笔付款交易", Toast.LENGTH_LONG).show();
									myActivity.finish();
								}
							}).create();

					dialog.show();
				}
			}
		});

		RelativeLayout weixPayRL = (RelativeLayout) findViewById(R.id.weix_pay_modular);
		weixPayRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payName = "weix";
				// Index 0 is weixIV, the first view added to cbImageViewLst; indexes 1 and 2 below
				// follow the same order of adding.
				processImageViewCheckBox(0);
			}
		});
		ImageView weixIV = (ImageView) findViewById(R.id.weix_pay_cb);
		cbImageViewLst.add(weixIV);

		RelativeLayout flatPayRL = (RelativeLayout) findViewById(R.id.flat_pay_modular);
		flatPayRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payName = "示例商贸绑定银行卡支付";
				processImageViewCheckBox(1);
			}
		});
		ImageView flatIV = (ImageView) findViewById(R.id.flat_pay_cb);
		cbImageViewLst.add(flatIV);

		RelativeLayout laoniaoRL = (RelativeLayout) findViewById(R.id.laoniao_pay_modular);
		laoniaoRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payName = "示例车行对公账户";
				processImageViewCheckBox(2);
			}
		});
		ImageView laoniaoIV = (ImageView) findViewById(R.id.laoniao_pay_cb);
		cbImageViewLst.add(laoniaoIV);
	}

	/**
	 * 处理选中和非选中支付方式标示
	 * 
	 * @param checkedIndex
	 */
	private void processImageViewCheckBox(int checkedIndex) {
		// Marks only checkedIndex as chosen and resets every other icon, so one method shows as
		// selected.
		for (int i = 0; i < cbImageViewLst.size(); i++) {
			ImageView imageView = cbImageViewLst.get(i);
			if (i == checkedIndex) {
				imageView.setImageResource(R.drawable.ok_2_32);
			} else {
				imageView.setImageResource(R.drawable.ok_2_on_32);
			}
		}
	}

	/**
	 * Recomputes usePoints and thirdPaymentAmt from isUsePoints, paymentSum and useablePoints,
	 * then shows the amount due.
	 */
	private void processPoints() {
		if (isUsePoints) {
			// When points cover the total, only whole points are used. A total of 120.50 with 200
			// points uses 120 and leaves 0.50 due. With 50 points, 50 are used and 70.50 is due.
			if (useablePoints.compareTo(paymentSum) >= 0) {
				usePoints = paymentSum.setScale(0, BigDecimal.ROUND_DOWN);
			} else {
				usePoints = useablePoints;
			}
			thirdPaymentAmt = paymentSum.subtract(usePoints);
		} else {
			// With points off, nothing is deducted and the full total is due.
			thirdPaymentAmt = paymentSum;
			usePoints = new BigDecimal(0);
		}

		thirdPaymentAmtTV.setText("¥ " + CommonUtil.getAmtValue(thirdPaymentAmt) + " 元");
	}

	/**
	 * 调起微信支付
	 */
	private void dispatchWechat() {
		PayReq req = new PayReq();
		req.appId = WEIX_APP_ID;
		req.partnerId = WEIX_MCH_ID;
		req.prepayId = this.prepayId;
		req.nonceStr = this.nonceStr;
		// Unix time in seconds.
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		req.packageValue = "Sign=WXPay";
		// 注意签名的参数
		req.sign = CommonUtil.generateWeiXSign(req);
		// True from sendReq means the request reached WeChat, so the screen closes; the payment
		// result itself is not handled here. On false the button is enabled again for another try.
		if (api.sendReq(req)) {
			Toast.makeText(myActivity, "正常调起微信支付", Toast.LENGTH_SHORT).show();
			myActivity.finish();
		} else {
			Toast.makeText(myActivity, "对不起，您没有完成这笔付款交易", Toast.LENGTH_LONG).show();
			onlPayMakeSure.setEnabled(true);
		}
	}

	/**
	 * 更新处理
	 */
	private static class UpdateHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected while a worker's message is still
		 * queued.
		 */
		private WeakReference<OnlinePaymentFinishActivity> rf;

		public UpdateHandler(OnlinePaymentFinishActivity onlinePaymentFinishActivity) {
			rf = new WeakReference<OnlinePaymentFinishActivity>(onlinePaymentFinishActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle data = msg.getData();
			// what picks the request type. Each worker puts isSuccess and, on failure,
			// resultMessage into the message data.
			if (msg.what == WEIX_UNIFORM_PLACE_ORDER) {
				if (data.getBoolean("isSuccess")) {
					// The worker set prepayId and nonceStr before sending this message, so
					// dispatchWechat can read them here.
					rf.get().dispatchWechat();
				} else {
					// 请求失败
					Toast.makeText(rf.get().myActivity, data.getString("resultMessage"), Toast.LENGTH_LONG).show();
					rf.get().onlPayMakeSure.setEnabled(true);
				}
			} else if (msg.what == FINISH_REMITTANCE_ORDER) {
				if (data.getBoolean("isSuccess")) {
					// 请求成功
					Toast.makeText(rf.get().myActivity, "操作成功, 我们工作人员会尽快和您联系, 请保持手机通畅", Toast.LENGTH_SHORT).show();
					rf.get().myActivity.finish();
				} else {
					// 请求失败
					Toast.makeText(rf.get().myActivity, data.getString("resultMessage"), Toast.LENGTH_LONG).show();
					rf.get().onlPayMakeSure.setEnabled(true);
				}
			}
		}
	}

	/**
	 * 完成汇单操作
	 */
	public class FinishRemittanceOrderProcessor implements Runnable {
		@Override
		public void run() {
			// The message and bundle are made up front, so every path, including exceptions, still
			// sends a reply to the handler.
			Message msg = updateHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = FINISH_REMITTANCE_ORDER;
			msg.setData(bundle);
			try {
				StringBuffer url = new StringBuffer();
				url.append(SERVER_URL_PATH).append("/finishRemittanceOrder.action").append("?orderId=")
						.append(Uri.encode(orderId));
				url.append("&payName=").append(URLEncoder.encode(payName, "UTF-8")).append("&orderType=")
						.append(Uri.encode(orderType));
				url.append("&userName=").append(URLEncoder.encode(userName, "UTF-8"));
				// The amount is sent in cents: 70.50 times 100 gives 7050 through intValue, which
				// drops any fraction below a cent.
				url.append("&thirdPaymentAmt=").append(thirdPaymentAmt.multiply(new BigDecimal(100)).intValue());
				// Points are sent as a whole number.
				url.append("&usePoints=").append(usePoints.intValue());
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				// isTalkingSuccess separates a transport failure from a server-side rejection,
				// which comes back as isSuccess false with return_msg.
				if (baseRtnMsg.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMsg.getData();
					if (jsnObj != null) {
						bundle.putBoolean("isSuccess", jsnObj.getBoolean("isSuccess"));
						if (!jsnObj.getBoolean("isSuccess")) {
							bundle.putString("resultMessage", jsnObj.getString("return_msg"));
						}
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			} catch (Exception e) {
				// Any exception, such as a missing JSON key, is reported as a generic parsing
				// error.
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			updateHandler.sendMessage(msg);
		}
	}

	/**
	 * 请求微信统一下单
	 */
	private class WeixUniformPlaceOrderProcessor implements Runnable {

		@Override
		public void run() {
			Message msg = updateHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = WEIX_UNIFORM_PLACE_ORDER;
			msg.setData(bundle);
			try {

				StringBuffer url = new StringBuffer();
				url.append(SERVER_URL_PATH).append("/weixUniformPlaceOrder.action").append("?orderId=")
						.append(Uri.encode(orderId));
				// total_fee is also in cents, computed the same way as in the remittance call.
				url.append("&total_fee=").append(thirdPaymentAmt.multiply(new BigDecimal(100)).intValue());
				url.append("&trade_type=").append("APP");
				url.append("&usedPoints=").append(usePoints.intValue());

				HTTPostman postman = new HTTPostman(url.toString());

				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();

				if (baseRtnMsg.isTalkingSuccess()) {
					// 通信成功
					JSONObject jsnObj = baseRtnMsg.getData();
					// A missing or null rtnObj means the server answered without a WeChat order,
					// so its message field is shown instead.
					if (jsnObj.has("rtnObj") && !jsnObj.isNull("rtnObj")) {
						JSONObject rtnObj = jsnObj.getJSONObject("rtnObj");
						if ("SUCCESS".equals(rtnObj.getString("return_code"))) {
							// Stored on the activity before the message is sent, so dispatchWechat
							// sees both values when the handler calls it.
							prepayId = rtnObj.getString("prepay_id");
							nonceStr = rtnObj.getString("nonce_str");
							bundle.putBoolean("isSuccess", true);
						} else {
							bundle.putBoolean("isSuccess", false);
							bundle.putString("resultMessage", rtnObj.getString("return_msg"));
						}
					} else {
						// 通信成功但返回值错误
						bundle.putBoolean("isSuccess", false);
						bundle.putString("resultMessage", jsnObj.getString("message"));
					}
				} else {
					// 通信错误
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			// Sent on every path, so the handler can either launch WeChat Pay or enable the button
			// again.
			updateHandler.sendMessage(msg);
		}
	}
}
