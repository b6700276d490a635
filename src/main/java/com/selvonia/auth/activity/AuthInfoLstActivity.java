/*
 * Shows the attachment list for one authentication module of the signed-in user, opens each item
 * for image upload, and can submit the module for authentication. onCreate reads the module code,
 * title and status from the launching intent and the user id from the "userInfo" preferences, then
 * starts ModularAttachmentLoader on a background thread. Both background runnables fill a Bundle
 * and post a Message to MyHandler, which runs on the main thread and is the only place that
 * changes datas or finishes the activity. A successful upload result reloads the list, and a
 * successful submission returns Constant.SUCCESS to the caller.
 */
package com.selvonia.auth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.auth.component.AuthInfoLstAdaptor;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.util.HTTPostman.JsonRtnMessage;
import com.selvonia.common.view.TitleView;
import com.selvonia.common.view.TitleView.OnLeftButtonClickListener;
import com.selvonia.common.view.TitleView.OnRightButtonClickListener;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AuthInfoLstActivity extends Activity {

	public static final String MODULAR = "modular";
	public static final String TITLE = "title";
	/**
	 * QUERY_ATTACHMENT_INFO and CREATE_USER_AUTH are Message.what values read by MyHandler, while
	 * UPLOAD_AUTH_IMAGE is the request code matched in onActivityResult.
	 */
	private static final int QUERY_ATTACHMENT_INFO = 2;
	private static final int CREATE_USER_AUTH = 1;
	private static final int UPLOAD_AUTH_IMAGE = 3;
	/**
	 * Intent extra key; any non-null value hides the submit button, so only modules with no status
	 * record can be submitted from here.
	 */
	public static final String AUTH_STATUS = "authStatus";
	
	private AuthInfoLstActivity myActivity;
	private MyHandler myHandler;
	private TitleView titleView;
	
	/**
	 * Shared by reference with listAdapter, so it is only cleared and refilled in place on the
	 * main thread, never reassigned.
	 */
	private List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
    private AuthInfoLstAdaptor listAdapter;
    
    private String modular;
    private String authStatus;
    private String userId;
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.myActivity=this;
		this.myHandler=new MyHandler(myActivity);
		SharedPreferences prefs=getSharedPreferences("userInfo",MODE_PRIVATE);
		// May be null; StringBuffer.append then writes the text "null" into the request URLs.
		this.userId=prefs.getString("userId", null);
		Intent intent=this.getIntent();
		this.modular=intent.getStringExtra(MODULAR);
		String title=intent.getStringExtra(TITLE);
		this.authStatus=intent.getStringExtra(AUTH_STATUS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst_btn);
		this.titleView= (TitleView) this.findViewById(R.id.title);
		this.titleView.setTitle(title);
		this.titleView.setLeftButton(R.string.back, new OnLeftButtonClickListener(){

			@Override
			public void onClick(View button) {
				myActivity.finish();
				
			}
		});
		if ("6".equals(this.modular)||"7".equals(this.modular)){ // 贷款认证：新车按揭填个人基础信息，流动资金贷款填经营信息
			final Class<?> infoActivity="6".equals(this.modular)?BaseCreditInfoAuthActivity.class:ManagementCreditInfoAuthActivity.class;
			this.titleView.setRightButton("基础信息", new OnRightButtonClickListener(){
				@Override
				public void onClick(View button) {
					myActivity.startActivity(new Intent(myActivity, infoActivity));
				}
			});
		}
		// Paired with hiddenLoading in MyHandler, which hides the indicator for every message it
		// handles.
		this.titleView.showLoading();
		this.listAdapter=new AuthInfoLstAdaptor(this,this.datas);
		ListView commonInfoLst= (ListView) this.findViewById(R.id.common_lst);
		commonInfoLst.setAdapter(listAdapter);
		commonInfoLst.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String,String> data=AuthInfoLstActivity.this.datas.get(position);
				Intent intent=new Intent();
				intent.setClass(AuthInfoLstActivity.this.myActivity, PictureSimpleUploadActivity.class);
				intent.putExtra("title", data.get("imageName"));
				intent.putExtra("attCategory", data.get("att_category"));
				// org.json's getString turns a JSON null into the text "null", so both forms mean
				// no uploaded image and no image_url extra is sent.
				if (data.get("att_path")!=null&&!"null".equals(data.get("att_path")))
					intent.putExtra("image_url", AuthInfoLstActivity.this.datas.get(position).get("att_path"));
				// The upload screen's SUCCESS result triggers a list reload in onActivityResult.
				AuthInfoLstActivity.this.myActivity.startActivityForResult(intent, UPLOAD_AUTH_IMAGE);
				
			}
			
		});
		Button button=(Button) this.findViewById(R.id.common_todo_btn);
		
		if (this.authStatus!=null){
			button.setVisibility(View.INVISIBLE);
			// Setting the parent bar's height to 0 collapses it so the list takes the freed space;
			// the cast assumes the bar sits in a RelativeLayout.
			LinearLayout llr= (LinearLayout) button.getParent();
			RelativeLayout.LayoutParams rlr= (RelativeLayout.LayoutParams) llr.getLayoutParams();
			rlr.height=0;
			llr.setLayoutParams(rlr);
		}
		else{
			button.setText("提交认证申请");
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new Thread(new CreateUserAuthProcessor()).start();
					
				}
			});
		}
		new Thread(new ModularAttachmentLoader()).start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result or request code leaves the current list as it is.
		if (resultCode==Constant.SUCCESS&&UPLOAD_AUTH_IMAGE==requestCode){ // 图片已上传，重新读取列表
			this.titleView.showLoading();
			new Thread(new ModularAttachmentLoader()).start();
		}
	}
	
	/**
	 * Static with a weak reference so a message still queued after the activity is gone does not
	 * keep it in memory.
	 */
	private static class MyHandler extends Handler{
		
		private WeakReference<AuthInfoLstActivity> rf;
		
		public MyHandler(AuthInfoLstActivity authInfoLstActivity){
			this.rf= new WeakReference<AuthInfoLstActivity>(authInfoLstActivity);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 页面已被回收时不再处理
			if (rf.get() == null) { return; }
			rf.get().titleView.hiddenLoading();
			Bundle bundle=msg.getData();
			if (msg.what==QUERY_ATTACHMENT_INFO){
				if (bundle.getBoolean("isSuccess")){
		  			  rf.get().datas.clear();
		  			  // The unchecked cast relies on ModularAttachmentLoader putting a List into
		  			  // msg.obj whenever isSuccess is true.
		  			  rf.get().datas.addAll((List<Map<String,String>>) msg.obj);
		  			  rf.get().listAdapter.notifyDataSetChanged();
		  		  }
		  		  else{
		  			  Toast.makeText(rf.get().myActivity,bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show(); 		  
		  		  }
			}
			else if (msg.what==CREATE_USER_AUTH){
				if (bundle.getBoolean("isSuccess")){
		  			  Toast.makeText(rf.get().myActivity,"申请认证成功！", Toast.LENGTH_SHORT).show(); 		  
		  			  // AuthModularInfoLstActivity reads this result to mark the module as applied
		  			  // without a reload.
		  			  rf.get().setResult(Constant.SUCCESS, new Intent());
		  			  rf.get().myActivity.finish();
		  		  }
		  		  else{
		  			  Toast.makeText(rf.get().myActivity,bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show(); 		  
		  		  }
			}
			
		}
		
	}
    /**
     * Builds a fresh list on the worker thread and hands it over through msg.obj, so datas itself
     * is never touched off the main thread.
     */
    private class ModularAttachmentLoader implements Runnable{

		@Override
		public void run() {
			Bundle bundle=new Bundle();
			Message msg = AuthInfoLstActivity.this.myHandler.obtainMessage();
            msg.what = QUERY_ATTACHMENT_INFO;
            msg.setData(bundle);
		    StringBuffer url=new StringBuffer();
		    url.append("http://203.0.113.10/queryModularAttachmentLst.action?").append("&modular=").append(AuthInfoLstActivity.this.modular);
		    url.append("&mainId=").append(AuthInfoLstActivity.this.userId);
	    	try {
	    		HTTPostman postman=new HTTPostman(url.toString());
				JsonRtnMessage baseRtnMessage=postman.doWorkRtnJsonObject();
				// When the reply has no "obj" array, isSuccess is never set; Bundle.getBoolean
				// then returns false and the handler takes the failure branch.
				if (baseRtnMessage.isTalkingSuccess()){
					JSONObject jsnObj=baseRtnMessage.getData();
					if (jsnObj!=null&&jsnObj.has("obj")){
						List<Map<String,String>> tmpDatas=new ArrayList<Map<String,String>>();
						JSONArray objLst=jsnObj.getJSONArray("obj");
						for(int i=0;i<objLst.length();i++){
							JSONObject dataObj=objLst.getJSONObject(i);
							Map<String,String> tmpData=new HashMap<String,String>();
							// getString throws JSONException if a record lacks a field, which
							// reports the whole list as a parse error instead of skipping that
							// record.
							tmpData.put("att_category", dataObj.getString("att_category"));
							tmpData.put("att_path", dataObj.getString("att_path"));
							// The display name comes from the dictionary lookup of the category
							// code, which is also what the upload screen receives as its title.
							tmpData.put("imageName", DictionaryEntity.getAttachmentCategoryDicValue(dataObj.getString("att_category")));
							tmpDatas.add(tmpData);
						}
						msg.obj=tmpDatas;
						bundle.putBoolean("isSuccess", true);
					}
				}
				else{
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (JSONException e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
			}
	    	AuthInfoLstActivity.this.myHandler.sendMessage(msg);
			
		}
    	
    }
    
    /**
     * Submits the module; the server's own isSuccess flag and message are passed through to
     * MyHandler.
     */
    private class CreateUserAuthProcessor implements Runnable{

		@Override
		public void run() {
			Bundle bundle=new Bundle();
			Message msg = AuthInfoLstActivity.this.myHandler.obtainMessage();
            msg.what = CREATE_USER_AUTH;
            msg.setData(bundle);
		    StringBuffer url=new StringBuffer();
		    url.append("http://203.0.113.10:8080/createUserAuth.action?").append("&authModular=").append(AuthInfoLstActivity.this.modular);
		    url.append("&userId=").append(AuthInfoLstActivity.this.userId);
		    HTTPostman postman=new HTTPostman(url.toString());
			JsonRtnMessage baseRtnMessage=postman.doWorkRtnJsonObject();
			if (baseRtnMessage.isTalkingSuccess()){
				try{
					JSONObject jsnObj=baseRtnMessage.getData();
					bundle.putBoolean("isSuccess", jsnObj.getBoolean("isSuccess"));
					bundle.putString("resultMessage", jsnObj.optString("message"));
				}
			    catch(Exception e){
			    	bundle.putString("resultMessage", "解析数据错误，请稍后再试");
					bundle.putBoolean("isSuccess", false);
			    }
			}
			else{
				bundle.putString("resultMessage",baseRtnMessage.getTalkingErrMessage());
				bundle.putBoolean("isSuccess", false);
			}
			AuthInfoLstActivity.this.myHandler.sendMessage(msg);
		}
    	
    }
}
