/*
 * Turns a list of string maps into rows that each show an image and a text. SimpleAdapter binds
 * the text from the "imageName" key, and getView fills the row's image first. A row whose
 * "att_path" value has a dot after its first character loads that path from a fixed server prefix
 * through the shared ImageLoader. Any other row shows a local empty-image drawable. Row views are
 * recycled through a holder stored as each view's tag.
 */
package com.selvonia.auth.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.selvonia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class AuthInfoLstAdaptor extends SimpleAdapter {

	private LayoutInflater mLayoutInflater;

    private ImageLoader imageLoader;
    
    private DisplayImageOptions options;

	private List<Map<String, String>> datas;
    
	public AuthInfoLstAdaptor(Context context, List<Map<String, String>> data) {
        // getView inflates this same layout, so recycled rows stay compatible with the base class
        // binding imageName into auth_img_name.
        super(context, data, R.layout.lst_item_auth_img_txt, new String[] { "imageName" }, new int[] { R.id.auth_img_name });
        // Kept so getView can read att_path from the same maps the base class binds by position.
        datas = data;
        imageLoader = ImageLoader.getInstance();
        // Shows a stub drawable while loading, caches on disk and in memory, and stretches the
        // image to the view's exact size.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.symbol).cacheOnDisc().cacheInMemory()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ListItemView listItemView;
		// Only a newly inflated row gets a holder; recycled rows reuse the holder in their tag, so
		// findViewById runs once per row view.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = mLayoutInflater.inflate(R.layout.lst_item_auth_img_txt,parent, false);
			listItemView.authImageIV = (ImageView) convertView.findViewById(R.id.auth_img);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		
		Map<String, String> data = datas.get(position);

		// 处理图片展示
		String attPath = data.get("att_path");
		// indexOf > 0 needs a dot after the first character, so null, empty, "png" and ".png" all
		// get the default image, while "a/b.jpg" passes.
		if (attPath != null && attPath.indexOf(".") > 0) { // 如果图片的路径存在，则列表数据中展示图片
			StringBuffer imgPath = new StringBuffer();
			imgPath.append(attPath.substring(0, attPath.lastIndexOf(".")));
			imgPath.append("_mini");
			imgPath.append(attPath.substring(attPath.lastIndexOf(".")));
            imageLoader.displayImage("http://203.0.113.10/" + data.get("att_path"), listItemView.authImageIV, options);
		} else { // 如果图片的路径不存在，则列表数据中展示默认图片
			// Set on every bind because a recycled row may still show the previous row's loaded
			// image.
			listItemView.authImageIV.setImageResource(R.drawable.image_empty);
		}
		// 处理图片展示Stop
		
		return super.getView(position, convertView, parent);
	}

	private final class ListItemView {

		public ImageView authImageIV;

	}

}
