/*
 * Registers a new user from a phone number, a password and an SMS verification code, doing all
 * network work on background threads and passing results to the UI thread through MsgHandler.
 * SendShortMessage creates a code, remembers it with the phone number in shared fields and sends
 * it by SMS. RegistTimer counts down 60 to 1, one step per second, and the handler relabels the
 * send button at each step, enabling it again at the end. doRegist compares the input against the
 * remembered code and phone, then RegistWorker posts the registration, saves the returned user
 * data into the "userInfo" preferences and opens MainActivity. Failures come back as handler
 * messages shown in toasts.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.MainActivity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.entity.SMSendEntity;
import com.selvonia.util.CommonUtil;
import com.selvonia.util.XMLConvertor;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册页面
 *
 */
public class RegistActivity extends Activity {

	/**
	 * Values for Message.what that tell MsgHandler which kind of result a message carries.
	 */
	private static final int REGIST_WORKER = 1;  // 注册处理事件
	private static final int REGIST_TIMER = 2;  // 倒计时事件
	private static final int REGIST_VERIFICATION_CODE = 3;  // 发送验证码事件
	private RegistActivity myActivity;  // 自身
	private EditText userTelephoneET = null;  // 用户电话输入框
	private EditText passWordET = null;  // 用户登录密码输入框
	private EditText verificationET = null; //验证码
	/**
	 * Written by the SendShortMessage thread and read by doRegist. While this is null, no SMS has
	 * been attempted, so equals(null) is false and doRegist rejects any input.
	 */
	private String verificationCode = null;//验证码，发送短信后才有
	private String verificationTel = null;//验证码发往的手机号
	private Button sendMsgBtn;//发送验证码按钮
	private MsgHandler myHandler;//事件处理器
	
	/** 
      * 重写onCreate() 
      * 1.加载布局文件 
      */  
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.myActivity=this;
    	// Window features have to be requested before setContentView is called.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_mgmt_regist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        
        userTelephoneET = (EditText) findViewById(R.id.login_user_tel);// 用户电话控件
        userTelephoneET.addTextChangedListener(new TextWatcher(){  //输入完手机号后启用发送验证码按钮
            public void onTextChanged(CharSequence s, int start, int before,int count) {   
            
            }   
            public void beforeTextChanged(CharSequence s, int start, int count,   
                    int after) {   
            }   
            public void afterTextChanged(Editable s) {  
            	// The button is enabled only when the text reaches exactly 11 characters, such as
            	// a full mobile number. Other lengths leave its state unchanged.
            	if(s.length()==11){//当输入完成用户手机后，启用发送验证码按钮
            		sendMsgBtn.setEnabled(true);
            		sendMsgBtn.setBackgroundResource(R.color.button_blue);
            	}
            }   
        });  
        
        
        passWordET = (EditText) findViewById(R.id.login_pass_word);  // 用户登录密码控件
       
        verificationET = (EditText) findViewById(R.id.verification_code);//验证码控件
        
