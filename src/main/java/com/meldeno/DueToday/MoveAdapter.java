/*
 * Builds a flat list of move targets in one pass at construction: optional folder names, then
 * every project in depth-first tree order with its nesting level, then contexts not marked
 * deleted. Items are kept in one list of mixed types (String, ProjectTree, Context), and getItem,
 * getItemId and getView branch on the runtime type. The database is open only during construction;
 * getView indents project rows by level times the width of the layout's default icon.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the move to list. This lists the folders (optionally), all
 * projects as an indented tree, and the contexts.
 */
public class MoveAdapter extends BaseAdapter

{
  /**
   * Positions of the folder rows when folders are added, matching the order of FOLDERS and ICONS.
   */
  public static final int INBOX = 0;
  public static final int NEXT = 1;
  public static final int FUTURE = 2;
  public static final int SOMEDAY = 3;
  public static final int STARRED = 4;
  public static final int WAITING = 5;


  /**
   * Folder names and icons are parallel arrays indexed by row position, so both must keep the same
   * order.
   */
  static private final int[] FOLDERS =
    {R.string.FolderInbox, R.string.FolderNext, R.string.FolderFuture, R.string.FolderSomeday, R.string.FolderStarred,
     R.string.FolderWaiting};

  static private final int[] ICONS =
    {R.drawable.inbox, R.drawable.next, R.drawable.due, R.drawable.someday, R.drawable.star_big_on, R.drawable.waiting};
  private Activity _cxt;
  private Database _db;
  private ArrayList<ProjectTree> _projects;
  private ArrayList<Object> _items;
  /**
   * Measured once from the first bound row's default icon and used as the indent step.
   */
  private int _width;  // Icon width

  /**
   * Pairs a project with its depth, 0 for top-level projects.
   */
  private class ProjectTree
  {
    Project p;
    public int level;  // Level of indenting
  }


  public MoveAdapter(Activity cxt, boolean addFolders)
  {
    _cxt = cxt;
    _db = new Database(cxt);
    _width = 0;
    _items = new ArrayList<Object>();
    // When folders are omitted, projects start at position 0.
    if (addFolders)
      addFolders();
    addProjects(-1, 0);
    addContexts();
    _db.close();
  }


  private void addFolders()
  {
    for (int i = 0, len = FOLDERS.length; i < len; i++)
    {
      _items.add(_cxt.getString(FOLDERS[i]));
    }
  }

  // Create a tree of all projects
  private void addProjects(int parent, int level)
  {
    // Load all the projects into an ordered list
    if (parent == -1) _projects = new ArrayList<ProjectTree>();
    // Each project is added before its children are fetched recursively, so children follow their
    // parent; A with child B and top-level C gives A at level 0, B at 1, C at 0.
    ArrayList<Project> projects = _db.fetchProjectsInOrder(parent);

    for (int i = 0, len = projects.size(); i < len; i++)
    {
      ProjectTree item = new ProjectTree();
      item.p = projects.get(i);
      item.level = level;
      _projects.add(item);
      addProjects(item.p.getId(), level + 1);
    }
    // Only the outermost call appends the finished tree to _items, after all recursion has
    // returned.
    if (parent == -1) _items.addAll(_projects);
  }

  // Create a list of all contexts
  private void addContexts()
  {
    ArrayList<Context> contexts = _db.fetchContexts("deleted=0");

    for (int i = 0, len = contexts.size(); i < len; i++)
    {
      _items.add(contexts.get(i));
    }
  }


  @Override
  public int getCount()
  {
    return _items.size();
  }


  @Override
  public Object getItem(int position)
  {
    Object o = _items.get(position);
    // Project rows are unwrapped so callers get the Project itself.
    return (o instanceof ProjectTree) ? ((ProjectTree)o).p : o;
  }


  @Override
  public long getItemId(int position)
  {
    // Folder rows report their position, project rows the project id and context rows the context
    // id.
    return _items.get(position) instanceof String ? position : _items.get(position) instanceof ProjectTree ?
        ((ProjectTree)_items.get(position)).p.getId() : ((com.meldeno.DueToday.Context)_items.get(position)).getId();
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    Object obj = _items.get(position);
    if (convertView == null)
      convertView = _cxt.getLayoutInflater().inflate(R.layout.project_selector, null);

    TextView txtSubject = (TextView)convertView.findViewById(R.id.txtSubject);
    // The icon width is read before any image is set on the row, so the layout's default drawable
    // decides the indent step.
    ImageView image = (ImageView)convertView.findViewById(R.id.icon);

    // Save the width of first icon
    if (_width == 0) _width = image.getDrawable().getIntrinsicWidth();

    String text = "";
    int intent = 0;
    if (obj instanceof ProjectTree)
    {
      ProjectTree item = (ProjectTree)obj;
      // Level 2 with a 32-pixel icon gives a 64-pixel left padding; other rows keep 0.
      intent = item.level * _width;
      image.setImageResource(R.drawable.projects);
      text = item.p.getName();
    }
    else if (obj instanceof com.meldeno.DueToday.Context)
    {
      image.setImageResource(R.drawable.contexts);
      text = ((com.meldeno.DueToday.Context)obj).getName();
    }
    else
    {
      // Strings only occur at the front of _items, so position indexes FOLDERS and ICONS directly.
      image.setImageResource(ICONS[position]);
      text = _cxt.getString(FOLDERS[position]);
    }

    // Indent the projects by their level in the tree
    image.setPadding(intent, image.getPaddingTop(), image.getPaddingRight(), image.getPaddingBottom());
    // The left padding set just above is applied on every bind, so a recycled project row's indent
    // does not carry over to another row.
    image.setVisibility(View.VISIBLE);

    // Fill text item
    txtSubject.setText(text);
    return convertView;
  }
}
