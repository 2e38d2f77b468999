/*
 * Walks through a four-step tutorial driven by the next button: introduction, a view-switching
 * hint, theme choice, and whether to use the dashboard. _currentStep holds the step, and each
 * click advances it and rewrites the same text, image and pair of radio buttons. The theme step
 * labels the buttons light and dark, and the dashboard step relabels them yes and no. Choices are
 * written to Preferences as soon as a button is checked. Finishing or pressing back marks the
 * tutorial as seen and sets the app flags for reapplying the theme and resetting the stack.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

public class Tutorial extends Activity
{
	private static final int INTRODUCTION = 0;
	private static final int SWITCH 	  = 1;
	private static final int THEME 		  = 2;
	private static final int DASHBOARD 	  = 3;

	private TextView	 _text;
	private ImageView	 _image;
	private View		 _theme;
	private RadioButton  _lightTheme;
	private RadioButton  _darkTheme;

	private int _currentStep;
	
	/**
	 * The last step has no next state, so a click there ends the tutorial instead of advancing.
	 */
	private View.OnClickListener onNext = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(_currentStep)
			{
				case INTRODUCTION:
					_currentStep = SWITCH;
					updateToSwitch();
					break;
					
				case SWITCH:
					_currentStep = THEME;
					updateToTheme();
					break;

				case THEME:
					_currentStep = DASHBOARD;
					updateToDashboard();
					break;
					
				case DASHBOARD:		
					stopTutorial();
					finish();
					break;
			}			
		}
	};

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.tutorial);
		
		findViewById(R.id.next).setOnClickListener(onNext);
		
		_text	   = (TextView) findViewById(R.id.text);
		_image 	   = (ImageView)findViewById(R.id.image);

		_theme	   	 = findViewById(R.id.theme);
		_lightTheme  = (RadioButton) findViewById(R.id.lightTheme);
		_darkTheme   = (RadioButton) findViewById(R.id.darkTheme);
		
		// The introduction step sets no text or image in code, so it shows whatever the layout
		// provides.
		_currentStep = INTRODUCTION;
	}
	
	private void updateToSwitch()
	{
		_image.setImageResource(R.drawable.tutorial2);
		_text.setText(R.string.switchViews);
	}

	private void updateToTheme()
	{
		boolean lightTheme = Preferences.getPreferences(this).get("AppTheme", true);
		
		_text.setText(R.string.SelectTheme);
		_image.setVisibility(View.GONE);
		_theme.setVisibility(View.VISIBLE);
		
		// Each listener unchecks the other button, which keeps the pair exclusive, and saves
		// AppTheme immediately.
		_lightTheme.setOnCheckedChangeListener
		(
			new CompoundButton.OnCheckedChangeListener() 
			{
			     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			     {
			    	 if (isChecked)
			    	 {
			    		 _darkTheme.setChecked(false);
			    		 
						Preferences prefs = Preferences.getPreferences(Tutorial.this);
						prefs.put("AppTheme", true);
						prefs.commit();			    		 
			    	 }
				 }
			}
		);
		
		_darkTheme.setOnCheckedChangeListener
		(
			new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if (isChecked)
					{
						_lightTheme.setChecked(false);
						
						Preferences prefs = Preferences.getPreferences(Tutorial.this);
						prefs.put("AppTheme", false);
						prefs.commit();
					}
				}
			}
		);

		// The listeners are attached first, so setting the current value here also runs them and
		// keeps the buttons and AppTheme in step.
		_lightTheme.setChecked(lightTheme);
		_darkTheme.setChecked (!lightTheme);
		setResult(RESULT_OK);
	}
	
	private void updateToDashboard()
	{
		boolean isDashboard = Preferences.getPreferences(this).get("UseDashboard", false);
		
		_text.setText(R.string.useDashboardTutorial);
		_lightTheme.setText(R.string.yes);
		_darkTheme.setText(R.string.no);
		
		// These listeners replace the theme ones before the buttons are re-checked; otherwise the
		// yes/no answer would also overwrite AppTheme.
		_lightTheme.setOnCheckedChangeListener
		(
			new CompoundButton.OnCheckedChangeListener() 
			{
			     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			     {
			    	 if (isChecked)
			    	 {
			    		 _darkTheme.setChecked(false);
			    		 
						Preferences prefs = Preferences.getPreferences(Tutorial.this);
						
						prefs.put("UseDashboard", true);
						// The dashboard choice also sets the home preference to match: "-1" with
						// the dashboard, "2" without it.
						prefs.put("home", "-1");
						prefs.commit();			    		 
			    	 }
				 }
			}
		);

		_darkTheme.setOnCheckedChangeListener
		(
			new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if (isChecked)
					{
						_lightTheme.setChecked(false);
						
						Preferences prefs = Preferences.getPreferences(Tutorial.this);
						prefs.put("UseDashboard", false);
						prefs.put("home", "2");
						prefs.commit();
					}	
				}
			}
		);

		_lightTheme.setChecked(isDashboard);
		_darkTheme.setChecked (!isDashboard);		
	}
	
	private void stopTutorial()
	{
		// Don't show tutorial again
		Preferences prefs = Preferences.getPreferences(this);
		
		prefs.put("ShowTutorial", false);
		prefs.commit();
		
		// Sets static flags on DueTodayApp after the theme and dashboard choices have been saved.
		DueTodayApp.reapplyTheme = true;
		DueTodayApp.resetStack   = true;
		setResult(RESULT_OK);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back ends the tutorial the same way as the final next click, so the tutorial is not
		// shown again.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			stopTutorial();
			finish();
		}

		return super.onKeyDown(keyCode, event);
    }
	
	public static final void showIntro(Activity activity, int requestCode)
	{
		Preferences prefs = Preferences.getPreferences(activity);
		
		// ShowTutorial defaults to true, so the tutorial appears until stopTutorial clears it.
		// Tablets never see it, and requestCode identifies the result that comes back to the
		// caller.
		boolean showIntro = prefs.get("ShowTutorial", true);
		
		if (!DueTodayApp.isTablet() && showIntro)
		{
			Intent tutorial = new Intent(activity, Tutorial.class);
			activity.startActivityForResult(tutorial, requestCode);
		}
	}
}
