/*
 * Runs an endless image carousel in which six image URLs become eight ViewPager pages. Page 0
 * copies the last image and page 7 copies the first, so the pager can wrap. A background Turner
 * thread posts a message every three seconds while the view is attached, and ToggleHandler moves
 * the pager to currentItem and then advances it. onPageSelected maps either copy page to its real
 * twin without animation and recolours the dot row. The row's first and last dots are hidden, so
 * dot i matches page i. Tapping any page opens WebInfoActivity.
 */
package com.selvonia.common.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvonia.R;
import com.selvonia.common.activity.WebInfoActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的图片控件，首尾各多一页用于循环滚动
 */
public class HorizontalScrollImageView extends FrameLayout implements
		ViewPager.OnPageChangeListener {
	private ViewPager mPager;
	private LinearLayout dot;
	/**
	 * Page the carousel moves to next; 1 is the first real image because page 0 is a copy.
	 */
	private int currentItem = 1;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Holds size+2 pages, built once in updateWelcomePicInfos and never removed.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	private List<String> welcomePicInfos = new ArrayList<String>();
	private List<ImageView> dotList = new ArrayList<ImageView>();
	private ToggleHandler toggleHandler;
	/** 控件离开窗口（页面销毁）后为 false，轮播线程随之结束 */
	private volatile boolean turning = true;

	public HorizontalScrollImageView(Context context) {
		this(context, null);
	}

	public HorizontalScrollImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalScrollImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_horizontal_scroll_image, this, true);
		this.context = context;
		initImageLoader(context);
		// Handler() binds to the looper of the thread running this constructor, so carousel steps
		// run on that thread.
		toggleHandler = new ToggleHandler(this);
		mPager = (ViewPager) findViewById(R.id.view_pager);
		dot = (LinearLayout) findViewById(R.id.dot);
		// Must follow the findViewById calls, since it sets the adapter on mPager and fills dot.
		updateWelcomePicInfos();

	}
	
	private static class ToggleHandler extends Handler {
		private WeakReference<HorizontalScrollImageView> rf;

		public ToggleHandler(HorizontalScrollImageView horizontalScrollImageView) {
			super();
			rf = new WeakReference<HorizontalScrollImageView>(horizontalScrollImageView);
		}

		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			// Example with eight pages: currentItem 3 shows page 3 and then becomes 4, and once it
			// reaches 8 it resets to 1. onPageSelected may rewrite currentItem in between, and
			// this step then advances the rewritten value.
			rf.get().mPager.setCurrentItem(rf.get().currentItem);
			if(rf.get().currentItem >= rf.get().views.size()){
				rf.get().currentItem = 1;
			}else{
				++rf.get().currentItem;
			}
			
		}
	}

	private void assembleDot(Context context) {
		for (int i = 0; i < views.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins are raw pixels, not dp.
			params.setMargins(12, 0, 12, 0);
			ImageView dotIv = new ImageView(context);
			// Dot 0 and the last dot stand for copy pages and stay gone. Dot 1 starts red because
			// the starting jump to page 1 happens before this class listens for page changes.
			if(i == 0){
				dotIv.setVisibility(View.GONE);
			}else if(i == 1){
				dotIv.setVisibility(View.VISIBLE);
				dotIv.setBackgroundResource(R.drawable.dot_red);
			}
			else if(i > 1 && i < views.size() - 1){
				dotIv.setVisibility(View.VISIBLE);
				dotIv.setBackgroundResource(R.drawable.dot_white);
			}else{
				dotIv.setVisibility(View.GONE);
			}
			
			dotIv.setLayoutParams(params);
			dot.addView(dotIv);
			dotList.add(dotIv);
		}
	}

	/**
	 * 初始化图片加载器及显示选项
	 */
	public void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Pages show the stub drawable until the download finishes, are cached in memory and on
		// disk, and are stretched to fill the page.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_stub_img).cacheOnDisc()
				.cacheInMemory()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	


	@Override
	public void onPageSelected(int position) {
		int preItem = position;
		// Example with six images: position 0 maps to 6 and position 7 maps to 1, while positions
		// 1 to 6 stay as they are. The unanimated jump to the twin page hides the wrap.
		if (position == 0) {
			preItem = welcomePicInfos.size();
		} else if (position == welcomePicInfos.size() + 1) {
			preItem = 1;
		}
		if (position != preItem) {
			currentItem = preItem;
		} else {
			currentItem = position;
		}
		mPager.setCurrentItem(currentItem, false);
		// dotList indices equal page indices, so the dot at currentItem turns red; the hidden end
		// dots are also recoloured but stay gone.
		for (int i = 0; i < dotList.size(); i++) {
			if (i == currentItem) {
				dotList.get(i).setBackgroundResource(R.drawable.dot_red);
			} else {
				dotList.get(i).setBackgroundResource(R.drawable.dot_white);
			}
		}

	}

	private void updateWelcomePicInfos() {

		welcomePicInfos.add("http://203.0.113.1/transport/publicize/2015_12_21_1.png");
		welcomePicInfos.add("http://203.0.113.1/transport/publicize/2015_12_21_2.png");
		welcomePicInfos.add("http://203.0.113.1/transport/publicize/2015_12_21_3.png");
		welcomePicInfos.add("http://203.0.113.1/transport/publicize/2015_12_21_4.png");
		welcomePicInfos.add("http://203.0.113.1/transport/publicize/2015_12_21_5.png");
		welcomePicInfos.add("http://203.0.113.1/transport/publicize/2015_12_21_6.png");
		LayoutInflater mInflater = LayoutInflater.from(context);
		int j = welcomePicInfos.size();
		// The two extra slots hold the copy pages, one at each end.
		for (int i = 0; i < j + 2; i++) {
			View view = mInflater.inflate(R.layout.view_pager_img, null);
			views.add(view);
		}
		mPager.setAdapter(new myPagerAdapter());
		// Set before the listener is registered, so onPageSelected is not called for this jump.
		mPager.setCurrentItem(1);
		mPager.setOnPageChangeListener(this);

		assembleDot(context);
		// Started once for each view and stopped only through turning.
		new Thread(new Turner()).start();

	}
	
	private class Turner implements Runnable {
		@Override
		public void run() {
			try {
				while (turning) {
					toggleHandler.sendEmptyMessage(1);
					// Any exception, such as an interrupt during sleep, ends the loop for good.
					Thread.sleep(3 * 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The loop sees this only after its current sleep, so one more step may still be posted.
		turning = false;
	}
	
	class myPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so the key object and the view are the
			// same reference.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			if (views.get(position) != null) {
				// Page 0 copies the last URL, the last page copies the first, and page i shows URL
				// i-1. The casts need the root of view_pager_img to be an ImageView.
				if (position == 0) {
					imageLoader
							.displayImage(
									welcomePicInfos.get(welcomePicInfos.size() - 1),
									(ImageView) views.get(position), options);
				} else if (position == views.size() - 1) {
					imageLoader.displayImage(welcomePicInfos.get(0),
							(ImageView) views.get(position), options);
				} else {
					imageLoader.displayImage(welcomePicInfos.get(position - 1),
							(ImageView) views.get(position), options);
				}
				views.get(position).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						// No extras are added, so every page opens the same screen.
						Intent intent = new Intent();
						intent.setClass(context, WebInfoActivity.class);
						context.startActivity(intent);
					}
				});
			}
			
			return views.get(position);
		}
	}

}
