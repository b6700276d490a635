/*
 * Collects a loan application for the fixed product type and submits it to the server. The form is
 * a list of ten labelled rows plus two blank rows. The first three rows come from the "userInfo"
 * preferences; the rest are filled by launching selector, editor or contact screens whose results
 * return through onActivityResult by request code. On creation a background thread fetches
 * repayment plans into parallel display and product-code arrays for the loan-method row. Submit
 * checks that every labelled row has a value, disables itself and posts the form on another
 * thread. Both threads report back through MyHandler, which re-enables the button and, on success,
 * opens the service screen.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonSimpleEditorActivity;
import com.selvonia.common.activity.CommonSimpleSelectorActivity;
import com.selvonia.common.activity.ContacterInfoActivity;
import com.selvonia.common.component.TextNextItemLstAdapter;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.CommonUtil;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 易贷宝业务导航
 * 
 */
public class EasyCreditBaoWizardActivity extends Activity {

	private static final String PROD_TYPE = "易贷宝";
	private static final int CREATE_CREDIT_INFO = 1;
	private static final int QUERY_CREDIT_INFO = 2;
	private static final int MARITAL_STATUS = 11;
	private static final int GET_CELL_PHONE_CONTACT = 12;
	private static final int FAMILY_MONTH_EARNING = 13;
	private static final int REQUEST_AMT = 14;
	private static final int RESIDENCE = 15;
	private static final int FIN_CREDIT_PARA = 16;
	/**
	 * Same object as this; the inner classes and listeners use it as the Context.
	 */
	private Activity myActivity;
	private MyHandler myHandler;
	/**
	 * Row maps in display order; the click switch in onCreate depends on this order (0 name, 1
	 * tel, 2 card id, 3 marital, 4–5 contact, 6 earning, 7 amount, 8 residence, 9 loan method,
	 * 10–11 blank).
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private SimpleAdapter listAdapter;
	/**
	 * Row indices passed to the adapter as its notNextLst set: rows 0–2 and the two blank rows.
	 */
	private Set<Integer> notNextLst = new HashSet<Integer>();
	private String userId;
	private String userName;
	private String userTel;
	private String userCardId;
	private String maritalStatus;
	private String familyMonthEarning;
	private String requestAmt;
	private String residence;
	private String finCreditPara;
	private String finCreditParaProdCode;
	/**
	 * Display strings and product codes are parallel arrays: the index the selector returns picks
	 * from both. They stay null until the plan query succeeds.
	 */
	private String[] finCreditParaLst;
	private String[] finCreditParaProdCodeLst;
	private Map<String, String> finCreditParaMap = new HashMap<String, String>();
	private String emergencyContactor;
	private String emergencyContactorTel;

	private class EasyCreditBaoInfoScout implements Runnable {

		@Override
		public void run() {
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/queryFinCreditParaInfos.action?");
				url.append("prodType=").append(java.net.URLEncoder.encode(PROD_TYPE, "UTF-8"));

				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();

				if (baseRtnMessage.isTalkingSuccess()) {
					// The plans are read from the "obj" array of the response data.
					JSONArray jsnArray = baseRtnMessage.getData().getJSONArray("obj");
					// 全部取得后才交给贷款方式一行使用
					String[] paraLst = new String[jsnArray.length()];
					String[] prodCodeLst = new String[jsnArray.length()];

					for (int i = 0; i < jsnArray.length(); i++) {
						JSONObject data = jsnArray.getJSONObject(i);
						StringBuffer lineBuffer = new StringBuffer();
						// Example: cycle 12, rate 0.05, repaymentDay 15 gives "还款周期:12个月 | 利息:0.05
						// | 还款日: 每月15号", which is 32 characters.
						lineBuffer.append("还款周期:").append(data.getString("cycle")).append("个月");
						lineBuffer.append(" | 利息:").append(data.getString("rate"));
						lineBuffer.append(" | 还款日: 每月").append(data.getString("repaymentDay")).append("号");

						paraLst[i] = lineBuffer.toString();
						prodCodeLst[i] = data.getString("prodCode");
					}
					// Both fields are replaced only after the whole loop has parsed. A failure
					// part way through leaves them null, and the loan-method row then stays inert.
					finCreditParaProdCodeLst = prodCodeLst;
					finCreditParaLst = paraLst;
				} else {
					// Only failures are reported to the UI; a successful load sends no message.
					myHandler.obtainMessage(QUERY_CREDIT_INFO, baseRtnMessage.getTalkingErrMessage()).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.obtainMessage(QUERY_CREDIT_INFO, "解析数据错误，请稍后再试").sendToTarget();
			}
		}
	}

