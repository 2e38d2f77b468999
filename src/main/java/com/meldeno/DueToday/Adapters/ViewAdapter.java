/*
 * Base adapter giving every list method a do-nothing default, so screens can call refresh,
 * edit-mode and selection methods on any subclass. Its only state is the listener that
 * toggleEditMode stores and toggleSelect notifies, so subclasses that override those call super to
 * keep that link working.
 */
package com.meldeno.DueToday.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.meldeno.DueToday.Filter;

public class ViewAdapter extends BaseAdapter {

	private OnSelectedChange _listener;
	
	public interface  OnSelectedChange{
		
		public void onSelectedChange(int position);
		
	}
	
	public ViewAdapter() {
	}
	
	public int getCount() {

		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		return null;
	}

	public void refresh() {
		// Method of convience for subclasses.
		
	}
	
	public void toggleSelect(int position) {
		
		if ( _listener != null )
			_listener.onSelectedChange(position);
		
	}
	
	public boolean toggleEditMode(ListView list, OnSelectedChange listener) {
		
		_listener = listener;
		return false;
	}
	
	public Filter getFilter() {
		
		return null;
	}
	
	public int getSelectedCount() {
		
		return 0;
	}
	
	public void setChecked(int position) {
		
	}
	
	public boolean isChecked(int position) {
		
		return false;
	}
	
	public boolean isDeleteMode() {

		return false;
	}
	
}
