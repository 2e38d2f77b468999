/*
 * Builds the navigation list for the folder pane: visible built-in folders plus an optional
 * hotlist, each with total and overdue counts, followed, when any exist, by a divider row and the
 * pinned projects with their own counts. The constructor reads preferences and the Database once
 * to fill data, _projects and the two project count arrays; refresh rereads only the folder
 * counts, and setView marks the selected folder. getView chooses between the folder row layout and
 * the divider layout, reusing recycled rows through a Wrapper tag that caches child view lookups.
 * Positions run folders first, then the divider at data.length, then projects from data.length +
 * 1.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Themes;

/**
 * ViewAdapter for the folder list. Shows both views and pinned projects.
 */
public class FolderAdapter extends ViewAdapter
{
  /**
   * Item id reported for the divider row between folders and projects.
   */
  public static final int          INVALID_ID = -1;

  // Content
  private static final int         PROJECT_ID = 100;
  /**
   * Visible folder rows in display order; each entry's id is its index into the folder tables
   * built in the constructor, not its position in this array.
   */
  FolderInfo[]                     data;
  private Activity                 context;
  private Project[]                _projects;
  private int[]                    _projectCount;                    // Number
                                                                      // remaining
                                                                      // in
                                                                      // project
  private int[]                    _projectOverdue;                  // Overdue

  /**
   * FolderInfo id of the highlighted folder; -1 matches no folder.
   */
  private int                      _selected  = -1;                  // Currently
                                                                      // selected
                                                                      // folder id
  private boolean                  _isTablet;
  private Fonts                    _fonts;
  private String[]                 folderNames;

  // Database query codes used to count the items of each folder
  private int[]                    countQuery;

  public FolderAdapter(Activity context)
  {
    Database db = new Database(context);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    _isTablet = DueToday.isTablet(context);
    _fonts = new Fonts(context);

    // Localizable list of all folder names. Corresponding icons are in
    // folderIcons[].
    folderNames = new String[]{context.getString(R.string.FolderAll), context.getString(R.string.FolderInbox),
        context.getString(R.string.FolderToday), context.getString(R.string.FolderWeek),
        context.getString(R.string.FolderNext), context.getString(R.string.FolderFuture),
        context.getString(R.string.FolderSomeday), context.getString(R.string.FolderStarred),
        context.getString(R.string.FolderProjects), context.getString(R.string.FolderContexts),
        context.getString(R.string.Tags), context.getString(R.string.FolderWaiting),
        context.getString(R.string.FolderTeam), context.getString(R.string.Complete)};
    // Index i in folderNames, folderIcons, countQuery, folderPrefIds and folderPrefDefaults
    // describes the same folder, so all five arrays must keep the same order and the same length
    // of 14.
    int[] folderIcons = new int[]{R.drawable.notify_icon, R.drawable.inbox, R.drawable.today, R.drawable.week,
        R.drawable.next, R.drawable.due, R.drawable.someday, R.drawable.star_big_on, R.drawable.projects,
        R.drawable.contexts, R.drawable.tag, R.drawable.waiting, R.drawable.team, R.drawable.completed};
    // Query code passed to the database for each folder
    countQuery = new int[]{1, 2, 3, 14, 6, 7, 10, 8, 4, 5, 13, 11, -1, -1};

    // ID for each folder of its corresponding preference setting in the "view"
    // group
    int[] folderPrefIds = new int[]{1, 2, 3, 10, 4, 5, 11, 9, 6, 7, 14, 12, 13, 8};
    boolean[] folderPrefDefaults = new boolean[]{true, true, true, true, true, true, true, true, true, true, true,
        true, true, true};

    // Get list of settings for which folders are hidden vs. displayed
    boolean[] folderShow = new boolean[folderPrefDefaults.length];
    // Number of rows data must hold; counted first because the array is allocated once at that
    // size.
    int count = 0;
    for (int i = 0, len = folderNames.length; i < len; i++)
    {
      // Preference keys are "view" plus the folder's pref id, so the Week folder at index 3 reads
      // "view10" and defaults to shown.
      folderShow[i] = prefs.getBoolean("view" + Integer.toString(folderPrefIds[i]), folderPrefDefaults[i]);
      // Lite doesn't allow week or starred
      if ((folderIcons[i] == R.drawable.week || folderIcons[i] == android.R.drawable.star_big_on) && DueToday.isLite(context))
        folderShow[i] = false;
      if (folderShow[i])
        count++;
    }

    // Add an entry for hotlist?
    if (prefs.getBoolean("ShowHotList", false) && prefs.getBoolean("SyncHotList", false))
    {
      // The hotlist needs a slot only when both ShowHotList and SyncHotList are true; the same
      // test below decides whether it is inserted.
      count++;
    }

    // Example: with all 14 folders shown and the hotlist enabled, count is 15 and data holds 15
    // entries.
    data = new FolderInfo[count];
    this.context = context;
    // count is reused as the next free index while filling data.
    count = 0;
    // Add enabled folders to the list
    for (int i = 0, len = folderNames.length; i < len; i++)
    {
      if (folderShow[i])
      {
        data[count] = new FolderInfo();
        data[count].name = folderNames[i];
        data[count].icon = folderIcons[i];
        // The folder's table index becomes its id; refresh and setView rely on it to find the
        // query code and the selection.
        data[count].id = i;
        data[count].count = data[count].overdue = 0;
        data[count].count = db.getCount(countQuery[i]);
        data[count].overdue = db.getOverdueCount(countQuery[i]);
        count++;
      }

      // Add hotlist after the first folder
      if (i == 0 && prefs.getBoolean("ShowHotList", false) && prefs.getBoolean("SyncHotList", false))
      {
        // The hotlist is inserted right after index 0 is handled, whether or not the first folder
        // is shown, so it comes first when that folder is hidden.
        data[count] = new FolderInfo();
        data[count].name = context.getString(R.string.Hotlist);
        data[count].icon = R.drawable.hotlist;
        // Fixed id outside the 0 to 13 folder range; refresh checks it to use query code 101
        // instead of countQuery.
        data[count].id = 10000001;
        data[count].count = db.getCount(101);
        data[count].overdue = db.getOverdueCount(101);
        count++;
      }
    }

    // Retrieve pinned projects
    _projects = db.loadPinned();
    // Project counts live in arrays parallel to _projects and are read only here, so refresh does
    // not update them.
    _projectCount = new int[_projects.length];
    _projectOverdue = new int[_projects.length];

    for (int i = 0, len = _projects.length; i < len; i++)
    {
      _projectCount[i] = db.getProjectCount(_projects[i].getId());
      _projectOverdue[i] = db.getProjectOverdueCount(_projects[i].getId());
    }

    // Set text for list title
    TextView header = (TextView)context.findViewById(R.id.header);
    // The header is looked up in the hosting activity, so that activity's layout must contain
    // R.id.header before the adapter is constructed.
    header.setText("Lists");

    db.close();
  }

