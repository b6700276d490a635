/*
 * Lists the device's contact phone numbers and returns the one tapped. onCreate binds a
 * SimpleAdapter to the datas list, then queryPersonal starts an asynchronous query of the
 * phone-data table through MyHandler. When it completes, one name/number map is appended per row
 * and the adapter is notified. Tapping a row returns that name and number under RETURN_USER_NAME
 * and RETURN_USER_TEL with Constant.SUCCESS. assembleLstData builds the same kind of entries
 * synchronously, walking every contact and then that contact's phone rows.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContacterInfoActivity extends Activity {
	
	private ContacterInfoActivity myActivity;
	
	private ListAdapter listAdapter;
	
	/**
	 * Backing list of the adapter; each map holds "userName" and "userTel", and list positions
	 * index it directly.
	 */
	private List<Map<String,String>> datas=new ArrayList<Map<String,String>>();
	
	/**
	 * onQueryComplete reads columns by position, so index 1 is the display name and index 2 the
	 * number; reordering this array changes what is shown.
	 */
	private String[] projection=new String[]{
			"_id",
			"display_name",
			"data1",
			"sort_key",
			"contact_id",
			"photo_id",
			"lookup"
	};
	
	public static final String RETURN_USER_NAME="returnUserName";
	
	public static final String RETURN_USER_TEL="returnUserTel";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity=this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);
		/*页面初始化*/
		TitleView titleView=(TitleView) this.findViewById(R.id.title);
		titleView.setTitle("我的联系人");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener(){

			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
			
		});
		// Must exist before queryPersonal below, which calls it directly.
		mQueryHandler=new MyHandler(this);
		ListView listView=(ListView) this.findViewById(R.id.common_info_lst);
		// The "userName" and "userTel" keys fill the label and text views of each row, in that
		// order.
		listAdapter=new SimpleAdapter(myActivity,datas,R.layout.lst_item_common_lb_text,
				new String[]{"userName","userTel"}, new int[]{R.id.lst_item_common_lb,R.id.lst_item_common_txt});
		listView.setAdapter(listAdapter);
		queryPersonal();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				Map<String,String> data=datas.get(position);
				intent.putExtra(RETURN_USER_NAME, data.get("userName"));
				intent.putExtra(RETURN_USER_TEL, data.get("userTel"));
				intent.setClass(myActivity, ContacterInfoActivity.class);
				myActivity.setResult(Constant.SUCCESS, intent);
				myActivity.finish();
			}
			
		});
	}
	
	/**
	 * One entry per phone number: a contact with three numbers adds three rows, one with none adds
	 * nothing. Any exception is printed and swallowed, and the rows already added stay in datas.
	 */
	private void assembleLstData(){
		try {
			ContentResolver cr=myActivity.getContentResolver();
			Cursor cursor=cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			while(cursor.moveToNext()){
				int colName=cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				String name=cursor.getString(colName);
				String contactId=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor phoneCursor=cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?", new String[]{contactId}, null);
				while(phoneCursor.moveToNext()){
					String phoneNumber=phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					Map<String,String> data=new HashMap<String,String>();
					data.put("userName", name);
					data.put("userTel", phoneNumber);
					datas.add(data);
				}
				phoneCursor.close();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Token that startQuery cancels before querying again.
	 */
	protected static final int QUERY_TOKEN = 0x36;
	
	/**
	 *  Columns to pull from the contacts table
	 */
	public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
	    ContactsContract.Contacts._ID,           // 0
	    ContactsContract.Contacts.DISPLAY_NAME,  // 1
	    ContactsContract.Contacts.STARRED,       // 2
	    "primary_phone",                         // 3
	    ContactsContract.Data._ID                // 4
	};
	
	protected AsyncQueryHandler mQueryHandler;
	/**
	 * Cancels a pending operation, then queries again; results are appended to datas, which is not
	 * cleared here.
	 */
	protected void startQuery() {
		if (mQueryHandler != null) {
	        mQueryHandler.cancelOperation(QUERY_TOKEN);
	        queryPersonal();
	    }
	}
	
	final protected void queryPersonal() {
	    // Token 0, no cookie and no selection, so every phone row is returned, sorted by the
	    // primary sort key with the locale's collation in ascending order.
	    mQueryHandler.startQuery(0,
	                             null,
	                             ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                             projection,
	                             null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
	}
	
	protected final class MyHandler extends AsyncQueryHandler {
	    public MyHandler(Context context) {
	        super(context.getContentResolver());
	    }

	    @Override
	    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	        // Reads each phone row by the positions of projection and lists its name and number.
	        if (cursor != null && cursor.getCount() > 0) {
	            cursor.moveToFirst();
	            
	            for(int i=0;i<cursor.getCount();i++){
            		cursor.moveToPosition(i);
            		
            		String name = cursor.getString(1);
            		String phoneNumber = cursor.getString(2);
            		String sortKey = cursor.getString(3);
            		int contactId = cursor.getInt(4);
            		long photoId = cursor.getLong(5);
            		String lookupKey = cursor.getString(6);
            		Map<String,String> data=new HashMap<String,String>();
            		data.put("userName", name);
            		data.put("userTel", phoneNumber);
            		datas.add(data);
	            }
	            ((SimpleAdapter) listAdapter).notifyDataSetChanged();
	        }
	        // The base AsyncQueryHandler callback is an empty hook.
	        super.onQueryComplete(token, cookie, cursor);
	    }
	}
}
