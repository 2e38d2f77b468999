/*
 * Lists saved filters from a FilterList loaded at creation, lets the user delete any of them after
 * a confirmation, and saves a new named filter when the launching intent carries a serialized
 * filter under the "Filter" extra. The Save button opens a name prompt, and the prompt's Save
 * button parses the extra, applies the typed name, appends the filter to the list and persists it.
 * Both the add and delete paths write the whole list back with save and then notify the adapter,
 * so the ListView redraws from the same FilterList.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Themes;

/**
 * Show saved filters. Allows to delete filter. Allows to save a filter from the
 * filter settings screen.
 */
public class FilterManagerDlg extends Activity {
  /**
   * Enabled only when the launching intent carries a filter to save.
   */
  private Button _save;
  private FilterList _list;
  private FilterListAdapter _adapter;
  /**
   * Name field of the current prompt; set in promptForName and read by onSaveFilter, so the prompt
   * must be shown before the save callback runs.
   */
  private EditText _text;
  /**
   * Extra key for the serialized filter; onCreate and onSaveFilter use the same key as a literal
   * string.
   */
  public static final String FILTER = "Filter";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.filter_manage);
    _list = new FilterList(this);

    // "Save" should be enabled if we have the Filter extra.
    _save = (Button)findViewById(R.id.save);
    // Without the extra there is nothing to save, so the button is disabled and the prompt that
    // leads to onSaveFilter, which reads the extra without checking, cannot be opened from it.
    _save.setEnabled(getIntent().hasExtra("Filter"));
    _save.setOnClickListener(onSave);
    _adapter = new FilterListAdapter();
    
    ListView list = (ListView)findViewById(R.id.filterList);
    list.setAdapter(_adapter);
    list.setBackgroundColor(Themes.getActivityBk(this));
  }

  /**
   * Bring up a prompt to get a filter name from the user.
   */
  private void promptForName()
  {
      AlertDialog.Builder bld = new AlertDialog.Builder(this);
      // A fresh EditText for each prompt replaces the previous one in _text, so the callback reads
      // the name from the dialog currently on screen.
      _text = new EditText(this);
      _text.setHint(R.string.FilterName);
      bld.setTitle(R.string.SaveFilter);
      bld.setView(_text);
      bld.setPositiveButton(R.string.Save,onSaveFilter);
      bld.setNegativeButton(R.string.Cancel, null);
      bld.create().show();  
  }
 
  /**
   * Delete a filter from the saved list.
   * @param position index of the filter in the list
   */
  private void deleteFilter(int position)
  {
    // Remove, then persist, then notify: the adapter reads _list directly, so the view only
    // reflects the change after notifyDataSetChanged.
    _list.remove(position);
    _list.save(this);
    _adapter.notifyDataSetChanged();  
  }

  private View.OnClickListener onSave = new View.OnClickListener()
  {
    public void onClick(View button)
    {
      promptForName();
    }
  };

  private View.OnClickListener onDelete = new View.OnClickListener()
  {
    public void onClick(View button)
    {
      // The row position was stored on the delete icon by getView; it is final so the confirmation
      // callback can capture it.
      final Integer position = (Integer)button.getTag();
      AlertDialog.Builder bld = new AlertDialog.Builder(FilterManagerDlg.this);
      bld.setMessage(R.string.ConfirmDeleteFilter);
      bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface arg0, int arg1)
        {
          deleteFilter(position);
        }
      });
      bld.setNegativeButton(R.string.no, null);
      bld.create().show();
    }
  };

  private DialogInterface.OnClickListener onSaveFilter = new DialogInterface.OnClickListener()
  {
    public void onClick(DialogInterface dlg, int which)

    {
      Filter filter = new Filter(1);
      // The extra string is parsed into the new Filter, and the typed name is then set on it; an
      // empty field is not rejected.
      filter.fromString(FilterManagerDlg.this,getIntent().getExtras().getString("Filter"));
      filter.setName(_text.getText().toString());
      _list.add(filter);
      _list.save(FilterManagerDlg.this);
      _adapter.notifyDataSetChanged();
    }
  };

  private class FilterListAdapter extends BaseAdapter
  {
    public int getCount()
    {
      return _list.size();
    }

    public Object getItem(int position)
    {
      return _list.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(final int position, View view, ViewGroup arg2)
    {
       if (view == null)
       {
         view = getLayoutInflater().inflate(R.layout.filter_manage_item,null);
       }

       TextView text = (TextView)view.findViewById(R.id.subject);
       ImageView delete = (ImageView)view.findViewById(R.id.delete);
       text.setText(_list.get(position).getName());
       // The tag carries this row's position to onDelete; it is reset on each bind because
       // recycled rows move between positions.
       delete.setTag(position);
       delete.setOnClickListener(onDelete);
       view.setBackgroundResource(Themes.getListItemSel(FilterManagerDlg.this));
       
       text.setTextColor(Themes.getTextColor1(FilterManagerDlg.this));
       return view;
    }
  }
}
