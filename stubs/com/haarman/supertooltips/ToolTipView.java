// Stand-in for the outside tooltip library (a small working replacement written from the app's
// calls): one tip, its text on its colour.
package com.haarman.supertooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ToolTipView extends TextView implements View.OnClickListener {

	public interface OnToolTipViewClickedListener {
		void onToolTipViewClicked(ToolTipView toolTipView);
	}

	private OnToolTipViewClickedListener listener;

	ToolTipView(Context context, ToolTip toolTip) {
		super(context);
		setText(toolTip.text);
		setBackgroundColor(toolTip.color);
		setPadding(24, 16, 24, 16);
		setOnClickListener(this);
	}

	public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
		this.listener = listener;
	}

	// removes the tip from its layout
	public void remove() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onToolTipViewClicked(this);
		}
	}
}
