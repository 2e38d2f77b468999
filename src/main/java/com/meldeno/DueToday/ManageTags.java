/*
 * Shows all tags in a TagAdapter list, with a button to add a tag, a button that toggles the
 * adapter's edit mode, and row taps that edit a tag. Adding and editing both go through editTag,
 * which fills a name prompt from a new or fetched Tag held in _tag and, on Save, writes it back
 * and refreshes the adapter. While edit mode is on the new button is disabled, and row taps are
 * ignored because they check that button's enabled state.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

public class ManageTags extends Activity {
  private TagAdapter _adapter;
  private ListView _lvwItems;
  /**
   * Tag being edited by the open prompt; shared between editTag and its Save callback.
   */
  private Tag _tag;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tag_manage);

    _adapter = new TagAdapter(this, -2);
    _lvwItems = (ListView)findViewById(R.id.lvwItems);
    _lvwItems.setAdapter(_adapter);
    ((ImageButton)findViewById(R.id.btnNew)).setOnClickListener(onNew);
    ((ImageButton)findViewById(R.id.btnEdit)).setOnClickListener(onEdit);

    _lvwItems.setOnItemClickListener(onItemClick);
  }

  private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position,
        long id) {
      // The new button's enabled state doubles as the not-in-edit-mode flag maintained by onEdit.
      if (((ImageButton)findViewById(R.id.btnNew)).isEnabled())
        editTag((int)id);
    }

  };

  private View.OnClickListener onNew = new View.OnClickListener() {
    public void onClick(View view) {
      // Prompt for a new tag
      editTag(-1);
    }
  };

  private View.OnClickListener onEdit = new View.OnClickListener() {
    public void onClick(View view) {
      ImageButton btn = (ImageButton)findViewById(R.id.btnNew);

      // toggleEditMode returns whether edit mode is on after the toggle.
      if (_adapter.toggleEditMode(_lvwItems)) {
        // Change UI while editing
        btn.setEnabled(false);
        btn.setImageResource(R.drawable.disabled_new_item);
      }
      else {
        // Revert UI
        btn.setEnabled(true);
        btn.setImageResource(R.drawable.new_item);
      }
    }
  };

  private void editTag(int id) {
    AlertDialog.Builder bld = new AlertDialog.Builder(this);
    final EditText text = new EditText(this);
    Database db = new Database(this);
    bld.setTitle(R.string.TagTitle);
    bld.setView(text);
    // -1 means a new Tag; any other id is loaded from the database, which is closed once the name
    // has been copied into the field.
    if (id == -1)
      _tag = new Tag();
    else
      _tag = db.fetchTag(id);
    text.setHint(R.string.TagName);
    text.setText(_tag.getName());
    db.close();

    bld.setPositiveButton(R.string.Save,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            Database db = new Database(ManageTags.this);
            // The name is taken from the field at click time; Cancel leaves _tag and the database
            // unchanged because only this callback writes them.
            _tag.setName(text.getText().toString());
            db.saveTag(_tag);
            db.close();
            _adapter.refresh();
          }
        });
    bld.setNegativeButton(R.string.Cancel, null);
    AlertDialog dlg = bld.create();
    dlg.show();
  }

}
