/*
 * Shows the stages of one insurance request and three summary rows, built once from intent extras
 * with no network call. The status code decides how many numbered steps appear and whether each is
 * marked done, waiting or cancelled. The date, status text and amount follow as plain rows in the
 * same list.
 */
package com.selvonia.valueaddservice.insurance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.selvonia.R;
import com.selvonia.common.component.TextLbOkImageLstAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InsuranceProgressInfoActivity extends Activity {

	private InsuranceProgressInfoActivity myActivity;
	private String requestDate = "";
	private String amt = "";
	private String requestStatus = "";
	private TextLbOkImageLstAdapter adapter;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Map<String, String>> datas = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);

		myActivity = this;

		Intent intent = getIntent();
		requestDate = intent.getStringExtra("requestDate");
		amt = intent.getStringExtra("amt");
		requestStatus = intent.getStringExtra("requestStatus");
		
		// Called only here, once; it appends without clearing, so a second call would repeat every
		// row.
		assembleData();

		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("贷款审批详情");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// 初始化列表
		ListView listView = (ListView) findViewById(R.id.common_info_lst);
		// The adapter receives the list already filled, so no later refresh is needed.
		adapter = new TextLbOkImageLstAdapter(myActivity, datas);
		listView.setAdapter(adapter);

	}
	
	/**
	 * Codes "0", "2", "3", "5" and "6" show all seven steps, with the first 1, 3, 4, 5 or 7 marked
	 * "ok" and the rest "standby"; for example, "3" gives four ok and three standby. Code "1"
	 * stops after step 2 and code "4" after step 5, marking that last step "cancel". Any other
	 * code, including null, adds no step rows.
	 */
	private void assembleData(){
		if("0".equals(requestStatus)){
			datas.add(assembleItem("1.提交保险申请", "ok"));
			datas.add(assembleItem("2.受理申请", "standby"));
			datas.add(assembleItem("3.开始询价", "standby"));
			datas.add(assembleItem("4.完成保险报价", "standby"));
			datas.add(assembleItem("5.确认保险报价", "standby"));
			datas.add(assembleItem("6.等待您付款", "standby"));
			datas.add(assembleItem("7.完成", "standby"));
		}else if ("1".equals(requestStatus)){
			datas.add(assembleItem("1.提交保险申请", "ok"));
			datas.add(assembleItem("2.受理申请", "cancel"));
		}else if ("2".equals(requestStatus)){
			datas.add(assembleItem("1.提交保险申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.开始询价", "ok"));
			datas.add(assembleItem("4.完成保险报价", "standby"));
			datas.add(assembleItem("5.确认保险报价", "standby"));
			datas.add(assembleItem("6.等待您付款", "standby"));
			datas.add(assembleItem("7.完成", "standby"));
		}else if ("3".equals(requestStatus)){
			datas.add(assembleItem("1.提交保险申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.开始询价", "ok"));
			datas.add(assembleItem("4.完成保险报价", "ok"));
			datas.add(assembleItem("5.确认保险报价", "standby"));
			datas.add(assembleItem("6.等待您付款", "standby"));
			datas.add(assembleItem("7.完成", "standby"));
		}else if ("4".equals(requestStatus)){
			datas.add(assembleItem("1.提交保险申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.开始询价", "ok"));
			datas.add(assembleItem("4.完成保险报价", "ok"));
			datas.add(assembleItem("5.确认保险报价", "cancel"));
		}else if ("5".equals(requestStatus)){
			datas.add(assembleItem("1.提交保险申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.开始询价", "ok"));
			datas.add(assembleItem("4.完成保险报价", "ok"));
			datas.add(assembleItem("5.确认保险报价", "ok"));
			datas.add(assembleItem("6.等待您付款", "standby"));
			datas.add(assembleItem("7.完成", "standby"));
		}else if ("6".equals(requestStatus)){
			datas.add(assembleItem("1.提交保险申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.开始询价", "ok"));
			datas.add(assembleItem("4.完成保险报价", "ok"));
			datas.add(assembleItem("5.确认保险报价", "ok"));
			datas.add(assembleItem("6.等待您付款", "ok"));
			datas.add(assembleItem("7.完成", "ok"));
		}
		
		
		// Summary rows use "lbInfo" where steps use "statusInfo", so the adapter gets rows of both
		// shapes in one list, steps first.
		Map<String, String> data = new HashMap<String, String>();
		data.put("txtInfo", "申请时间");
		data.put("lbInfo", requestDate);
		datas.add(data);
		
		data = new HashMap<String, String>();
		data.put("txtInfo", "申请状态");
		// Same dictionary lookup as the list screen, applied to the raw status code.
		data.put("lbInfo", DictionaryEntity.getInsuranceStatusDicValue(requestStatus));
		datas.add(data);
		
		data = new HashMap<String, String>();
		data.put("txtInfo", "保险金额");
		data.put("lbInfo", amt);
		datas.add(data);
	}

	/**
	 * Builds one step row; imgLb is "ok", "standby" or "cancel" at every call here.
	 */
	private Map<String, String> assembleItem(String txtLb, String imgLb) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("txtInfo", txtLb);
		data.put("statusInfo", imgLb);
		return data;
	}

}
