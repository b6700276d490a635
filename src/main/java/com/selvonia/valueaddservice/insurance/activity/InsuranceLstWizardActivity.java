/*
 * Lists the signed-in user's insurance requests and routes a tap to either a progress screen or a
 * detail screen. onCreate reads wizardType, a row icon id and the userId from the "userInfo"
 * preferences, shows a loading indicator and starts a worker thread. The worker turns the server's
 * JSON array into row maps and hands them back in a message. The handler hides the loader and then
 * fills the list, shows an empty-list dialog, or toasts the error. Each row map carries display
 * text plus the raw fields that the tap handler forwards as intent extras.
 */
package com.selvonia.valueaddservice.insurance.activity;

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
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsuranceLstWizardActivity extends Activity {
	private final static int QUERY_INSURANCE_REQUEST_INFO = 1;

	private InsuranceLstWizardActivity myActivity;
	private ImageTextNextItemListAdapter adapter;
	private MyHandler myHandler;
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> datas = new ArrayList();
	private TitleView titleView;
	private String userId;
	/**
	 * Drawable id used for every row; it defaults to R.drawable.bulk_gear1 when the extra is
	 * absent.
	 */
	private int image;
	private String wizardType;
	/**
	 * Maps row position to drawable id; assembleData keeps it the same size as datas.
	 */
	private SparseIntArray imageLst = new SparseIntArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);

		myActivity = this;
		myHandler = new MyHandler(myActivity);
		
		Intent intent = getIntent();
		wizardType = intent.getStringExtra("wizardType");
		image = intent.getIntExtra("image", R.drawable.bulk_gear1);
		SharedPreferences settings = myActivity.getSharedPreferences("userInfo", MODE_PRIVATE);
		// Null if no userId was saved; it is then appended to the URL as the text "null".
		userId =settings.getString("userId", null);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("保险申请");
		titleView.showLoading();
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// 初始化列表
		ListView listView = (ListView) findViewById(R.id.common_info_lst);
		adapter = new ImageTextNextItemListAdapter(myActivity, datas, imageLst);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list the adapter shows, so this map holds the raw
				// fields set by the worker.
				Map<String, String> data = datas.get(position); 
				
				Intent intent = new Intent();
				// Any wizardType other than "1" or "2", including null, makes the tap do nothing.
				if (InsuranceConstants.WIZARD_2_PROGRESS.equals(wizardType)) {//insuranceProgressInfo页
					intent.setClass(myActivity, InsuranceProgressInfoActivity.class);
					
					intent.putExtra("amt", data.get(InsuranceConstants.AMT));
					intent.putExtra("requestStatus", data.get(InsuranceConstants.REQUEST_STATUS));
					intent.putExtra("requestDate", data.get(InsuranceConstants.REQUEST_DATE));
					myActivity.startActivity(intent);
				}else if(InsuranceConstants.WIZARD_2_DETAIL.equals(wizardType)){//insuranceDetailInfo页
					intent.setClass(myActivity, InsuranceDetailInfoActivity.class);
				
					intent.putExtra("amt", data.get(InsuranceConstants.AMT));
					intent.putExtra("requestStatus", data.get(InsuranceConstants.REQUEST_STATUS));
					intent.putExtra("requestDate", data.get(InsuranceConstants.REQUEST_DATE));
					intent.putExtra("recId", data.get(InsuranceConstants.REC_ID));
					// isPaid travels as a string. Boolean.valueOf gives true only for "true" in
					// any letter case, so null or any other text sends false.
					intent.putExtra("isPaid", Boolean.valueOf(data.get(InsuranceConstants.IS_PAID)).booleanValue());
					
					myActivity.startActivity(intent);
					// The detail route also closes this list, so going back from the detail screen
					// skips it; the progress route keeps it.
					myActivity.finish();
				}
			}
		});
		listView.setAdapter(adapter);

		new Thread(new QueryInsuranceRequestInfosScout()).start();
	}
	
	/**
	 * Its only button finishes the activity, so an empty result ends the screen.
	 */
	private void showEmptyDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myActivity.finish();
			}
		});
		builder.setMessage("哎呀！ 您还没有申请过保险吧？赶快来申请看看吧，最给力的折扣啊！！");
		
		builder.show();
	}

	private static class MyHandler extends Handler {
		private WeakReference<InsuranceLstWizardActivity> rf;
		public MyHandler(InsuranceLstWizardActivity insuranceLstWizardActivity) {
			this.rf = new WeakReference<InsuranceLstWizardActivity>(insuranceLstWizardActivity);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case QUERY_INSURANCE_REQUEST_INFO:
				// The loader is hidden on both success and failure.
				rf.get().titleView.hiddenLoading();
				Bundle bundle = msg.getData();
				if (bundle.getBoolean("isSuccess")) {
					// The worker stored an ArrayList, which is Serializable, so this cast back to
					// a list holds.
					List<Map<String, String>> tmpDatas = (List<Map<String, String>>) bundle.getSerializable("resultValue");
					
					rf.get().assembleData(tmpDatas);
					
				}else{
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	private void assembleData(@SuppressWarnings("rawtypes") List<Map<String, String>> tmpDatas) {
		// An empty result keeps whatever rows were already shown and opens the dialog instead.
		if (!tmpDatas.isEmpty()){
			datas.clear();
			datas.addAll(tmpDatas);

			imageLst.clear();
			// Keys run 0..n-1 in rising order, which SparseIntArray.append adds at the end; for
			// example, two rows give {0: image, 1: image}.
			for(int i=0; i < datas.size(); i++){
				imageLst.append(i, image);
			}
			adapter.notifyDataSetChanged();
		}else{
			showEmptyDataDialog();
		}
	}

	private class QueryInsuranceRequestInfosScout implements Runnable {
		public void run() {
			Message msg = myHandler.obtainMessage();
			msg.what = QUERY_INSURANCE_REQUEST_INFO;
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/queryInsuranceRequest.action?");
				url.append("userId=").append(userId);
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();

				if (baseRtnMsg.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMsg.getData();
					// getJSONArray throws if "obj" is missing or is not an array, which sends the
					// catch block's parse-error message.
					JSONArray requestObjs = jsnObj.getJSONArray("obj");

					List<Map<String, String>> tmp = new ArrayList<Map<String, String>>();
					for (int i = 0; i < requestObjs.length(); i++) {
						Map<String, String> data = new HashMap<String, String>();
						JSONObject requestObj = requestObjs.getJSONObject(i);
						// itemTxt and itemLb are the visible text; the remaining keys match
						// InsuranceConstants and feed the tap handler. For example, amount 5000
						// gives itemLb as the label followed by 5000, and amt "5000".
						data.put("itemTxt", DictionaryEntity.getInsuranceStatusDicValue(requestObj.getString("requestStatus")));
						data.put("itemLb", "投保金额：" + requestObj.getString("amount"));
						data.put("amt", requestObj.getString("amount"));
						data.put("requestStatus", requestObj.getString("requestStatus"));
						data.put("requestDate", requestObj.getString("requestDate"));
						data.put("recId", requestObj.getString("recId"));
						data.put("isPaid", requestObj.getString("isPaid"));
						
						// The whole list is built before anything is posted, so one bad element
						// discards every row.
						tmp.add(data);
					}
					bundle.putBoolean("isSuccess", true);
					bundle.putSerializable("resultValue", (Serializable) tmp);
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}

			} catch (Exception e) {
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
				bundle.putBoolean("isSuccess", false);
			}

			myHandler.sendMessage(msg);
		}
	}

}
