/*
 * Turns touches on this view into sliding-menu gestures. While the menu is open, a touch to the
 * right of the menu closes it when the finger lifts. Otherwise a press within 16 scaled units of
 * the left edge starts a drag, the menu follows the finger, and on release it snaps open or shut.
 * setSlidingMenu must be called first; until then every event goes to the base View.
 */
package com.meldeno.DueToday.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldeno.DueToday.Classes.SlidingMenu;
import com.meldeno.DueToday.DueTodayApp;

public class SlidingMenuOverlay extends View {
    private SlidingMenu _slidingMenu = null;
    private float _x;
    private int _openWidth;
    private boolean _dragging = false;

    public SlidingMenuOverlay(Context context) {
        super(context);
    }

    public SlidingMenuOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlidingMenu(SlidingMenu m) {
        _slidingMenu = m;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (_slidingMenu == null)
            return super.onTouchEvent(e);

        // A drag in progress also takes the drag branch below when the menu is open, so a drag
        // that opened the menu can still be released.
        if (_dragging == false && _slidingMenu.isExpanded()) {
            // Touches outside the open menu close it
            if (e.getX() >= _slidingMenu.getMenuWidth()) {
                if (e.getAction() == MotionEvent.ACTION_UP)
                    _slidingMenu.hideMenu();
                return true;
            }
        } else {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    _dragging = false;
                    if (e.getX() <= DueTodayApp.scale(16)) {
                        _x = e.getX();
                        _dragging = true;
                        // The snap threshold is two thirds of the menu width in integer math, e.g.
                        // width 301 gives 2 * 100 = 200.
                        _openWidth = 2 * (_slidingMenu.getMenuWidth() / 3);
                        // Returning true on DOWN keeps the later MOVE and UP events coming to this
                        // view.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (_dragging) {
                        float offsetX = e.getX() - _x;
                        _slidingMenu.exposePartial((int) offsetX);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    _dragging = false;
                    if (_slidingMenu.getMenuPosition() >= _openWidth)
                        _slidingMenu.showMenu();
                    else
                        _slidingMenu.hideMenu();
                    return true;
                default:
                    break;
            }
        }
        return super.onTouchEvent(e);
    }
}
