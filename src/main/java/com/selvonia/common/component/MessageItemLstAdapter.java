/*
 * SimpleAdapter for lst_item_message rows that binds "messageTitle" and "messageContent" to the
 * title and content views, with an optional per-position image and a trailing arrow. getView
 * inflates a row when none is recycled and looks up the image and arrow by id on each call. It
 * sets them from imageLst and notNextLst, then lets SimpleAdapter.getView reuse that view and bind
 * the text.
 */
package com.selvonia.common.component;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.selvonia.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageItemLstAdapter extends SimpleAdapter {
    
    private LayoutInflater mLayoutInflater;
    private SparseIntArray imageLst = new SparseIntArray();
    /**
     * Replaced only by the four-argument constructor; otherwise empty, so every row shows its
     * arrow.
     */
    private Set<Integer> notNextLst = new HashSet<Integer>();

    @SuppressWarnings("unchecked")
	public MessageItemLstAdapter(Context context, List<? extends Map<String, ?>> data, SparseIntArray imageLst ) {
         super(context, data, R.layout.lst_item_message, /*界面布局部件的ID*/
        		 new String[]{ "messageTitle", "messageContent" },/*动态数组中的数据源的键对应到定义布局的View中*/
        		 new int[]{ R.id.message_title, R.id.message_content }  );
         this.imageLst = imageLst;
         mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @SuppressWarnings("unchecked")
	public MessageItemLstAdapter(Context context, List<? extends Map<String, ?>> data, SparseIntArray imageLst, Set<Integer> notNextLst) {
        super(context, data, R.layout.lst_item_message, /*界面布局部件的ID*/
       		 new String[]{ "messageTitle", "messageContent" },/*动态数组中的数据源的键对应到定义布局的View中*/
       		 new int[]{ R.id.message_title, R.id.message_content }  );
        this.imageLst = imageLst;
        this.notNextLst = notNextLst;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView  listItemView = null;
        if (convertView == null) {
            listItemView = new ListItemView();
            //获取list_item布局文件的视图,此处传入的lst_item_message是R.java中定义的id
            convertView = mLayoutInflater.inflate(R.layout.lst_item_message, parent, /*该选项false含义是不附加到rootViewGroup中*/false);
            convertView.setTag(listItemView);    
        }else {
        	 listItemView = (ListItemView)convertView.getTag();
        }
        //获取自定义布局文件lst_item_message.xml的图片资源，复用的行也按本行重设图片和箭头
        //这段代码有一部分没有获取到的，img这个项目中就没有img
        ImageView img = (ImageView)convertView.findViewById(R.id.message_img);  
        if(img != null){
        	// imageLst.get gives 0 for a position with no entry.
        	img.setImageResource(imageLst.get(position));
        }
        // Visibility is set in both branches because a recycled row keeps the state of its last
        // position.
        if(notNextLst.contains(position)){
        	((ImageView)convertView.findViewById(R.id.next)).setVisibility(View.INVISIBLE);
        }else{
        	((ImageView)convertView.findViewById(R.id.next)).setVisibility(View.VISIBLE);
        }
       
        // SimpleAdapter reuses the non-null convertView, so the image and arrow settings stay on
        // the returned row.
        return super.getView(position, convertView, parent);    
    }

    private final class ListItemView{            //自定义控件集合    
		     public ImageView nextIV; 
    }
}
