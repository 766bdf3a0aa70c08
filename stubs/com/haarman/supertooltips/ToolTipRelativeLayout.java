// Stand-in for the outside tooltip library (a small working replacement written from the app's
// calls): the layer over the screen that holds the tips. Empty, it lets touches through.
package com.haarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.alpha.compat.ViewPropertyCompat;

public class ToolTipRelativeLayout extends RelativeLayout {

	public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// shows the tip just below the given view
	public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
		int[] layoutLocation = new int[2];
		int[] viewLocation = new int[2];
		getLocationOnScreen(layoutLocation);
		view.getLocationOnScreen(viewLocation);
		int x = viewLocation[0] - layoutLocation[0];

		ToolTipView toolTipView = new ToolTipView(getContext(), toolTip);
		toolTipView.setMaxWidth(getWidth() - x);
		addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		ViewPropertyCompat.setX(toolTipView, x);
		ViewPropertyCompat.setY(toolTipView, viewLocation[1] - layoutLocation[1]
				+ view.getHeight());
		ViewPropertyCompat.setAlpha(toolTipView, 1f);
		return toolTipView;
	}
}
