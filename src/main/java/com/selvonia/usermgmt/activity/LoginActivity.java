/*
 * Logs a user in by phone number and password. After the form is checked, a worker thread sends
 * both to the login endpoint and, on success, stores the returned user details in the userInfo
 * shared preferences. The result goes back through UpdateHandler on the UI thread, which opens
 * MainActivity and closes this screen on success, or shows the error text otherwise. Text links on
 * the screen open registration, password recovery and the about page.
 */
package com.selvonia.usermgmt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.AboutUsInfoActivity;
import com.selvonia.common.activity.MainActivity;
import com.selvonia.common.util.HTTPostman;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Created in onCreate on the UI thread, so LoginWorker's results are handled there.
	 */
	private UpdateHandler updateHandler;
	private Activity myActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_mgmt_login);
		this.myActivity = this;
		this.updateHandler = new UpdateHandler(this);

		// Each link starts its screen without finishing this one, so back returns to the login
		// form.
		TextView doRegist = (TextView) this.findViewById(R.id.do_regist);
		doRegist.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity, RegistActivity.class);
				myActivity.startActivity(intent);
			}
		});

		TextView forgetTv = (TextView) this.findViewById(R.id.forget_pw);
		forgetTv.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity, ForgetPasswordActivity.class);
				myActivity.startActivity(intent);

			}
		});

		TextView copyRightTV = (TextView) this.findViewById(R.id.copy_right);

		copyRightTV.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity, AboutUsInfoActivity.class);
				myActivity.startActivity(intent);
			}
		});

	}

	/**
	 * Reads both fields at click time. An empty phone number is reported before an empty password,
	 * and a LoginWorker thread starts only when both are filled. Whitespace-only input does not
	 * count as empty.
	 */
	public void doLogin(View view) {
		EditText userTelephoneET = (EditText) super.findViewById(R.id.login_user_tel);
		EditText passWordET = (EditText) super.findViewById(R.id.login_pass_word);
		String userTel = userTelephoneET.getText().toString();
		String userPwd = passWordET.getText().toString();
		if ("".equals(userTel)) {
			Toast toast = Toast.makeText(getApplicationContext(), "请填写注册手机号码名称", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if ("".equals(userPwd)) {
			Toast toast = Toast.makeText(getApplicationContext(), "请填写注册密码", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			new Thread(new LoginWorker(userTel, userPwd)).start();
		}
	}

	/**
	 * Runs the login request off the UI thread and ends by sending one message to UpdateHandler
	 * with the outcome.
	 */
	private class LoginWorker implements Runnable {

		private String userTel;
		private String userPwd;

		public LoginWorker(String userTel, String userPwd) {
			this.userPwd = userPwd;
			this.userTel = userTel;
		}

		public void run() {
			Bundle bundle = new Bundle();
			Message msg = updateHandler.obtainMessage();
			msg.setData(bundle);

			StringBuffer url = new StringBuffer();
			url.append("http://203.0.113.10/").append("doLogin.action?");
			// Only the password is URI-encoded; the phone number goes in as typed.
			url.append("&userTel=").append(userTel).append("&userPwd=").append(Uri.encode(userPwd));
			HTTPostman postman = new HTTPostman(url.toString());
			HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();
			if (baseRtnMessage.isTalkingSuccess()) {
				try {
					// The reply must nest its fields under "obj". A missing key or null data
					// throws, and the catch below turns that into the generic error text.
					JSONObject obj = baseRtnMessage.getData().getJSONObject("obj");
					if (obj.getBoolean("isSuccess")) {
						JSONObject rtnObj = obj.getJSONObject("rtnObj");
						// The five user fields are saved to private preferences, with the server's
						// roleInfo stored as userRole. If any field is missing, the exception
						// comes before commit(), so nothing is saved. commit() writes
						// synchronously on this worker thread, so the values are stored before the
						// success message reaches the handler.
						SharedPreferences preferences = myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("userId", rtnObj.getString("userId"));
						editor.putString("userRole", rtnObj.getString("roleInfo"));
						editor.putString("userTel", rtnObj.getString("userTel"));
						editor.putString("userName", rtnObj.getString("userName"));
						editor.putString("userCardId", rtnObj.getString("userCardId"));
						editor.commit();
						bundle.putBoolean("isSuccess", true);
						
					} else {
						bundle.putBoolean("isSuccess", false);
						bundle.putString("resultMessage", obj.getString("message"));
					}
				} catch (Exception e) {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", "返回数据异常，请联系客户人员");
				}
			} else {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
			}
			updateHandler.sendMessage(msg);
		}
	}

	/**
	 * Turns a LoginWorker result into navigation or a toast, holding the activity weakly and
	 * dropping the message once it has been collected.
	 */
	private static class UpdateHandler extends Handler {

		private WeakReference<LoginActivity> rf;

		public UpdateHandler(LoginActivity loginActivity) {
			rf = new WeakReference<LoginActivity>(loginActivity);
		}

		@Override
		public void handleMessage(Message message) {
			// 页面已被回收时不再处理
			if (rf.get() == null) { return; }
			if (message.getData().getBoolean("isSuccess")) {
				Intent intent = new Intent();
				intent.setClass(rf.get().myActivity, MainActivity.class);
				rf.get().myActivity.startActivity(intent);
				// Finishing the login screen keeps the back button from returning to it from
				// MainActivity.
				rf.get().myActivity.finish();
			} else {
				Toast.makeText(rf.get().getApplicationContext(), message.getData().getString("resultMessage"),Toast.LENGTH_SHORT).show();
			}
		}
	}
}
