/*
 * Backs the team list, showing each person's count of open and overdue tasks, and lets the user
 * switch rows into a delete mode where people are marked and then removed. fetchPeople loads every
 * task and the team from the database and tallies both counts into arrays that share positions
 * with _people. getView binds a recycled row through a Wrapper that caches the row's child views.
 * toggleEditMode flips each visible row's ViewFlipper; entering the mode allocates one mark per
 * person, and leaving it deletes the marked people and reloads. Taps on a row's arrow or counters
 * open the person editor.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.content.Intent;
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

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Themes;

import java.util.ArrayList;

public class PeopleAdapter extends ViewAdapter
{
	/**
	 * _people, _overdue, _items and _toDelete are indexed by the same list position, so all must
	 * be rebuilt together whenever _people changes.
	 */
	ArrayList<Person> _people;
    Activity _context;
    
    private Fonts _fonts;
    private boolean _delMode = false;
    /**
     * One mark per position, non-null only while delete mode is on.
     */
    private boolean[] _toDelete;
    
    int[] _overdue;
    int[] _items;
    
	public PeopleAdapter(Activity context) {
		
		_context = context;
		_fonts = new Fonts(_context);
		
		fetchPeople();
    }

	private void fetchPeople()
	{
		Database db = new Database(_context);
    	
		ArrayList<Task> tasks = TaskAdapter.retrieveAllTasks(db);
		
		final int NUM_TASKS = tasks.size();
		// Start of today in milliseconds, passed to each task's isOverdue check.
		final long TODAY = DateTime.Today().decode().getTime();
    	
    	_people = db.fetchTeam();
    	final int NUM_PEOPLE = _people.size();
    	
		_overdue = new int[NUM_PEOPLE];
		_items = new int[NUM_PEOPLE];
		
		// Each task counts once for every person it lists, so a task shared by two people adds to
		// both. For example, if three tasks include a person's id and one is overdue, that person
		// gets _items 2 and _overdue 1.
		for (int i=0; i<NUM_PEOPLE; i++)
		{
			_overdue[i] = 0;
			_items[i] = 0;
						
			for (int j=0; j<NUM_TASKS; j++)
			{
				if (tasks.get(j).getPerson().contains(_people.get(i).getId()))
				{
					// isOverdue takes the open database, so db must stay open until the loop ends.
					if (!tasks.get(j).isOverdue(db, TODAY))
						_items[i]++;
					else
						_overdue[i]++;
				}
			}
		}
		
		db.close();
	}
	
	public void refresh()
	{
		fetchPeople();
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return _people.size();
	}

	@Override
	public Object getItem(int position) {
		return _people.get(position);
	}

	@Override
	public long getItemId(int position) {
		return _people.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	
		Person person = _people.get(position);
    	
        Wrapper wrapper;
        
    	// Inflating and font sizing happen only for new rows; recycled rows keep theirs and carry
    	// their Wrapper in the tag.
    	if (convertView == null)
    	{
            LayoutInflater inflator = _context.getLayoutInflater();
            convertView = inflator.inflate(R.layout.team_item, null);
        
            wrapper = new Wrapper(convertView);
        
            convertView.setTag(wrapper);
            
            _fonts.adjustSize(0, wrapper.getName());
            _fonts.adjustSize(1, wrapper.getOverdue());
            _fonts.adjustSize(1, wrapper.getCount());
        }
        else
    	{
    		wrapper = (Wrapper) convertView.getTag();
        }
        
        wrapper.getName().setText(person.getName());

        wrapper.getOverdue().setText(Integer.toString(_overdue[position]));
        wrapper.getCount().setText(Integer.toString(_items[position]));
        
        // A counter is hidden when its count is zero.
        wrapper.getOverdue().setVisibility(_overdue[position] > 0 ? View.VISIBLE : View.GONE);
        wrapper.getCount().setVisibility(_items[position] > 0 ? View.VISIBLE : View.GONE);
   		
        // The background depends on whether the other counter is also shown. Overdue 2 and open 3
        // gives counter_overdue2 and count2; overdue 2 and open 0 gives count_overdue.
        if (_overdue[position] > 0)
        	wrapper.getOverdue().setBackgroundResource(_items[position] > 0 ? 
        				R.drawable.counter_overdue2 : R.drawable.count_overdue);

   		if (_items[position] > 0)
   			wrapper.getCount().setBackgroundResource(_overdue[position] > 0 ? 
   					R.drawable.count2 : R.drawable.count);
   		
   		// Recycled rows may carry another position's mode and mark, so both are restored here.
   		int shownChild = _delMode ? 1 : 0;
   		// Animations are cleared first so a recycled row switches to the right child at once
   		// instead of playing a transition while scrolling.
   		if (wrapper.getFlipper().getDisplayedChild() != shownChild)
   		{
   			wrapper.getFlipper().setInAnimation(null);
   			wrapper.getFlipper().setOutAnimation(null);
   			wrapper.getFlipper().setDisplayedChild(shownChild);
   		}
   		if (_delMode && _toDelete != null)
   			wrapper.getDelete().setImageResource(
   					_toDelete[position] ? R.drawable.to_delete : R.drawable.no_delete);
   		
   		wrapper.getMore().setOnClickListener(onMore);
   		wrapper.getOverdue().setOnClickListener(onMore);
   		wrapper.getCount().setOnClickListener(onMore);
   		wrapper.getDelete().setOnClickListener(onDelete);
   		
        // Shared listeners read the row's position back from these tags.
        wrapper.getMore().setTag(position);
        wrapper.getOverdue().setTag(position);
        wrapper.getCount().setTag(position);
        wrapper.getDelete().setTag(position);

        convertView.setBackgroundResource(Themes.getListItemSel(_context));
        wrapper.getName().setTextColor(Themes.getTextColor1(_context));
        
        return(convertView);
    }
    
    /**
     * Finds each child view of one row on first use and caches it, so later binds skip
     * findViewById.
     */
    private class Wrapper
    {
    	private View _base = null;
    	
    	private TextView _name = null;
        private TextView _overdue = null;
        private TextView _count = null;
        private ImageView _more = null;
        private ImageView _delete = null;
        private ViewFlipper _flipper = null;
        
    	public Wrapper(View base)
        {
            super();
            this._base = base;
        }
        
        public TextView getName()
        {
        	if (_name == null)
        		_name = (TextView) _base.findViewById(R.id.name);
        	
        	return _name;
        }
        
        public TextView getOverdue()
        {
        	if (_overdue == null)
        		_overdue = (TextView) _base.findViewById(R.id.txtOverdue);
        	
        	return _overdue;
        }
        
        public TextView getCount()
        {
        	if (_count == null)
        		_count = (TextView) _base.findViewById(R.id.txtCount);
        	
        	return _count;
        }
        
        public ImageView getMore()
        {
        	if (_more == null)
        		_more = (ImageView) _base.findViewById(R.id.more);
        	
        	return _more;
        }
        
        public ImageView getDelete()
        {
        	if (_delete == null)
        		_delete = (ImageView) _base.findViewById(R.id.delete);
        	
        	return _delete;
        }
        
        public ViewFlipper getFlipper()
        {
        	if (_flipper == null)
        		_flipper = (ViewFlipper) _base.findViewById(R.id.flipper);
        	
        	return _flipper;
        }
    }

    /**
     * Opens PersonEdit for the tapped person's id; request code 8 returns to the hosting activity.
     */
    private View.OnClickListener onMore = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		int position = (Integer) v.getTag();

    		Person person = _people.get(position);
    		    		
    		Intent i = new Intent(_context, PersonEdit.class);

    		i.putExtra("id", person.getId());
			
			_context.startActivityForResult(i, 8);
    	}
    };
    
    private View.OnClickListener onDelete = new View.OnClickListener()
    {
    	public void onClick(View view)
    	{
    		Integer position = (Integer)view.getTag();
    		// Climbs two parents from the delete image to reach the row root, whose tag holds the
    		// Wrapper, so this depends on that layout nesting.
    		View v = (View)view.getParent().getParent();
            Wrapper wrapper = (Wrapper)v.getTag();
    		    		
    		// Only reachable in delete mode, while _toDelete is allocated.
    		_toDelete[position] = !_toDelete[position];
    		
    		wrapper.getDelete().setImageResource(
    				_toDelete[position] ? R.drawable.to_delete : R.drawable.no_delete);
    	}
    };
    
	/**
	 * Toggles delete mode and returns the new mode: true means rows now show the delete marks.
	 */
	public boolean toggleEditMode(ListView list)
	{
		// Despite its name, this holds the number of people.
		final int NUM_TASKS = _people.size();
		
		Animation nextIn = null;
		Animation nextOut = null;
		
	    // The SDK string is parsed as an API level; on level 3 or below the animations stay null
	    // and the flip is instant. Direction is picked from the mode before it is flipped.
	    if (Integer.parseInt(Build.VERSION.SDK) > 3)
	    {
	        nextIn = AnimationUtils.loadAnimation(_context, !_delMode ? R.anim.prevview_in : R.anim.nextview_in);
	        nextOut = AnimationUtils.loadAnimation(_context, !_delMode ? R.anim.prevview_out : R.anim.nextview_out);
	    }
	        
		//edit mode in
		_delMode = !_delMode;
		
		for (int i=0; i<NUM_TASKS; i++)
		{
			// getChildAt counts visible rows only and returns null past the last one, so
			// iterations beyond the visible children do nothing.
			View view = list.getChildAt(i);

			//view has scrolled off screen :)
			if (view == null)
				continue;
			
			Wrapper wrapper = (Wrapper)view.getTag();
			
			if (_delMode)
			{
				//view is in delete mode
				wrapper.getDelete().setImageResource(R.drawable.no_delete);
			}
				
			wrapper.getFlipper().setOutAnimation(nextOut);
			wrapper.getFlipper().setInAnimation(nextIn);
			// Each flipper has two children, so showNext switches between the normal view and the
			// delete view.
			wrapper.getFlipper().showNext();
		}	

		if (_delMode)
		{
			_toDelete = new boolean[NUM_TASKS];
			
			for (int i=0; i<NUM_TASKS; i++)
				_toDelete[i] = false;
		}
		else
		{
			boolean changed = false;

			Database db = new Database(_context);

			// Each marked person is deleted; changed records whether any were.
			for (int i=0; i<NUM_TASKS; i++)
			{
				if (_toDelete[i])
				{
					db.deletePerson(_people.get(i), false);
					changed = true;
				}
			}
			//clean up
			_toDelete = null;
									
			//notify the main view to refresh
			if (changed) {
				// refresh reloads people and counts, and widgets are updated because the team
				// changed.
				refresh();
				Widget.updateAllWidgets(_context, true);
			}
			
			// Closed after refresh, which opens its own Database.
			db.close();
		}
		
		return _delMode;
	}
}