        sendMsgBtn = (Button) findViewById(R.id.btn_send_msg);
        // The button starts grey and disabled until a full-length phone number has been typed.
        sendMsgBtn.setEnabled(false);
        sendMsgBtn.setBackgroundResource(R.color.button_gray);
        sendMsgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the button at once blocks repeat sends until RegistTimer's final tick
				// re-enables it.
				sendMsgBtn.setEnabled(false);
        		sendMsgBtn.setBackgroundResource(R.color.button_gray);
				// The countdown starts even when the phone field is empty; the SMS is sent only if
				// it is not.
				new Thread(new RegistTimer()).start();
				String userTel = userTelephoneET.getText().toString();
				if(!"".equals(userTel)){
					new Thread(new SendShortMessage(userTel)).start();
				}
			}
		});
        
        // Created on the UI thread, so its messages are handled on the main looper. The click
        // listeners use it only after onCreate has returned.
        myHandler = new MsgHandler(this);
    }
    
    
    /**
	 * 用户注册事件
	 * @param view
	 */
	public void doRegist(View view) {
		String passwd =passWordET.getText().toString().trim();
		String userTel = userTelephoneET.getText().toString().trim();
		String inputVerificationCode = verificationET.getText().toString().trim();
		//判断手机号
		if("".equals(userTel)){
			Toast toast = Toast.makeText(getApplicationContext(), "请输入手机号码", Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	        return;
		//判断密码
		} else if ("".equals(passwd)){
			Toast toast = Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	        return;
		//判断验证码
		} else if(!inputVerificationCode.equals(verificationCode) || !userTel.equals(verificationTel)){
			Toast toast = Toast.makeText(getApplicationContext(), "您输入的验证码不正确，请重新输入", Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	        return;
		}
		new Thread(new RegistWorker(userTelephoneET.getText().toString(),
				passWordET.getText().toString())).start();
	}
	
	/**
	 * 事件处理器，用来处理非本线程的数据内容
	 *
	 */
	private static class MsgHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected even while messages are still
		 * queued for it.
		 */
		private WeakReference<RegistActivity> activityRef = null;
		public MsgHandler(RegistActivity theActivity){
			this.activityRef = new WeakReference<RegistActivity>(theActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if(activityRef.get() == null){
				return;
			}
			Bundle b = msg.getData();
			// RegistWorker returns before sending a message on success, so in practice only
			// failures arrive here.
			if(msg.what==REGIST_WORKER){// 注册结果处理
				if(!b.getBoolean("isSuccess")){  // 返回失败
					Toast toast = Toast.makeText(activityRef.get().getApplicationContext(), b.getString("resultMessage"), Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
				}
			}else if(msg.what==REGIST_TIMER){
				// 1 is the last tick, so the button switches to the resend label and is enabled
				// again. Earlier ticks show a count; for example, 45 is shown as "45秒后重新发送".
				if(b.getInt("resultValue") == 1){
					activityRef.get().sendMsgBtn.setText(R.string.do_resend);
					activityRef.get().sendMsgBtn.setEnabled(true);
					activityRef.get().sendMsgBtn.setBackgroundResource(R.color.button_blue);
				}else{
					activityRef.get().sendMsgBtn.setText(b.getInt("resultValue")+"秒后重新发送");
				}
			}else if(msg.what==REGIST_VERIFICATION_CODE){// 发送验证码代码处理
				// A successful send carries isSuccess true and shows nothing.
				if(!b.getBoolean("isSuccess")){  // 返回失败
			        Toast.makeText(activityRef.get().myActivity, b.getString("resultMessage"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	

	private class RegistTimer implements Runnable{
		
		public void run() {
			// Posts 60 messages about one second apart with values 60 down to 1. The loop sleeps
			// once more after the last message before the thread ends.
			for(int i=60;i>0;i--){
				//更新数字
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("resultValue", i);
				msg.what = REGIST_TIMER;
				msg.setData(b);
				myHandler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	
	/**
	 * 注册工作者类，用来处理用户注册
	 *
	 */
	private class RegistWorker implements Runnable{
		private String userTel = "";
		private String userPwd = "";
		/**
		 * 构造器，用来初始化用户注册所需信息
		 * @param userTel - 用户电话
		 * @param userPwd - 用户密码
		 */
		public RegistWorker(String userTel,String userPwd){
			this.userTel = userTel;
			this.userPwd = userPwd;
		}
		
		public void run(){
			// The message is prepared before the request and refers to the same bundle that the
			// branches below fill in.
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = REGIST_WORKER;
			msg.setData(bundle);
			StringBuffer url = new StringBuffer();
			url.append("http://203.0.113.10/doRegist4Mbl.action?");
			// Uri.encode percent-encodes both values, so characters such as & or = in a password
			// cannot split the query string.
			url.append("userTel=").append(Uri.encode(this.userTel)).append("&userPwd=").append(Uri.encode(this.userPwd));
			url.append("&roleInfo=").append("A10");
			HTTPostman postman = new HTTPostman(url.toString());
			HTTPostman.JsonRtnMessage jrm = postman.doWorkRtnJsonObject();
			if(jrm.isTalkingSuccess()){
				JSONObject jsnData = jrm.getData();
				// The preferences are written only on the success branch, which replaces any user
				// data saved earlier.
				SharedPreferences preferences = myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
			    try{
			    	// The response is expected to carry a boolean isSuccess and an rtnObj with
			    	// five string fields. A missing key throws JSONException, which leads to the
			    	// generic error message below.
			    	if(jsnData.getBoolean("isSuccess")){
			    		JSONObject rtnJsnObj = jsnData.getJSONObject("rtnObj");
						editor.putString("userId", rtnJsnObj.getString("userId"));
						editor.putString("userRole", rtnJsnObj.getString("roleInfo"));
						editor.putString("userTel", rtnJsnObj.getString("userTel"));
						editor.putString("userName", rtnJsnObj.getString("userName"));
						editor.putString("userCardId", rtnJsnObj.getString("userCardId"));
						// 提交
						editor.commit();
				        // 跳转到主页面
				        Intent intent = new Intent();
				        intent.setClass(myActivity, MainActivity.class);
				        myActivity.startActivity(intent);
				        myActivity.finish();
				        // Returning here skips the handler message, so a successful registration
				        // never produces a toast.
				        return;
			    	}else{
				    	bundle.putBoolean("isSuccess", false);
				    	bundle.putString("resultMessage", jsnData.getString("message"));
			    	}
			    }catch(JSONException je){
			    	bundle.putBoolean("isSuccess", false);
			    	bundle.putString("resultMessage", "返回数据异常，请联系客户人员");
			    }
			}else{
				bundle.putBoolean("isSuccess", false);
		    	bundle.putString("resultMessage", jrm.getTalkingErrMessage());
			}
			
			// 向主事件处理器发送消息以便改变UI
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 发送短信Runnable 
	 *
	 */
	private class SendShortMessage implements Runnable {
		
		private String mobile;
		
		public SendShortMessage(String mobile){
			this.mobile = mobile;
		}
		
        public void run() {
        	Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			msg.what = REGIST_VERIFICATION_CODE;
			try {
				// The code is created on the device and stored before the request. doRegist
				// compares input against this stored value.
				verificationCode = CommonUtil.createRandom();
				verificationTel = mobile.trim();
            	StringBuffer shortMsg = new StringBuffer();
            	shortMsg.append("欢迎您注册示例平台,您的注册验证码为: ").append(verificationCode);
            	shortMsg.append("。【示例公司】");
            	StringBuffer url = new StringBuffer();
            	url.append("http://si.800617.com:4400/SendLenSms.aspx?un=YOUR_SMS_USER&pwd=YOUR_SMS_PASSWORD");
            	url.append("&mobile=").append(Uri.encode(mobile));
            	// The message text is converted to GB2312 bytes and then URL-encoded, unlike the
            	// UTF-8 percent-encoding that Uri.encode applies to the phone number.
            	url.append("&msg=").append(URLEncoder.encode(shortMsg.toString(),"gb2312"));
            	HTTPostman postman = new HTTPostman(url.toString());
            	HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();
            	if(baseRtnMessage.isTalkingSuccess()){
            		// The gateway reply is parsed into an entity, and only a result of "1" counts
            		// as success. A null entity or any other result reports an interface error.
            		SMSendEntity smSend = XMLConvertor.assembleSMSendEntity(baseRtnMessage.getData());
            		if(smSend!=null && "1".equals(smSend.getResult())){
            			bundle.putBoolean("isSuccess", true);
            		}else{
            			bundle.putBoolean("isSuccess", false);
                    	bundle.putString("resultMessage", "发送短信接口错误，请尽快联系示例公司客户人员");
            		}
            	}else{
            		bundle.putBoolean("isSuccess", false);
                	bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
            	}
            	// 向主事件处理器发送消息以便提示结果
            	myHandler.sendMessage(msg);
			}catch(Exception e){
			}
		}
	}
	
	
}
