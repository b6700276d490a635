/*
 * Shows a five-row menu for a credit product, loads the user's authentication status and
 * loan-trial rates on a background thread, and submits an application once the user confirms.
 * onCreate reads the user fields from the "userInfo" preferences, builds the rows with
 * assembleLstDatas, wires up the list and button, then starts EasyCreditBaoInfoScout. Both
 * Runnable classes make blocking HTTP calls off the UI thread and report back through MyHandler,
 * which changes views on the thread it was created on. authStatus is shared state: the scout
 * thread and onActivityResult write it, and assembleLstDatas reads it to choose row 3's icon and
 * text.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.auth.activity.AuthInfoLstActivity;
import com.selvonia.common.activity.CommonSimpleImageActivity;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.credit.activity.CreditProgressLstInfoActivity;
import com.selvonia.credit.activity.CreditRepaymentWizardActivity;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EasyCreditBaoServiceWizardActivity extends Activity {

	/**
	 * The adapter holds datas and imageLst by reference, so those collections are changed in place
	 * and then notifyDataSetChanged is called, instead of being replaced.
	 */
	private ImageTextNextItemListAdapter adapter;
	
	/**
	 * One map per row, with the label under "itemLb" and optional detail text under "itemTxt"; the
	 * row order must match the positions handled in onItemClick.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String,String>>();
	/**
	 * Maps a row position to a drawable id.
	 */
	private SparseIntArray imageLst = new SparseIntArray();
	
	private EasyCreditBaoServiceWizardActivity myActivity;
	private MyHandler myHandler;

	private static final String PROD_CODE = "0002";
	private static final String PROD_TYPE = "易贷宝";
	
	/**
	 * USER_AUTH_DETAIL is a startActivityForResult request code, while the next two are
	 * Message.what values; they share the value 1 but are compared in different places, so they do
	 * not collide.
	 */
	private static final int USER_AUTH_DETAIL=1;
	private static final int QUERY_EASY_CREDIT_BAO_INFO = 1;
	private static final int CREATE_CREDIT_INFO = 2;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myActivity = this;
		// The no-argument Handler constructor binds to the looper of the calling thread, so
		// messages from the worker threads are dispatched on the UI thread.
		myHandler = new MyHandler(myActivity);
		
		SharedPreferences sharedPref = myActivity.getSharedPreferences("userInfo", 
				android.content.Context.MODE_PRIVATE);
		// These may be null if they were never stored; userId and userTel are appended to URLs as
		// they are, so a null becomes the text "null".
		userId = sharedPref.getString("userId", null);
		userTel = sharedPref.getString("userTel", null);
		userName = sharedPref.getString("userName", null);
		// Runs before any query, so authStatus is still null and row 3 shows the not-requested
		// icon and the default text.
		this.assembleLstDatas();
		
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_common_lst_btn);
		
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("车主易贷宝推荐");  
		
		titleView.setLeftButton(R.string.welcome,
		        new TitleView.OnLeftButtonClickListener() {

					@Override
					public void onClick(View button) {
						myActivity.finish();
					}
		        });
		ListView lv = (ListView) findViewById(R.id.common_lst);
		adapter = new ImageTextNextItemListAdapter(myActivity, datas, imageLst);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// Positions 0 to 4 follow the order in which assembleLstDatas adds rows.
				switch(position) {
				case 0: // 产品简介
					intent.putExtra("title", "车主易贷宝推荐介绍");
					intent.putExtra("image", R.drawable.easy_credit_bao_intro);
					intent.setClass(myActivity, CommonSimpleImageActivity.class);
					myActivity.startActivity(intent);
					break;
				case 1: // 申请进度
					intent.putExtra("type", PROD_TYPE);
					intent.setClass(myActivity, CreditProgressLstInfoActivity.class);
					myActivity.startActivity(intent);
					break;
				case 2:  // 还款计划
					intent.putExtra("type", PROD_TYPE);
					intent.setClass(myActivity, CreditRepaymentWizardActivity.class);
					myActivity.startActivity(intent);
					break;
				case 3: // 流动资金贷款认证
					intent.setClass(myActivity, AuthInfoLstActivity.class);
					intent.putExtra("modular", "7");
					intent.putExtra("title", "流动资金贷款认证");
					// This may still be null if the background query has not finished.
					intent.putExtra("authStatus", authStatus);
					// The result arrives in onActivityResult under USER_AUTH_DETAIL.
					myActivity.startActivityForResult(intent, USER_AUTH_DETAIL);
					break;
				case 4: // 贷款试算
					// Two separate checks: before the query ends, the "not yet" toast is shown.
					// After it ends, an empty rate response leaves both rates null, so the error
					// toast is shown instead.
					if (isQueryDone) {
						if (annualInterestRate != null && serviceChangeRate != null) {
							intent.putExtra("annualInterestRate", annualInterestRate);
							intent.putExtra("creditAuthStatus", creditAuthStatus);
							intent.putExtra("serviceChangeRate", serviceChangeRate);
							intent.setClass(myActivity, NewTruckCreditPilotCalculationActivity.class);
							myActivity.startActivity(intent);
						} else {
							Toast.makeText(myActivity, "试算基础数据获取错误，请稍后退出再试", 
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(myActivity, "试算基础数据还没有取得，请稍后", 
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		});
		final Button doRequestBtn = (Button) findViewById(R.id.common_todo_btn);
		doRequestBtn.setText("申请易贷宝");
		doRequestBtn.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				 AlertDialog dlg = new AlertDialog.Builder(myActivity) 
				.setTitle("您是否要提交易贷宝申请？")
				.setMessage("您好，您是否要提交易贷宝申请")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int i)  
				{  
					// Stays disabled until MyHandler receives CREATE_CREDIT_INFO, which enables it
					// again whatever the outcome.
					doRequestBtn.setEnabled(false); // 提交期间按钮不可用，防止重复提交
					new Thread(new CreateCreditInfoProcessor()).start();
				}})  
				.setNegativeButton("不是", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int i) {  
						dialog.dismiss();
					}
				}).create();
				dlg.show();
			}
		});
		
		// Started last so that the adapter and handler already exist when its message is handled.
		new Thread(new EasyCreditBaoInfoScout()).start();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on Constant.SUCCESS. It sets authStatus to "1" locally without querying again,
		// so row 3 switches to the bulk_auth_rq icon; any exception during the refresh is ignored.
		if(resultCode==Constant.SUCCESS.intValue()) {
			switch(requestCode) {
			case USER_AUTH_DETAIL:
				try {
				this.authStatus="1";
				processDatasInfo();
				} catch (Exception ex) {}
			}
		}
	}
	
	private String userId;
	private String authStatus; // 认证状态
	private String creditAuthStatus; // 贷款认证状态
	private String userTel;
	private String userName;
	private String annualInterestRate;
	private String serviceChangeRate;
	private boolean isQueryDone = false;
	
	/**
	 * @Description: 处理获取数据的完成操作
	 */
	private void processDatasInfo() {
		// Rebuilds the rows from the current authStatus before telling the list to redraw.
		assembleLstDatas();
		adapter.notifyDataSetChanged();	//改变数据集，需要刷新ListView
	}

	/**
	 * @Description: 组装列表数据
	 */
	private void assembleLstDatas() {
		// Clearing first lets this run again from onCreate, the handler and onActivityResult
		// without adding duplicate rows.
		datas.clear();
		imageLst.clear();
		
		
		Map<String, String> data = new HashMap<String, String>();
		data.put("itemLb","产品介绍");
		datas.add(data);
		
		data = new HashMap<String, String>();
		data.put("itemLb","申请进度");
		datas.add(data);
		
		data = new HashMap<String, String>();
		data.put("itemLb","还款计划");
		datas.add(data);
		
		// Kept in its own variable so that "itemTxt" can be added after the icon branches below.
		Map<String, String> authInfoData = new HashMap<String, String>();
		authInfoData.put("itemLb","流动资金贷款认证");
		datas.add(authInfoData);
		
		data = new HashMap<String, String>();
		data.put("itemLb","贷款试算");
		datas.add(data);

		imageLst.put(0, R.drawable.bulk_order2);
		imageLst.put(1, R.drawable.bulk_ok);
		imageLst.put(2, R.drawable.bulk_money2);
		// For example, authStatus "3" selects bulk_auth_pass, while null or any value not listed
		// falls through to bulk_auth_not_rq.
		if("0".equals(authStatus)||"1".equals(authStatus)) {
			imageLst.put(3, R.drawable.bulk_auth_rq);
		} else if ("3".equals(authStatus) || "2".equals(authStatus)){
			imageLst.put(3, R.drawable.bulk_auth_pass);
		} else if ("4".equals(authStatus)) {
			imageLst.put(3, R.drawable.bulk_auth_deny);
		} else {
			imageLst.put(3, R.drawable.bulk_auth_not_rq);
		}
		if(authStatus!=null) {
			// Any non-null value, including an unrecognised one, goes through the dictionary
			// lookup; only null gets the fixed text.
			authInfoData.put("itemTxt", DictionaryEntity.getAuthStatusDicValue(authStatus));
		} else {
			authInfoData.put("itemTxt", "未提交认证申请");
		}
		imageLst.put(4, R.drawable.bulk_gear3);
	}
	
	/**
	 * 查询用户流动资金贷款认证信息
	 */
	private class EasyCreditBaoInfoScout implements Runnable {  
		@Override  
		public void run() { 
			// obtainMessage sets the handler as the target; exactly one message is sent at the
			// end, whichever path is taken.
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();  //作为msg存储数据
			msg.what = QUERY_EASY_CREDIT_BAO_INFO;
			msg.setData(bundle);
			
			StringBuffer addr = new StringBuffer();
			addr.append("http://203.0.113.10/queryUserAuthInfos.action?userId=")
			.append(userId);
			addr.append("&modular=").append("7"); // 流动资金贷款申请认证
			try {
				HTTPostman htp = new HTTPostman(addr.toString());
				HTTPostman.JsonRtnMessage jsonRtnMessage = htp.doWorkRtnJsonObject();
				if (jsonRtnMessage.isTalkingSuccess()) {
					JSONObject jsnObj = jsonRtnMessage.getData();
					// If the response has no "obj", neither branch stores "isSuccess", so the
					// handler reads false and takes the failure path.
					if (jsnObj.has("obj")) {
						JSONArray jsnDatas = jsnObj.getJSONArray("obj");
						// authStatus changes only when exactly one record comes back; zero or
						// several records leave the earlier value.
						if (jsnDatas != null && jsnDatas.length() == 1) {
							JSONObject userObj = jsnDatas.getJSONObject(0);
							EasyCreditBaoServiceWizardActivity.this.authStatus = 
									userObj.getString("authStatus");
						}
						// 贷款试算用新车贷款的利率、服务率和认证状态
						HTTPostman.JsonRtnMessage rateRtnMessage = new HTTPostman(
								"http://203.0.113.10/queryNewTruckCreditInfo.action?userId=" + userId).doWorkRtnJsonObject();
						if (rateRtnMessage.isTalkingSuccess() && !rateRtnMessage.isEmptyMessage()) {
							JSONObject rtnObj = rateRtnMessage.getData();
							annualInterestRate = rtnObj.isNull("annualInterestRate") ? null : rtnObj.getString("annualInterestRate");
							serviceChangeRate = rtnObj.isNull("serviceChangeRate") ? null : rtnObj.getString("serviceChangeRate");
							creditAuthStatus = rtnObj.isNull("authStatus") ? null : rtnObj.getString("authStatus");
						}
						// Becomes true even for an empty response, so a later tap on the trial row
						// shows the data error rather than the "not ready" toast.
						isQueryDone = rateRtnMessage.isTalkingSuccess(); // 没有信息时也已返回
						bundle.putBoolean("isSuccess", true); 
					}
				} else {
					bundle.putBoolean("isSuccess", false); 
					bundle.putString("resultMessage", jsonRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception ex) {
				bundle.putBoolean("isSuccess", false); 
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			myHandler.sendMessage(msg);	//向Handler发送消息,更新UI
		}  
	}
	
	/**
	 * 提交易贷宝申请
	 */
	private class CreateCreditInfoProcessor implements Runnable {  
		@Override  
		public void run() { 
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();  //作为msg存储数据
			msg.what = CREATE_CREDIT_INFO;
			msg.setData(bundle);
			
			try {
				StringBuffer addr = new StringBuffer(); 
				// userName and PROD_TYPE are URL-encoded as UTF-8 because they may contain
				// non-ASCII text; userId and userTel are added raw. A null userName makes encode
				// throw, which ends in the catch below.
				addr.append("http://203.0.113.10/createFinCreditRequest.action?");
				addr.append("userId=").append(userId).append("&userName=").
					append(URLEncoder.encode(userName, "UTF-8"));
				addr.append("&userTel=").append(userTel);
				addr.append("&type=").append(URLEncoder.encode(PROD_TYPE, "UTF-8"));
				addr.append("&prodCode=").append(PROD_CODE);
				HTTPostman htp = new HTTPostman(addr.toString());
				HTTPostman.JsonRtnMessage baseRtnMessage = htp.doWorkRtnJsonObject();
				
				if(baseRtnMessage.isTalkingSuccess()){
					JSONObject jsnObj = baseRtnMessage.getData(); 
					// Uses the server's own "isSuccess" flag and reads "message" only when it is
					// false; a missing key throws and is reported as a parse error.
					bundle.putBoolean("isSuccess", jsnObj.getBoolean("isSuccess")); 
					if(!jsnObj.getBoolean("isSuccess")) {
						bundle.putString("resultMessage", jsnObj.getString("message"));
					} 
				} else { 
					bundle.putBoolean("isSuccess", false); 
					bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				} 
			} catch (Exception ex) {
				bundle.putBoolean("isSuccess", false); 
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			myHandler.sendMessage(msg);	//向Handler发送消息,更新UI
		}  
	}
	
	/**
	 *@Description: Handler用于异步处理消息使用并更新UI
	 */
	private static class MyHandler extends Handler{
		/**
		 * A weak reference, so that queued messages do not keep a finished activity in memory.
		 */
		private WeakReference<EasyCreditBaoServiceWizardActivity> rf;
		public void dispatchMessage(Message msg) {
			// The default dispatch runs first; the activity-specific handling comes after it.
			super.dispatchMessage(msg);
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle data = msg.getData();
			if (msg.what==QUERY_EASY_CREDIT_BAO_INFO) {
				if (data.getBoolean("isSuccess")) {
					rf.get().processDatasInfo();
				} else {
					Toast.makeText(rf.get().myActivity, 
							data.getString("resultMessage"), 
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what==CREATE_CREDIT_INFO) {
				// Enabled again before any toast, on both success and failure, so the user can
				// retry.
				rf.get().findViewById(R.id.common_todo_btn).setEnabled(true);
				if (data.getBoolean("isSuccess")) {
					Toast.makeText(rf.get().myActivity, "申请易贷宝成功，请保持手机畅通，我们的业务员会尽快联系", 
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(rf.get().myActivity, 
							data.getString("resultMessage"), 
							Toast.LENGTH_SHORT).show();
				}
			} 
		}
		public MyHandler(EasyCreditBaoServiceWizardActivity easyCreditBaoServiceWizardActivity) {
			super();
			rf = new WeakReference<EasyCreditBaoServiceWizardActivity>(easyCreditBaoServiceWizardActivity); //声明弱引用内部类
		}
	}
}
