package com.meldeno.DueToday.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.Filter;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

/**
 * Lists the rules of the filter being edited, row i showing rule i. Each row's delete icon removes
 * its rule from the filter.
 */
public class FilterAdapter extends BaseAdapter
{
	private Context _context;
	private Filter _filter;
	private boolean _lightTheme;

	public FilterAdapter(Context context, Filter filter)
	{
		_context = context;
		_filter = filter;
		_lightTheme = Preferences.getPreferences(context).get("AppTheme", true);
	}

	@Override
	public int getCount()
	{
		return _filter.getCount();
	}

	@Override
	public Object getItem(int position)
	{
		return _filter.getRule(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = LayoutInflater.from(_context).inflate(R.layout.rule_item, parent, false);
		}

		TextView text = (TextView)view.findViewById(R.id.text);
		ImageView delete = (ImageView)view.findViewById(R.id.delete);

		text.setText(_filter.getRule(position).toString(_context));
		// The tag is reset on every bind because a recycled row can show another rule.
		delete.setTag(Integer.valueOf(position));
		delete.setOnClickListener(onDelete);
		delete.setImageResource(_lightTheme ? R.drawable.delete_light : R.drawable.delete_dark);

		return view;
	}

	private View.OnClickListener onDelete = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int position = (Integer)view.getTag();

			if (position < _filter.getCount())
			{
				_filter.removeRule(position);
				notifyDataSetChanged();
			}
		}
	};
}
