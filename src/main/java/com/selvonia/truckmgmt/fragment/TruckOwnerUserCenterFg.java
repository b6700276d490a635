/*
 * Builds the truck owner's user-center screen as an eight-row list: row 0 is a profile header,
 * rows 1, 4 and 6 are disabled separators, and the other rows open further screens or start
 * quitting. When the activity is created, the fragment reads the cached user id and head-picture
 * path from the "userInfo" preferences and binds the adapter. It then starts a background thread
 * that fetches the user's record and writes it back into those same preferences. The thread
 * reports through UpdateHandler on the main thread, which refreshes the list so the header rereads
 * preferences, or shows a toast with the error.
 */
package com.selvonia.truckmgmt.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.auth.activity.PictureSimpleUploadActivity;
import com.selvonia.common.view.TitleView;
import com.selvonia.truckmgmt.activity.TruckOwnerSettingActivity;
import com.selvonia.truckmgmt.activity.TruckOwnerUsedRunLineActivity;
import com.selvonia.usermgmt.activity.TruckDetailInfoActivity;
import com.selvonia.usermgmt.activity.UserInfoActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class TruckOwnerUserCenterFg extends Fragment {
    private TitleView mTitle;
    private List<String> list=null;
    private ListView userInfoView;
    private UserCenterListAdapter groupListAdapter=null;
    private FragmentActivity mActivity ;
    private View mParent;
    private String userId;
    private String userHeadUrl;
    private ImageLoader  imageLoader;
    private DisplayImageOptions options;
    public final static  Integer USER_HEAD_PICTURE=41;
    private static final int QUERY_USER_INFO = 1;
    private UpdateHandler updateHandler;
    /**
     * Maps a row position to its icon drawable. A position missing from this map reads as 0, which
     * getView treats as "use the default symbol icon".
     */
    private static SparseIntArray itemSPIndex = new SparseIntArray();
    static{
        itemSPIndex.put(2, R.drawable.truck_info);
        itemSPIndex.put(3, R.drawable.direction);
        itemSPIndex.put(5, R.drawable.setup);
        itemSPIndex.put(7, R.drawable.quit);
    }

    /**
     * Positions of separator rows. The adapter disables these rows and inflates the separator
     * layout for them, so these indices must match the blank entries added by assembleLstData.
     */
    private static Set<Integer> tagIndex = new HashSet<Integer>();
    static{
        tagIndex.add(1);
        tagIndex.add(4);
        tagIndex.add(6);
    }

    /**
     * Rows whose trailing "next" arrow is hidden; only the quit row, 7, is listed.
     */
    private static Set<Integer> notNextIndex = new HashSet<Integer>();
    static{
        notNextIndex.add(7);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 布局填充器填充即将引入的fragment的布局
        list = new ArrayList<String>();
        // The rows are filled before the view exists; onActivityCreated later wraps this same list
        // in the adapter.
        assembleLstData();
        return inflater.inflate(R.layout.fragment_user_mgmt, container, false);
    }

    /**
     * 执行Activity创建完成后的操作
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        updateHandler = new UpdateHandler(this);
        // Both values are null when nothing has been cached yet, for example after doQuit cleared
        // the preferences.
        SharedPreferences preferences=mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        userId =preferences.getString("userId",null);
        userHeadUrl =preferences.getString("userHeadPicURL",null);
        mParent = getView();
        mActivity = getActivity();
        // The adapter shares this fragment's list and the static tagIndex set, so row content and
        // separator positions come from the same place as the click handling below.
        groupListAdapter=new UserCenterListAdapter(getActivity(),list,tagIndex);
        userInfoView = (ListView)mActivity.findViewById(R.id.user_info_lst);
        userInfoView.setAdapter(groupListAdapter);
        mTitle = (TitleView)mParent.findViewById(R.id.title);
        mTitle.setTitle(R.string.user_mgmt);

		userInfoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent();
                // Positions follow the order in assembleLstData. Separators 1, 4 and 6 are
                // disabled by the adapter, so they never reach this switch.
                switch (position) {
					case 0:  //个人信息
                        it.setClass(mActivity, UserInfoActivity.class);
                        mActivity.startActivity(it);
						break;
                    case 2:  //车辆信息
                        it.setClass(mActivity, TruckDetailInfoActivity.class);
                        mActivity.startActivity(it);
                        break;
                    case 3:  //常跑线路
                        it.setClass(mActivity, TruckOwnerUsedRunLineActivity.class);
                        mActivity.startActivity(it);
                        break;
                    case 5:  //设置
                        it.setClass(mActivity, TruckOwnerSettingActivity.class);
                        mActivity.startActivity(it);
                        break;
                    case 7:   //退出
                        doQuit();
                        break;
				}
			}
		});
        initImageLoader(mActivity);
        // The image loader is set up before the fetch starts, because the handler only refreshes
        // the list when imageLoader is non-null.
        new Thread(new UserInfoProcessor()).start();
    }

    public void initImageLoader(Context context) {
        imageLoader = ImageLoader.getInstance();
        // Images are cached in memory and on disk, and the launcher icon is shown when the URI is
        // empty or loading fails.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 上传头像后重新查询用户信息，显示新头像
        if (requestCode == USER_HEAD_PICTURE) {
            new Thread(new UserInfoProcessor()).start();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    private void doQuit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("您确定要退出示例运输系统吗?")
                .setCancelable(false);

        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences preferences=mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                // Clearing removes every cached field, including userId, before finish() closes
                // the host activity.
                preferences.edit().clear().commit();
                mActivity.finish();
            }
        })
        .setNegativeButton("取消", null);
        builder.create().show();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The header row rebinds from the current preferences each time the fragment resumes.
        groupListAdapter.notifyDataSetChanged();
    }

    private class UserCenterListAdapter extends ArrayAdapter<String> {
        private Set<Integer> tagIndexes = null;

        public UserCenterListAdapter(Context context, List<String> objects,Set<Integer> tagIndexes) {
            super(context, 0, objects);
            this.tagIndexes=tagIndexes;
        }

        @Override
        public boolean isEnabled(int position) {
            if (tagIndexes.contains(position)){
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call, choosing one of three layouts by position:
            // header, separator or common row.
            View view;
            if(position==0){
                view = LayoutInflater.from(getContext()).inflate(R.layout.lst_item_truck_owner_user_ct, parent, false);
                ImageView headImageView=(ImageView) view.findViewById(R.id.head_pic);
                headImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent();
                        it.setClass(mActivity,PictureSimpleUploadActivity.class);
                        it.putExtra(PictureSimpleUploadActivity.TITLE, "头像");
                        it.putExtra(PictureSimpleUploadActivity.ATT_CATEGORY, DictionaryEntity.Attachment.HEAD_URL);
                        // The picker is started from the host activity with request code
                        // USER_HEAD_PICTURE (41), which is the code onActivityResult checks for.
                        mActivity.startActivityForResult(it, USER_HEAD_PICTURE);
                    }
                });

                if(userHeadUrl!=null){
                    // The cached value is a relative path joined to the server base. When no path
                    // is cached, no load is started and the ImageView keeps its layout default.
                    imageLoader.displayImage("http://203.0.113.1/"+userHeadUrl, headImageView, options);
                }
                TextView userNameTxt = (TextView) view.findViewById(R.id.user_name);
                TextView authStatusTxt = (TextView) view.findViewById(R.id.auth_status);
                TextView truckNOTxt = (TextView) view.findViewById(R.id.truck_no);
                TextView creditAuthStatusTV = (TextView) view.findViewById(R.id.credit_auth_status);

                SharedPreferences preferences=mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                userNameTxt.setText(preferences.getString("userName",null));
                truckNOTxt.setText(preferences.getString("truckNo",null));
                String authStatus=preferences.getString("authStatus",null);
                // The status text is only set when a status is cached and the inflated layout
                // contains the view.
                if(authStatus!=null&&authStatusTxt!=null){
                    authStatusTxt.setText(DictionaryEntity.getAuthStatusDicValue(authStatus));
                }
                // The dictionary lookup receives null when the server has never sent a credit
                // status.
                creditAuthStatusTV.setText(DictionaryEntity.getCreditAuthStatusDicValue(preferences.getString("creditAuthStatus",null)));
            }else if(tagIndexes.contains(position)){
                view = LayoutInflater.from(getContext()).inflate(R.layout.lst_item_group_separator, parent, false);
            }else{
                view = LayoutInflater.from(getContext()).inflate(R.layout.lst_item_common, parent, false);
                TextView userLbView = (TextView)view.findViewById(R.id.common_list_item_lb);
                userLbView.setText(getItem(position));
                ImageView imageView=(ImageView)view.findViewById(R.id.common_list_item_image);
                // SparseIntArray.get returns 0 for an absent key. For example, position 2 yields
                // truck_info, while an unmapped position would fall through to the symbol icon.
                if(itemSPIndex.get(position)!=0){
                    imageView.setImageResource(itemSPIndex.get(position));
                }else{
                    imageView.setImageResource(R.drawable.symbol);
                }
            }
            // This check runs after any of the three layouts has been inflated, so the arrow is
            // hidden on row 7 whatever its layout.
            if(notNextIndex.contains(position)){
                ImageView next=(ImageView) view.findViewById(R.id.next);
                next.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    private class UserInfoProcessor implements Runnable {

        public void run() {
            // The message and its bundle are created up front so that exactly one message is sent
            // on every path, whether the request succeeded, returned an error or threw.
            Message msg = updateHandler.obtainMessage();
            Bundle bundleData = new Bundle();
            msg.setData(bundleData);
            msg.what = QUERY_USER_INFO;
            StringBuffer url = new StringBuffer();

            try {
                url.append("http://203.0.113.1").append("/getUserInfo4MB.action?");
                // The cached userId is passed as the only query parameter of the GET-style URL.
                url.append("userId=").append(userId);
                // 连接并提交表单数据到服务器
                HTTPostman postman = new HTTPostman(url.toString());
                HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
                // On success the server fields are copied into the preferences. A required key
                // missing from "obj" makes getString throw, which lands in the catch block with
                // the generic message. Only creditAuthStatus is optional, guarded by has().
                if (baseRtnMsg.isTalkingSuccess()) {
                    JSONObject userJObj=baseRtnMsg.getData().getJSONObject("obj");
                    SharedPreferences preferences = mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("authStatus", userJObj.getString("authStatus"));
                    editor.putString("userName", userJObj.getString("userName"));
                    editor.putString("truckNo", userJObj.getString("truckNo"));
                    editor.putString("userHeadPicURL",userJObj.getString("headUrl"));
                    // The field is written on this worker thread and read by getView on the main
                    // thread after the handler triggers a refresh.
                    userHeadUrl = userJObj.getString("headUrl");
                    editor.putString("userCardPicURL",userJObj.getString("userIdentityUrl"));
                    if(userJObj.has("creditAuthStatus")){
                        editor.putString("creditAuthStatus", userJObj.getString("creditAuthStatus"));
                    }
                    // commit() writes synchronously, so the new values are stored before the
                    // message that causes the header to reread them is sent.
                    editor.commit();
                    bundleData.putBoolean("isSuccess", true);
                } else {
                    // isSuccess is not set here, so the handler's getBoolean returns its default
                    // of false and shows the server's error text.
                    bundleData.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
                }
            } catch (Exception e) {
                bundleData.putBoolean("isSuccess", false);
                bundleData.putString("resultMessage","解析数据异常，请稍后再试");
            }
            // 将查询结果发回界面处理
            updateHandler.sendMessage(msg);
        }
    }

    static class UpdateHandler extends Handler {
        /**
         * The weak reference keeps queued messages from holding the fragment in memory.
         */
        private final WeakReference<TruckOwnerUserCenterFg> fragmentRef;

        public UpdateHandler(TruckOwnerUserCenterFg truckOwnerUserCenterFg) {
            fragmentRef = new WeakReference<TruckOwnerUserCenterFg>(truckOwnerUserCenterFg);
        }
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 页面已被回收时不再处理
            if (fragmentRef.get() == null) { return; }
            if (msg.what == QUERY_USER_INFO) {
                if (msg.getData().getBoolean("isSuccess")) {
                    // A successful fetch only triggers a refresh; getView then reads the new
                    // values straight from the preferences and from userHeadUrl.
                    if(fragmentRef.get().imageLoader!=null){
                        fragmentRef.get().groupListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(fragmentRef.get().mActivity,  msg.getData().getString("resultMessage"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void assembleLstData(){
        // Eight entries in total. The blank strings fill the header (0) and separators (1, 4, 6),
        // and every index here must match tagIndex, itemSPIndex, notNextIndex and the click
        // switch.
        list.add("");
        list.add("");
        list.add("车辆信息");
        list.add("常跑线路");
        list.add("");
        list.add("设置");
        list.add("");
        list.add("退出");
    }
}
