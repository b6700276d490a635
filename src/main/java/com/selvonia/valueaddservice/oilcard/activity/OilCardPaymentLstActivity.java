/*
 * Shows the current user's oil card recharge records in a list, lets the user filter them by
 * status, and deletes a record when its row is tapped. onCreate builds the title bar and list,
 * then starts a background load. The filter button opens a drop-down screen, and its result reruns
 * the load with a status code. Both worker runnables make their network calls off the main thread
 * and report back only by sending a Message to UpdateHandler. That handler changes the shared
 * datas list and the adapter on the main thread. A delete is tied to a list position: the same
 * index picks the recId sent to the server and the row removed on success.
 */
package com.selvonia.valueaddservice.oilcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.selvonia.common.activity.DropDownActivity;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.HttpProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加油卡充值流程列表
 * @Type OilCardPaymentLstActivity.java
 */
public class OilCardPaymentLstActivity extends Activity {
	
    /**
     * Message.what for load results; delete results keep the default what from obtainMessage and
     * are told apart by the resultFlag string in their bundle.
     */
    private static final int QUERY_OIL_CARD_RECHG  = 1;
    /**
     * Request code that onActivityResult checks to recognise the drop-down filter result.
     */
    private static final int DROPDOWN_FLAG = 1128;
	private OilCardPaymentLstActivity myActivity;
	private TitleView titleView;
	private UpdateHandler updateHandler;    
	/**
	 * Shared between the workers and the handler; the adapter reads this same list, so it is
	 * changed in place and never replaced.
	 */
	private List<Map<String,String>> datas;
	private ImageTextNextItemListAdapter listAdapter;
	/**
	 * Maps each row index to its icon resource and is rebuilt together with datas so that both
	 * cover the same indexes.
	 */
	private SparseIntArray imageLst = new SparseIntArray();
    private ListView oilCardPaymentLstView;
	private String userId; 
	/**
	 * Status code sent as rechgStatus; "all" means the query gets no status filter.
	 */
	private String selectedValue = "all";
	
	/** 用于页面初始化，根据是否有网络响应结果 给出相应展示内容 
	 * @Return void 
	 */ 
    protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		myActivity = this;
		datas = new ArrayList<Map<String,String>>();
		updateHandler = new UpdateHandler(this);		
		SharedPreferences share = getSharedPreferences("userInfo", android.content.Context.MODE_PRIVATE);  
		// Read once here and reused by every load request.
		userId = share.getString("userId", null);  
		
