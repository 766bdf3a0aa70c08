// Stand-in for the outside tooltip library (a small working replacement written from the app's
// calls): what a tip shows.
package com.haarman.supertooltips;

public class ToolTip {
	CharSequence text;
	int color;

	public ToolTip withText(CharSequence text) {
		this.text = text;
		return this;
	}

	// background colour
	public ToolTip withColor(int color) {
		this.color = color;
		return this;
	}

	// how the tip appears; this replacement always shows it at once, below its view
	public ToolTip b(int animationType) {
		return this;
	}
}
