/*
 * Lists the authentication modules passed in by the caller, shows each module's current status for
 * the signed-in user, and opens AuthInfoLstActivity for the chosen one. onCreate builds one
 * placeholder row per label in selectorLst, then UserAuthInfoLoader fetches status records for
 * every code in selectorDicLst on a background thread and posts them to MyHandler. The handler
 * passes them to assembleDatas, which stores them in jsnObjLst and rewrites each row's text and
 * icon through assembleAuthInfo. Index i of selectorLst, selectorDicLst, datas and imageLst all
 * describe the same row.
 */
package com.selvonia.auth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.util.HTTPostman.JsonRtnMessage;
import com.selvonia.common.util.LoadingViewCreator;
import com.selvonia.common.view.TitleView;
import com.selvonia.common.view.TitleView.OnLeftButtonClickListener;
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
public class AuthModularInfoLstActivity extends Activity {
	
	public static final String SELECTOR_LST="selectorLst";
	public static final String SELECTOR_DIC_LST = "selectorDicLst";
	private static final int USER_AUTH_DETAIL = 2;
	private static final int LOAD_USER_AUTH = 1;
	
	private LoadingViewCreator creator;
	private AuthModularInfoLstActivity myActivity;
	private MyHandler myHandler;
	
	private List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
    private ImageTextNextItemListAdapter listAdapter;
    
    private String userId;
    private String[] selectorLst;
    private String[] selectorDicLst;
    /**
     * Status records keyed by the numeric module code, not by row position.
     */
    private SparseArray<JSONObject> jsnObjLst=new SparseArray<JSONObject>();
    /**
     * Icon resource per row position, shared with the adapter.
     */
    private SparseIntArray imageLst=new SparseIntArray();
    
