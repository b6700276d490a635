/*
 * SimpleAdapter for lst_item_common_selector rows that binds "selectorTxt" to the text view and
 * marks one row, chosen at construction, with a done icon. getView caches the icon in a tag holder
 * and sizes and shows it only at selectedIndex. It then lets SimpleAdapter.getView reuse the row
 * and bind the text.
 */
package com.selvonia.common.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.selvonia.R;

import java.util.List;
import java.util.Map;

public class TextDoneItemLstAdapter extends SimpleAdapter {
    
    private LayoutInflater mLayoutInflater;
    /**
     * Fixed for the adapter's life; a value outside the list's positions, such as -1, marks no
     * row.
     */
    private int selectedIndex;

    @SuppressWarnings("unchecked")
	public TextDoneItemLstAdapter(Context context, List<? extends Map<String, ?>> data, int selectedIndex ) {
         super(context, data, R.layout.lst_item_common_selector, 
        		 new String[]{ "selectorTxt" },
        		 new int[]{ R.id.common_selector_txt } );
         this.selectedIndex = selectedIndex;
         mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView  listItemView = null;
        if (convertView == null) {
            listItemView = new ListItemView();
            convertView = mLayoutInflater.inflate(R.layout.lst_item_common_selector, parent, /*该选项false含义是不附加到rootViewGroup中*/false);
            //获取自定义布局文件lst_item_common_selector.xml的图片资源
            listItemView.doneIV = (ImageView)convertView.findViewById(R.id.done_image);
            convertView.setTag(listItemView);    
        } else {
        	 listItemView = (ListItemView)convertView.getTag();
        }
        //只在选中项显示完成图标
        if(this.selectedIndex!=position){
        	listItemView.doneIV.setVisibility(View.INVISIBLE);
        	RelativeLayout.LayoutParams doneLp = (RelativeLayout.LayoutParams)listItemView.doneIV.getLayoutParams();
        	doneLp.width = 0;
        	listItemView.doneIV.setLayoutParams(doneLp);
        }else{
        	listItemView.doneIV.setVisibility(View.VISIBLE);
        	RelativeLayout.LayoutParams doneLp = (RelativeLayout.LayoutParams)listItemView.doneIV.getLayoutParams();
        	doneLp.width = 26;
        	listItemView.doneIV.setLayoutParams(doneLp);
        }
        return super.getView(position, convertView, parent);    
    }

    private final class ListItemView{            //自定义控件集合    
		     public ImageView doneIV; 
    }
}
