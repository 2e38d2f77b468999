/*
 * Show and hide contract for the soft keyboard, acting on the given view.
 */
package com.meldeno.DueToday.Classes;

import android.view.View;

public interface IKeyboard {
	public void show(View view);
	public void hide(View view);
}
