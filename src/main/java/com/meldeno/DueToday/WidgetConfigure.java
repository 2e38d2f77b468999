/*
 * Configures one home-screen widget. onCreate takes the widget id from the launching intent, loads
 * that widget's saved settings from Preferences under keys ending in the id, and fills the
 * spinner, buttons and checkboxes. The sort and filter buttons open a SortingDialog and a
 * FilterDialog activity, whose results change the working fields _sortFirst to _sortCustom and
 * _Filter. Save writes every setting back under the same keys, redraws the widget and returns
 * RESULT_OK with the id. Cancel returns RESULT_CANCELED. Nothing is saved until Save is pressed.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.meldeno.DueToday.Preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The widget configuration activity
 *
 */
public class WidgetConfigure extends Activity
{
    /**
     * Request code for the FilterDialog activity; onActivityResult only acts on results that carry
     * this code.
     */
    private static final int FILTERED = 10;
    /**
     * A null _Filter means the widget has no filter, and then _sFilter is the empty string; when a
     * filter exists, _sFilter is its toString form.
     */
    private Filter _Filter = null;
    private String _sFilter;
    private Button _filter;
    private Button _sorting;
    private Spinner _group;
    private CheckBox _scroll;
    private CheckBox _whiteWidget;
    private CheckBox _dueWidget;
    private CheckBox _openView;
    private CheckBox _hideBkgnd;
    private CheckBox _listName;
    private int _view;
    private int _id;
    private boolean _due;
    /**
     * These three values are indexes into R.array.sortArray; getSortString turns them into names
     * for the sorting button.
     */
    private int _sortFirst;
    private int _sortSecond;
    private int _sortThird;
    private boolean _sortGroups;
    private boolean _sortCustom;
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Preferences prefs = Preferences.getPreferences(this);
        
