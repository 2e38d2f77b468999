/*
 * Opens ProjectEdit without extras, so it starts on a blank new project, and then closes itself.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ProjectEditStub extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, ProjectEdit.class);
		startActivity(intent);
		finish();
	}
}
