/*
 * Shows one of two settings pages for a home-screen widget as a list, choosing the page from
 * fragment arguments. onCreate reads the widget id, an activity result code and the page number,
 * and builds both adapters whatever the page. onCreateView attaches the adapter for the chosen
 * page, and commitSettings saves through that same adapter. The title is set from outside through
 * setTitle, not from the arguments.
 */
package com.meldeno.DueToday.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldeno.DueToday.Adapters.WidgetAppearanceAdapter;
import com.meldeno.DueToday.Adapters.WidgetSettingsAdapter;
import com.meldeno.DueToday.R;

public class WidgetSettingsFragment extends Fragment {

	/**
	 * Page codes compared with the SETTINGS_PAGE argument; any value other than WIDGET_SETTINGS
	 * shows the appearance page.
	 */
	public static final int WIDGET_SETTINGS = 0;
	public static final int WIDGET_APPEARANCE = 1;

	public static final String ACTIVITY_RESULT = "ActivityResult";
	public static final String WIDGET_ID = "WidgetID";
	public static final String SETTINGS_PAGE = "SettingsPage";

	private String _title;
	private int _page;

	private WidgetSettingsAdapter _settings = null;
	private WidgetAppearanceAdapter _appearance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments must be set before the fragment is created. A missing key reads as 0, so an
		// absent page argument selects WIDGET_SETTINGS.
		Bundle data = getArguments();

		int widgetID = data.getInt(WIDGET_ID);
		int activityResult = data.getInt(ACTIVITY_RESULT);

		_page = data.getInt(SETTINGS_PAGE);

		// Both adapters exist from here on, so updateFilter can reach the settings adapter even
		// while the appearance page is shown.
		_settings = new WidgetSettingsAdapter(getActivity(), widgetID, activityResult);
		_appearance = new WidgetAppearanceAdapter(getActivity(), widgetID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.widget_settings_fragment, container, false);
		ListView list = (ListView)v.findViewById(R.id.settingsView);
		if (_page == WIDGET_SETTINGS) {
			list.setAdapter(_settings);
		}
		else {
			// The preview is refreshed before the adapter is attached, so the first draw uses the
			// current values.
			_appearance.updatePreview();
			list.setAdapter(_appearance);
		}
		return v;
	}

	public void setTitle(String title) {
		_title = title;
	}

	/**
	 * Saves only the page this fragment shows; the other adapter's changes are not committed.
	 */
	public void commitSettings() {
		if (_page == WIDGET_SETTINGS) {
			_settings.commitSettings();
		}
		else {
			_appearance.commitSettings();
		}
	}

	public void updateFilter(Intent data) {
		_settings.updateFilter(data);
	}

	public CharSequence getTitle() {
		return _title;
	}

}