	/**
	 * Sends every form field as URL query parameters and always posts one CREATE_CREDIT_INFO
	 * message whose bundle carries "isSuccess" and, on failure, "resultMessage".
	 */
	private class EasyCreditBaoProcessor implements Runnable {
		@Override
		public void run() {
			Message msg = myHandler.obtainMessage();
			msg.what = CREATE_CREDIT_INFO;
			Bundle bundle = new Bundle();
			msg.setData(bundle);

			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/createFinCreditRequest.action?");
				url.append("userId=").append(userId).append("&userName=").append(java.net.URLEncoder.encode(userName, "UTF-8"));
				url.append("&userTel=").append(userTel).append("&userCardId=").append(userCardId);
				url.append("&maritalStatus=").append(java.net.URLEncoder.encode(maritalStatus, "UTF-8"));
				url.append("&emergencyContact=").append(java.net.URLEncoder.encode(emergencyContactor, "UTF-8"));

				// A purely numeric phone number is appended as is; anything else, such as a number
				// with spaces or '+', is URL-encoded first.
				if (CommonUtil.isNumeric(emergencyContactorTel)) {
					url.append("&emergencyContactTel=").append(emergencyContactorTel);
				} else {
					url.append("&emergencyContactTel=").append(java.net.URLEncoder.encode(emergencyContactorTel, "UTF-8"));
				}
				url.append("&familyMonthEarning=").append(java.net.URLEncoder.encode(familyMonthEarning, "UTF-8"));

				url.append("&requstAmtStr=").append(requestAmt);
				url.append("&residence=").append(java.net.URLEncoder.encode(residence, "UTF-8"));
				url.append("&type=").append(java.net.URLEncoder.encode(PROD_TYPE, "UTF-8"));
				url.append("&prodCode=").append(finCreditParaProdCode);

				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();

				if (baseRtnMessage.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMessage.getData();
					bundle.putBoolean("isSuccess", jsnObj.getBoolean("isSuccess"));
					// The server's own message is kept only when it reports failure.
					if (!jsnObj.getBoolean("isSuccess")) {
						bundle.putString("resultMessage", jsnObj.getString("message"));
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				// Any exception while building the URL or parsing the reply becomes a generic
				// failure, so the button still gets re-enabled.
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "提交易贷宝申请异常，请联系客户人员");
			}

			// Sent on every path, because it is the only thing that re-enables the submit button.
			myHandler.sendMessage(msg);
		}
	}

	private static class MyHandler extends Handler {

		/**
		 * Weak reference so queued messages do not keep a finished activity alive.
		 */
		private WeakReference<EasyCreditBaoWizardActivity> rf;

		public MyHandler(EasyCreditBaoWizardActivity easyCreditBaoWizardActivity) {
			rf = new WeakReference<EasyCreditBaoWizardActivity>(easyCreditBaoWizardActivity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			if (msg.what == QUERY_CREDIT_INFO) {
				Toast.makeText(rf.get().myActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
			if (msg.what == CREATE_CREDIT_INFO) {
				// Undoes the disable done on submit, whatever the outcome.
				rf.get().findViewById(R.id.common_todo_btn).setEnabled(true);
				Bundle bundle = msg.getData();

				if (bundle.getBoolean("isSuccess")) {
					Toast.makeText(rf.get().myActivity, "申请完成，我们的客户人员将会尽快审批，并且在第一时间通知您", Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.setClass(rf.get().myActivity, EasyCreditBaoServiceWizardActivity.class);
					rf.get().myActivity.startActivity(intent);
					// Finishing removes this form from the back stack once the application is
					// accepted.
					rf.get().myActivity.finish();
				} else {
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
				}
			}
			super.dispatchMessage(msg);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst_btn);

		myActivity = this;

		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("提交申请");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// Created before either worker thread starts, since both post to it.
		myHandler = new MyHandler(this);

		// 读取用户信息
		SharedPreferences preferences = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		// Read before assembleLstDatas so the first three rows show them. A missing key leaves
		// null, which fails the empty check on submit.
		userId = preferences.getString("userId", null);
		userName = preferences.getString("userName", null);
		userTel = preferences.getString("userTel", null);
		userCardId = preferences.getString("userCardId", null);

		assembleLstDatas();

		ListView listView = (ListView) findViewById(R.id.common_lst);
		listAdapter = new TextNextItemLstAdapter(myActivity, datas, notNextLst);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 3:
					processMaritalStatus();
					break;
				case 4:
				case 5:
					processEmergencyContact();
					break;
				case 6:
					processFamilyMonthEarning();
					break;
				case 7:
					processRequestAmt();
					break;
				case 8:
					processResidence();
					break;
				case 9:
					processFinCreditPara();
					break;
				default:

				}
			}
		});

