/*
 * Supplies list rows for contexts loaded from Database, with a fixed "no context" entry at
 * position 0 followed by the stored contexts in cursor order. fetchContexts fills the parallel
 * _contexts and _count lists, getView binds them into recycled rows through a Wrapper holder, and
 * refresh reloads both and notifies the list. In selector mode rows are plain and read-only;
 * otherwise each row has a more button that opens a rename dialog and a delete toggle.
 * toggleEditMode flips visible rows between their two ViewFlipper faces, collecting delete marks
 * in _toDelete while edit mode is on and applying them to the database when it is turned off.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Themes;

import java.util.ArrayList;

public class ContextAdapter extends ViewAdapter
{
   private android.content.Context _context;
   /**
    * Index 0 is the synthetic no-context entry; list positions, the button tags, _count and
    * _toDelete all share these indices.
    */
   private ArrayList<Context> _contexts;
   private Fonts _fonts;
   private boolean _editMode;
   /**
    * Delete marks per list position, allocated when edit mode turns on and set back to null when
    * it turns off.
    */
   private boolean[] _toDelete;
   /**
    * Per-position counts from Database.getContextCount, rebuilt together with _contexts; all zeros
    * in selector mode, where no count query is made.
    */
   private int[] _count;
   /**
    * True for a picking list: rows hide the more button, use the ContextSelector text style, show
    * no counts and get no click listeners.
    */
   private boolean _selector;
   
   /**
    * Opens a rename dialog for the row whose position is stored in the clicked view's tag; the
    * position is copied to the EditText's tag so the Save handler can find the same entry.
    */
   private View.OnClickListener onMore = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         AlertDialog.Builder bld = new AlertDialog.Builder(_context);
         final EditText text = new EditText(_context);
         text.setTag(v.getTag());
         text.setText(_contexts.get((Integer) v.getTag()).getName());
         text.setHint(R.string.ContextName);
         
         bld.setTitle(R.string.EditContext);
         bld.setView(text);
         bld.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dlg, int button)
            {
               // An empty name is refused with a toast and nothing is saved; a non-empty name is
               // written through Database.saveContext and the list is reloaded via refresh.
               if (text.getText().length() > 0)
               {
                  Context c = _contexts.get((Integer) text.getTag());
                  Database db = new Database(_context);
                  c.setName(text.getText().toString());
                  db.saveContext(c);
                  db.close();
                  refresh();
                  dlg.dismiss();
               }
               else
               {
                  Toast toast = Toast.makeText(_context, R.string.ContextPrompt, 2000);
                  toast.show();
               }
            }
         });
         bld.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dlg, int button)
            {
               dlg.dismiss();
            }
         });

         AlertDialog dlg = bld.create();
         dlg.show();
      }
   };

   /**
    * Flips the delete mark for the row's position and swaps the icon to match. The clicked image
    * must sit two levels below the row root, whose tag holds the Wrapper. Outside edit mode
    * _toDelete is null, so the access throws and the catch leaves the icon unchanged.
    */
   private View.OnClickListener onDelete = new View.OnClickListener()
   {
      @Override
      public void onClick(View view)
      {
         Integer position = (Integer) view.getTag();
         View v = (View) ((View) view.getParent()).getParent();
         Wrapper wrapper = (Wrapper) v.getTag();

         try
         {
            _toDelete[position] = !_toDelete[position];
            wrapper.getDelete().setImageResource(!_toDelete[position] ? R.drawable.no_delete : R.drawable.to_delete);
         }
         catch (Exception ex)
         {
         };
      }
   };
   
   /**
    * Loads the contexts and counts at once, so the adapter can serve rows as soon as it is built;
    * the Activity is kept for its layout inflater in getView.
    */
   ContextAdapter(Activity context, boolean selector)
   {
      _context = (android.content.Context) context;
      _editMode = false;
      _selector = selector;
      _fonts = new Fonts(context);
      
      fetchContexts();
   }
   
   @Override
   public int getCount()
   {
      return _contexts.size();
   }

   @Override
   public Object getItem(int position)
   {
      return _contexts.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      return _contexts.get(position).getId();
   }

   /**
    * Inflates a row only when none is recycled; listeners, font sizes and the hidden more button
    * are set once per inflated row, while name, tags, delete icon, flipper face, count and theme
    * are rebound on every call because a recycled row may have shown another position.
    */
   @Override
   public View getView(int position, View convertView, ViewGroup viewParent)
   {
      View row = convertView;
      Wrapper wrapper;
      // The position is boxed once and stored as the tag of both buttons, which the click
      // listeners cast back to Integer.
      Integer p = Integer.valueOf(position);
      
      if (row == null)
      {
         row = ((Activity) _context).getLayoutInflater().inflate(R.layout.context_item, null);
         wrapper = new Wrapper(row);

         row.setTag(wrapper);
         
         if (!_selector)
         {
            wrapper.getMore().setOnClickListener(onMore);
            wrapper.getDelete().setOnClickListener(onDelete);
            _fonts.adjustSize(0, wrapper.getName());
            _fonts.adjustSize(1, wrapper.getCount());
         }
         else wrapper.getMore().setVisibility(View.INVISIBLE);
      }
      else wrapper = (Wrapper) row.getTag();

      wrapper.getName().setText(_contexts.get(position).getName());
      wrapper.getMore().setTag(p);
      wrapper.getDelete().setTag(p);

      // _toDelete exists only in edit mode; this restores the mark icon on a recycled row.
      if (_editMode)
         wrapper.getDelete().setImageResource(!_toDelete[position] ? R.drawable.no_delete : R.drawable.to_delete);

      // Rows bound or recycled after a toggle take the flipper side that matches the current mode.
      wrapper.getFlipper().setInAnimation(null);
      // Clearing both animations first makes setDisplayedChild switch faces at once instead of
      // replaying the flip left by toggleEditMode.
      wrapper.getFlipper().setOutAnimation(null);
      // Position 0 stays on face 0 even in edit mode, matching toggleEditMode, whose loop starts
      // at 1.
      wrapper.getFlipper().setDisplayedChild(_editMode && position > 0 ? 1 : 0);

      if (_selector) wrapper.getName().setTextAppearance(_context, R.style.ContextSelector);
      
      // A zero count hides the badge; a count of 3 shows "3".
      if (_count[position] != 0 && !_selector)
      {
         wrapper.getCount().setText(Integer.toString(_count[position]));
         wrapper.getCount().setVisibility(View.VISIBLE);
      }
      else wrapper.getCount().setVisibility(View.INVISIBLE);
            
      if (!_selector)
      {
         row.setBackgroundResource(Themes.getListItemSel(_context));
         wrapper.getName().setTextColor(Themes.getTextColor1(_context));
      }
      
      return row;
   }
   
   /**
    * Switches the mode and returns the new value. Only rows on screen are flipped; rows scrolled
    * off get the right face when getView rebinds them. When leaving edit mode every marked
    * position is deleted from the database, on screen or not, before the list is reloaded.
    */
   @Override
   public boolean toggleEditMode(ListView list)
   {
      Animation nextOut = null;
      Animation nextIn = null;
      // Taken before any deletion, so the loop covers the same entries the marks were made
      // against.
      int count = getCount();
      Wrapper wrapper;
      View view;
      boolean deleted = false;
      Database db = new Database(_context);
      
      _editMode = !_editMode;
      
      // Build.VERSION.SDK is the API level as a string; at level 3 or below the animations stay
      // null and showNext switches faces without animating.
      if (Integer.parseInt(Build.VERSION.SDK) > 3)
      {
         nextOut = AnimationUtils.loadAnimation(_context, R.anim.nextview_out);
         nextIn = AnimationUtils.loadAnimation(_context, R.anim.nextview_in);
      }
      
      // A fresh array starts all false, so marks from an earlier session never carry over.
      if (_editMode) _toDelete = new boolean[count];
      
      int first = list.getFirstVisiblePosition();
      // Entry 0 is the "no context" item, which is never flipped or deleted
      for (int i = 1; i < count; i++)
      {
         // getChildAt counts visible children, so the adapter position is offset by the first
         // visible position. Positions that are not on screen return null and are skipped.
         view = list.getChildAt(i - first);
         
         if (view != null)
         {
            wrapper = (Wrapper) view.getTag();
            // Resets the icon on leaving, so the next edit session starts with every visible row
            // unmarked.
            if (!_editMode)
               wrapper.getDelete().setImageResource(R.drawable.no_delete);

            wrapper.getFlipper().setOutAnimation(nextOut);
            wrapper.getFlipper().setInAnimation(nextIn);
            wrapper.getFlipper().showNext();
         }
         
         // On leaving, _toDelete is still the array from the session being closed; it is dropped
         // only after this loop.
         if (!_editMode && _toDelete[i])
         {
            db.deleteContext(_contexts.get(i).getId(), false);
            deleted = true;
         }
         else
         {
            if (_editMode) _toDelete[i] = false;
         }
      }
      
      if (!_editMode) _toDelete = null;
      // Reloading only after a deletion; refresh rebuilds _contexts and _count from the database
      // and redraws the list.
      if (deleted) refresh();
      
      db.close();

      return _editMode;
   }
   
   /**
    * Builds a new list with the no-context entry first, appends one Context per cursor row, then
    * sizes _count to match and fills it entry by entry. The do-while reads the current row before
    * its first moveToNext, so it relies on fetchContextsCursor returning a cursor already on its
    * first row.
    */
   private void fetchContexts()
   {
      Database db = new Database(_context);
      Cursor c = db.fetchContextsCursor("");
      Context cxt;
      
      _contexts = new ArrayList<Context>();

      cxt = new com.meldeno.DueToday.Context();
      cxt.setName(_context.getString(R.string.NoContext));
      _contexts.add(cxt);
               
      if (c != null)
      {
         if (c.getCount() > 0)
         {
            do
            {
               Context ct = new Context();
               ct.load(c);
               _contexts.add(ct);
            }
            while (c.moveToNext());
         }
         
         c.close();
      }
      
      _count = new int[_contexts.size()];

      int i = 0;

      for (Context ct : _contexts)
      {
         _count[i++] = !_selector ? db.getContextCount(ct.getId()) : 0;
      }
      
      db.close();
   }
   
   @Override
   public void refresh()
   {
      fetchContexts();
      notifyDataSetChanged();
   }
   
   /**
    * Row holder stored as the row's tag; each getter looks its child view up by id once and caches
    * it, so rebinding a recycled row repeats no findViewById calls.
    */
   private class Wrapper
   {
      private View _base;
      private ViewFlipper _flipper = null;
      private ImageView _delete = null;
      private ImageView _more = null;
      private TextView _name = null;
      private TextView _count = null;
      
      Wrapper(View view)
      {
         _base = view;
      }
      
      public ViewFlipper getFlipper()
      {
         if (_flipper == null) _flipper = (ViewFlipper) _base.findViewById(R.id.flipper);
         return _flipper;
      }

      public ImageView getDelete()
      {
         if (_delete == null) _delete = (ImageView) _base.findViewById(R.id.imgDelete);
         return _delete;
      }

      public TextView getName()
      {
         if (_name == null) _name = (TextView) _base.findViewById(R.id.txtSubject);
         return _name;
      }
      
      public ImageView getMore()
      {
         if (_more == null) _more = (ImageView) _base.findViewById(R.id.more);
         return _more;
      }

      public TextView getCount()
      {
         if (_count == null) _count = (TextView) _base.findViewById(R.id.count);
         return _count;
      }
   }
}