  // Reread the counts of items (overdue and total) from the database
  public void refresh()
  {
    // A database is opened for each refresh and closed after the loop.
    Database db = new Database(context);

    for (int i = 0, len = data.length; i < len; i++)
    {
      if (data[i].id != 10000001)
      {
        // data[i].id is a folder table index, so it selects that folder's query code from
        // countQuery.
        data[i].count = db.getCount(countQuery[data[i].id]);
        data[i].overdue = db.getOverdueCount(countQuery[data[i].id]);
      }
      else
      {
        data[i].count = db.getCount(101);
        data[i].overdue = db.getOverdueCount(101);
      }
    }

    notifyDataSetInvalidated();
    db.close();
  }

  // Set the currently active view by index into folders
  public void setView(int id)
  {
    // Redraws only when the selection actually changes.
    if (id != _selected)
    {
      _selected = id;
      notifyDataSetInvalidated();
    }
  }

  // Get the current view
  public int getSelectedView()
  {
    return _selected;
  }

  @Override
  public int getCount()
  {
    // Folders plus projects plus one divider row when any projects exist; 12 folders and 3 pinned
    // projects give 16 rows, while 12 folders and none give 12.
    int size = data.length + _projects.length;
    if (_projects.length > 0)
      size++;
    return size;
  }

  @Override
  public Object getItem(int position)
  {
    // Folder rows return the folder id boxed as an Integer; the divider and project rows return
    // null.
    return position < data.length ? data[position].id : null;
  }