		Button button = (Button) findViewById(R.id.common_todo_btn);
		button.setText("提交申请");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (Map<String, String> data : datas) {
					// Blank rows have no "lbTxt" and are skipped. Example: with no amount entered,
					// the toast reads "申请金额不能为空" and nothing is sent.
					if (data.get("lbTxt") != null && data.get("infoTxt") == null) {
						Toast.makeText(myActivity, data.get("lbTxt") + "不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// 提交期间按钮不可用，防止重复提交
				v.setEnabled(false);
				// The button stays disabled until MyHandler handles the reply.
				new Thread(new EasyCreditBaoProcessor()).start();
			}
		});

		// Started last so the plan list loads while the user fills in the other rows.
		new Thread(new EasyCreditBaoInfoScout()).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks fall through without rebuilding the list, so the previous
		// values remain.
		if (resultCode == Constant.SUCCESS.intValue()) {
			switch (requestCode) {
			case MARITAL_STATUS:
				maritalStatus = data.getStringExtra("resultValue");
				break;
			case FAMILY_MONTH_EARNING:
				familyMonthEarning = data.getStringExtra("resultValue");
				break;
			case REQUEST_AMT:
				requestAmt = data.getStringExtra("resultValue");
				break;
			case RESIDENCE:
				residence = data.getStringExtra("resultValue");
				break;
			case FIN_CREDIT_PARA:
				// -1 means the selector returned no index, and the row is left unchanged.
				int index = data.getIntExtra("resultFlag", -1);
				if (index != -1) {
					String tmp = finCreditParaLst[index];
					// 截取前20位
					if (tmp != null && tmp.length() >= 20) {
						finCreditPara = tmp.substring(0, 20) + "...";
					} else {
						finCreditPara = data.getStringExtra("resultValue");
					}
					finCreditParaProdCode = finCreditParaProdCodeLst[index];
				}
				break;
			case GET_CELL_PHONE_CONTACT:
				emergencyContactor = data.getStringExtra("returnUserName");
				emergencyContactorTel = data.getStringExtra("returnUserTel");
				break;
			}
			// Rows are rebuilt from the fields, because the maps hold copies of the strings, not
			// references to the fields.
			assembleLstDatas();
			listAdapter.notifyDataSetChanged();
		}
	}

	private void processMaritalStatus() {
		Intent intent = new Intent();
		String[] maritalStatusLst = { "已婚", "未婚" };

		// Pre-selects the current choice when it matches an option; with no match, no
		// "selectedValue" extra is sent.
		for (int i = 0; i < maritalStatusLst.length; i++) {
			if (maritalStatusLst[i].equals(maritalStatus)) {
				intent.putExtra("selectedValue", i);
			}
		}
		intent.putExtra("commonSelectorLst", maritalStatusLst);
		intent.putExtra("commonSelectorDicLst", maritalStatusLst);
		intent.putExtra("title", "选择您的婚姻状况");
		intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
		myActivity.startActivityForResult(intent, MARITAL_STATUS);
	}

	private void processFamilyMonthEarning() {
		Intent intent = new Intent();
		String[] familyMonthEarningLst = { "3000 元以下", "3000 元 - 5000 元", "5000 元 -8000 元", "8000 元 -12000 元", "12000 元 -15000 元", "15000 元以上" };

		for (int i = 0; i < familyMonthEarningLst.length; i++) {
			if (familyMonthEarningLst[i].equals(familyMonthEarning)) {
				intent.putExtra("selectedValue", i);
			}
		}
		intent.putExtra("commonSelectorLst", familyMonthEarningLst);
		intent.putExtra("commonSelectorDicLst", familyMonthEarningLst);
		intent.putExtra("title", "选择您的家庭月收入");
		intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
		myActivity.startActivityForResult(intent, FAMILY_MONTH_EARNING);
	}

