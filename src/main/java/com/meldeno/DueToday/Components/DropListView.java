package com.meldeno.DueToday.Components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.meldeno.DueToday.R;

/**
 * A list whose rows can be dragged to a new place. A drag starts only on a row's visible
 * R.id.reorder handle; rows without one never start a drag. On release the listener gets the
 * adapter positions the row was taken from and dropped at.
 */
public class DropListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener _dropListener = null;
    private boolean _dragging = false;
    private int _from = INVALID_POSITION;
    private int _to = INVALID_POSITION;
    private final Rect _rect = new Rect();

    public DropListView(Context context) {
        super(context);
    }

    public DropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        _dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && _dropListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);

            if (position != INVALID_POSITION && onHandle(position, x, y)) {
                _dragging = true;
                _from = position;
                _to = position;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!_dragging)
            return super.onTouchEvent(ev);

        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                _to = positionAt(y);
                // Near the top or bottom edge the list scrolls so rows off screen can be reached.
                int edge = getHeight() / 6;
                if (y < edge)
                    smoothScrollBy(-edge / 4, 50);
                else if (y > getHeight() - edge)
                    smoothScrollBy(edge / 4, 50);
                return true;
            case MotionEvent.ACTION_UP:
                _to = positionAt(y);
                _dragging = false;
                int from = _from - getHeaderViewsCount();
                int to = _to - getHeaderViewsCount();
                int count = getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
                if (from != to && from >= 0 && to >= 0 && from < count && to < count)
                    _dropListener.drop(from, to);
                return true;
            case MotionEvent.ACTION_CANCEL:
                _dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * The list position under y. Above the first row gives the first visible row, below the last
     * row gives the last one; between rows (a divider) keeps the last known position.
     */
    private int positionAt(int y) {
        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION)
            return position;
        if (getChildCount() == 0)
            return _to;
        if (y < getChildAt(0).getTop())
            return getFirstVisiblePosition();
        if (y >= getChildAt(getChildCount() - 1).getBottom())
            return getLastVisiblePosition();
        return _to;
    }

    private boolean onHandle(int position, int x, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null)
            return false;
        View handle = row.findViewById(R.id.reorder);
        if (handle == null || handle.getVisibility() != View.VISIBLE)
            return false;
        handle.getDrawingRect(_rect);
        offsetDescendantRectToMyCoords(handle, _rect);
        return _rect.contains(x, y);
    }
}
