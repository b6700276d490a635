/*
 * Shows the signed-in user's new-truck financing requests and gives two ways onward: a button that
 * opens the agreement wizard, and a tap on a row's repayment block that opens that request's
 * repayment details. onCreate builds the list and then starts a background thread. That thread
 * queries the server with the stored userId and the TYPE filter, parses the JSON array into string
 * maps, and posts the result through UpdateHandler. On the main thread, the handler copies the
 * rows into the shared datas list, which the adapter also reads, and refreshes the view; on
 * failure it shows a toast.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewTruckCreditInfoActivity extends Activity {

	/**
	 * Kept so anonymous listeners and the handler's toast can reach the activity without qualified
	 * this.
	 */
	private NewTruckCreditInfoActivity myActivity = null;
	/**
	 * Created on the main thread in onCreate, so its messages are handled on that thread's looper
	 * even when sent from the worker thread.
	 */
	private UpdateHandler handler = null;
	/**
	 * Null when no id is stored; StringBuffer.append then writes the text "null" into the query.
	 */
	private String userId;
	
	private SimpleAdapter listAdapter = null;
	/**
	 * Position-keyed icon ids filled only by assembleData.
	 */
	private SparseIntArray imageLst = new SparseIntArray();
	/**
	 * The same list instance is the adapter's data and the one getView and the row click read by
	 * position, so it is changed only on the main thread and never replaced.
	 */
	private List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
	
	/**
	 * Sent URL-encoded as UTF-8 as the type filter of the query.
	 */
	private static final String TYPE = "新车融资租赁";
	/**
	 * Message code shared by the worker thread and UpdateHandler.
	 */
	private static final int CREDIT_INFO_SCOUT = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = this;
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_common_lst_btn);
        
        // Must exist before the worker thread starts, since that thread sends through it.
        handler = new UpdateHandler(myActivity);
        
        TitleView titleView = (TitleView)findViewById(R.id.title);
 		titleView.setTitle("卡车按揭推荐");
 		titleView.setLeftButton("首页", new TitleView.OnLeftButtonClickListener() {

			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
 			
 		});
 		
 		SharedPreferences setting = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        userId = setting.getString("userId", null);
        
        // Keys and view ids pair by index, for example "rate" to R.id.request_rate; a key missing
        // from a row map, such as rate when the server omits it, is bound as empty text by
        // SimpleAdapter.
        listAdapter = new CreditInfoLstAdapter(myActivity,
                datas, R.layout.lst_item_credit_info,
                new String[] { "userName", "requestDate", 
        			   "requestStatus", "rate", "cycle", "repayment", "requestReason" }, 
                new int[] { R.id.request_user_name, R.id.request_date, 
        			   R.id.request_status, R.id.request_rate, R.id.request_cycle, R.id.request_repayment, R.id.request_reason });

        ListView listView = (ListView)findViewById(R.id.common_lst);
        listView.setAdapter(listAdapter);
        // Left empty: row taps are handled by the per-row repayment block listener set in getView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

            }
        });
        
        Button doCredit = (Button) findViewById(R.id.common_todo_btn);
        doCredit.setText("申请新车融资租赁");
        doCredit.setOnClickListener(new View.OnClickListener() {
	      
			@Override
	        public void onClick(View v) {
	            Intent intent = new Intent();
	            intent.setClass(myActivity,
	            		NewTruckCreditAgreementWizardActivity.class);
	            myActivity.startActivity(intent);
	            
	            // Finishing here means backing out of the wizard does not return to this list.
	            myActivity.finish();
	        }
        });
        
        (new Thread(new CreditInfoScout())).start();
        
    }
	
	// Static menu entries with their icons; not called at present.
	private void assembleData() {
		
		Map<String,String> myCreditData = new HashMap<String,String>();
		myCreditData.put("itemLb", "我的卡车按揭");
		datas.add(myCreditData);
		
		Map<String,String> myRepaymentData = new HashMap<String,String>();
		myRepaymentData.put("itemLb", "我的还款计划");
		datas.add(myRepaymentData);
		
		imageLst.put(0, R.drawable.bulk_gear1);
		imageLst.put(1, R.drawable.bulk_money2);
	}
	
	/**
	 * Holder cached as the row view's tag so recycled rows skip findViewById.
	 */
	private final class ListItemView{                
		public ImageView statusIV;
		public LinearLayout ll;
	}
	
	private class CreditInfoLstAdapter extends SimpleAdapter {
		
		private LayoutInflater mLayoutInflater;
		
        public CreditInfoLstAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {	
	    	
	    	 ListItemView listItemView = null;
	            if (convertView == null) {
	                listItemView = new ListItemView();

	                convertView = mLayoutInflater.inflate(R.layout.lst_item_credit_info, parent, false);
        			listItemView.statusIV = (ImageView)convertView.findViewById(R.id.status_img);
        			listItemView.ll = (LinearLayout)convertView.findViewById(R.id.repayment_plan_block);
        		
	                convertView.setTag(listItemView);
	                
	            } else {
	                listItemView = (ListItemView) convertView.getTag();
	                
	            }
	            
	            // Reads the same list and position that SimpleAdapter binds from.
	            Map<String,String> data = datas.get(position);
	            // Cleared first because a recycled row may still show the image of the row it held
	            // before.
	            listItemView.statusIV.setImageDrawable(null);
	            // Only the "0" status gets its own border image
	            if("0".equals(data.get("requestStatusInit"))){
	            	listItemView.statusIV.setImageResource(R.drawable.border_attention);
	            }else if("1".equals(data.get("requestStatusInit"))){
	            }else if("6".equals(data.get("requestStatusInit"))){
	            }
	            
	            // Position kept on the view so the click handler can look up the row at click
	            // time; it is parsed back from the tag below.
	            listItemView.ll.setTag(position);
	            
	            listItemView.ll.setOnClickListener(new View.OnClickListener() {
			      
					@Override
			        public void onClick(View v) {
			            Intent intent = new Intent();
			            intent.putExtra("userId", userId);
			            // The id is read from datas when the tap happens, so it reflects the list
			            // as it is then, not when the row was bound.
			            intent.putExtra("finRequestId", datas.get(Integer.parseInt(v.getTag().toString())).get("id"));
			            intent.setClass(myActivity, CreditRepaymentInfoActivity.class);
			            myActivity.startActivity(intent);
			        }
		        });

	        // convertView is non-null by now, so SimpleAdapter reuses it and fills the text fields
	        // from the from/to mapping.
	        return super.getView(position, convertView, parent);
	    }
	}
	
	private class CreditInfoScout implements Runnable{
		@Override
		public void run() {
			try{
				// Taken up front so one message carries whichever outcome follows; its bundle is
				// filled in place.
				Message message= handler.obtainMessage();
				message.what = CREDIT_INFO_SCOUT;
				Bundle bundle = new Bundle();
				message.setData(bundle);
				
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/").append("queryFinRequest.action?");
				url.append("userId=").append(userId)
				.append("&type=").append(URLEncoder.encode(TYPE, "UTF-8"));
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();
				
				
				// Rows are built into a separate list here, off the main thread, so datas is only
				// touched by the handler.
				if(baseRtnMessage.isTalkingSuccess()){					
					List<Map<String,String>> tmpDatas = new ArrayList<Map<String,String>>();
					JSONObject rtnData = baseRtnMessage.getData();
					// Rows are built and isSuccess is set only when "obj" is present and not JSON
					// null.
					if(rtnData.has("obj") && !rtnData.isNull("obj")){
						JSONArray jsnArray = rtnData.getJSONArray("obj");
						for(int i=0; i<jsnArray.length();i++){
							Map<String,String> data = new HashMap<String,String>();
							JSONObject jsnObj = jsnArray.getJSONObject(i);
							
							data.put("userName", jsnObj.getString("userName"));
							data.put("id", jsnObj.getString("id"));
							data.put("requestDate", jsnObj.getString("requestDate"));
							// The display text comes from the dictionary lookup, while the raw
							// code is kept under requestStatusInit for getView's image choice.
							data.put("requestStatus", DictionaryEntity.getRequestStatusDicValue(jsnObj.getString("requestStatus")));
							data.put("requestStatusInit", jsnObj.getString("requestStatus"));
							
							// A null reason becomes "" so the row shows blank text.
							if(!jsnObj.isNull("requestReason")){
								data.put("requestReason", jsnObj.getString("requestReason"));
							}else{
								data.put("requestReason", "");
							}
							
							// rate, cycle and repayment are optional; when absent the key is not
							// put at all.
							if(jsnObj.has("rate")){
								data.put("rate", jsnObj.getString("rate"));
							}
							
							if(jsnObj.has("cycle")){
								data.put("cycle", jsnObj.getString("cycle"));
							}
							
							if(jsnObj.has("repayment")){
								data.put("repayment", jsnObj.getString("repayment"));
							}
							
							tmpDatas.add(data);
						}
						
						bundle.putBoolean("isSuccess", true);
						// The parsed list travels to the main thread as the message object.
						message.obj = tmpDatas;
					}
					
				}else{					
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
				
				handler.sendMessage(message);
				
			}catch (Exception e){
				e.printStackTrace();
				// Any failure in the request or parsing lands here, including a missing required
				// key. The message has no isSuccess flag, so getBoolean yields false and the
				// handler shows this text as a toast.
				Message failure = handler.obtainMessage(CREDIT_INFO_SCOUT);
				failure.getData().putString("resultMessage", "解析数据错误，请稍后再试");
				handler.sendMessage(failure);
			}
			
		}
		
	}
	
	/**
	 * Static, and holds the activity weakly, so queued messages do not keep a finished activity
	 * alive.
	 */
	private static class UpdateHandler extends Handler {
    	private WeakReference<NewTruckCreditInfoActivity> rf;
    	
    	public UpdateHandler(NewTruckCreditInfoActivity newTruckCreditInfoActivity){
    		rf = new WeakReference<NewTruckCreditInfoActivity>(newTruckCreditInfoActivity);
    	}

		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
				
			Bundle bundle = msg.getData();
			
			// A failed request and any other message code both fall to the toast branch.
			if (msg.what == CREDIT_INFO_SCOUT
					&& bundle.getBoolean("isSuccess")) {

				if (msg.obj != null) {
					// clear plus addAll keeps the adapter's list instance; assigning a new list
					// would leave the adapter showing stale rows.
					rf.get().datas.clear();
					rf.get().datas.addAll((List<Map<String, String>>)msg.obj);
					rf.get().listAdapter.notifyDataSetChanged();
				}

			} else {

				Toast.makeText(rf.get().myActivity,
						bundle.getString("resultMessage"), Toast.LENGTH_SHORT)
						.show();
			}
			super.handleMessage(msg);
		}
    }

}