	private void processEmergencyContact() {
		Intent intent = new Intent();

		intent.setClass(myActivity, ContacterInfoActivity.class);
		myActivity.startActivityForResult(intent, GET_CELL_PHONE_CONTACT);
	}

	private void processRequestAmt() {
		Intent intent = new Intent();
		intent.putExtra("defaultValue", requestAmt);
		intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
		intent.putExtra("title", "申请金额");
		intent.setClass(myActivity, CommonSimpleEditorActivity.class);
		myActivity.startActivityForResult(intent, REQUEST_AMT);
	}

	private void processResidence() {
		Intent intent = new Intent();
		intent.putExtra("defaultValue", residence);
		intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
		intent.putExtra("title", "户籍所在地");
		intent.setClass(myActivity, CommonSimpleEditorActivity.class);
		myActivity.startActivityForResult(intent, RESIDENCE);
	}

	private void processFinCreditPara() {
		// 贷款方式尚未加载完成
		if (finCreditParaLst == null) {
			return;
		}

		Intent intent = new Intent();

		for (int i = 0; i < finCreditParaLst.length; i++) {
			if (finCreditParaLst[i].equals(finCreditPara)) {
				intent.putExtra("selectedValue", i);
			}
		}

		intent.putExtra("commonSelectorLst", finCreditParaLst);
		// Labels and codes are passed as parallel lists, so the returned index maps back to
		// finCreditParaProdCodeLst.
		intent.putExtra("commonSelectorDicLst", finCreditParaProdCodeLst);
		intent.putExtra("title", "选择您的贷款方式");
		intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
		myActivity.startActivityForResult(intent, FIN_CREDIT_PARA);
	}

	private void assembleLstDatas() {

		// Both collections are cleared first because this runs again after every result.
		datas.clear();
		notNextLst.clear();
		Map<String, String> map = null;

		// 申请人姓名
		map = new HashMap<String, String>();
		map.put("lbTxt", "申请人姓名");
		map.put("infoTxt", userName);
		datas.add(map);
		// The index is taken right after adding, so it always equals this row's position.
		notNextLst.add(datas.size() - 1);

		// 申请人联系方式
		map = new HashMap<String, String>();
		map.put("lbTxt", "申请人电话");
		map.put("infoTxt", userTel);
		datas.add(map);
		notNextLst.add(datas.size() - 1);

		// 申请人身份证号码
		map = new HashMap<String, String>();
		map.put("lbTxt", "申请人身份证号");
		map.put("infoTxt", userCardId);
		datas.add(map);
		notNextLst.add(datas.size() - 1);

		// 已婚/未婚
		map = new HashMap<String, String>();
		map.put("lbTxt", "婚姻状况");
		map.put("infoTxt", maritalStatus);
		datas.add(map);

		// 申请人决定紧急联系人
		map = new HashMap<String, String>();
		map.put("lbTxt", "紧急联系人");
		map.put("infoTxt", emergencyContactor);
		datas.add(map);

		map = new HashMap<String, String>();
		map.put("lbTxt", "紧急联系人电话");
		map.put("infoTxt", emergencyContactorTel);
		datas.add(map);

		map = new HashMap<String, String>();
		map.put("lbTxt", "家庭月收入");
		map.put("infoTxt", familyMonthEarning);
		datas.add(map);

		// 申请金额
		map = new HashMap<String, String>();
		map.put("lbTxt", "申请金额");
		map.put("infoTxt", requestAmt);
		datas.add(map);

		// 常驻地址
		map = new HashMap<String, String>();
		map.put("lbTxt", "户籍所在地");
		map.put("infoTxt", residence);
		datas.add(map);

		map = new HashMap<String, String>();
		map.put("lbTxt", "贷款方式");
		map.put("infoTxt", finCreditPara);
		datas.add(map);

		// 两个空行
		map = new HashMap<String, String>();
		datas.add(map);
		notNextLst.add(datas.size() - 1);
		map = new HashMap<String, String>();
		datas.add(map);
		notNextLst.add(datas.size() - 1);
	}
}
