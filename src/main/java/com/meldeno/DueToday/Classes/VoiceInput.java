/*
 * Offers speech input through whatever activity handles RecognizerIntent.ACTION_RECOGNIZE_SPEECH.
 * supportsVoice checks that such an activity exists, startRecgonition launches it for a result,
 * and getResult takes the text out of the intent that comes back. Checking supportsVoice first
 * avoids the ActivityNotFoundException that starting with no handler would raise.
 */
package com.meldeno.DueToday.Classes;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

/**
 * Speech input through whatever activity answers RecognizerIntent.ACTION_RECOGNIZE_SPEECH.
 */
public class VoiceInput {

	public static boolean supportsVoice(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// A null list is treated the same as an empty one.
		return activities != null && activities.size() != 0;
	}

	public static void startRecgonition(Activity activity, String prompt, int requestCode) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		// Only one result is asked for, and getResult reads just the first.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		// The answer arrives in the activity's onActivityResult under requestCode, and its data
		// intent is what getResult reads.
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Returns the first recognised text; throws when the result holds none.
	 */
	public static String getResult(Intent data) throws EVoiceInputError {
		if (data == null)
			throw new EVoiceInputError(EVoiceInputError.NO_RESULT);

		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// Any of a null list, an empty list or a null first entry counts as no result.
		if (matches == null || matches.size() == 0 || matches.get(0) == null)
			throw new EVoiceInputError(EVoiceInputError.NO_RESULT);

		return matches.get(0);
	}

	public static class EVoiceInputError extends Exception {
		private static final long serialVersionUID = 1L;

		public final static String NO_RESULT = "No speech recognised";

		EVoiceInputError(String error) {
			super(error);
		}
	}
}
