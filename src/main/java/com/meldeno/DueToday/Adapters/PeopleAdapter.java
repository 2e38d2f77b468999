/*
 * Lists team members with how many of their tasks are overdue and how many are not, and supports a
 * multi-select delete mode. fetchPeople loads every task and every person once, then fills two
 * count arrays that are indexed the same way as the people list; getView reads those arrays to
 * show the count badges. toggleEditMode moves every visible row's ViewFlipper between its normal
 * face and its delete face. Entering delete mode allocates the _toDelete selection array; leaving
 * it may delete the selected people, then drops the array. toggleSelect, setChecked, isChecked and
 * getSelectedCount all read or write _toDelete, so they rely on delete mode being active.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Widget;

import java.util.ArrayList;

public class PeopleAdapter extends ViewAdapter
{
	Activity _context;
	private Fonts _fonts;
	/**
	 * Reads the row position that getView stored in the delete icon's tag and flips that person's
	 * selection flag.
	 */
	private View.OnClickListener onDelete = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View view) 
		{
			Integer position;
			
			// Get position
			position = (Integer)view.getTag();
			
			View row = (View)((View)view.getParent()).getParent();
			
			// In multi-select delete mode, toggle selection
			toggleSelect(position);
		}
	};

	ArrayList<Person> _people;
	/**
	 * Parallel to _people, as is _overdue: entry i counts person i's tasks that are not overdue,
	 * and each matching task lands in exactly one of the two arrays.
	 */
	int[] _items;
	int[] _overdue;
	/**
	 * One selection flag per position in _people; allocated on entering delete mode and set to
	 * null on leaving it.
	 */
	private boolean[] _toDelete;
	private boolean _delMode = false;
	/**
	 * Drawable ids for the selection icon, chosen by theme in the constructor.
	 */
	private int _deleteChecked;
	private int _deleteUnchecked;

	public PeopleAdapter(Activity context)
	{
		// Store parameters
		_context = context;
		
		// Create font adjuster
		_fonts = new Fonts(context);		
		
		// An AppTheme value of true, which is also the default when unset, selects the plain
		// drawables; false selects the dark variants.
		if (Preferences.getPreferences(context).get("AppTheme", true))
		{
			_deleteChecked = R.drawable.delete_checked;
			_deleteUnchecked = R.drawable.delete_unchecked;		
		}
		else
		{
			_deleteChecked = R.drawable.delete_checked_dark;
			_deleteUnchecked = R.drawable.delete_unchecked_dark;				
		}
		
		fetchPeople();
	}
	/**
	 * Compares every person against every task, so the cost is people × tasks. A task whose person
	 * list holds two ids is counted for both people; for example, 2 people and 3 tasks give 6
	 * checks.
	 */
	private void fetchPeople()
	{
		Database database;
		ArrayList<Task> tasks;
		long now;
		
		// Get all tasks
		database = new Database(_context);
		tasks = TaskAdapter.retrieveAllTasks(database);
		int numOfTasks = tasks.size();
		// Every task is judged against this single "today" timestamp, so the overdue split is
		// consistent within one fetch.
		now = DateTime.Today().decode().getTime();
		
		// Fetch people
		_people = database.fetchTeam();
		int numOfPeople = _people.size();

		// Init array
		_overdue = new int[numOfPeople];
		_items = new int[numOfPeople];
		
		// Enumerate people
		for (int i = 0; i < numOfPeople; i++)
		{
			// Zero table
			_overdue[i] = 0;
			_items[i] = 0;
			
			// Enumerate tasks
			for (int t = 0; t < numOfTasks; t++)
			{		
				// Has person
				if (tasks.get(t).getPerson().contains(_people.get(i).getId()))
				{				
					// Overdue
					if (tasks.get(t).isOverdue(database, now))
						_overdue[i]++;
					else
						// Just item
						_items[i]++;
				}
			}
		}
		
		// Closed only after the loop, because isOverdue is handed this same database.
		database.close();
	}

	@Override
	public void refresh()
	{
		// Recounts from the database first, so the redraw that follows sees the new arrays.
		fetchPeople();
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount()
	{
    	return _people.size();
    }

	@Override
    public Object getItem(int position)
	{
    	return _people.get(position);
    }

	@Override
    public long getItemId(int position)
	{
    	// The person's database id, not the list position.
    	return _people.get(position).getId();
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
		Wrapper wrapper;
		View row;
		Person person;
		
		person = _people.get(position);
		
		// Reuse row
		row = convertView;
		
		// Get wrapper
		if (row == null)
		{
			LayoutInflater inflator = _context.getLayoutInflater();
			row = inflator.inflate(R.layout.team_item, null);
			
			// Capture row elements
			wrapper = new Wrapper(row);
			// The wrapper is stored on the row so a recycled row skips the sub-view lookups.
			row.setTag(wrapper);
			
    		// Measure size
            int newheight = (int) DueTodayApp.scale(48);
		    row.setMinimumHeight(newheight);
		    
		    // Adjust sections
		    _fonts.adjustSize(0, wrapper.getName());
		    // Font sizes are applied only to newly inflated rows: the name uses size 0 and both
		    // badges use size 1.
		    _fonts.adjustSize(1, wrapper.getOverdue());
		    _fonts.adjustSize(1, wrapper.getCount());
		}
		else
		{
			wrapper = (Wrapper)row.getTag();
		}
		
		// Text to display
		wrapper.getName().setText(person.getName());
		// A badge showing zero is hidden below. For example, 0 overdue and 3 other tasks leaves
		// only the count badge visible.
		wrapper.getOverdue().setText(Integer.toString(_overdue[position]));
		wrapper.getCount().setText(Integer.toString(_items[position]));
		
		// Show overdue counts
		wrapper.getOverdue().setVisibility(_overdue[position] > 0 ? View.VISIBLE : View.GONE);

		// Display normal task count?
		wrapper.getCount().setVisibility(_items[position] > 0 ? View.VISIBLE : View.GONE);
		
		
        // Set up click handlers for the buttons            
        wrapper.getDelete().setOnClickListener(onDelete);

		// Position for buttons            
		wrapper.getOverdue().setTag(position);
		wrapper.getCount().setTag(position);
		// The delete icon's tag is the position that onDelete reads back.
		wrapper.getDelete().setTag(Integer.valueOf(position));

		// A recycled row is flipped without animation so its face matches the current mode.
		if (wrapper.getFlipper().getDisplayedChild() != (_delMode ? 1 : 0))
		{
			// Animations are cleared before the switch so that setDisplayedChild changes face at
			// once.
			wrapper.getFlipper().setOutAnimation(null);
			wrapper.getFlipper().setInAnimation(null);
			wrapper.getFlipper().setDisplayedChild(_delMode ? 1 : 0);
		}

		// Delete mode?
		if (_delMode)
		{
			// Checked as to delete
			wrapper.getDelete().setImageResource(_toDelete[position] ? _deleteChecked : _deleteUnchecked);
			
			// Selected rows get a highlight background.
			wrapper.getBase().setBackgroundResource(_toDelete[position] ? R.color.HoloBlueLight : android.R.color.transparent);
		}
		else
		{
			// Resets the background, since a recycled row may still carry the highlight from
			// delete mode.
			wrapper.getBase().setBackgroundResource(android.R.color.transparent);
			
		}

		return (row);
	}

	@Override
	public boolean toggleEditMode(ListView listView, 
			OnSelectedChange listener)
	{
		boolean doDelete;
		Database database;
		Person person;
		boolean deleted;
		Animation anim1 = null;
		Animation anim2 = null;
		
		// Only delete here before API 11
		doDelete = Integer.parseInt(Build.VERSION.SDK) < 11 ? true : false;

		// Called before _delMode is flipped, so the superclass sees the old mode.
		super.toggleEditMode(listView, listener);
		
		// Update view
		// Enter
		if (Integer.parseInt(Build.VERSION.SDK) > 3)
		{
			// Chosen from the mode before the flip: entering delete mode uses the prevview
			// animations and leaving it uses the nextview ones. On SDK 3 and below both stay null,
			// so the rows flip without animation.
			anim1 = AnimationUtils.loadAnimation(_context, !_delMode ? R.anim.prevview_in : R.anim.nextview_in);
			anim2 = AnimationUtils.loadAnimation(_context, !_delMode ? R.anim.prevview_out : R.anim.nextview_out);
		}
		
		// Flip mode
		_delMode = !_delMode;
		
		// Flip all items
		for (int i = 0; i < _people.size(); i++)
		{
			// Get view
			View v = listView.getChildAt(i);
			if (v != null)
			{
				Wrapper wrapper = (Wrapper)v.getTag();
				if (_delMode)
				{
				 	// A fresh selection starts empty, so every visible icon is reset to unchecked.
				 	wrapper.getDelete().setImageResource(_deleteUnchecked);
				}
				 
				// Animate item
				wrapper.getFlipper().setOutAnimation(anim2);
				wrapper.getFlipper().setInAnimation(anim1);
				wrapper.getFlipper().showNext();
			}
		}
		
		if (_delMode)
		{
			// Init selection
			_toDelete = new boolean[_people.size()];
			for (int i = 0; i < _toDelete.length; i++)
				_toDelete[i] = false;
		}
		else
		{
			deleted = false;
			
			// Remove all selected items
			database = new Database(_context);
			// When doDelete is false (SDK 11 and above), every iteration skips, so leaving delete
			// mode only discards the selection.
			for (int i = 0; i < _people.size(); i++)
			{
				// Not to delete?
				if (!doDelete)
					continue;
				
				// To delete
				if (_toDelete[i])
				{
					// Get selected person
					person = _people.get(i);
					database.deletePerson(person, false);
					
					deleted = true;
				}
			}	
			
			// Clear selection
			_toDelete = null;
			
			if (deleted)
			{
				// Refresh display
				refresh();
				Widget.updateAllWidgets(_context, true);
			}
			
			database.close();
		}
		// Returns the mode now in effect: true means delete mode has just been entered.
		return (_delMode);
	}

	@Override
	public int getSelectedCount()
	{
		int count;
		int numOfItems;
	
		count = 0;
		// Counts the true flags; for example, [true, false, true] gives 2. This needs _toDelete to
		// exist, so it only works in delete mode.
		numOfItems = _toDelete.length;
		for (int i = 0; i < numOfItems; i++)
		{
			count += _toDelete[i] ? 1 : 0;
		}
		
		return count;
	}

	@Override
	public void setChecked(int position)
	{
		// Only sets the flag; it never clears it.
		_toDelete[position] = true;
		
	    // Redraw
		this.notifyDataSetInvalidated();
	}

	@Override
	public boolean isChecked(int position)
	{
		return (_toDelete[position]);
	}

	@Override
	public boolean isDeleteMode()
	{
		return _delMode;
	}
	@Override
	public void toggleSelect(int position)
	{
		// Outside delete mode there is no array, so no flag changes, but the redraw and the
		// superclass call still happen.
		if (_toDelete != null) _toDelete[position] = !_toDelete[position];
			
	    // Redraw
		this.notifyDataSetInvalidated();
		super.toggleSelect(position);
	}
	
    /**
     * Holds one row's root view and looks each sub-view up once on first access, then returns the
     * cached reference.
     */
    private class Wrapper
    {
        private View _base = null;
        private TextView _name = null;
        private TextView _overdue = null;
        private TextView _count = null;
        private ImageView _delete = null;
        private ViewFlipper _flipper = null;

        // Constructor
        public Wrapper(View base)
        {
        	_base = base;
        }

        // Get base view
        public View getBase()
        { return _base; }
        
        // Get text
        public TextView getName()
        {
            if (_name == null)
            	_name = (TextView)_base.findViewById(R.id.name);
            
            // Return link
            return _name;
        };
        public TextView getOverdue()
        {
            if (_overdue == null)
            	_overdue = (TextView)_base.findViewById(R.id.txtOverdue);
            
            // Return link
            return _overdue;
        };
        public TextView getCount()
        {
            if (_count == null)
            	_count = (TextView)_base.findViewById(R.id.txtCount);
            
            // Return link
            return _count;
        }
        public ImageView getDelete()
        {
            if (_delete == null)
            	_delete = (ImageView)_base.findViewById(R.id.delete);
            
            // Return link
            return _delete;
        };
        public ViewFlipper getFlipper()
        {
            if (_flipper == null)
            	_flipper = (ViewFlipper)_base.findViewById(R.id.flipper);
            
            // Return link
            return _flipper;
        };
    }

}
