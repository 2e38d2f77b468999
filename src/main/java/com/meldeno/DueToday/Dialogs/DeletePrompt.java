/*
 * Shows a yes/no confirmation before deleting an item.
 */
package com.meldeno.DueToday.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.R;

public class DeletePrompt {
	public static void show(Activity act, DialogInterface.OnClickListener yes, final DialogInterface.OnClickListener no) {
		AlertDialog.Builder confirm = new AlertDialog.Builder(act);
		TextView text = new TextView(act);
		int pad = (int)DueTodayApp.scale(8);

		confirm.setMessage(R.string.ConfirmDeleteItem);
		confirm.setNegativeButton(R.string.no, no);
		confirm.setPositiveButton(R.string.yes, yes);
		// Cancelling, for example with Back, calls the "no" listener as if the negative button
		// were pressed, so callers handle a single decline path; a null "no" makes cancel do
		// nothing.
		confirm.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(no != null) {
					no.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
				}				
			}
		});
		confirm.create().show();
	}
}
