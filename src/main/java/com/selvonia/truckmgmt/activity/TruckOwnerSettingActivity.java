/*
 * Settings screen for a truck owner: a two-row list where the first row creates or changes the
 * payment password and the second opens AboutUsInfoActivity. onCreate builds the rows, then starts
 * QueryUserSettingInfo on a background thread to fetch the stored bank card code and payment
 * password. UpdateHandler takes that result on the UI thread, sets queryDone, chooses create or
 * modify mode and relabels the first row. Tapping that row opens PasswordPinView dialogs whose
 * entries return through finishInput, which steps through the tags first, second and third.
 * ModifyPayPwdProcessor then sends payPwd, and these stages share the fields payPwd,
 * isCreatePayPwd and queryDone.
 */
package com.selvonia.truckmgmt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.AboutUsInfoActivity;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.PasswordPinView;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TruckOwnerSettingActivity extends Activity implements PasswordPinView.PasswordPinDelegate{	
 
	/**
	 * Weak reference so pending messages do not keep the activity alive; rf.get() is null after it
	 * is collected.
	 */
	static class UpdateHandler extends Handler{
		private WeakReference<TruckOwnerSettingActivity> rf;		
		
		public UpdateHandler(TruckOwnerSettingActivity activity) {
			super();
			this.rf = new WeakReference<TruckOwnerSettingActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// 页面已被回收时不再处理
			if (rf.get() == null) { return; }
		
			// 修改密码
			if(msg.what == MODIFY_PAY_PWD){
				// The toast wording depends on the mode chosen when the query finished; either way
				// the screen closes on success.
				if (msg.getData().getBoolean("isSuccess")) {
					if(rf.get().isCreatePayPwd){
						Toast.makeText(rf.get().mActivity, "创建支付密码成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(rf.get().mActivity, "修改支付密码成功", Toast.LENGTH_SHORT).show();
					}				
					rf.get().mActivity.finish();
				}else {
					Toast.makeText(rf.get().mActivity, msg.getData().getString("resultMessage"), Toast.LENGTH_SHORT).show();	
				}
			}// 信息查询
			else if(msg.what == QUERY_USER_SETTING){
				if (msg.getData().getBoolean("isSuccess")) {
					rf.get().queryDone = true; // 查询失败时不知是否已有支付密码，不能进入设置
					// payPwd is still null only when the query returned no payPwd, which puts the
					// first row and finishInput into create mode.
					if (rf.get().payPwd == null) {
						Toast.makeText(rf.get().mActivity, "您没有设置支付密码，请尽快设置", Toast.LENGTH_SHORT).show();
						rf.get().payPwdLb = "设置支付密码";
						rf.get().isCreatePayPwd = true;
					}else{
						rf.get().payPwdLb = "修改支付密码";
						rf.get().isCreatePayPwd = false;
					}
					
					// Rows are rebuilt with the new label, then the adapter is told to redraw.
					rf.get().assembleLstData() ;
					rf.get().userSettingAdapter.notifyDataSetChanged();
				}else {
					Toast.makeText(rf.get().mActivity, msg.getData().getString("resultMessage"), Toast.LENGTH_SHORT).show();	
				}
			}
		}
	}
	
	/**
	 * 查询用户基本设置信息
	 */
	private class QueryUserSettingInfo implements Runnable{
		@Override
		public void run() {
			// bankCardCode and payPwd are written on this background thread and read on the UI
			// thread after the message is delivered.
			Message msg = updateHandler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			msg.what = QUERY_USER_SETTING;
			StringBuffer url = new StringBuffer();
			url.append("http://203.0.113.10/queryUserSettingInfo.action?userId=").append(userId);
			try {
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();
				// Overwritten below on every path that does not throw; an empty success response
				// leaves both fields unchanged and still counts as success.
				bundleData.putBoolean("isSuccess", baseRtnMessage.isTalkingSuccess());
				if (baseRtnMessage.isTalkingSuccess()) {
					if(!baseRtnMessage.isEmptyMessage()){
						JSONObject jsnObj = baseRtnMessage.getData().getJSONObject("obj");
						// isNull is true for a missing key or a JSON null, and either case leaves
						// the field as it was.
						if (!jsnObj.isNull("bankCardCode")) {
							bankCardCode = jsnObj.getString("bankCardCode");				
						}
						if (!jsnObj.isNull("payPwd")) {
							payPwd = jsnObj.getString("payPwd");					
						}
					}
					bundleData.putBoolean("isSuccess", true);
				}else {
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			updateHandler.sendMessage(msg);
		}				
	}   
	
	/**
	 * 创建或修改支付密码
	 */
	private class ModifyPayPwdProcessor implements Runnable {
		@Override
		public void run() {
			Message msg = updateHandler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			msg.what = MODIFY_PAY_PWD;
			StringBuffer url = new StringBuffer();
			// payPwd is read when the thread runs, so finishInput sets it before starting this
			// processor.
			try {
				url.append("http://203.0.113.10/modifyPayPwd.action?userId=").append(userId);
				url.append("&payPwd=").append(payPwd);
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				if(baseRtnMsg.isTalkingSuccess()){
					// message is read before isSuccess; if either key is missing the call throws
					// and the catch reports a parse error.
					JSONObject userJObj = baseRtnMsg.getData().getJSONObject("obj");
					bundleData.putString("resultMessage", userJObj.getString("message"));
					bundleData.putBoolean("isSuccess", userJObj.getBoolean("isSuccess"));
				}else {
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			updateHandler.sendMessage(msg);
		 }
	}

	private static final int QUERY_USER_SETTING = 2;	
	
	private static final int MODIFY_PAY_PWD = 1;
		
	/**
	 * The adapter is built on this same list instance, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	
	private SimpleAdapter userSettingAdapter;
	
	/**
	 * Maps each row position to a drawable resource id.
	 */
	private SparseIntArray imageLst = new SparseIntArray();
		
	/**
	 * A set, so assembleLstData adding 0 on every call never creates duplicates.
	 */
	private Set<Integer> notNextLst = new HashSet<Integer>();
	
	private TruckOwnerSettingActivity mActivity;
	
	private String userId;
	
	private UpdateHandler updateHandler;
	
	private String bankCardCode;
	
	private String payPwd;
	
	/**
	 * Holds the new password between the second and third modify steps.
	 */
	private String tmpPayPwd;
	
	/**
	 * First-row taps do nothing until a query has succeeded.
	 */
	private boolean queryDone = false;

	private boolean isCreatePayPwd = true;
	
	private String payPwdLb = "设置/修改支付密码";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.common_lst_mgmt);
				
		SharedPreferences preferences = mActivity.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		userId= preferences.getString("userId", null);		
		
		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(R.string.title_settings);
		mTitle.setLeftButton("用户中心", new TitleView.OnLeftButtonClickListener() {
			public void onClick(View button) {
				mActivity.finish();
			}
		});		
		
		// Rows are built before the adapter so it starts with both entries and the default label.
		assembleLstData();
		updateHandler = new UpdateHandler(this);		
		userSettingAdapter = new ImageTextNextItemListAdapter(
				this, datas, imageLst, notNextLst);		
		
		ListView settingListView = (ListView) findViewById(R.id.common_info_lst);
		settingListView.setAdapter(userSettingAdapter);
		settingListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();				
				// Tag first starts the step sequence in finishInput; the prompt differs for create
				// and modify.
				switch (position) {
					// 设置/修改支付密码
					case 0:
						if (queryDone) {
							if (isCreatePayPwd) {
								new PasswordPinView(mActivity, mActivity, "请输入支付密码","first");
							}else {
								new PasswordPinView(mActivity, mActivity, "请输入您原来的支付密码","first");
							}							
						}
						break;
					case 1:
						intent.setClass(mActivity, AboutUsInfoActivity.class);
						startActivity(intent);
						break;
				}
			}
		});
		
		// Started last, after updateHandler exists, because the runnable posts to it.
		new Thread(new QueryUserSettingInfo()).start();    //调用线程方式处理网络
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// bankCardCode is replaced only on success, but the list is rebuilt in every case.
		if (resultCode == Constant.SUCCESS) {
			bankCardCode = data.getStringExtra("resultValue");			
		}
		
		assembleLstData();
		userSettingAdapter.notifyDataSetChanged();
	}

	/**
	 * 组装列表数据
	 */
	private void assembleLstData() {
		// Both collections are cleared first, so repeated calls from the handler and
		// onActivityResult don't duplicate rows.
		imageLst.clear();
		datas.clear();
		
		imageLst.put(0, R.drawable.bulk_password);
		imageLst.put(1, R.drawable.bulk_card1);
		
		Map<String, String> data = new HashMap<String, String>();
		data.put("itemLb", payPwdLb);
		datas.add(data);
		
		data = new HashMap<String, String>();		
		data.put("itemLb", "关于快运通");
		data.put("itemTxt", "");
		datas.add(data);		
		
		notNextLst.add(0);
	}
	
	/**
	 * 密码输入完成后的回调，按tag区分输入步骤
	 */
	public void finishInput(String inputValue, String tag) {
		
		// Create mode stores the first entry and needs the second to match it. In modify mode the
		// first entry must match the fetched password, the second is the new one and the third
		// repeats it. E.g. stored 123456 with entries 123456, 654321, 654321 sends 654321.
		if (isCreatePayPwd) {
			if ("first".equals(tag)) {
				payPwd = inputValue;

				new PasswordPinView(mActivity, mActivity, "请再次输入支付密码","second");				
			}else if ("second".equals(tag)){
				// On a mismatch payPwd still holds the first entry, and a retry starts from first,
				// which overwrites it.
				if (payPwd.equals(inputValue)) {					
					new Thread(new ModifyPayPwdProcessor()).start();    //调用线程方式处理网络
				}else {
					Toast.makeText(mActivity, "密码不符合，创建密码失败，请重新尝试", Toast.LENGTH_SHORT).show();
				}
			}
		}else {
			if ("first".equals(tag)) {
				// Modify mode is set only when the query returned a password, so payPwd is not
				// null here.
				if (payPwd.equals(inputValue)) {
					new PasswordPinView(mActivity, mActivity, "请输入新的支付密码","second");				
				}else {
					Toast.makeText(mActivity, "密码不符合，修改密码失败，请联系客户人员", Toast.LENGTH_SHORT).show();
				}
			}else if ("second".equals(tag)){
				tmpPayPwd = inputValue;
				new PasswordPinView(mActivity, mActivity, "请再次输入新的支付密码","third");				
			}else if ("third".equals(tag)) {
				if (tmpPayPwd.equals(inputValue)) {
					// payPwd is replaced only after both new entries match, because
					// ModifyPayPwdProcessor sends payPwd.
					payPwd = tmpPayPwd;
					new Thread(new ModifyPayPwdProcessor()).start();    //调用线程方式处理网络
				}else {
					Toast.makeText(mActivity, "密码不符合，修改密码失败，请联系客户人员", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
