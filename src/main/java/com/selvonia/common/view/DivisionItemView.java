/*
 * A TextView that also stores a division tier, 1 by default, so a click handler can tell which
 * level of the location picker a cell belongs to.
 */
package com.selvonia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DivisionItemView extends TextView {
	
	private Integer level = 1;

	public DivisionItemView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public DivisionItemView(Context context) {
		super(context);
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}
	
}