        // Init the activity
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configure);

        // Find the widget id from the intent
        Bundle extras = getIntent().getExtras();
        // The id is the suffix of every preference key, so settings are kept per widget; for id 7
        // the view is read from "WidgetView7".
        _id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        String id = Integer.toString(_id);

        // Get the saved widget info
        _view = prefs.get("WidgetView" + id, 2);
        // Each default applies to a widget with nothing saved yet: view 2, no filter, and sort
        // order 0, 1, 2.
        _sFilter = prefs.get("WidgetFilter" + id, "");
        _sortFirst = prefs.get("WidgetSort_First" + id, 0);
        _sortSecond = prefs.get("WidgetSort_Second" + id, 1);
        _sortThird = prefs.get("WidgetSort_Third" + id, 2);
        _sortGroups = prefs.get("WidgetSort_Groups" + id, true);
        _sortCustom = prefs.get("WidgetSort_Custom" + id, false);
        // The color is stored as an int, 1 for white; any other stored value gives a non-white
        // widget.
        boolean white = prefs.get("WidgetColor" + id, 0) == 1;
        _due = prefs.get("WidgetDue" + id, true);
        boolean scroll = prefs.get("WidgetScroll" + id, false);
        boolean opView = prefs.get("WidgetOpenView" + id, true);
        boolean hideBkgnd = prefs.get("WidgetBackground" + id, false);
        boolean listName = prefs.get("WidgetShowName" + id, false);
        // A non-empty saved string is rebuilt into a Filter object so the dialog and Save can work
        // with it; the constructor argument 1 is passed through unchanged.
        if (_sFilter.length() > 0)
        {
            _Filter = new Filter(1);
            _Filter.fromString(this, _sFilter);
        }
        else
            _Filter = null;
        
        // Get whether this is a new widget (no view saved yet)
        boolean isNew = prefs.get("WidgetView" + id, 1000) != _view;
        
        // Set the Save button
        Button button = (Button) findViewById(R.id.save);
        // Save copies the current control states into the fields and preferences, then refreshes
        // the widget and closes the activity.
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final Context cxt = WidgetConfigure.this;
                Intent resultValue;

                // Get the shared preferences
                Preferences prefs = Preferences.getPreferences(cxt);
                String id = Integer.toString(_id);
                
                // Get the current info
                _view = _group.getSelectedItemPosition();
                // The filter is serialized again at save time, so changes made in FilterDialog are
                // captured; no filter is saved as "".
                if (_Filter == null)
                    _sFilter = "";
                else
                    _sFilter = _Filter.toString(WidgetConfigure.this);
                boolean scroll = _scroll.isChecked();
                boolean hideBkgnd = _hideBkgnd.isChecked();
                boolean white = _whiteWidget.isChecked();
                _due = _dueWidget.isChecked();
                boolean opView = _openView.isChecked();
                boolean listName = _listName.isChecked();
                
                // Save the preferences
                prefs.put("WidgetView" + id, _view);
                prefs.put("WidgetFilter" + id, _sFilter);
                prefs.put("WidgetScroll" + id, scroll);
                prefs.put("WidgetSort_First" + id, _sortFirst);
                prefs.put("WidgetSort_Second" + id, _sortSecond);
                prefs.put("WidgetSort_Third" + id, _sortThird);
                prefs.put("WidgetSort_Groups" + id, _sortGroups);
                prefs.put("WidgetSort_Custom" + id, _sortCustom);
                prefs.put("WidgetColor" + id, white ? 1 : 0);
                prefs.put("WidgetDue" + id, _due);
                prefs.put("WidgetOpenView" + id, opView);
                prefs.put("WidgetBackground" + id, hideBkgnd);
                prefs.put("WidgetShowName" + id, listName);
                // The commit comes after all the puts and before the widget is redrawn below.
                prefs.commit();
                
                // Make the new widget display
                AppWidgetManager am = AppWidgetManager.getInstance(cxt);
                Database db = new Database(WidgetConfigure.this);
                // The widget is drawn right away from a new Database; -1 is passed through
                // unchanged.
                Widget.updateWidget(am, _id, -1, db);
                
                // Notify the widget to update if we should scroll
                if (scroll)
                    cxt.getContentResolver().notifyChange(
                                TaskProvider.CONTENT_URI, null);
                // The database is closed only after both the redraw and the scroll notification
                // have used it.
                db.close();

                // Make the widget update display
                resultValue = new Intent();
                // AppWidgetManager expects a configuration activity to return the widget id with
                // RESULT_OK before the widget is placed.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _id);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
        
        // Set the cancel button
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // For a new widget, RESULT_CANCELED tells the host not to add it, and no settings
                // are written.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        // Init the select views spinner
        _group = (Spinner) findViewById(R.id.view);
        // Each row is a map whose "text" key holds a view's label; the adapter binds that key to
        // R.id.item in spinner_item.
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        int length = Widget.VIEWS.length;
        for (int i = 0; i < length; i++)
        {
            HashMap<String, String> item;
            item = new HashMap<String, String>();
            item.put("text", getString(Widget.VIEWS[i]));
            items.add(item);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, items,
                    R.layout.spinner_item,
                    new String[] {"text"}, 
                    new int[] {R.id.item});
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        _group.setAdapter(adapter);
        // This preselects the saved view, which is 2 for a new widget.
        _group.setSelection(_view);

        // Init the filter button
        _filter = (Button) findViewById(R.id.filter);
        // The button text shows whether a filter is set; onActivityResult keeps it current later.
        if (_sFilter.length() > 0)
            _filter.setText(R.string.WidgetFiltered);
        _filter.setOnClickListener(onFilter);

        // Init the sorting button
        _sorting = (Button) findViewById(R.id.sorting);
        _sorting.setText(getSortString());
        _sorting.setOnClickListener(onSetSort);

        
        // Set the scrolling checkbox
        _scroll = (CheckBox) findViewById(R.id.scroll);
        // The box is hidden further down unless the widget is new and the SDK is below Honeycomb.
        // The widget counts as new only when "WidgetView" is absent: then one read returns the
        // default 2 and a second read returns 1000, so they differ.
        _scroll.setChecked(scroll);
        _scroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked)
            {
                // Each time the box is checked, a warning with a single done button is shown; the
                // box stays checked.
                if (isChecked)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                WidgetConfigure.this);
                    builder.setMessage(R.string.ScrollDesc);
                    builder.setTitle(R.string.Warning);
                    builder.setPositiveButton(R.string.done, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Set the hide checkbox
        _hideBkgnd = (CheckBox) findViewById(R.id.hideBkgnd);
        // The saved state is set before the listener is attached, so the listener does not fire
        // here while _whiteWidget is still null.
        _hideBkgnd.setChecked(hideBkgnd);
        _hideBkgnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked)
            {
                // A hidden background makes the white-color choice irrelevant, so that box is
                // disabled, though its value is still saved.
                _whiteWidget.setEnabled(!isChecked);
            }
        });
        
        // Set the color checkbox
        _whiteWidget = (CheckBox) findViewById(R.id.color);
        _whiteWidget.setChecked(white);
        // The starting enabled state matches what the hide-background listener would set.
        _whiteWidget.setEnabled(!hideBkgnd);
        
        // Set the due checkbox
        _dueWidget = (CheckBox) findViewById(R.id.due);
        _dueWidget.setChecked(_due);

        // Set the open view checkbox
        _openView = (CheckBox) findViewById(R.id.openView);
        _openView.setChecked(opView);
        
        // Init the item scrolling checkbox
        if (!isNew || Integer.parseInt(Build.VERSION.SDK) >=
                    Build.VERSION_CODES.HONEYCOMB)
            _scroll.setVisibility(View.GONE);
        
        // Set the list name checkbox
        _listName = (CheckBox) findViewById(R.id.listName);
        _listName.setChecked(listName);
    }
    
    /**
     * The three sort fields are joined as names in order; indexes 0, 1, 2 give the first three
     * entries of sortArray, separated by ", ".
     */
    private String getSortString()
    {
        String[] sortingNames = getResources().getStringArray(R.array.sortArray);
        return sortingNames[_sortFirst] + ", " + sortingNames[_sortSecond] +
                    ", " + sortingNames[_sortThird];
    }

    private View.OnClickListener onSetSort = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The dialog opens with the current sort settings and reports changes through
            // onSortChange; the true flag is passed through unchanged.
            SortingDialog d = new SortingDialog(WidgetConfigure.this,
                    onSortChange, true);
            d.setSorting(_sortFirst, _sortSecond, _sortThird,
                        _sortGroups, _sortCustom);
            d.show();
        }
    };
    
    private SortingDialog.OnSortSelected onSortChange = new SortingDialog.OnSortSelected()
    {
        public void onSortSelected(int first, int second, int third,
                     boolean groups, boolean custom)
        {
            // Only the fields and the button label change here; the new order is written to
            // preferences only when Save is pressed.
            _sortFirst = first;
            _sortSecond = second;
            _sortThird = third;
            _sortGroups = groups;
            _sortCustom = custom;
            _sorting.setText(getSortString());
        }
    };
    
    // Show the filter dialog
    private View.OnClickListener onFilter = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Show the filter select dialog
            Intent i = new Intent(WidgetConfigure.this, FilterDialog.class);
            // If a filter exists, it is passed along so the dialog opens with it.
            if (_Filter != null)
                i.putExtra("Filter", _Filter);
            startActivityForResult(i, FILTERED);
        }
    };
    
    // The subactivity returned
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Update the filter if necessary
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
            case FILTERED:
                // Returned from the Filter dialog
                _Filter = data.getParcelableExtra("Filter");
                // A returned filter with zero entries is treated as no filter, so Save stores ""
                // rather than an empty filter string.
                if (_Filter != null && _Filter.getCount() == 0)
                    _Filter = null;
                if (_Filter != null)
                    _filter.setText(R.string.WidgetFiltered);
                else
                    _filter.setText(R.string.SetFilter);
                break;
            }
        }
        // The base class receives every result after the filter case has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
