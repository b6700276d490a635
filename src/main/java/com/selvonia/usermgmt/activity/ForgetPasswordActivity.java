/*
 * Resets a user's password by phone number in two steps. The send button, enabled once the phone
 * field reaches 11 characters, starts a 60-step countdown thread and a thread that creates a
 * random code, remembers it with the number, and asks an SMS gateway to text it. The reset button
 * checks the three fields and compares the typed code and number with those remembered values,
 * then a thread posts the new password to the server. Every worker thread reports back through
 * MyHandler on the UI thread, which updates the button, shows toasts, or closes the screen after a
 * successful reset.
 */
package com.selvonia.usermgmt.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.entity.SMSendEntity;
import com.selvonia.util.CommonUtil;
import com.selvonia.util.XMLConvertor;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {

	/**
	 * Message.what codes that the worker threads and MyHandler share to say which kind of result a
	 * message carries.
	 */
	private static final int RESET_PWD = 0x01;

	private static final int SSMESSAGE_TIMER = 0x02;

	private static final int SEND_VERIFICATION_CODE = 0x03;

	private EditText userTelephoneET = null;

	private EditText passWordET = null;

	private EditText verificationCodeET = null;

	private Button resetPwdBtn;

	private Button sendMsgBtn;
	
	private Activity myActivity;

	// Set only once a verification code has been sent by SMS
	private String verificationCode = null;

	// The phone number that verification code was sent to
	private String verificationTel = null;

	/**
	 * Created at the end of onCreate on the UI thread, so its messages are handled there; the
	 * worker threads that use it are started only later, from button clicks.
	 */
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);
		
		this.myActivity = this;
		
		userTelephoneET = (EditText) findViewById(R.id.user_tel);
		userTelephoneET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Only reaching exactly 11 characters enables sending; shorter or longer text
				// leaves the button's state unchanged.
				if (s.length() == 11) {
					sendMsgBtn.setEnabled(true);
					sendMsgBtn.setBackgroundResource(R.color.button_blue);
				}
			}
		});

		verificationCodeET = (EditText) findViewById(R.id.verification_code);

		passWordET = (EditText) findViewById(R.id.user_pwd);

		resetPwdBtn = (Button) findViewById(R.id.btn_reset_pwd);
		resetPwdBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The fields are checked in the order phone, password, code; the first empty one
				// gets its own toast and nothing is sent.
				if(userTelephoneET.getText() != null && !"".equals(userTelephoneET.getText().toString())){
					String userTel = userTelephoneET.getText().toString();
					if(passWordET.getText() != null && !"".equals(passWordET.getText().toString())){
						String newPwd = passWordET.getText().toString();
						if(verificationCodeET.getText() != null && !"".equals(verificationCodeET.getText().toString())){
							String inputVC = verificationCodeET.getText().toString();
							// verificationCode and verificationTel are written by the
							// SendShortMessage thread. Before any code is sent the code is null,
							// so equals fails and the mismatch toast shows. Because the number is
							// matched too, a code sent to one number is rejected once the phone
							// field holds another.
							if(!inputVC.equals(verificationCode) || !userTel.equals(verificationTel)){
								Toast.makeText(getApplicationContext(),"您输入的短信验证码不准确，请重新输入",Toast.LENGTH_SHORT).show();
							}else{
								new Thread(new PasswordResetProcessor(userTel,newPwd)).start();
							}
						}else{
							Toast.makeText(getApplicationContext(),"请输入您的短信验证码",Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(),"请输入您的重置密码",Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(),"请输入您的重置密码的手机号码",Toast.LENGTH_SHORT).show();
				}
			}
		});

		sendMsgBtn = (Button) findViewById(R.id.btn_send_msg);
		sendMsgBtn.setEnabled(false);
		sendMsgBtn.setBackgroundResource(R.color.button_gray);
		sendMsgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The button is disabled before the threads start so a second tap cannot request
				// another code; MyHandler re-enables it when the countdown reaches 1.
				sendMsgBtn.setEnabled(false);
				sendMsgBtn.setBackgroundResource(R.color.button_gray);
				// The countdown starts even when the phone field is empty, but the SMS thread
				// starts only for a non-empty number.
				new Thread(new SSMessageTimer()).start();
				String userTel = userTelephoneET.getText().toString();
				if (!"".equals(userTel)) {
					new Thread(new SendShortMessage(userTel)).start();
				}
			}
		});

		myHandler = new MyHandler(this);

	}

	/**
	 * Handles all three result codes on the UI thread. It holds the activity only weakly, so a
	 * pending message does not keep a closed screen in memory.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<ForgetPasswordActivity> rf = null;

		public MyHandler(ForgetPasswordActivity forgetPasswordActivity) {
			rf = new WeakReference<ForgetPasswordActivity>(forgetPasswordActivity);
		}

		public void handleMessage(Message message) {
			// 页面已被回收时不再处理
			if (rf.get() == null) { return; }
			Bundle bundle = message.getData();
			// On success a centred toast is shown and the screen finishes; on failure the server's
			// message or the error text is shown instead.
			if (message.what == RESET_PWD) {
				if (bundle.getBoolean("isSuccess")) {
					Toast toast = Toast.makeText(rf.get().getApplicationContext(),"修改密码成功",Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0,0);
					toast.show();
					rf.get().finish();
				} else {
					Toast toast  = Toast.makeText(rf.get().getApplicationContext(),bundle.getString("resultMessage"),Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0,0);
					toast.show();
				}
			} else if (message.what == SSMESSAGE_TIMER) {
				// The countdown sends 60 down to 1. For 60 through 2 the button shows the seconds
				// left. At 1 it gets the resend label and turns blue and clickable again, about 59
				// seconds after the tap.
				if(bundle.getInt("resultValue") == 1){
					rf.get().sendMsgBtn.setText(R.string.do_resend);
					rf.get().sendMsgBtn.setEnabled(true);
					rf.get().sendMsgBtn.setBackgroundResource(R.color.button_blue);
				}else{
					rf.get().sendMsgBtn.setText(bundle.getInt("resultValue") + "秒后重新发送");
				}
			} else if (message.what == SEND_VERIFICATION_CODE) {
				// Only a failed send is reported; a successful one leaves the screen as it is.
				if(!bundle.getBoolean("isSuccess")){
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Sends the phone number and new password to the reset endpoint and reports the outcome as a
	 * RESET_PWD message.
	 */
	private class PasswordResetProcessor implements Runnable {

		private String userTel;
		private String newPwd;
		public PasswordResetProcessor(String userTel,String newPwd){
			this.userTel = userTel;
			this.newPwd = newPwd;
		}

		public void run() {
			// The bundle is attached before it is filled; this works because the message keeps the
			// same Bundle object that is filled below.
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			msg.what = RESET_PWD;
			StringBuffer url = new StringBuffer();
			url.append("http://203.0.113.10/resetUserPwd.action?userTel=").append(userTel);
			// Only the password is URI-encoded; the phone number is appended as typed.
			url.append("&userPwd=").append(Uri.encode(newPwd));
			try {
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage jsnRtnMsg = postman.doWorkRtnJsonObject();
				if (jsnRtnMsg.isTalkingSuccess()) {
					if (jsnRtnMsg.getData() != null) {
						JSONObject jsnObj = jsnRtnMsg.getData();
						// A missing isSuccess key counts as failure. If the message key is absent
						// too, getString throws, and the catch turns that into the generic
						// parse-error text.
						if(jsnObj.has("isSuccess") && jsnObj.getBoolean("isSuccess")){
							bundle.putBoolean("isSuccess", true);
						}else{
							bundle.putBoolean("isSuccess", false);
							bundle.putString("resultMessage", jsnObj.getString("message"));
						}
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", jsnRtnMsg.getTalkingErrMessage());
				}
			} catch (Exception exp) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts 60, 59, … 1 to MyHandler, one value per second, with the sleep after each post. An
	 * interrupted sleep is ignored and the count carries on.
	 */
	private class SSMessageTimer implements Runnable {

		public void run() {
			for (int i = 60; i > 0; i--) {
				Message msg = myHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("resultValue", i);
				msg.what = SSMESSAGE_TIMER;
				msg.setData(bundle);
				ForgetPasswordActivity.this.myHandler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Generates the verification code and stores it with the number in the activity's fields. It
	 * then asks the SMS gateway to text the code and reports the outcome as a
	 * SEND_VERIFICATION_CODE message.
	 */
	private class SendShortMessage implements Runnable {

		private String mobile;

		public SendShortMessage(String mobile) {
			this.mobile = mobile;
		}

		public void run() {
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			msg.what = SEND_VERIFICATION_CODE;
			try {
				// The code and number are stored before the request, so the reset button compares
				// against them even if the send later fails.
				verificationCode = CommonUtil.createRandom();
				verificationTel = mobile;
				StringBuffer shortMsg = new StringBuffer();
				shortMsg.append("您修改密码的验证码为: ").append(verificationCode);
				shortMsg.append("。【蓝鲸信息】");
				StringBuffer url = new StringBuffer();
				url.append("http://si.800617.com:4400/SendLenSms.aspx?").append("un=YOUR_SMS_USER&pwd=YOUR_SMS_PASSWORD");
				url.append("&mobile=").append(mobile);
				// The message holds Chinese text and is percent-encoded in GB2312 rather than
				// UTF-8.
				url.append("&msg=").append(URLEncoder.encode(shortMsg.toString(), "gb2312"));
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();
				if (baseRtnMessage.isTalkingSuccess()) {
					SMSendEntity entity = XMLConvertor.assembleSMSendEntity(baseRtnMessage.getData());
					// The gateway's XML reply counts as sent only when its result is "1"; a reply
					// that cannot be assembled into an entity (null) counts as failure.
					if (entity == null || !"1".equals(entity.getResult())) {
						bundle.putBoolean("isSuccess", false);
						bundle.putString("resultMessage","发送短信接口错误，请尽快联系蓝鲸客户人员");
					}else{
						bundle.putBoolean("isSuccess", true);
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception exp) {
				
			}
			// An exception leaves the bundle without keys, so MyHandler reads isSuccess as false.
			myHandler.sendMessage(msg);
		}

	}
}
