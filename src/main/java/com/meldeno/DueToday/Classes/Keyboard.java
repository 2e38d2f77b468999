/*
 * Static entry points that pass each show or hide request to a fresh KeyboardHelper, so no state
 * is kept between calls.
 */
package com.meldeno.DueToday.Classes;

import android.view.View;

public class Keyboard {

	public static void show(View view) {
		IKeyboard helper = new KeyboardHelper();
		helper.show(view);
	}
	
	public static void hide(View view) {
		IKeyboard helper = new KeyboardHelper();
		helper.hide(view);
	}
}