    /**
     * Module code of the last clicked row; stays -1 until a row is clicked.
     */
    private int selectedModularAuth=-1;
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.myActivity=this;
		this.myHandler=new MyHandler(myActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst);
		SharedPreferences prefs=getSharedPreferences("userInfo",MODE_PRIVATE);
		this.userId=prefs.getString("userId", null);
		Intent intent=this.getIntent();
		this.selectorLst=intent.getStringArrayExtra(SELECTOR_LST);
		this.selectorDicLst=intent.getStringArrayExtra(SELECTOR_DIC_LST);
		this.assembleSelectorInfos(this.selectorLst);
		TitleView mTitle= (TitleView) findViewById(R.id.title);
		mTitle.setTitle("请选择要认证资料模块");
		mTitle.setLeftButton(R.string.back, new OnLeftButtonClickListener(){
			@Override
			public void onClick(View button) {
				myActivity.finish();
				
			}
		});
		this.listAdapter=new ImageTextNextItemListAdapter(this,this.datas,this.imageLst);
		ListView commonInfoLst=(ListView) this.findViewById(R.id.common_info_lst);
		commonInfoLst.setAdapter(this.listAdapter);
		commonInfoLst.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				intent.setClass(myActivity, AuthInfoLstActivity.class);
				intent.putExtra(AuthInfoLstActivity.MODULAR, AuthModularInfoLstActivity.this.selectorDicLst[position]);
				intent.putExtra(AuthInfoLstActivity.TITLE, AuthModularInfoLstActivity.this.selectorLst[position]);
				Map<String,String> data=AuthModularInfoLstActivity.this.datas.get(position);
				// The "authStatus" key holds the same text as AuthInfoLstActivity.AUTH_STATUS; it
				// is absent until a status record exists, which leaves the submit button visible
				// there.
				if (data!=null)
					intent.putExtra(AuthInfoLstActivity.AUTH_STATUS, data.get(AuthInfoLstActivity.AUTH_STATUS));
				// Stored so onActivityResult knows which record to update when the detail screen
				// reports success.
				AuthModularInfoLstActivity.this.selectedModularAuth=Integer.parseInt(AuthModularInfoLstActivity.this.selectorDicLst[position]);
				myActivity.startActivityForResult(intent, USER_AUTH_DETAIL);
			}
			
		});
		// The loader, and with it the LOAD_USER_AUTH message that uses creator, only starts when
		// there are codes to query.
		if (this.selectorDicLst.length>0){
			this.creator=new LoadingViewCreator(myActivity);
			this.creator.showLoadingView();
			 new Thread(new UserAuthInfoLoader()).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Updates locally instead of reloading; e.g. with codes {"6","7"}, clicking row 1 sets
		// selectedModularAuth to 7, and on success the record for 7 becomes authStatus "1", so row
		// 1 gets that status text and the bulk_auth_rq icon.
		if (resultCode==Constant.SUCCESS&&USER_AUTH_DETAIL==requestCode){
			try {
				JSONObject jsnObj=new JSONObject();
				jsnObj.put("authStatus", "1");
				jsnObjLst.put(this.selectedModularAuth, jsnObj);
				this.assembleAuthInfo(jsnObjLst);
				this.listAdapter.notifyDataSetChanged();
				
			} catch (Exception e) {}
			
		}
	}

	/**
	 * Every row starts with empty status text and the bulk_auth_not_rq icon until records arrive.
	 */
	private void assembleSelectorInfos(String[] selectorLst) {
		for(int i=0;i<selectorLst.length;i++){
			Map<String,String> selectorMap=new HashMap<String,String>();
			selectorMap.put("itemLb", selectorLst[i]);
			selectorMap.put("itemTxt", "");
			this.datas.add(selectorMap);
			this.imageLst.append(i, R.drawable.bulk_auth_not_rq);
		}
		
	}
    private class UserAuthInfoLoader implements Runnable{

		@Override
		public void run() {
			Bundle bundle=new Bundle();
			Message msg = AuthModularInfoLstActivity.this.myHandler.obtainMessage();
            msg.what = LOAD_USER_AUTH;
            msg.setData(bundle);
		    StringBuffer url=new StringBuffer();
		    // One modular parameter is appended per code, so the query covers all listed modules
		    // in one request.
		    url.append("http://203.0.113.10/queryUserAuthInfos.action?").append("userId=").append(userId);
		    for(String modular: AuthModularInfoLstActivity.this.selectorDicLst){
		    	url.append("&modular=").append(modular);
		    }
		    try {
		    	HTTPostman postman=new HTTPostman(url.toString());
				JsonRtnMessage baseRtnMessage=postman.doWorkRtnJsonObject();
				if (baseRtnMessage.isTalkingSuccess()){
					 JSONObject jsnObj=baseRtnMessage.getData();
					 if (jsnObj.has("obj")){
						 SparseArray<JSONObject> tmpDatas=new SparseArray<JSONObject>();
						 JSONArray jsnDatas=jsnObj.getJSONArray("obj");
						 for(int i=0;i<jsnDatas.length();i++){
							 JSONObject userObj=jsnDatas.getJSONObject(i);
							 // A later record with the same authModular replaces an earlier one.
							 tmpDatas.put(userObj.getInt("authModular"),userObj);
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
		    AuthModularInfoLstActivity.this.myHandler.sendMessage(msg);
			
		}
    	
    }
    
    /**
     * Replaces the whole map, so a status set locally in onActivityResult is replaced by the
     * server's records.
     */
    private void assembleDatas(SparseArray<JSONObject> tmpDatas){
    	this.jsnObjLst=tmpDatas;
    	this.assembleAuthInfo(this.jsnObjLst);
    	this.listAdapter.notifyDataSetChanged();
    }
	/**
	 * Walks rows by position and looks each row's code up in tmpDatas; an exception in one row,
	 * such as a non-numeric code, is swallowed and skips only that row.
	 */
	private void assembleAuthInfo(SparseArray<JSONObject> tmpDatas) {
		for(int i=0;i<this.selectorDicLst.length;i++){
			String authModular=this.selectorDicLst[i];
			try {
				if (authModular!=null){
					JSONObject jsnData=tmpDatas.get(Integer.parseInt(authModular));
					if (jsnData!=null){
						String authStatus=jsnData.getString("authStatus");
						Map<String,String> data=this.datas.get(i);
						if (data!=null){
							data.put("itemTxt", DictionaryEntity.getAuthStatusDicValue(authStatus));
							data.put("authStatus", authStatus);
						}
						// A status outside these codes still updates the text but leaves the row's
						// icon unchanged.
						if ("4".equals(authStatus))
							this.imageLst.put(i, R.drawable.bulk_auth_deny);
						else if ("2".equals(authStatus)||"3".equals(authStatus))
							this.imageLst.put(i, R.drawable.bulk_auth_pass);
						else if ("1".equals(authStatus)||"0".equals(authStatus))
							this.imageLst.put(i, R.drawable.bulk_auth_rq);
					}
					else{
						// No record for this module, so only the text changes and the "authStatus"
						// key stays unset.
						Map<String,String> data=this.datas.get(i);
						if (data!=null)
							data.put("itemTxt", "未提交申请");
					}
				}
			} catch (Exception e) {}
		}
		
	}
    
	/**
	 * Static with a weak reference so a late reply does not keep a closed screen in memory.
	 */
	private static class MyHandler extends Handler{
		
		private WeakReference<AuthModularInfoLstActivity> rf;
		
		public MyHandler(AuthModularInfoLstActivity authModularInfoLstActivity){
			this.rf= new WeakReference<AuthModularInfoLstActivity>(authModularInfoLstActivity);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 页面已被回收时不再处理
			if (rf.get() == null) { return; }
			Bundle bundle=msg.getData();
		    if (msg.what==LOAD_USER_AUTH){
		    	// creator is non-null here because this message is only posted by the loader
		    	// started alongside it.
		    	rf.get().creator.hideLoadingView();
		    	if (bundle.getBoolean("isSuccess"))
		    		rf.get().assembleDatas((SparseArray<JSONObject>) msg.obj);
		    	else
		    		Toast.makeText(rf.get().myActivity,bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();

		    }
		  
		}
		
	}
}