  @Override
  public long getItemId(int position)
  {
    // Folder rows report the folder id, the divider INVALID_ID, and a project row below position
    // 100 its project id plus PROJECT_ID; with 12 folders, position 13 is project index 0, and a
    // project id of 5 is reported as 105.
    return position < data.length ? data[position].id : position == data.length ? INVALID_ID : position >= PROJECT_ID ? position
        - PROJECT_ID : _projects[position - data.length - 1].getId() + PROJECT_ID;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    boolean newItem = false;
    View row = convertView;

    // Create a new view
    if (row == null)
      newItem = true;

    // View exists; check if it is for the right type of item (folder vs
    // project divider)
    // to show the right layout
    if (row != null)
    {
      // A recycled row's Wrapper reveals its layout: the divider layout has no R.id.icon, so a
      // null icon means a divider row.
      Wrapper w = (Wrapper)row.getTag();
      // A recycled row with the wrong layout for this position is dropped and a new one inflated.
      if (position != data.length && w.getIcon() == null)
        newItem = true;
      else if (position == data.length && w.getIcon() != null)
        newItem = true;
    }

    Wrapper wrapper = null;

    if (newItem)
    {
      LayoutInflater inflater = context.getLayoutInflater();
      // Show layout for folder
      if (position != data.length)
      {
        row = inflater.inflate(R.layout.main_item, null);
      }
      else
      // Show a divider for project list
      {
        row = inflater.inflate(R.layout.centered_item2, null);
      }

      wrapper = new Wrapper(row);
      row.setTag(wrapper);

      // Adjust text size of folder items
      if (position != data.length)
      {
        // Font sizes and text colour are applied only when a folder row is inflated, since
        // recycled rows keep them.
        _fonts.adjustSize(0, wrapper.getName());
        _fonts.adjustSize(1, wrapper.getCount());
        _fonts.adjustSize(1, wrapper.getOverdue());

        // Text color
        if (_isTablet)
          wrapper.getName().setTextColor(Themes.getFolderColor(context));
        else
          wrapper.getName().setTextColor(Themes.getTextColor1(context));
      }
    }
    else
    {
      wrapper = (Wrapper)row.getTag();
    }

    if (position < data.length)
    {
      if (data[position].icon != -1)
        wrapper.getIcon().setImageResource(data[position].icon);
      wrapper.getName().setText(data[position].name);
      wrapper.getCount().setText(Integer.toString(data[position].count));
      wrapper.getOverdue().setText(Integer.toString(data[position].overdue));

      // A zero count hides its badge instead of showing 0.
      if (data[position].count == 0)
        wrapper.getCount().setVisibility(View.GONE);
      else
        wrapper.getCount().setVisibility(View.VISIBLE);

      if (data[position].overdue == 0)
        wrapper.getOverdue().setVisibility(View.GONE);
      else
        wrapper.getOverdue().setVisibility(View.VISIBLE);

      // Use different background if both counters are showing
      if (data[position].overdue != 0 && data[position].count != 0)
      {
        // When both badges are visible side by side they use the paired backgrounds; otherwise
        // each gets its single background.
        wrapper.getCount().setBackgroundResource(R.drawable.count2);
        wrapper.getOverdue().setBackgroundResource(R.drawable.counter_overdue2);
      }
      else
      {
        wrapper.getCount().setBackgroundResource(R.drawable.count);
        wrapper.getOverdue().setBackgroundResource(R.drawable.count_overdue);
      }
    }
    else if (position > data.length)
    {
      // Position minus the folder rows minus the divider; with 12 folders, position 13 maps to
      // project 0.
      int prjPos = position - data.length - 1;
      wrapper.getName().setText(_projects[prjPos].getName());

      // Set icon
      if (_projects[prjPos].getStatus() == 0)
        wrapper.getIcon().setImageResource(R.drawable.projects);
      else
        // Show different icon for on-hold project
        wrapper.getIcon().setImageResource(R.drawable.projecthold);

      // Unlike folder rows, the count text is set only when it is non-zero, since a hidden badge
      // needs no text.
      if (_projectCount[prjPos] == 0)
        wrapper.getCount().setVisibility(View.GONE);
      else
      {
        wrapper.getCount().setVisibility(View.VISIBLE);
        wrapper.getCount().setText(Integer.toString(_projectCount[prjPos]));
      }

      if (_projectOverdue[prjPos] == 0)
        wrapper.getOverdue().setVisibility(View.GONE);
      else
      {
        wrapper.getOverdue().setVisibility(View.VISIBLE);
        wrapper.getOverdue().setText(Integer.toString(_projectOverdue[prjPos]));
      }

      if (_projectCount[prjPos] != 0 && _projectOverdue[prjPos] != 0)
      {
        wrapper.getCount().setBackgroundResource(R.drawable.count2);
        wrapper.getOverdue().setBackgroundResource(R.drawable.counter_overdue2);
      }
      else
      {
        wrapper.getCount().setBackgroundResource(R.drawable.count);
        wrapper.getOverdue().setBackgroundResource(R.drawable.count_overdue);
      }
    }

    // Only folder rows can be highlighted; project and divider rows always get the theme's normal
    // background, which differs between tablet and phone.
    if (position < data.length && data[position].id == _selected)
      row.setBackgroundResource(R.drawable.tab_select);
    else
      if (!_isTablet)
        row.setBackgroundResource(Themes.getListItemSel(context));
      else
        row.setBackgroundResource(Themes.getFolderSel(context));
    return (row);
  }

  // Store identifier, name, counts (remaining and overdue) and icon (folder) of
  // each folder
  private class FolderInfo
  {
    /**
     * Index into the folder tables, or 10000001 for the hotlist.
     */
    public int id;
    public String name;
    public int count;
    public int overdue;
    public int icon;
  }

  // Class to provide fast access to views used in multiple folders
  // (reduce the number of findViewById calls)
  private class Wrapper
  {
    /**
     * Inflated row whose children are looked up on first use and then cached.
     */
    private View base;
    private ImageView icon = null;
    private TextView name = null;
    private TextView count = null;
    private TextView overdue = null;

    Wrapper(View base)
    {
      this.base = base;
    }

    public ImageView getIcon()
    {
      // On the divider layout the lookup returns null and is repeated on each call, and getView
      // relies on that null to tell the layouts apart.
      if (icon == null)
      {
        icon = (ImageView)(base.findViewById(R.id.icon));
      }
      return icon;
    }

    public TextView getName()
    {
      if (name == null)
      {
        name = (TextView)(base.findViewById(R.id.subject));
      }
      return name;
    }

    public TextView getCount()
    {
      if (count == null)
      {
        count = (TextView)base.findViewById(R.id.count);
      }
      return count;
    }

    public TextView getOverdue()
    {
      if (overdue == null)
      {
        overdue = (TextView)base.findViewById(R.id.overdue);
      }
      return overdue;
    }
  }
}
