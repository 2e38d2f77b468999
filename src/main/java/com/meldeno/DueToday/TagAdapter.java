/*
 * Adapts tags, and optionally contexts, to list rows in one of four modes chosen by the method
 * constant. In SELECTOR and FILTER the rows are tags, then contexts, then one extra final row; in
 * MANAGE and MAINVIEW they are tags only. refresh loads every tag from the Database, and in
 * MAINVIEW also counts open and overdue tasks per tag. setTags loads only the given ids and adds a
 * no-context entry; FILTER skips refresh in the constructor, so setTags must run before the list
 * is drawn. _selected runs parallel to the tag and context rows, and _toDelete holds marks only
 * while delete mode is on.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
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

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Themes;

import java.util.ArrayList;
import java.util.Collections;

public class TagAdapter extends ViewAdapter 
{
	/**
	 * MANAGE and NONE double as the ids getItemId returns for the final row.
	 */
	public static final int SELECTOR = 0;
	public static final int FILTER = 1;
	public static final int MANAGE = -2;
	public static final int NONE = -3;
	public static final int MAINVIEW = -4;
	
	private ArrayList<Tag> _tags;
	private ArrayList<Context> _contexts;
	private Activity _context;
	private boolean _selected[];
	private boolean _delMode;
	/**
	 * Per-tag counts filled only in MAINVIEW: _count holds tasks that are not overdue, _overdue
	 * the overdue ones.
	 */
	private int _count[];
	private int _overdue[];
	private int _method;
	private boolean _toDelete[];
	private Fonts _fonts;
	
	TagAdapter(Activity context, int method)
	{
		_context = context;
		_method = method;
		_delMode = false;
		_fonts = new Fonts(context);
		if (method!=FILTER)
			refresh();
	}
	
	public void toggleSelect(int position)
	{
		_selected[position] = !_selected[position];
		notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount()
	{
		// E.g. 3 tags and 2 contexts give 6 rows in SELECTOR or FILTER, the last at position 5;
		// MANAGE and MAINVIEW have no final row.
		return (_method!=MANAGE && _method!=MAINVIEW ? _tags.size()+_contexts.size()+1 :_tags.size());
	}

	@Override
	public Object getItem(int position)
	{
		// Only tag rows, positions below the tag count, map to an item here.
		return _tags.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		int tSize = _tags.size(), cSize = _contexts.size();
		
		// The final row gets MANAGE in SELECTOR and NONE otherwise; e.g. with 3 tags, position 4
		// is context 1.
		return (position==tSize+cSize ? (_method==SELECTOR ? MANAGE : NONE) : 
			   (position<tSize ? (long)_tags.get(position).getId() : _contexts.get(position-tSize).getId()));
	}
	
	public boolean getSelected(int position)
	{
		int tSize = _tags.size(), cSize = _contexts.size();
		
		// The final row has no slot in _selected, which is sized to tags plus contexts.
		return (position==tSize+cSize ? false : _selected[position]);
	}
	
	public boolean isTag(int position)
	{
		return position<_tags.size();
	}
	
	public void updateSelected(ArrayList<Integer> tags, ArrayList<Integer> contexts)
	{
		// Clears all marks, then marks each row whose id appears in the lists; ids with no
		// matching row are ignored.
		int count = _selected.length, tSize = _tags.size();
		
		for (int i=0; i<count; ++i)
			_selected[i] = false;
		
		if (tags!=null)
		{
			count = tags.size();
			
			for (int i=0; i<count; ++i)
			{
				for (int j=0; j<tSize; ++j)
					if (_tags.get(j).getId()==tags.get(i))
					{
						_selected[j] = true;
						break;
					}
			}
		}
		
		if (contexts!=null)
		{
			count = contexts.size();
			int len = _selected.length;
			
			for (int i=0; i<count; ++i)
			{
				// Context rows start after the tags, so row j holds context j minus the tag count.
				for (int j=tSize; j<len; ++j)
					if (_contexts.get(j-tSize).getId()==contexts.get(i))
					{
						_selected[j] = true;
						break;
					}
			}
		}
	}
	
	public void setTags(ArrayList<Integer> tags, ArrayList<Integer> contexts)
	{
		Database db = new Database(_context);
		
		_tags = new ArrayList<Tag>();
		int count = tags.size();
		
		for (int i=0; i<count; ++i)
		{
			// Ids the database returns no tag for are dropped.
			Tag tag = db.fetchTag(tags.get(i));
			
			if (tag!=null)
				_tags.add(tag);
		}
		
		_contexts = new ArrayList<Context>();
		count = contexts.size();
		
		for (int i=0; i<count; ++i)
		{
			Context cxt = db.fetchContext(contexts.get(i));
			
			if (cxt!=null)
				_contexts.add(cxt);
		}

		Collections.sort(_tags);
		Collections.sort(_contexts);
		
		Context cxt = new Context();
		
		cxt.setName(_context.getString(R.string.NoContext));
		// The no-context entry is inserted after sorting so it stays the first context row.
		_contexts.add(0, cxt);
		
		count = _tags.size() + _contexts.size();
		// Sized after the insert so it covers the no-context row as well.
		_selected = new boolean[count];
		
		for (int i=0; i<count; ++i)
			_selected[i] = false;
		
		db.close();
		notifyDataSetChanged();
	}
	
	@Override
	public void refresh()
	{
		Database db = new Database(_context);
		
		_contexts = new ArrayList<Context>();
		// Contexts are emptied, so after refresh the rows are tags only, plus the final row in
		// SELECTOR.
		_tags = db.fetchTags();
		if (_method==MAINVIEW)
		{
			// Placeholder first row in MAINVIEW; the count loop credits a tag with id -1 with the
			// tasks that carry no tags.
			Tag tag = new Tag();
			
			tag.setName(_context.getString(R.string.None));
			_tags.add(0, tag);
		}
		
		int count = _tags.size(), i = 0;
		
		_selected = new boolean[count];
		
		for (i=0; i<count; ++i)
			_selected[i] = false;
		
		if (_method==MAINVIEW)
		{
			ArrayList<Task> tasks = TaskAdapter.retrieveAllTasks(db);
			long today = (DateTime.Today().decode().getTime());
			
			_count = new int[count];
			_overdue = new int[count];
			i = 0;
			
			for (Tag tag : _tags)
			{
				_count[i] = 0;
				_overdue[i] = 0;
				
				// A task adds to every tag it carries, into either the overdue or the open count;
				// e.g. a task tagged {2, 5} that is not overdue adds one to _count for both tags.
				for (Task t : tasks)
				{
					if (t.getTags().contains(tag.getId()) || (t.getTags().size()==0 && tag.getId()==-1))
						if (t.isOverdue(db, today))
							_overdue[i]++;
						else
							_count[i]++;
				}
				
				i++;
			}
		}
		
		db.close();
		notifyDataSetChanged();
	}
	
	@Override
	public boolean toggleEditMode(ListView list)
	{
		// The animations stay null on SDK 3 and below, so the flipper switches without animating.
		Animation nextOut = null;
		Animation nextIn = null;
		int count = getCount();
		Database db = new Database(_context);
		boolean deleted = false;
		
		_delMode = !_delMode;
		if (_delMode)
			_toDelete = new boolean[_tags.size()];
		
		if (Integer.parseInt(Build.VERSION.SDK)>3)
		{
			nextOut = AnimationUtils.loadAnimation(_context, R.anim.nextview_out);
			nextIn = AnimationUtils.loadAnimation(_context, R.anim.nextview_in);
		}

		for (int i=0; i<count; ++i)
		{
			// getChildAt returns null past the views the list currently holds, so only those rows
			// flip here; rows made later are matched in getView.
			View view = list.getChildAt(i);
			
			if (view!=null)
			{
				Wrapper wrapper = (Wrapper) view.getTag();

				if (_delMode)
					wrapper.getDelete().setImageResource(R.drawable.no_delete);
				
				wrapper.getFlipper().setOutAnimation(nextOut);
				wrapper.getFlipper().setInAnimation(nextIn);
				wrapper.getFlipper().showNext();
			}
			
			if (_delMode)
				_toDelete[i] = false;
			else if (_toDelete[i])
			{
				db.deleteTag(_tags.get(i).getId(), false);
				deleted = true;
			}
		}
		
		if (!_delMode)
			_toDelete = null;
		if (deleted)
			refresh();
		
		db.close();
		return _delMode;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		boolean newView = (convertView==null);
		Integer p = position;
		int tSize = _tags.size(), cSize = _contexts.size();
		
		// A recycled row must match the layout needed: centered item for the last selector/filter row, tag item otherwise
		if ((_method==SELECTOR || _method==FILTER) && !newView && position==tSize+cSize)
			newView |= (convertView.findViewById(R.id.manage)==null);
		else if (!newView && position!=tSize+cSize)
			newView |= (convertView.findViewById(R.id.manage)!=null);
		
		Wrapper wrapper;
		
		if (newView)
		{
			if (!_delMode)
			{
				// In delete mode even the final row is inflated as tag_item.
				if ((_method==SELECTOR || _method==FILTER) && position==tSize+cSize)
					convertView = _context.getLayoutInflater().inflate(R.layout.centered_item, null);
				else
					convertView = _context.getLayoutInflater().inflate(R.layout.tag_item, null);
			}
			else
				convertView = _context.getLayoutInflater().inflate(R.layout.tag_item, null);

   			wrapper = new Wrapper(convertView);
   			convertView.setTag(wrapper);
   			// Only layouts that contain the checkbox get the select and delete listeners.
   			if (wrapper.getSelect()!=null)
   			{
   				wrapper.getSelect().setOnClickListener(selectChange);
   				wrapper.getDelete().setOnClickListener(onDelete);
   			}
   			
   			if (_method==MANAGE || _method==MAINVIEW)
   			{
   				if (_method==MAINVIEW)
   				{
   					_fonts.adjustSize(0, wrapper.getSubject());
   					_fonts.adjustSize(1, wrapper.getCount());
   					_fonts.adjustSize(1, wrapper.getOverdue());
   				}
   			}
   			else
   				convertView.setPadding(0, 0, 0, 0);
		}
		else
		{
			wrapper = (Wrapper) convertView.getTag();
		}
		
		if (wrapper.getFlipper()!=null)
		{
			// Turns the flipper to the face that matches the mode, judged by whether the delete
			// image is visible, because a recycled row can still show the other face.
			if (_delMode)
			{
				if (wrapper.getDelete().getVisibility()==View.GONE)
					wrapper.getFlipper().showNext();
			}
			else
			{
				if (wrapper.getDelete().getVisibility()==View.VISIBLE)
					wrapper.getFlipper().showNext();
			}
		}
		
		if (position<tSize && _method==SELECTOR && Integer.parseInt(Build.VERSION.SDK)>=11)
			wrapper.getSubject().setTextColor(0xFFFFFFFF);
		
		if (position!=tSize+cSize)
		{
			if (position<tSize)
			{
	   			wrapper.getSubject().setText(_tags.get(position).getName());
	   			wrapper.getIcon().setImageResource(R.drawable.tag);
			}
	  		else
	  		{
	  			wrapper.getSubject().setText(_contexts.get(position-tSize).getName());
	   			wrapper.getIcon().setImageResource(R.drawable.contexts);
	  		}
	  		
	   		wrapper.getSelect().setChecked(_selected[position]);
	   		// The row position is stored on the checkbox and delete image so the shared listeners
	   		// know which row was clicked.
	   		wrapper.getSelect().setTag(p);
	   		if (_method==MANAGE || _method==MAINVIEW)
	   		{
	   			wrapper.getSelect().setVisibility(View.GONE);
	   			wrapper.getSubject().setTextAppearance(_context, R.style.ManageTag);
	   		}
	   		
	   		if (_delMode)
	   			wrapper.getDelete().setImageResource((_toDelete[position] ? R.drawable.to_delete : R.drawable.no_delete)); 
	   		wrapper.getDelete().setTag(p);
	   		
	   		if (_method==MAINVIEW)
	   		{
	   			wrapper.getMore().setVisibility(View.VISIBLE);
   				wrapper.getOverdue().setText(Integer.toString(_overdue[position]));
   				wrapper.getCount().setText(Integer.toString(_count[position]));
   				wrapper.getOverdue().setVisibility(_overdue[position]>0 ? View.VISIBLE : View.GONE);
   				wrapper.getCount().setVisibility(_count[position]>0 ? View.VISIBLE : View.GONE);
   				// Counter backgrounds change when both counts show; e.g. 2 overdue and 3 open pick
   				// the paired drawables for both counters.
   				if (_overdue[position]>0)
   					wrapper.getOverdue().setBackgroundResource((_count[position]>0 ? R.drawable.counter_overdue2 : R.drawable.count_overdue));
   				if (_count[position]>0)
   					wrapper.getCount().setBackgroundResource((_overdue[position]>0 ? R.drawable.count2 : R.drawable.count));
   				wrapper.getMore().setOnClickListener(onMore);
   				wrapper.getOverdue().setOnClickListener(onMore);
   				wrapper.getCount().setOnClickListener(onMore);
   				wrapper.getMore().setTag(position);
   				wrapper.getOverdue().setTag(position);
   				wrapper.getCount().setTag(position);
	   		}
		}
		else if (_method==FILTER)
		{
			// The final FILTER row reads None; in SELECTOR it keeps its layout's text.
			TextView txt = (TextView)convertView.findViewById(R.id.manage);
			
			txt.setText(R.string.None);
		}
		
		if (_method==MAINVIEW)
		{
			convertView.setBackgroundResource(Themes.getListItemSel(_context));
   			wrapper.getSubject().setTextColor(Themes.getTextColor1(_context));
		}

   		return convertView;
	}
	
    private View.OnClickListener selectChange = new View.OnClickListener() 
	{
		public void onClick(View btn)
		{
			int position = (Integer)btn.getTag();
			
			// Only the array is updated; the checkbox already shows the new state, so no redraw is
			// requested.
			_selected[position] = ((CheckBox)btn).isChecked();
		}
	};
	
    private View.OnClickListener onMore = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			Integer position = (Integer)v.getTag();
			
			// Only MAINVIEW rows attach this listener, so the stored position is always a tag row.
			editTag(_context, TagAdapter.this, _tags.get(position).getId()); 
		}
	};
	
	/**
	 * Shows a name dialog for tag id, or for a new tag when id is -1; Save stores the typed name
	 * through a fresh Database and refreshes the given adapter, while Cancel changes nothing.
	 */
	public static void editTag(final Activity context, final ViewAdapter adapter, int id)
	{
		final AlertDialog.Builder bld = new AlertDialog.Builder(context);
		final EditText text = new EditText(context);
		Database db = new Database(context);
		final Tag tag1;
		
		bld.setTitle(R.string.TagTitle);
		bld.setView(text);
		
		Tag tag;
		
		if (id==-1)
			tag = new Tag();
		else
			tag = db.fetchTag(id);
		
		text.setHint(R.string.TagName);
		text.setText(tag.getName());
		// This database is closed before the dialog shows; Save opens its own.
		db.close();
		tag1 = tag;
		
		bld.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Database db = new Database(context);
				
				tag1.setName(text.getText().toString());
				db.saveTag(tag1);
				db.close();
				adapter.refresh();
			}
		});
		
		bld.setNegativeButton(R.string.Cancel, null);
		
		AlertDialog dlg = bld.create();
		
		dlg.show();
	}
	
    private View.OnClickListener onDelete = new View.OnClickListener() 
	{
		public void onClick(View btn)
		{
			Integer position = (Integer)btn.getTag();
			// Climbs two parents from the delete image to the row view holding the Wrapper, so the
			// row layout must keep that nesting.
			View v = (View)((View)btn.getParent()).getParent(); 
			Wrapper wrapper = (Wrapper) v.getTag();
			
			// Only toggles the mark and its image; deletion waits until toggleEditMode leaves
			// delete mode.
			_toDelete[position] = !_toDelete[position];
			wrapper.getDelete().setImageResource((!_toDelete[position] ? R.drawable.no_delete : R.drawable.to_delete));
		}
	};
	
	/**
	 * Caches each child view on first lookup; a getter returns null when the row's layout lacks
	 * that view, which is why getView checks the checkbox and flipper for null.
	 */
	private class Wrapper
	{
		private View _base = null;
		private ViewFlipper _flipper = null;
		private ImageView _icon = null;
		private TextView _subject = null;
		private ImageView _delete = null;
		private CheckBox _select = null;
		private TextView _overdue = null;
		private TextView _count = null;
		private ImageView _more = null;
	    
		Wrapper(View base)
		{
			_base = base;
		}
		  
		public ViewFlipper getFlipper()
		{
			if (_flipper==null)
				_flipper = (ViewFlipper) _base.findViewById(R.id.flipper);
			return _flipper;
		}
		
		public ImageView getIcon()
		{
			if(_icon==null)
				_icon = (ImageView) _base.findViewById(R.id.icon);
			return _icon;
		}
		
		public TextView getSubject()
		{
			if (_subject==null)
				_subject = (TextView) _base.findViewById(R.id.txtSubject);
			return _subject;
		}
		
		public CheckBox getSelect()
		{
			if (_select==null)
				_select = (CheckBox) _base.findViewById(R.id.selected);
			return _select;
		}
		
		public ImageView getDelete()
		{
			if (_delete==null)
				_delete = (ImageView) _base.findViewById(R.id.delete);
			return _delete;
		}
		
		public TextView getOverdue()
		{
			if(_overdue==null)
				_overdue = (TextView) _base.findViewById(R.id.txtOverdue);
			return _overdue;
		} 
		  
		public TextView getCount()
		{
			if(_count==null)
				_count = (TextView) _base.findViewById(R.id.txtCount);
			return _count;
		} 
		
		public ImageView getMore()
		{
			if(_more==null)
				_more = (ImageView) _base.findViewById(R.id.more);
			return _more;
		}
	}
}
