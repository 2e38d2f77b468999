/*
 * Shows or hides the soft keyboard for a view. The view first requests focus. About 200 ms later,
 * a runnable posted on that view asks the InputMethodManager to act; the manager is fetched from
 * DueTodayApp.getInstance().
 */
package com.meldeno.DueToday.Classes;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.meldeno.DueToday.DueTodayApp;

public class KeyboardHelper implements IKeyboard {

	public void show(final View view) {
		view.requestFocus();
		// The posted runnable runs on the view's UI thread after the delay, so the focus request
		// is handled before the input method is asked.
		view.postDelayed(
				new Runnable() {										
					public void run() {
						InputMethodManager imm = (InputMethodManager) DueTodayApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(view , InputMethodManager.SHOW_IMPLICIT);												
					}
				}, 200);
	}

	public void hide(final View view) {
		view.requestFocus();
		view.postDelayed(
				new Runnable() {										
					public void run() {
						InputMethodManager imm = (InputMethodManager) DueTodayApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
						// HIDE_IMPLICIT_ONLY hides a keyboard opened by an implicit request such
						// as the SHOW_IMPLICIT one in show, but leaves a forced one on screen.
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);										
					}
				}, 200);
	}

}
