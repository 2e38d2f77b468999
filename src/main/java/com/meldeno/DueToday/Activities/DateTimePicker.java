/*
 * An activity with no members that adds nothing to Activity.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;

public class DateTimePicker extends Activity
{
}
