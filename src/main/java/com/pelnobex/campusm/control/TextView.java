/*
 * Subclasses the platform TextView without changing it, passing each of the three standard view
 * constructors straight through, so layouts can inflate it from XML.
 */
package com.pelnobex.campusm.control;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's text view, used in its layouts.
 */
public class TextView extends android.widget.TextView {
	public TextView(Context context) {
		super(context);
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
