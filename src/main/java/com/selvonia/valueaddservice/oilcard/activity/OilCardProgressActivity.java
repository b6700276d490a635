/*
 * Shows a fixed progress list for an oil card application. It starts with step rows chosen by the
 * status code passed in the Intent, followed by three info rows for card number, status text and
 * truck number. onCreate reads the extras and the saved truck number and fills datas through
 * assembleData. Only then does it hand the list to the adapter, so the rows are complete before
 * the ListView first draws.
 */
package com.selvonia.valueaddservice.oilcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvonia.R;
import com.selvonia.common.component.TextLbOkImageLstAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加油卡处理进度
 * @Type OilCardProgressActivity.java
 */
public class OilCardProgressActivity extends Activity {
	
	/**
	 * Extra keys that callers use to pass the card number and the status code.
	 */
	public static final String OIL_CARD = "oilCard";
	public static final String OIL_CARD_STATUS = "oilCardStatus";
	private OilCardProgressActivity mActivity;
	private TitleView mTitle;
    private String truckNo;
	private String oilCard;
	private String oilCardStatus;
	private List<Map<String,String>> datas;
	private SimpleAdapter listAdapter;
    private ListView oilCardProgressLstView;
	
	/** 用于页面初始化
	 * @Return void 
	 */ 
    @Override  
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		mActivity = this;
		Intent intent = getIntent();
		oilCard = intent.getStringExtra(OIL_CARD);
		oilCardStatus = intent.getStringExtra(OIL_CARD_STATUS);
		datas = new ArrayList<Map<String,String>>();
		
		//设置 无标题窗口
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);
		
		SharedPreferences share = mActivity.getSharedPreferences("userInfo", android.content.Context.MODE_PRIVATE);  
		// The truck number comes from saved preferences and is null if it was never stored.
		truckNo = share.getString("truckNo", null);  
		
		mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(R.string.oil_card_progress);
		
		mTitle.setLeftButton(R.string.oil_card_service, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();					
			}
		});
		// 装入处理步骤
		assembleData();         
		// Built after assembleData, so the adapter receives the finished list.
		listAdapter = new TextLbOkImageLstAdapter(mActivity, datas);
		oilCardProgressLstView = (ListView) findViewById(R.id.common_info_lst);
		oilCardProgressLstView.setAdapter(listAdapter);
	}
	
	/**
	 * Example: status "1" gives two steps, the second marked "cancel", plus the three info rows,
	 * for five rows in total; a null or unknown status gives only the info rows.
	 */
	private	void assembleData(){
		//申请
		if("0".equals(oilCardStatus)){
			datas.add(assembleItem("1.提交办卡申请", "ok"));
			datas.add(assembleItem("2.受理申请", "standby"));
			datas.add(assembleItem("3.完成", "standby"));
		}else if("1".equals(oilCardStatus)){
			datas.add(assembleItem("1.提交办卡申请", "ok"));
			datas.add(assembleItem("2.受理申请", "cancel"));
		}else if("2".equals(oilCardStatus)){
			datas.add(assembleItem("1.提交办卡申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.完成", "standby"));
		}else if("3".equals(oilCardStatus)){
			datas.add(assembleItem("1.提交办卡申请", "ok"));
			datas.add(assembleItem("2.受理申请", "ok"));
			datas.add(assembleItem("3.完成", "ok"));
		}
		// Info rows carry lbInfo instead of statusInfo, which step rows use.
		Map<String, String> data4 = new HashMap<String, String>();
		data4.put("txtInfo", "油卡卡号");
		data4.put("lbInfo", oilCard);
		datas.add(data4);
		Map<String, String> data5 = new HashMap<String, String>();
		data5.put("txtInfo", "申请状态");
		// The status text comes from a DictionaryEntity lookup keyed by the raw code.
		data5.put("lbInfo", DictionaryEntity.getCardStatusDicValue(oilCardStatus));
		datas.add(data5);
		Map<String, String> data6 = new HashMap<String, String>();
		data6.put("txtInfo", "车牌号");
		data6.put("lbInfo", truckNo);
		datas.add(data6);
	}
	
	/**
	 * Builds one step row; imgLb is one of "ok", "standby" or "cancel" as used in assembleData.
	 */
	private Map<String, String> assembleItem(String txtLb, String imgLb){
		Map<String, String> data = new HashMap<String, String>();
		data.put("txtInfo", txtLb);
		data.put("statusInfo", imgLb);
		return data;
	}
	
}
