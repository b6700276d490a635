/*
 * Shows the approval steps of one loan request, followed by rows for the request date, status and
 * repayment period. onCreate reads three intent extras under the key constants of
 * CreditProgressLstInfoActivity. It then fills datas through assembleData before the adapter is
 * built. Each row is a map keyed by txtInfo, statusInfo or lbInfo.
 */
package com.selvonia.credit.activity;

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

public class CreditProgressDetailLstInfoActivity extends Activity{

	private CreditProgressDetailLstInfoActivity myActivity;
	private String requestDate="";
	private String expires="";
	private String requestStatus="";
	/**
	 * Row source shared with the adapter by reference; step rows come first, then the three info
	 * rows.
	 */
	private List<Map<String,String>> datas =new ArrayList<Map<String,String>>();
	private TextLbOkImageLstAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);
		myActivity=this;
		Intent intent=getIntent();
		// getStringExtra returns null for a missing extra, replacing the empty defaults; a null
		// status matches no branch in assembleData.
		requestDate =intent.getStringExtra(CreditProgressLstInfoActivity.REQUEST_DATE);
		expires =intent.getStringExtra(CreditProgressLstInfoActivity.EXPIRES);
		requestStatus =intent.getStringExtra(CreditProgressLstInfoActivity.REQUEST_STATUS);
		
		//初始化datas
		assembleData();
		//初始化标题
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("贷款审批详情");
		TitleView.OnLeftButtonClickListener btnBack = new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			};
		};
		titleView.setLeftButton("返回", btnBack);
		//assemble list view
		ListView listView =(ListView)findViewById(R.id.common_info_lst);
		// datas must be complete here, since nothing in this class notifies the adapter of later
		// changes.
		adapter =new TextLbOkImageLstAdapter(myActivity,datas);
		listView.setAdapter(adapter);
	}
	
	
	/**
	 * Adds one row per step up to the furthest step the status reaches, each tagged ok, standby or
	 * cancel. For example, status "4" gives three ok rows then two standby rows, while "3" stops
	 * after three rows with the last one marked cancel. A status outside "0" to "6" adds no step
	 * rows, so only the three info rows appear.
	 */
	private void assembleData(){
		//按申请状态组装各步骤的完成情况
		if("0".equals(this.requestStatus)){
			datas.add(assembleItem("1.提交贷款申请", "ok"));
			datas.add(assembleItem("2.受理申请", "standby"));
			datas.add(assembleItem("3.进行风控调查", "standby"));
			datas.add(assembleItem("4.预约面签", "standby"));
			datas.add(assembleItem("5.放款", "standby"));
		}else if("1".equals(this.requestStatus)){
			datas.add(assembleItem("1.提交保险申请", "ok"));
			datas.add(assembleItem("2.受理申请", "cancel"));
		}else if("2".equals(this.requestStatus)){
			datas.add(assembleItem("1.提交贷款申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.进行风控调查", "standby"));
			datas.add(assembleItem("4.预约面签", "standby"));
			datas.add(assembleItem("5.放款", "standby"));
		}else if("3".equals(this.requestStatus)){
			datas.add(assembleItem("1.提交贷款申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.进行风控调查", "cancel"));
		}else if("4".equals(this.requestStatus)){
			datas.add(assembleItem("1.提交贷款申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.进行风控调查", "ok"));
			datas.add(assembleItem("4.预约面签", "standby"));
			datas.add(assembleItem("5.放款", "standby"));
		}else if("5".equals(this.requestStatus)){
			datas.add(assembleItem("1.提交贷款申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.进行风控调查", "ok"));
			datas.add(assembleItem("4.预约面签", "ok"));
			datas.add(assembleItem("5.放款", "standby"));
		}else if("6".equals(this.requestStatus)){
			datas.add(assembleItem("1.提交贷款申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.进行风控调查", "ok"));
			datas.add(assembleItem("4.预约面签", "ok"));
			datas.add(assembleItem("5.放款", "ok"));
		}
		
		
		// Info rows carry lbInfo in place of statusInfo, holding the received value as is, which
		// may be null.
		Map<String,String> requestDateItem= new HashMap<String, String>();
		requestDateItem.put("txtInfo", "申请时间");
		requestDateItem.put("lbInfo", this.requestDate);
		datas.add(requestDateItem);
		
		Map<String,String> requestStatusItem= new HashMap<String, String>();
		requestStatusItem.put("txtInfo", "申请状态");
		requestStatusItem.put("lbInfo", DictionaryEntity.getRequestStatusDicValue(this.requestStatus));
		datas.add(requestStatusItem);
		
		Map<String,String> expiresItem= new HashMap<String, String>();
		expiresItem.put("txtInfo", "还款周期(年)");
		expiresItem.put("lbInfo", this.expires);
		datas.add(expiresItem);
		
	}
	
	/**
	 * Builds a step row whose statusInfo holds the marker string instead of a text value.
	 */
	private Map<String,String> assembleItem(String txtLb,String imgLb){
		Map<String,String> data= new HashMap<String, String>();
		data.put("txtInfo", txtLb);
		data.put("statusInfo", imgLb);
		return data;
	}
}
