/*
 * Backs a list of tags, and in FILTER mode contexts too, for several screens chosen by the method
 * passed to the constructor: a checkbox selector, a filter, a management list and a main-view list
 * with task counts. Rows come from the database, either all tags through refresh or a given id set
 * through setTags, and the parallel _selected array holds each row's checkbox state by position.
 * toggleEditMode switches the rows into delete mode, where _toDelete marks rows, and leaving that
 * mode can delete the marked tags and reload. Each row's views are cached in a Wrapper kept as the
 * row's tag, and the shared click listeners find their row through the position stored on the
 * clicked view.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;
import java.util.Collections;

public class TagAdapter extends ViewAdapter {

	/**
	 * SELECTOR, FILTER, MANAGE and MAINVIEW are list modes; NONE and MANAGE are also the ids
	 * getItemId gives the extra last row.
	 */
	public final static int SELECTOR	= 0;
	public final static int FILTER		= 1;
	public final static int NONE		= -3;
	public final static int MANAGE		= -2;
	public final static int MAINVIEW	= -4;
		
	private Activity _context;
	private ArrayList<Tag> _tags;
	private ArrayList<Cxt> _contexts;
	private boolean[] _selected;
	private boolean[] _toDelete;
	private int _method;
	private int[] _overdue;
	private int[] _count;
	private boolean _delMode;
	private Fonts _fonts;
	private boolean _applyTheme;
	private int _deleteChecked;
	private int _deleteUnchecked;
	
	public TagAdapter(Activity context, int method) {
		super();
		
		_context = context;
		_method = method;
		_delMode = false;
		_fonts = new Fonts(context);
		// Only a SELECTOR with getOSCode below 11 and the AppTheme preference off restyles its
		// text with the dialog text style.
		_applyTheme = method == SELECTOR && (DueTodayApp.getOSCode() < 11) && !Preferences.getPreferences(context).get("AppTheme", true);
		
		// FILTER loads nothing here, so setTags must be called before the adapter is used, since
		// _tags stays null until then.
		if ( method != FILTER ) refresh();
		
		// The delete icons are picked once by theme and reused by every row and listener.
		if ( Preferences.getPreferences(context).get("AppTheme", true)) {
			_deleteChecked = R.drawable.delete_checked;
			_deleteUnchecked = R.drawable.delete_unchecked;
		} else {
			_deleteChecked = R.drawable.delete_checked_dark;
			_deleteUnchecked = R.drawable.delete_unchecked_dark;
		}
		
	}

	public void toggleSelect(int position)  {

		// The MAINVIEW "None" row at 0 cannot be marked for deletion. In delete mode a tap on it
		// toggles selection instead.
		if ( _delMode && (_method != MAINVIEW || position > 0 )) {
			// Flips the delete mark, then lets the base class report the position to the listener
			// stored by toggleEditMode.
			_toDelete[position] = !_toDelete[position] ? true:false;		
			super.toggleSelect(position);
		} else
			_selected[position] = !_selected[position] ? true:false;
		
		notifyDataSetInvalidated();
		
	}
	
	/**
	 * The extra row after tags and contexts is the select-none or manage row; MANAGE and MAINVIEW
	 * lists have no such row.
	 */
	public int getCount() {
		if ( (_method == MANAGE) || (_method == MAINVIEW) )
			return _tags.size();
		else
			return _tags.size()+_contexts.size()+1;
	}

	public Object getItem(int position) {
		return _tags.get(position);
	}

	/**
	 * With 3 tags and 2 contexts, positions 0 to 2 give tag ids, 3 and 4 give context ids, and 5
	 * gives MANAGE in SELECTOR or NONE otherwise.
	 */
	public long getItemId(int position) {
		
		int tSize = _tags.size();
		int cSize = _contexts.size();
		
		if (position == tSize+cSize)			 // The "select none" option.
			return _method == SELECTOR ? MANAGE:NONE;
		else if (position < tSize) 
			return _tags.get(position).getId();
		else
			return _contexts.get(position-tSize).getId();
	}	

	/**
	 * _selected has no slot for the extra last row, so that row always reads as unselected.
	 */
	public boolean getSelected(int position) {

		int tSize = _tags.size();
		
		if (position == tSize+_contexts.size()) 
			return false;
		else
			return _selected[position];
		
	}
	
	public boolean isTag(int position) {
		
		return position < _tags.size();
		
	}
	
	/**
	 * Clears every checkbox, then marks each given id's row by linear search: tag ids among
	 * positions below the tag count, context ids among the positions after it. Ids with no row are
	 * ignored, and a null list leaves its part cleared.
	 */
	public void updateSelected(ArrayList<Integer> tags, ArrayList<Integer> contexts) {

		int count = _selected.length;
		int tSize = _tags.size();
		int offset;
		
		for (int i = 0; i < count; i++)
			_selected[i] = false;
			
		if ( tags != null ) {
			
			count = tags.size();
			
	        for ( int i = 0; i < count; i++)
		        for (  offset = 0; offset < tSize; offset++)
		        	if ( _tags.get(offset).getId() == tags.get(i)) {
		        		_selected[offset] = true;
		        		break;		        		
		        	}
		}
        
		if ( contexts != null ) {
			
			count = contexts.size();
			final int range = _selected.length;
	        for ( int i = 0; i < count; i++) 
		        for (  offset = tSize; offset < range; offset++)
		        	if ( _contexts.get(offset-tSize).getId() == contexts.get(i)) {
		        		_selected[offset] = true;
		        		break;
		        	}
		}

	}
	
	/**
	 * Loads only the given ids, dropping any the database doesn't return, sorts both lists, and
	 * starts every checkbox cleared.
	 */
	public void setTags(ArrayList<Integer> tags, ArrayList<Integer> contexts) {
		
		Database db = new Database(_context);
		_tags = new ArrayList<Tag>();
		int count = tags.size();
		Tag tag = null;
		
		for (int i = 0; i < count; i++) {
			tag = db.fetchTag(tags.get(i));
			if ( tag != null )
				_tags.add(tag);
		}
		
		_contexts = new ArrayList<Cxt>();		
		count = contexts.size();
		Cxt context;
		
		for (int i = 0; i < count; i++ ) {
			context = db.fetchContext(contexts.get(i));
			if ( context != null)
				_contexts.add(context);
		}
			
		 Collections.sort(_tags);
		 Collections.sort(_contexts);
		 
		 // The no-context entry is inserted after sorting so it always stays the first context
		 // row.
		 context = new Cxt();
		 context.setName(_context.getString(R.string.NoContext));
		 _contexts.add(0, context);
		 
		 final int total = _tags.size()+_contexts.size();
		 
		 _selected = new boolean[total];
		 
	     for (int i = 0; i < total; i++)
	    		_selected[i] = false;

	     db.close();
	     
	     notifyDataSetChanged();
				 
	}
	
	/**
	 * Reloads every tag and empties the contexts, so outside FILTER the list shows tags only.
	 * MAINVIEW also puts a "None" row first and counts, for each row, its tasks split into overdue
	 * and not overdue.
	 */
	public void refresh() {
		
		Database db = new Database(_context);
		
		_contexts = new ArrayList<Cxt>();
		_tags = db.fetchTags();
		
		if ( _method == MAINVIEW) {
			Tag noTag = new Tag();
			noTag.setName(_context.getString(R.string.None));
			_tags.add(0, noTag);
		}
		
		final int count = _tags.size();
		_selected = new boolean[count];
		
		for (int i = 0; i < count; i++)
			_selected[i] = false;
	
		if ( _method == MAINVIEW ) {
			
			ArrayList<Task> allTasks;
			int i = 0;
			// Overdue is judged against the start of today.
			long startTS = DateTime.Today().decode().getTime();
			
			allTasks = TaskAdapter.retrieveAllTasks(db);
			_count = new int[count];
			_overdue = new int[count];
			
			// Every task is checked against every tag, so the work grows with tags times tasks,
			// and a task with several tags counts under each.
			for (Tag tag : _tags) {
				_count[i] = 0;
				_overdue[i] = 0;
					
				for (Task task : allTasks) {
					// A tag with id -1 also collects the tasks that have no tags at all.
					if ( task.getTags().contains(tag.getId()) || (task.getTags().size() == 0 && tag.getId() == -1)) {
						
						if ( task.isOverdue(db, startTS) )
							_overdue[i]++;
						else
							_count[i]++;
						
					}
				}
				i++;
			}
			
		}
		
		db.close();
		
		notifyDataSetChanged();
	}
	
	/**
	 * Flips delete mode and returns the new mode. Entering allocates one cleared mark per tag;
	 * leaving deletes each marked tag and reloads if any were deleted, but only when getOSCode is
	 * below 11 or in MANAGE, otherwise the marks are just dropped.
	 */
	public boolean toggleEditMode(ListView list, OnSelectedChange listener) {
		
		final int last = getCount();
		// MAINVIEW starts at 1 so its "None" row is never flipped or deleted.
		final int start = _method == MAINVIEW?1:0;
		int pos;
		Animation nextOut = null;
		Animation nextIn = null;
		View view;
		Wrapper wrapper = null;
		Database db = new Database(_context);
        boolean refresh = false;
        boolean doDelete = DueTodayApp.getOSCode() < 11 || (_method == MANAGE) ? true:false;
		
        // The base class keeps the listener that toggleSelect later notifies.
        super.toggleEditMode(list, listener);
        
		_delMode = !_delMode;
		if ( _delMode )
			_toDelete = new boolean[_tags.size()];
		
		// Animations load only above OS code 3; with null ones the flipper switches without
		// animation.
		if ( DueTodayApp.getOSCode() > 3) {
			nextOut = AnimationUtils.loadAnimation(_context, R.anim.nextview_out);
			nextIn = AnimationUtils.loadAnimation(_context, R.anim.nextview_in);
		}

		
		for (pos = start; pos < last; pos++) {
			
			// getChildAt counts from the first visible row, so off-screen rows give null and are
			// set up later by getView from _delMode.
			view = list.getChildAt(pos - list.getFirstVisiblePosition());
			if ( view != null) {
	        	wrapper = (Wrapper) view.getTag();
	        	if ( _delMode )
	        		wrapper.getDelete().setImageResource(_deleteUnchecked);
				wrapper.getFlipper().setOutAnimation(nextOut);
				wrapper.getFlipper().setInAnimation(nextIn);
	        	wrapper.getFlipper().showNext();   
			}
				
			if ( _delMode)
				_toDelete[pos] = false;
			else if (doDelete && _toDelete[pos]) {
				
				db.deleteTag(_tags.get(pos).getId(), false);
				refresh = true;
				
			}
			
		}
		
		// Without marks, getSelectedCount, isChecked and setChecked need delete mode to be on.
		if ( !_delMode )
			_toDelete = null;
		
		if ( refresh )
			refresh();
		
		db.close();
		
		return _delMode;
	}
	
	/**
	 * The extra last row of SELECTOR and FILTER uses the centered layout outside delete mode;
	 * every other row uses the tag item layout.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		boolean isNew = convertView == null;
		Integer p = Integer.valueOf(position);
		final int tSize = _tags.size();
		final int cSize = _contexts.size();
							
		// Select None View
		if ( ((_method == SELECTOR) || (_method == FILTER)) && !isNew && position == tSize+cSize)
			isNew |= convertView.findViewById(R.id.manage) == null;
		else if ( !isNew && position != tSize+cSize)		
			isNew |= convertView.findViewById(R.id.manage) != null;
		
		Wrapper wrapper;
		
		if (isNew) {
			
			if ( !_delMode) {
				if ( (_method == SELECTOR) || (_method == FILTER)) {
					if ( position != tSize+cSize )
						convertView = _context.getLayoutInflater().inflate(R.layout.tag_item, null);
					else {
						convertView = _context.getLayoutInflater().inflate(R.layout.centered_item, null);
						if ( _applyTheme ) {
							TextView manage = (TextView) convertView.findViewById(R.id.manage);
							manage.setTextAppearance(_context, R.style.AlertDialogText);
						}
					}	
						
						
				} else
					convertView = _context.getLayoutInflater().inflate(R.layout.tag_item, null);
			} else 
				convertView = _context.getLayoutInflater().inflate(R.layout.tag_item, null);
			
			wrapper = new Wrapper(convertView);
			convertView.setTag(wrapper);
			// Rows are at least 48 scaled units tall.
			convertView.setMinimumHeight((int) DueTodayApp.scale(48));
			
			// Only the tag item layout has the checkbox, so only its rows get the click listeners.
			if ( wrapper.getSelect() != null ) {
				wrapper.getSelect().setOnClickListener(selectChange);
				wrapper.getDelete().setOnClickListener(onDelete);
			}
			
			if ( (_method != MANAGE) && (_method != MAINVIEW ) )
				convertView.setPadding(0, 0, 0, 0);
			
			// Font sizes are set once when a view is built; recycled views keep them.
			if ( _method == MAINVIEW ) {
				_fonts.adjustSize(0, wrapper.getSubject());
				_fonts.adjustSize(1, wrapper.getCount());
				_fonts.adjustSize(1, wrapper.getOverdue());
				
			}
			
		} else 
			wrapper = (Wrapper) convertView.getTag();
		
        // A flipper shows one page and hides the others as GONE, so the delete icon's visibility
        // tells which page is up, and showNext runs only when that disagrees with the mode.
        if ( wrapper.getFlipper() != null) {
        	
			if ( _delMode && (_method != MAINVIEW || position > 0) ) {
	        	if ( wrapper.getDelete().getVisibility() == View.GONE )
	            	wrapper.getFlipper().showNext();
			} else {
				if ( wrapper.getDelete().getVisibility() == View.VISIBLE )
	            	wrapper.getFlipper().showNext();
			}
        }
		
		if ( position != tSize+cSize ) { 	
	        if (position < tSize) {
	            wrapper.getSubject().setText(_tags.get(position).getName());
	            wrapper.getIcon().setImageResource(R.drawable.tag);
	        } else {
	            wrapper.getSubject().setText(_contexts.get(position-tSize).getName());
	            wrapper.getIcon().setImageResource(R.drawable.contexts);
	        }
	        
	        // The position goes on the checkbox and delete icon as their tag so the shared
	        // listeners know which row was clicked.
	        wrapper.getSelect().setChecked(_selected[position]);
			wrapper.getSelect().setTag(p);
			
			// Management and main-view rows never show a checkbox.
			if ( (_method == MANAGE) || (_method == MAINVIEW))
				wrapper.getSelect().setVisibility(View.GONE);
			
			if ( _delMode ) {
				if ( _method != MAINVIEW || position > 0 ) {
					// The MAINVIEW "None" row keeps its background in delete mode.
					wrapper.getDelete().setImageResource(_toDelete[position]? _deleteChecked:_deleteUnchecked);
					// Marked rows get the light blue background, unmarked ones a clear one.
					convertView.setBackgroundResource(_toDelete[position] ? R.color.HoloBlueLight:android.R.color.transparent);
				}
		
			} else
				convertView.setBackgroundResource(android.R.color.transparent);
				
			wrapper.getDelete().setTag(p);

			if ( _method == MAINVIEW ) {
				wrapper.getOverdue().setText(Integer.toString(_overdue[position]));
				wrapper.getCount().setText(Integer.toString(_count[position]));
				
				// Zero counts are hidden rather than shown as 0.
				wrapper.getOverdue().setVisibility(_overdue[position] > 0 ? View.VISIBLE:View.GONE);
				wrapper.getCount().setVisibility(_count[position] > 0 ? View.VISIBLE:View.GONE);
				
				p = Integer.valueOf(position);
				wrapper.getOverdue().setTag(p);
				wrapper.getCount().setTag(p);
				
			}
			
			if ( _applyTheme )
				wrapper.getSubject().setTextAppearance(_context, R.style.AlertDialogText);
		} else if (_method == FILTER) {
			TextView manage = (TextView) convertView.findViewById(R.id.manage);
			manage.setText(R.string.None);
		}
		
		return convertView;
	}
	
	/**
	 * Opens a dialog to name a tag: id -1 starts a blank new tag, any other id loads that tag's
	 * name. Save writes the typed name through db.save and then calls onEdit if given; Cancel
	 * closes without saving. The handler opens its own database because the first one is closed
	 * before the dialog shows.
	 */
	public static void editTag(final Activity context, final OnEditListener onEdit, int id) {
	
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		final EditText text = new EditText(context);
		Tag tempTag;
		Database db = new Database(context);
		
		// Below OS code 11 the field gets the platform edit box look.
		if (DueTodayApp.getOSCode() < 11) {
			text.setBackgroundResource(android.R.drawable.editbox_background);
			text.setTextAppearance(context, android.R.style.Widget_EditText);
		}
		
		bld.setTitle(R.string.TagTitle);
		bld.setView(text);
			
		// An id of -1 means a new tag
		if ( id == -1 )
			tempTag = new Tag();
		else
			tempTag = db.fetchTag(id);
		
		text.setHint(R.string.TagName);
		text.setText(tempTag.getName());
		db.close();
		
		final Tag tagToSave = tempTag;		
		
		bld.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {

				Database db = new Database(context);
				
				tagToSave.setName(text.getText().toString());
				db.save(tagToSave);
				
				db.close();
				
				if (onEdit != null)
					onEdit.onEdit();
				
			}
		});
		
		bld.setNegativeButton(R.string.Cancel, null);
		AlertDialog dlg = bld.create();
	
		dlg.show();
	}
	
	public static interface OnEditListener {
		
		public abstract void onEdit();
		
	}
	
	/**
	 * Counts the marked rows; works only in delete mode, as _toDelete is null otherwise.
	 */
	public int getSelectedCount() {
		
		int rc = 0;
		final int size = _toDelete.length;
		
		for (int i = 0; i < size; i++)
			if ( _toDelete[i] )
				rc++;
		
		return rc;
	}
	
	/**
	 * Like toggleSelect, this redraws the rows, but it doesn't notify the listener.
	 */
	public void setChecked(int position) {
		
		// Only marks, never unmarks; the MAINVIEW "None" row at 0 is ignored.
		if ( _method != MAINVIEW || position > 0) {
			_toDelete[position] = true;
			notifyDataSetInvalidated();
		}	
	}
	
	public boolean isChecked(int position) {
		
		return _toDelete[position];
		
	}
	
	public boolean isDeleteMode() {
		
		return _delMode;
		
	}
	
	/**
	 * Copies the checkbox's new state into _selected without a redraw, as the checkbox already
	 * shows it.
	 */
	private View.OnClickListener selectChange = new View.OnClickListener() {
		
		public void onClick(View btn) {
			
			final int position = ((Integer) btn.getTag()).intValue();
			_selected[position] = ((CheckBox) btn).isChecked();
			
		}
	};        
	
	/**
	 * Updates the row at once from the mark's coming value, computed before toggleSelect flips it.
	 */
	private View.OnClickListener onDelete = new View.OnClickListener() {
		
		public void onClick(View view) {
			
			Integer position = (Integer) view.getTag();
            // The delete icon's grandparent is the row root that carries the Wrapper.
            View v = (View) ((View) view.getParent()).getParent();
            Wrapper wrapper = (Wrapper) v.getTag();
            
            boolean marked = !_toDelete[position.intValue()];
            
            wrapper.getDelete().setImageResource(!marked ? _deleteUnchecked:_deleteChecked);
            wrapper.getBase().setBackgroundResource(!marked ? android.R.color.transparent:R.color.HoloBlueLight);
            // Through toggleSelect, so the action mode hears of the change; it may end edit mode.
            toggleSelect(position.intValue());
 
		}
	};

	/**
	 * Holds a row's root view and looks up each child on first use, caching it so later binds skip
	 * findViewById. A getter returns null when the row lacks that child, which getView checks for
	 * the checkbox.
	 */
	private class Wrapper {
	    
		private View _base = null;
	    private ViewFlipper _flipper = null;
	    private ImageView _icon = null;
	    private TextView _subject = null;
	    private CheckBox _select = null;
	    private ImageView _delete = null;
	    private TextView _overdue = null;
	    private TextView _count = null;

	    Wrapper(View base) {
	    	
        	_base = base;
        	
	    }

	    View getBase() {
	    	
	    	return _base;
	    	
	    }
	    
	    public ViewFlipper getFlipper() {
	    	
	    	if ( _flipper == null ) 
	    		_flipper = (ViewFlipper) _base.findViewById(R.id.flipper);
	    	return _flipper;
	    	
	    }
	    
	    public ImageView getIcon() {
	    	
	    	if ( _icon == null )
	    		_icon = (ImageView) _base.findViewById(R.id.icon);
	    	return _icon;
	    	
	    }
	    
	    public TextView getSubject() {
	    	
	    	if ( _subject == null )
	    		_subject = (TextView) _base.findViewById(R.id.txtSubject);
	    	return _subject;
	    	
	    }
	    
	    public CheckBox getSelect() {
	    	
	    	if ( _select == null )
	    		_select = (CheckBox) _base.findViewById(R.id.selected);
	    	return _select;
	    	
	    }
	    
	    public ImageView getDelete() {
	    	
	    	if ( _delete == null )
	    		_delete = (ImageView) _base.findViewById(R.id.delete);
	    	return _delete;
	    	
	    }
	    
	    public TextView getOverdue() {
	    	
	    	if ( _overdue == null )
	    		_overdue = (TextView) _base.findViewById(R.id.txtOverdue);
	    	return _overdue;
	    	
	    }
	    
	    public TextView getCount() {
	    	
	    	if ( _count == null )
	    		_count = (TextView) _base.findViewById(R.id.txtCount);
	    	return _count;
	    	
	    }
	}

}
