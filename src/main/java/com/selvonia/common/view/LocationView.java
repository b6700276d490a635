/*
 * Builds a three-tier division picker from an inflated layout: tapping the location text starts a
 * LocationWorker thread that reads code|name rows from a raw resource into a list, and
 * UpdateHandler turns that list into a grid of four DivisionItemView cells per row. Each tapped
 * cell appends its name and code to two parallel lists and loads the next tier, until a tier-3 tap
 * closes the panel. Cancel pops the last choice and reloads the tier it came from. The getters
 * expose the chosen path, either joined or as its last code.
 */
package com.selvonia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.util.constant.Constant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocationView extends TableLayout {

	TableLayout commonLocationView;
	private TextView commonLocationLb;
	LinearLayout commonLocationlt;
	private Button commonLocationOK;
	private Button commonLocationCancel;
	TextView commonLocation;
	private List<Map<String, String>> dData;
	private Context context;
	private UpdateHandler updateHandler;
	/**
	 * Set through setWidth; UpdateHandler sizes the four cells of each row from it, so set it
	 * before the first grid is built.
	 */
	private int width = 0;

	/**
	 * The chosen path, one entry per tier: codes and names are added and removed together, so
	 * index i in both lists holds the tier-(i+1) choice.
	 */
	List<String> locationCodeInfos = null;
	List<String> locationNameInfos = null;

	public void setWidth(int width) {
		this.width = width;
	}

	public LocationView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		dData = new ArrayList<Map<String, String>>();
		this.context = context;
		locationNameInfos = new LinkedList<String>();
		locationCodeInfos = new LinkedList<String>();
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		factory.inflate(R.layout.common_location_view, this, true);

		commonLocation = (TextView) findViewById(R.id.common_location);
		commonLocationView = (TableLayout) findViewById(R.id.common_location_view);
		commonLocationLb = (TextView) findViewById(R.id.common_location_lb);
		commonLocationlt = (LinearLayout) findViewById(R.id.common_location_lt);

		commonLocationOK = (Button) findViewById(R.id.common_location_btn_ok);
		commonLocationCancel = (Button) findViewById(R.id.common_location_btn_cancel);

		commonLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commonLocationlt.setVisibility(View.VISIBLE);
				String parentCode = null;
				// The next tier is size()+1 and its parent is the last chosen code; with nothing
				// chosen, parentCode stays null and tier 1 is loaded.
				if (!locationCodeInfos.isEmpty()) {
					parentCode = locationCodeInfos.get(locationCodeInfos.size() - 1);
				}
				// With three or more choices the path is complete, so no worker starts: the grid
				// is cleared and the panel is set to a fixed height of 70.
				if(locationCodeInfos.size()>2){
					commonLocationView.removeAllViews();
					android.widget.RelativeLayout.LayoutParams relativeParams = 
							(android.widget.RelativeLayout.LayoutParams)commonLocationlt.getLayoutParams();
					relativeParams.height = 70;
					commonLocationlt.setLayoutParams(relativeParams);
				}else{
					LocationWorker worker = new LocationWorker(locationCodeInfos.size() + 1,parentCode);
					new Thread(worker).start();
				}
			}
		});
		
		commonLocationOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the panel and collapses its height to 0, keeping the choices made so far.
				commonLocationlt.setVisibility(View.INVISIBLE);
				android.widget.RelativeLayout.LayoutParams relativeParams = 
						(android.widget.RelativeLayout.LayoutParams)commonLocationlt.getLayoutParams();
				relativeParams.height = 0;
				commonLocationlt.setLayoutParams(relativeParams);
			}
		});
		
		commonLocationCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is only made visible at levels 2 and 3, when a selection exists. A
				// second quick tap, before the reloaded level-1 list hides it, finds none left and
				// does nothing.
				if (locationCodeInfos.isEmpty()) {
					return;
				}
				// Drops the last choice from both lists, shows the shorter path and reloads that
				// choice's tier: with codes 12 and 1201, removing 1201 leaves parent 12 and
				// reloads tier 2.
				locationCodeInfos.remove(locationCodeInfos.size()-1);
				locationNameInfos.remove(locationNameInfos.size()-1);
				String parentCode = null;
				if (!locationCodeInfos.isEmpty()) {
					parentCode = locationCodeInfos.get(locationCodeInfos.size() - 1);
				}
				StringBuffer name = new StringBuffer();
				for(String locationName:locationNameInfos){
					name.append(locationName);
				}
				commonLocation.setText(name.toString());
				LocationWorker worker = new LocationWorker(locationCodeInfos.size()+1,parentCode);
				new Thread(worker).start();
			}
		});
		
		updateHandler = new UpdateHandler(this);
	}

	public LocationView(Context context) {
		super(context);
		this.context = context;
	}

	public void setCommonLocationLbName(String lbName) {
		commonLocationLb.setText(lbName);
	}

	/**
	 * Joins every chosen code with no separator, so 12, 1201 and 120101 give 121201120101; null
	 * when nothing is chosen.
	 */
	public String getLocationCode() {
		if (!locationCodeInfos.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			for (String locationCode : locationCodeInfos) {
				buffer.append(locationCode);
			}
			return buffer.toString();
		}
		return null;
	}

	/**
	 * The same join over names, matching the text shown in commonLocation; null when empty.
	 */
	public String getLocationName() {
		if (!locationNameInfos.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			for (String locationName : locationNameInfos) {
				buffer.append(locationName);
			}
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Returns the deepest chosen code or null; getLocationLastCode returns the same value.
	 */
	public String getFinalLocationCode() {
		return !locationCodeInfos.isEmpty() ? locationCodeInfos
				.get(locationCodeInfos.size() - 1) : null;
	}
	
	public Integer getLocationLevel(){
		return !locationCodeInfos.isEmpty() ? locationCodeInfos.size() : 0;
	}
	
	public String getLocationLastCode(){
		return !locationCodeInfos.isEmpty() ? locationCodeInfos
				.get(locationCodeInfos.size() - 1) : null;
	}

	/**
	 * Reads the last list element, so it must only run after a choice has been added, as the cell
	 * click handler does.
	 */
	final void loadChildLocation(){
		LocationWorker worker = new LocationWorker(locationCodeInfos.size()+1,locationCodeInfos.get(locationCodeInfos.size() - 1));
		new Thread(worker).start();
	}
	
	/**
	 * Loads one tier's divisions off the UI thread; level picks the tier and parentCode is the
	 * choice from the tier above, null for tier 1.
	 */
	class LocationWorker implements Runnable {
		private Integer level = 1;
		private String parentCode = null;
		/**
		 * Each worker fills its own list, which its message hands to UpdateHandler, so a later
		 * worker never changes a list that the UI thread is drawing.
		 */
		private List<Map<String, String>> dData = new ArrayList<Map<String, String>>();

		public LocationWorker(Integer level,String parentCode) {
			this.level = level;
			this.parentCode = parentCode;
		}

		/**
		 * Runs on a background thread and only fills this worker's dData. All view changes happen in
		 * UpdateHandler, which runs on the thread that built this view.
		 */
		public void run() {
			// A level outside 1 to 3 matches no case, and an empty list is still sent.
			switch (level) {
			case 1:
				processLevelOne();
				break;
			case 2:
				processLevelTwo();
				break;
			case 3:
				processLevelThree();
				break;
			}
			// isSuccess is always true, so the handler rebuilds the grid even when reading failed
			// and the list is empty.
			Bundle bundleData = new Bundle();
			Message msg = updateHandler.obtainMessage();
			msg.setData(bundleData);
			msg.obj = dData;
			bundleData.putBoolean("isSuccess", true);
			bundleData.putInt("level", level);
			updateHandler.sendMessage(msg);
		}

		private void processLevelOne() {
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				dData.clear();
				isr = new InputStreamReader(context.getResources()
						.openRawResource(Constant.getDivisionFileR(0)));
				br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					// Rows need a '|' after the first character; each becomes a map of the first
					// two fields. A row with no second field throws inside the loop, and the catch
					// keeps the rows read before it.
					if (line.indexOf('|') > 0) {
						Map<String, String> divisionMap = new HashMap<String, String>();
						String[] divisionInfos = line.split("\\|");
						divisionMap.put("div_code", divisionInfos[0]);
						divisionMap.put("div_name", divisionInfos[1]);
						dData.add(divisionMap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing the BufferedReader also closes the InputStreamReader and the raw
				// resource stream beneath it.
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void processLevelTwo() {
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				dData.clear();
				// The resource is chosen by the numeric tier-1 code; a non-numeric code throws
				// NumberFormatException, which is caught, leaving the list empty.
				isr = new InputStreamReader(context.getResources()
						.openRawResource(
								Constant.getDivisionFileR(Integer
										.parseInt(parentCode))));
				br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.indexOf('|') > 0) {
						String[] divisionInfos = line.split("\\|");
						String divCode = divisionInfos[0];
						// Only 4-character codes count as tier-2 entries; rows of other lengths in
						// the same resource are skipped.
						if(divCode.length() == 4){
							Map<String, String> divisionMap = new HashMap<String, String>();
							divisionMap.put("div_code", divisionInfos[0]);
							divisionMap.put("div_name", divisionInfos[1]);
							dData.add(divisionMap);
						}
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		private void processLevelThree(){
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				dData.clear();
				// A parent of two characters or fewer returns early, and finally still runs, so an
				// empty list is sent; a 3-character parent fails at substring(0, 4) and is caught.
				if(!(parentCode.length()>2)){
					return;
				}
				// Splits the tier-2 parent: for 1201, province 12 selects the resource and the
				// prefix 1201 filters its rows.
				int provinceCode = Integer.parseInt(parentCode.substring(0, 2));
				String cityCode = parentCode.substring(0, 4);
				isr = new InputStreamReader(context.getResources()
						.openRawResource(
								Constant.getDivisionFileR(provinceCode)));
				br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.indexOf('|') > 0) {
						String[] divisionInfos = line.split("\\|");
						String divCode = divisionInfos[0];
						// Keeps 6-character codes under that prefix: with 1201, 120101 is kept,
						// while 120201 and 1201 are not.
						if(divCode.length() == 6 && divCode.startsWith(cityCode)){
							Map<String, String> divisionMap = new HashMap<String, String>();
							divisionMap.put("div_code", divisionInfos[0]);
							divisionMap.put("div_name", divisionInfos[1]);
							dData.add(divisionMap);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the grid on the handler's thread from each worker message; the weak reference keeps a
	 * queued message from holding on to a discarded view.
	 */
	static class UpdateHandler extends Handler {
		private final WeakReference<LocationView> mLocationViewReference;

		public UpdateHandler(LocationView locationView) {
			mLocationViewReference = new WeakReference<LocationView>(locationView);
		}

		@Override
		public void handleMessage(Message message) {
			final LocationView locationView = mLocationViewReference.get();
			// 页面已被回收时不再处理
			if (locationView == null) {
				return;
			}
			// The old grid is cleared before the success check, so a message without isSuccess
			// leaves it empty.
			locationView.commonLocationView.removeAllViews();
			if (message.getData() != null
					&& message.getData().getBoolean("isSuccess")) {
				Integer level = message.getData().getInt("level");
				TableRow tableRow = null;
				int index = 0;
				int rowCount = 0;
				for (Map<String, String> division : (List<Map<String, String>>) message.obj) {
					// A new row starts at every fourth item: 10 items open rows at indexes 0, 4
					// and 8, so rowCount is 3.
					if (index % 4 == 0) {
						tableRow = new TableRow(locationView.context);
						locationView.commonLocationView.addView(tableRow);
						rowCount++;
					}
					DivisionItemView divisionItemView = new DivisionItemView(
							locationView.context);
					divisionItemView.setText(division.get("div_name"));
					divisionItemView.setTextColor(Color.WHITE);
					divisionItemView
							.setBackgroundResource(R.drawable.radius_location_border);
					divisionItemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					divisionItemView.setGravity(Gravity.CENTER);
					divisionItemView.setLevel(level);
					if(tableRow != null){
						tableRow.addView(divisionItemView);
					}
					// Read after addView, because the row supplies the TableRow.LayoutParams that
					// the cast needs; a view not yet added has none.
					TableRow.LayoutParams tableLayoutParams = (TableRow.LayoutParams) divisionItemView
							.getLayoutParams();
					tableLayoutParams.setMargins(5, 5, 5, 5);
					tableLayoutParams.height = 40;
					// Each of the four cells gets a quarter of the width less 18: a width of 720
					// gives 720/4 - 18 = 162.
					tableLayoutParams.width = locationView.width / 4 - 18;
					divisionItemView.setLayoutParams(tableLayoutParams);
					divisionItemView.setTag(division.get("div_code"));
					divisionItemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Appends this cell's name and its tagged code as the next tier of the
							// path, then shows the joined names.
							locationView.locationNameInfos.add(((TextView) v).getText().toString());
							locationView.locationCodeInfos.add(v.getTag().toString());
							StringBuffer name = new StringBuffer();
							for(String locationName:locationView.locationNameInfos){
								name.append(locationName);
							}
							locationView.commonLocation.setText(name.toString());
							DivisionItemView divisionItemView = (DivisionItemView)v;
							// Tiers 1 and 2 load the children of the code just added; a tier-3
							// choice completes the path, so the grid is cleared and the panel
							// hidden at height 0.
							if(divisionItemView.getLevel() == 1){
								locationView.loadChildLocation();
							}else if(divisionItemView.getLevel() == 2){
								locationView.loadChildLocation();
							}else{
								locationView.commonLocationView.removeAllViews();
								locationView.commonLocationlt.setVisibility(View.INVISIBLE);
								RelativeLayout.LayoutParams relativeParams = 
										(RelativeLayout.LayoutParams)locationView.commonLocationlt.getLayoutParams();
								relativeParams.height = 0;
								locationView.commonLocationlt.setLayoutParams(relativeParams);
							}
						}
					});
					index++;
				}
				RelativeLayout.LayoutParams relativeParams = 
						(RelativeLayout.LayoutParams)locationView.commonLocationlt.getLayoutParams();
				// Cancel is hidden on tier 1, which loads only when nothing is chosen; every tier
				// sets the height to 70 plus 50 per row, so 3 rows give 220.
				if(level == 1){
					locationView.commonLocationCancel.setVisibility(View.INVISIBLE);
					relativeParams.height = 70+rowCount*50;
				}else if(level == 2){
					locationView.commonLocationCancel.setVisibility(View.VISIBLE);
					relativeParams.height = 70+rowCount*50;
				}else{
					locationView.commonLocationCancel.setVisibility(View.VISIBLE);
					relativeParams.height = 70+rowCount*50 ;
				}
				
				locationView.commonLocationlt.setLayoutParams(relativeParams);
			}
		}
	}

}
