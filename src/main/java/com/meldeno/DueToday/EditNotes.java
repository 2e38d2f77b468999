/*
 * Edits a task's notes on a full-screen screen and hands the text back to the caller. Text passed
 * under `NOTES_VALUE` fills the field. Saving returns `RESULT_OK` with the edited text under the
 * same key; Cancel returns `RESULT_CANCELED`. When the `SaveWithBack` preference is on, Back also
 * saves. The voice button starts speech recognition, and the best match is appended to the notes.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Preferences.Themes;

import java.util.ArrayList;

public class EditNotes extends Activity {
        /**
         * Key used for both the incoming notes extra and the returned result.
         */
        public static final String NOTES_VALUE = "Notes";

	private static final int VOICE_NOTES = 1;

	private EditText _notes;
        public boolean _saveBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras(); 

		_saveBack = Preferences.getPreferences(this).get("SaveWithBack", false);
		super.onCreate(savedInstanceState);

		setTheme(Themes.getFullscreenTheme(this));
		setContentView(R.layout.notes);

		ImageButton voice = (ImageButton)findViewById(R.id.voice);
		Button btnSave = (Button)findViewById(R.id.btnOK);
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		_notes = (EditText)findViewById(R.id.notes);

		if (extras != null) {
			_notes.setText(extras.getString(NOTES_VALUE));
		}

		// Without speech recognition the voice button is hidden, so its listener is never reached.
		if (DueToday.speechAvailable(this) == false) {
			voice.setVisibility(View.GONE);
		}

		voice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks for a single free-form result, so `onActivityResult` needs only the first
				// match.
				Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        			speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        			speech.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.TaskName));
        			speech.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				
				startActivityForResult(speech, VOICE_NOTES);
			}
		    });
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveNotes();
			}
		    });
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		    });
	}
	private void saveNotes() {
        	Intent mIntent = new Intent();
                mIntent.putExtra(NOTES_VALUE, _notes.getText().toString());
                setResult(RESULT_OK, mIntent);
                finish();
	}
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK speech result is used. The match is appended at the end with no separator.
		if (requestCode == VOICE_NOTES && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			if (matches.size() > 0) {
				_notes.append(matches.get(0));
			}
		}
        }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		boolean res = false;

    		// Checking that the repeat count is 0 means a held Back key saves once. Other keys, or
    		// Back with the preference off, get default handling.
    		if (_saveBack == true && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveNotes();
			res = true;
    		} else {
			res = super.onKeyDown(keyCode, event);
		}
    		return res;
	}
}