		//设置 无标题窗口
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.common_lst_mgmt);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("充值记录");
		titleView.setRightButton("过滤", new TitleView.OnRightButtonClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();   
				intent.setClass(myActivity, DropDownActivity.class);   
				intent.putExtra("title", R.string.order_mgmt);  
				// Labels and codes are index-aligned: picking the second label returns "0", and
				// picking the first returns "all".
				String[] selectorLst = {"全部","待付款","待审核","审核通过","已完成","审核未通过","关闭"};
				intent.putExtra("commonSelectorLst", selectorLst);
				String[] selectorDicLst = {"all","0","1","2","3","8","9"};
				intent.putExtra("commonSelectorDicLst", selectorDicLst);
				intent.putExtra("title", R.string.order_mgmt);   
				// Passes the current selection so the drop-down starts on it.
				intent.putExtra("defaultValue", selectedValue);
				myActivity.startActivityForResult(intent,DROPDOWN_FLAG);
				OilCardPaymentLstActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);   
			}
		});
		titleView.setLeftButton(R.string.oil_card_service, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.finish();					
			}
		});
		
        // The handler hides this indicator when a load result arrives, whether it succeeded or
        // failed.
        titleView.showLoading();
		//构建列表适配器
		listAdapter = new ImageTextNextItemListAdapter(myActivity,datas,imageLst);
		oilCardPaymentLstView = (ListView) findViewById(R.id.common_info_lst);
		oilCardPaymentLstView.setAdapter(listAdapter); 
		
		oilCardPaymentLstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// Any row tap asks for confirmation; position is final so the delete worker gets
				// the tapped index.
				AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
				builder.setMessage("确定要删除该条记录吗?").setCancelable(false);
				builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new DeleteOrderInfoProcessor(position)).start();
					}
				}).setNegativeButton("取消", null);
				builder.create().show();
			}
		});
		// First load runs with selectedValue still "all", so no status filter is applied.
		new Thread(new LoadOrderInfoLstProcessor()).start();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or unrelated results are ignored, and a reload starts only when a value came
		// back.
		if (requestCode == DROPDOWN_FLAG && resultCode == RESULT_OK) {
			selectedValue = intent.getStringExtra("selectedValue");
			if(null != selectedValue){
				new Thread(new LoadOrderInfoLstProcessor()).start();
			}
			
		}
	}   

    /** 装配数据 ListView
     * @Return void 
     */
    private void assembleDatas(List<Map<String,String>> tmpDatas){
    	// Clearing both structures first makes a reload replace the rows rather than append to
    	// them; for 3 records the icon keys become 0, 1 and 2.
    	imageLst.clear();
		datas.clear();
		datas.addAll(tmpDatas);
		for(int i = 0;i < datas.size(); i++){
	    	imageLst.append(i, R.drawable.bulk_money1);
		}
		// Must run on the main thread because it changes the list the adapter is drawing.
		listAdapter.notifyDataSetChanged();    	
    }
    
    /**
     * 加载充值记录列表
     */ 
    private class LoadOrderInfoLstProcessor implements Runnable {
		public void run() {
			// The bundle is attached before any work, so the message still reaches the handler
			// after an exception.
			Message msg = updateHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = QUERY_OIL_CARD_RECHG;
			msg.setData(bundle);
			try{
				StringBuffer urlStr = new StringBuffer();
				// With filter "2" the query ends in &page=1&rows=20&rechgStatus=2; only the first
				// 20 records are requested.
				urlStr.append("http://203.0.113.10/loadOilCardPaymentOrder.action?userId=").append(Uri.encode(userId));    			
				urlStr.append("&page=1&rows=20");
				if(!"all".equals(selectedValue)){
					urlStr.append("&rechgStatus=").append(selectedValue);
				}
				HTTPostman postman;
				postman = new HTTPostman(urlStr.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				if (baseRtnMsg.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMsg.getData();
					if (jsnObj.has("obj")) {
						JSONArray objLst = jsnObj.getJSONArray("obj");
						List<Map<String,String>> tmpDatas = new ArrayList<Map<String,String>>();
						for(int i = 0; i < objLst.length(); i++){
			      			Map<String,String> data;  
			       			data = new HashMap<String,String>();	      			
							// Each record becomes a row with the date as label, the amount as
							// text, and recId kept for deletion; a missing field throws and fails
							// the whole load.
							JSONObject rtnObj = (JSONObject)objLst.opt(i);
				       		data.put("itemLb",rtnObj.getString("rechgDate"));
				       		data.put("itemTxt","充值: "+rtnObj.getString("rechgAmt")+"元");
				       		data.put("recId", rtnObj.getString("recId"));
				       		tmpDatas.add(data);
			       		}
						// The cast lets the ArrayList of HashMaps travel in the bundle to the
						// handler.
						bundle.putSerializable("resultValue", (Serializable)tmpDatas);
						bundle.putBoolean("isSuccess", true);
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			}catch(Exception e){
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
			// Hands the result to the main thread, where the handler applies it.
			updateHandler.sendMessage(msg);
		}
    }
    
    
    /**
     * 删除异步调用
     */ 
	private class DeleteOrderInfoProcessor implements Runnable {
    	
    	private int currIndex;
    	
    	public DeleteOrderInfoProcessor(int index){
    		currIndex = index;
    	}
		public void run() {
            StringBuffer urlStr = new StringBuffer();
     	    Bundle bundle = new Bundle();
            bundle.putString("resultFlag", "DeleteOrderInfoProcessor");
            Message msg = updateHandler.obtainMessage();
	        BufferedReader in = null;
	        StringBuffer strb = new StringBuffer();
	        try {
	      	   // Reads recId from the shared list by the tapped position.
	      	   Map<String,String> modular = datas.get(currIndex);
	           urlStr.append("http://203.0.113.10/deleteOfflinePayment.action?recId=").append(modular.get("recId"));
	           
	           URLConnection con = HttpProcessor.assembleConnect(urlStr.toString());
	           
	           in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			   for (String line = in.readLine(); line != null; line = in.readLine()) {
			       strb.append(line);
			   }
			   //服务端删除结果
			   JSONObject resultJObj = new JSONObject(strb.toString()).getJSONObject("obj");
			   if (resultJObj != null) {
				   bundle.putBoolean("isSuccess", resultJObj.getBoolean("isSuccess"));
				   bundle.putString("resultMessage", resultJObj.optString("message"));
				   bundle.putString("resultFlag", "DeleteOrderInfoProcessor");
				   // The index travels back so the handler removes the same row that was sent for
				   // deletion.
				   bundle.putInt("resultValue", currIndex);
				   msg.setData(bundle);
			   }		   
			} catch (SocketTimeoutException ste) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", myActivity.getResources().getString(R.string.network_timeout));
				msg.setData(bundle); 				
			} catch (IOException ioe) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", myActivity.getResources().getString(R.string.network_exception));
				msg.setData(bundle);
			} catch (Exception e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", myActivity.getResources().getString(R.string.network_process_exception));
				msg.setData(bundle);
			} finally {
				// Closes the reader on every path, including after a parse failure.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}    			
			updateHandler.sendMessage(msg);
		}
    	
    }
    
	/**
	 * Static, with a weak reference, so queued messages do not hold a finished activity; it is
	 * built in onCreate, so handleMessage runs on the main thread.
	 */
	private static class UpdateHandler extends Handler {
		private WeakReference<OilCardPaymentLstActivity> rf;
		
		public UpdateHandler(OilCardPaymentLstActivity oilCardOrderActivity){
			rf = new WeakReference<OilCardPaymentLstActivity>(oilCardOrderActivity);
		}
		
	    @Override
	    public void handleMessage(Message msg) {
	    	// 页面已被回收时不再处理
	    	if (rf.get() == null) {
	    		return;
	    	}
	    	Bundle bundle = msg.getData();
	    	String flag = bundle.getString("resultFlag");
	        // Load results are matched by what, and delete results by their resultFlag.
	        if(msg.what == QUERY_OIL_CARD_RECHG){
	        	rf.get().titleView.hiddenLoading();
        		if(msg.getData().getBoolean("isSuccess")){
        			// The cast matches the list that LoadOrderInfoLstProcessor put under
        			// resultValue.
        			rf.get().assembleDatas((List<Map<String,String>>)msg.getData().getSerializable("resultValue"));
        		}else{
        			Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
        		}
        	}else if("DeleteOrderInfoProcessor".equals(flag)){
        		if(msg.getData().getBoolean("isSuccess")){
        			int currIndex = bundle.getInt("resultValue");
        			// Removes the row at the returned index; later rows shift down one place
        			// before the redraw.
        			rf.get().datas.remove(currIndex);
        			rf.get().listAdapter.notifyDataSetChanged();
        		}else{
        			Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
        		}
        	}
	    }
	}
    
    
}
