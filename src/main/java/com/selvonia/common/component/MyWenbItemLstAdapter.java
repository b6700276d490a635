/*
 * BaseAdapter for lst_item_my_wenb rows built from a list of string maps keyed by the
 * CommonBaseAdapter constants. getView caches the row's views in a tag holder, fills the texts,
 * and shows or collapses the optional fields. It wires the delete icon to the WenbItemLstDelete
 * callback with the row's record id and, when showImg was set at construction, loads the first
 * image through the shared ImageLoader. setDatas swaps the list wholesale, and the adapter does
 * not call notifyDataSetChanged itself.
 */
package com.selvonia.common.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyWenbItemLstAdapter extends CommonBaseAdapter  {

	private LayoutInflater mLayoutInflater;
	/**
	 * Starts empty; getDatas returns this same list object.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private WenbItemLstDelete wenbItemLstDelete;
	
	private DisplayImageOptions options;					//图片显示参数
	/**
	 * Fixed per adapter: either every row loads its image or every row has it hidden.
	 */
	private boolean showImg = false;
	 
	/*
	 * 构造器，初始化图片显示的参数
	 * 参数：context
	 * 返回值：无
	 */
	public MyWenbItemLstAdapter(Context context, boolean showImg, WenbItemLstDelete wenbItemLstDelete) {
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showImg = showImg;
		this.wenbItemLstDelete = wenbItemLstDelete;
		//初始化图片显示参数
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {

		return datas.size();
	}

	@Override
	public Object getItem(int position) {

		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id is the position itself, not a value from the row map.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = mLayoutInflater.inflate(R.layout.lst_item_my_wenb, parent, false);

			listItemView.titleView = (TextView)convertView.findViewById(R.id.wenb_item_title);
			listItemView.finderSPIntr = (TextView)convertView.findViewById(R.id.wenb_sp_intr);
			listItemView.releaseDate = (TextView)convertView.findViewById(R.id.wenb_item_release_date);
			listItemView.telephone = (TextView)convertView.findViewById(R.id.wenb_item_telephone);
			listItemView.priceLb = (TextView)convertView.findViewById(R.id.wenb_item_price_lb);
			listItemView.price = (TextView)convertView.findViewById(R.id.wenb_item_price);
			listItemView.content1 = (TextView)convertView.findViewById(R.id.wenb_item_content_1);
			listItemView.content2 = (TextView)convertView.findViewById(R.id.wenb_item_content_2);
			listItemView.deleteItemIV = (ImageView)convertView.findViewById(R.id.delete_item);
			listItemView.finder1IV = (ImageView)convertView.findViewById(R.id.wenb_img_1);
     		listItemView.imgModular = (LinearLayout)convertView.findViewById(R.id.img_modular);
			convertView.setTag(listItemView);    

		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		listItemView.titleView.setText(datas.get(position).get(FINDER_ITEM_TITLE));
		listItemView.releaseDate.setText(datas.get(position).get(FINDER_ITEM_RELEASE_DATE));
		listItemView.telephone.setText(datas.get(position).get(FINDER_ITEM_TELEPHONE));
		listItemView.priceLb.setText(datas.get(position).get(FINDER_ITEM_PRICE_LB));
		listItemView.price.setText(datas.get(position).get(FINDER_ITEM_PRICE));
		listItemView.content1.setText(datas.get(position).get(FINDER_ITEM_CONTENT_1));
		 // Height is set both ways because recycled rows keep the previous row's params:
		 // WRAP_CONTENT shows the second line, 0 collapses it.
		 if(datas.get(position).get(FINDER_ITEM_CONTENT_2)!=null){
       		listItemView.content2.setText(datas.get(position).get(FINDER_ITEM_CONTENT_2));
       		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)listItemView.content2.getLayoutParams();
       		llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
       		listItemView.content2.setLayoutParams(llp);
      	}else{
      		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)listItemView.content2.getLayoutParams();
        	llp.height = 0;
        	listItemView.content2.setLayoutParams(llp);
      	}
		if(datas.get(position).get(FINDER_SP_INTR)!=null){
			listItemView.finderSPIntr.setVisibility(View.VISIBLE);
			listItemView.finderSPIntr.setText(datas.get(position).get(FINDER_SP_INTR));
		}else{
			// INVISIBLE keeps the view's space in the layout.
			listItemView.finderSPIntr.setVisibility(View.INVISIBLE);
		}
		if(datas.get(position).get(REC_ID)!=null){
			// The id travels as the view's tag and is read at click time, so the listener passes
			// whichever id the icon holds when tapped.
			listItemView.deleteItemIV.setTag(datas.get(position).get(REC_ID).toString());  
			listItemView.deleteItemIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					wenbItemLstDelete.deleteWenbItem(v.getTag().toString());
				}
			});
		}
		// ImageLoader needs its init call before displayImage; any exception in this block is
		// printed and the row is still returned.
		try{
			if(showImg){
				 if(datas.get(position).get(FINDER_IMG_URL1)!=null){
		    		// Built by appending the stored relative path to a fixed server prefix.
		    		String imageURI = "http://203.0.113.1/" + datas.get(position).get(FINDER_IMG_URL1).toString();
					ImageLoader.getInstance().displayImage(imageURI, listItemView.finder1IV, options);
		    	}
				else{
					// Rows without a first image URL get the placeholder drawable.
					listItemView.finder1IV.setImageResource(R.drawable.no_truck_img);
				}
			}
			else{
				//图片不显示
				listItemView.finder1IV.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)listItemView.imgModular.getLayoutParams();
		        llp.height = 0;
			}
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return convertView;    
	}
	/**
	 * Implemented by the list's owner; it receives the REC_ID value of the row whose delete icon
	 * was tapped.
	 */
	public interface WenbItemLstDelete{
		public void deleteWenbItem(String recId);
	}

	private final class ListItemView{            //自定义控件集合    
		     private TextView titleView;
		     private TextView finderSPIntr;
		     private TextView releaseDate;
		     private TextView telephone;
		     private TextView priceLb;
		     private TextView price;
		     private TextView content1;
		     private TextView content2;
		     private ImageView deleteItemIV;
		     private ImageView finder1IV;
		     private LinearLayout imgModular;
	}

	@Override
	public List<Map<String, String>> getDatas() {
		return datas;
	}

	@Override
	public void setDatas(List<Map<String, String>> datas) {
		this.datas = datas;
	}
}
