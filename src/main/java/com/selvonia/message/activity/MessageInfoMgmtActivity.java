/*
 * Shows a list of messages: onCreate sets up the title bar with a back button, fills datas and
 * imageLst with one fixed message through assembleLstData, then hands both to
 * MessageItemLstAdapter to back the list view.
 */
package com.selvonia.message.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.selvonia.R;
import com.selvonia.common.component.MessageItemLstAdapter;
import com.selvonia.common.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息列表管理
 */
public class MessageInfoMgmtActivity extends Activity {
	// 显示数据列表
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	// 标题图标
	private SparseIntArray imageLst = new SparseIntArray();
	// 当前activity
	private MessageInfoMgmtActivity myActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_lst_mgmt);

		myActivity = this;

		// 设置自定义标题栏
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("我的消息");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// 组织列表资源
		assembleLstData();

		// 定义列表显示
		ListView listView = (ListView) findViewById(R.id.common_info_lst);
		// The adapter gets the same list and sparse array, so assembleLstData has to run before
		// this line or the list starts out empty.
		MessageItemLstAdapter listAdapter = new MessageItemLstAdapter(myActivity, datas, imageLst);
		listView.setAdapter(listAdapter);

	}

	/**
	 * 组织列表资源
	 */
	private void assembleLstData() {
		Map<String, String> data = new HashMap<String, String>();
		data.put("messageTitle", "催款消息");
		data.put("messageContent", "尊敬的示例商贸客户，您好！请于11月5日...");
		datas.add(data);
		// Key 0 matches the index of the map just added to datas, which pairs this icon with that
		// entry.
		imageLst.append(0, R.drawable.message_title_defalut);
	}

}
