/*
 * Lists contexts from the database for either a manager screen or a selector dropdown, and
 * supports an edit mode in which rows are marked for deletion. fetchContexts builds the list with
 * a placeholder "no context" entry at index 0, followed by the database rows, plus a parallel
 * array of item counts; the selector adds one trailing row for adding a context. toggleEditMode
 * flips each visible row's ViewFlipper to reveal or hide the delete image and creates the
 * _toDelete flags. getView, the delete click listener and the selection methods then read and
 * write those flags, which exist only while edit mode is on.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class ContextAdapter extends ViewAdapter {
	private Activity _context;
        private int deleteChecked;
        private int deleteUnchecked;
	private Fonts _fonts;

	private ArrayList<Cxt> _contexts;					// all the contexts
	private boolean[] _toDelete;								// the flag whether to delete or not
	private boolean _editMode;								// changes the view mode to delete
	private boolean _selector;								// used by selector so different view, and to skip the item counts when selector
	private int[] _count;										// used in manager to keep track of how many items for that context
	private boolean _applyTheme;								// whether to set the theme appearance

	public static final int ADD_CONTEXT=-1000;				// special id for add entry in selector dropdown

	public ContextAdapter(Activity context,boolean selector) {
		super();
		_context=context;
		_editMode=false;
		_selector=selector;
		_fonts=new Fonts(context);
		_applyTheme=(selector && DueTodayApp.getOSCode() < 11 && 
					!Preferences.getPreferences(context).get("AppTheme",true));
		// The AppTheme preference picks light or dark delete-mark icons once, for the life of the
		// adapter.
		if (Preferences.getPreferences(context).get("AppTheme",true)) {
			deleteChecked=R.drawable.delete_checked;
			deleteUnchecked=R.drawable.delete_unchecked;
		} else {
			deleteChecked=R.drawable.delete_checked_dark;
			deleteUnchecked=R.drawable.delete_unchecked_dark;
		}
		fetchContexts();
	}
	
	@Override
	public int getCount() {
		// The selector shows one extra trailing row for adding a context, so positions run one
		// past the list.
		return _contexts.size()+(_selector?1:0);
	}

	@Override
	public Object getItem(int position) {
		return position < _contexts.size() ? _contexts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The trailing selector row reports ADD_CONTEXT so callers can tell it from a real
		// context; -1 is returned for any other position past the list.
		return position < _contexts.size() ? _contexts.get(position).getId() : (_selector?ADD_CONTEXT:-1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewParent) {
		Wrapper view;
		View base=convertView;

		if (base == null) { 
        	LayoutInflater li = _context.getLayoutInflater();
        	base = li.inflate(R.layout.context_item, null);
        	view = new Wrapper(base);
        	base.setTag(view);
        	base.setMinimumHeight((int)DueTodayApp.scale(48.0));
        	// The click listener and font sizing apply only to the manager layout; selector rows
        	// never take delete marks.
        	if (!_selector) {
				view.getDelete().setOnClickListener(onDelete);
				_fonts.adjustSize(0,view.getName());
				_fonts.adjustSize(1,view.getCount());
			}
        } else {
        	view = (Wrapper)base.getTag();
        }

		// Set on every bind because a recycled row may now stand for another position, and
		// onDelete reads it to know which flag to flip.
		view.getDelete().setTag(Integer.valueOf(position)); // track current list position for delete

		if (_editMode) {
			view.getDelete().setImageResource(!_toDelete[position] ? deleteUnchecked : deleteChecked);
			base.setBackgroundResource(!_toDelete[position] ? android.R.color.transparent : R.color.HoloBlueLight);
		} else {
			base.setBackgroundResource(android.R.color.transparent);
		}

		// Flipping without animation makes a recycled row match the current mode: in edit mode
		// every row except the placeholder at 0 shows the delete image, and outside it the image
		// is flipped away.
		if (_editMode && position > 0) {
			if (view.getDelete().getVisibility() != View.VISIBLE) {
				view.getFlipper().setOutAnimation(null);
				view.getFlipper().setInAnimation(null);
				view.getFlipper().showNext();
			}
		} else if (view.getDelete().getVisibility() == View.VISIBLE ) {
			view.getFlipper().setOutAnimation(null);
			view.getFlipper().setInAnimation(null);
			view.getFlipper().showNext();
		}
		if (position < _contexts.size()) {
			view.getName().setText(_contexts.get(position).getName());
			// Counts are hidden when zero and always in the selector, where fetchContexts stores
			// zeros anyway.
			if (_count[position] == 0 || _selector)
				view.getCount().setVisibility(View.INVISIBLE);
			else {
				view.getCount().setText(Integer.toString(_count[position]));
				view.getCount().setVisibility(View.VISIBLE);
			}
			// A method of 0 hides the location icon; any other value shows it.
			view.getLocation().setVisibility(_contexts.get(position).getMethod() == 0 ? View.GONE : View.VISIBLE);
		} else {
			// Only the selector has a row past the list, labelled with the Add string and an
			// ellipsis.
			if (_selector) {
				view.getCount().setVisibility(View.INVISIBLE);
				view.getName().setText(String.format("%s...",_context.getString(R.string.Add)));
			}
		}
		if (_applyTheme)
			view.getName().setTextAppearance(_context, R.style.AlertDialogText);

		return base;
	}

	/**
	 * Caches a row's child views, looking each one up by id the first time it is requested and
	 * reusing it afterwards.
	 */
	private class Wrapper {
		private View _base;
		private ImageView _delete=null;
		private TextView _name=null;
		private ImageView _location=null;
		private TextView _count=null;
		private ViewFlipper _flipper=null;

		Wrapper(View base) {
			_base=base;
		}
		
		public View getBase() {
			return _base;
		}
		
		public ViewFlipper getFlipper() {
			if (_flipper==null)
				_flipper=(ViewFlipper)_base.findViewById(R.id.flipper);
			return _flipper;
		}
		public ImageView getDelete() {
			if (_delete==null)
				_delete=(ImageView)_base.findViewById(R.id.imgDelete);
			return _delete;
		}
		public TextView getName() {
			if (_name==null)
				_name=(TextView)_base.findViewById(R.id.txtSubject);
			return _name;
		}
		public ImageView getLocation() {
			if (_location==null)
				_location=(ImageView)_base.findViewById(R.id.location);
			return _location;
		}
		public TextView getCount() {
			if (_count==null)
				_count=(TextView)_base.findViewById(R.id.count);
			return _count;
		}
	}

	@Override
	public boolean toggleEditMode(ListView list,final OnSelectedChange listener) {
		Wrapper view;
		Animation nextOut=null;
		Animation nextIn=null;
		int count=getCount();
		boolean dirty=false;								// if deleted
		// Only when this is true are marked contexts deleted here on leaving edit mode; otherwise
		// their flags are dropped when _toDelete is cleared below.
		boolean animation=(DueTodayApp.getOSCode() < 11);	// delete marked entries when leaving edit mode
		
		Database database=new Database(_context);

		super.toggleEditMode(list, listener);
		
		_editMode=!_editMode;

		// Animations load only when the OS code is above 3; otherwise they stay null and the flips
		// below happen without animation.
		if (DueTodayApp.getOSCode() > 3) {
			nextOut=AnimationUtils.loadAnimation(_context,R.anim.nextview_out);
			nextIn=AnimationUtils.loadAnimation(_context,R.anim.nextview_in);
		}

		// Entering edit mode starts with a fresh, all-false flag array sized to the current row
		// count.
		if (_editMode)
			_toDelete=new boolean[count];

		// reset the layout counters
		for (int i=1;i<count;i++) {
			// getChildAt takes an index among visible children, so the list position is shifted by
			// the first visible one; off-screen rows return null and are brought into line by
			// getView when they are bound.
			View v=list.getChildAt(i-list.getFirstVisiblePosition());
			if (v!=null) {
				view=(Wrapper)v.getTag();
				if (!_editMode)
					view.getDelete().setImageResource(R.drawable.delete_unchecked);
				view.getFlipper().setOutAnimation(nextOut);
				view.getFlipper().setInAnimation(nextIn);
				view.getFlipper().showNext();
			}
			// if not edit mode and marked for delete, then lets delete
			// does not work on 3.0 due to animation so done when user selects "Delete Selected"
			if (animation && !_editMode && _toDelete[i]) {
				database.deleteContext(_contexts.get(i).getId(), false);
				dirty=true;
			} else if (_editMode)
				_toDelete[i] = false;
		}

		// From here on the flag array is null, so getSelectedCount, isChecked, setChecked and
		// toggleSelect work only in edit mode.
		if(!_editMode)
			_toDelete=null;

		// A single reload after the loop refreshes both the context list and the counts, instead
		// of one reload per deletion.
		if (dirty)
			refresh();
		
		database.close();
		
		return _editMode;
	}

	private OnClickListener onDelete=new OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer position=(Integer)v.getTag();			// get original list position fromTag
			// The image sits two levels below the row view, whose tag holds the Wrapper.
			View base=(View)v.getParent().getParent();
			Wrapper view=(Wrapper)base.getTag();			// get base view

			// try/catch for async delete
			try {
				// Through toggleSelect, so the action mode hears of the change.
				toggleSelect(position.intValue());
				// The row is repainted directly so the mark appears at once, alongside the rebind
				// that toggleSelect requests.
				view.getDelete().setImageResource(!_toDelete[position.intValue()] ? R.drawable.delete_unchecked : R.drawable.delete_checked);
				view.getBase().setBackgroundResource(!_toDelete[position.intValue()] ? android.R.color.transparent : R.color.HoloBlueLight);
			} catch (Exception e) { }
		}
	};

	/**
	 * Will load list of contexts from database
	 */
	private void fetchContexts() {
		Database db=new Database(_context);
		Cxt ct;
		Cursor cursor=db.fetchContextsCursor("");			// no constraints
		
		_contexts=new ArrayList<Cxt>();
		
		// The placeholder always occupies index 0, which is why edit mode and the selection
		// methods skip position 0.
		ct=new Cxt();										// NoContext is a fake entry
		ct.setName(_context.getString(R.string.NoContext));
		_contexts.add(ct);

		if (cursor!=null) {
			if (cursor.getCount() > 0) {
				// The do/while reads the current row before advancing, so it relies on the cursor
				// already sitting on its first row.
				do {										// fetch all the contexts
					ct=new Cxt();
					ct.load(cursor);
					_contexts.add(ct);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// for manager to keep track of number of entries in each context
		int i=0;
		// _count runs parallel to _contexts, one entry per index including the placeholder; the
		// selector skips the count queries and stores zeros.
		_count=new int[_contexts.size()];
		for (Cxt c:_contexts)
			_count[i++]= _selector?0:db.getContextCount(c.getId());

		db.close();
	}
	
	@Override
	public void refresh() {
		fetchContexts();
		notifyDataSetChanged();
	}

	@Override
	public int getSelectedCount() {
		int count=0;
		// Counts the flags that are set; the array exists only in edit mode.
		int len=_toDelete.length;
		for (int i=0;i<len;i++)
			if (_toDelete[i])
				count++;
		return count;
	}

	@Override
	public void setChecked(int position) {
		if (position>0) {	// do not check the first entry
			_toDelete[position]=true;
			// Invalidating makes the list rebind its rows so the new mark is drawn.
			notifyDataSetInvalidated();
		}
	}

	@Override
	public boolean isChecked(int position) {
		return _toDelete[position];
	}

	@Override
	public boolean isDeleteMode() {
		return _editMode;
	}

	@Override
	public void toggleSelect(int position) {
		if (position>0) {	// do not check the first entry
			_toDelete[position]=!_toDelete[position];
			notifyDataSetInvalidated();
		}
		// The superclass is notified for every position, including 0, even though only positive
		// positions flip a flag.
		super.toggleSelect(position);
	}
}
