package com.valrevan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds on a screen the view that shows a text, as a person looks for a button's word. */
public final class ScreenTexts {

	private ScreenTexts() {
	}

	public static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
