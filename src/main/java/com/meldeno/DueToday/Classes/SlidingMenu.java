/*
 * Slides a menu view in and out from the left edge of a FrameLayout by changing its left margin,
 * with _position holding that margin from -_menuWidth (closed) to 0 (open). showMenu and hideMenu
 * run a short translate animation and then write the end position into the layout params.
 * exposePartial and setMenuVisible set the margin directly with no animation. The main view's
 * background is tinted black, with alpha up to _maxAlpha, in step with how far the menu is open,
 * and an optional listener hears open and close requests.
 */
package com.meldeno.DueToday.Classes;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class SlidingMenu {

	public interface SlidingMenuListener {
		public void onMenuOpen();
		public void onMenuClose();
	}

	/**
	 * True while the menu is open or animating open; exposePartial sets it whenever any part of
	 * the menu shows.
	 */
	private boolean _expanded;
	/**
	 * Left margin in pixels, from -_menuWidth to 0; the closed layout in the constructor and
	 * CollapseAnimation uses -_menuWidth + _pixel, leaving _pixel pixels on screen.
	 */
	private int _position;
	private int _maxAlpha;
	private View _mainView;
	private View _menuView;
	private Activity _activity;
	private int _menuWidth;
	/**
	 * Screen density truncated to an int, used as one density-independent pixel; a density of 2.0
	 * gives 2.
	 */
	private int _pixel;
	private SlidingMenuListener _listener;

	private class ExpandAnimation extends TranslateAnimation implements Animation.AnimationListener {

		public ExpandAnimation() {
			// Shifts right by the distance from the current margin to 0: with width 400 and _pixel
			// 2, a closed menu at -398 moves by 398.
			super(0, -_position - _pixel, 0, 0);
			setDuration(150);
			// With fill-after off the view snaps back when the animation stops, so onAnimationEnd
			// makes the move stick by rewriting the margins.
			setFillAfter(false);
			setInterpolator(new DecelerateInterpolator());
			setAnimationListener(this);
		}

		public void onAnimationEnd(Animation animation) {
			FrameLayout.LayoutParams params  = (FrameLayout.LayoutParams)_menuView.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			params.gravity = Gravity.TOP;
			_menuView.setLayoutParams(params);
			_menuView.clearAnimation();
			_position = 0;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}		

	private class CollapseAnimation extends TranslateAnimation implements Animation.AnimationListener {

		public CollapseAnimation() {
			// Shifts left so the menu ends at -_menuWidth + _pixel: with width 400 and _pixel 2,
			// from 0 that is -398 and from a partial -100 it is -298.
			super(0, -(_menuWidth + _position - _pixel), 0, 0);
			setDuration(150);
			setFillAfter(false);
			setInterpolator(new DecelerateInterpolator());
			setAnimationListener(this);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			FrameLayout.LayoutParams params  = (FrameLayout.LayoutParams)_menuView.getLayoutParams();
			params.setMargins(-_menuWidth + _pixel, 0, _menuWidth - _pixel, 0);
			params.gravity = Gravity.TOP;
			_menuView.setLayoutParams(params);
			_menuView.clearAnimation();
			// Stored as -_menuWidth even though the margin leaves _pixel showing, so hideMenu's
			// bounds check counts the menu as fully closed.
			_position = -_menuWidth;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	public SlidingMenu(Activity activity, int menuId, int viewId, boolean visible) {
		_activity = activity;
		_menuView = activity.findViewById(menuId);
		_mainView = activity.findViewById(viewId);
		_pixel = (int)(new DisplayInfo(activity)).density();
		_listener = null;

		// Must run before the margins below are set, because they depend on _menuWidth; it also
		// sizes the view and sets _maxAlpha.
		getDefaultMenuWidth();

		FrameLayout.LayoutParams params  = (FrameLayout.LayoutParams)_menuView.getLayoutParams();
		params.gravity = Gravity.TOP;
		if(visible) {
			params.setMargins(0, 0, 0, 0);
			_position = 0;
			// 128 << 24 is 0x80000000, which is black at about half opacity.
			_mainView.setBackgroundColor(_maxAlpha << 24);
		}
		else {
			params.setMargins(-_menuWidth + _pixel, 0, _menuWidth - _pixel, 0);
			_position = -_menuWidth;
			_mainView.setBackgroundColor(0);
		}
		_menuView.setLayoutParams(params);
		_expanded = visible;
	}

	public void setListener(SlidingMenuListener listener) {
		_listener = listener;
	}

	public void showMenu() {
		// Skipped only when already expanded with _position at 0, so a partly exposed
		// menu is animated the rest of the way. The listener fires before the slide starts.
		if(!_expanded || _position<0) {
			if(_listener!=null)
				_listener.onMenuOpen();

			_expanded = true;
			_menuView.startAnimation(new ExpandAnimation());
			_mainView.setBackgroundColor(_maxAlpha << 24);
		}
	}

	/**
	 * Runs unless the menu is already closed at -_menuWidth; the listener is told right after the
	 * collapse starts, not when it ends.
	 */
	public void hideMenu() {
		if(_expanded || _position>-_menuWidth) {
			_expanded = false;
			_menuView.startAnimation(new CollapseAnimation()); 
			_mainView.setBackgroundColor(0);

			if(_listener!=null)
				_listener.onMenuClose();
		}
	}

	/**
	 * Changes only the view width and _maxAlpha and leaves the margins alone, so a closed menu
	 * keeps its old offset until the next show, hide or setMenuVisible; returns this for chaining.
	 */
	public SlidingMenu setMenuWidth(int width) {
		_menuWidth = width;

		ViewGroup.LayoutParams params  = _menuView.getLayoutParams();
		params.width = _menuWidth;
		_menuView.setLayoutParams(params);
		getMaxAlpha();

		return this;
	}

	public int getMenuWidth() {
		return _menuWidth;
	}

	public boolean isExpanded() {
		return _expanded;
	}

	private void getDefaultMenuWidth() {
		// A 1080-pixel-wide screen gives a default menu width of 864.
		DisplayInfo info = new DisplayInfo(_activity);

		// Default to 80% of the screen width
		setMenuWidth((int)(info.screenWidth()*0.80));
	}

	private void getMaxAlpha() {
		// The tint alpha at full opening, 128 out of 255.
		_maxAlpha = 128;
	}

	public void setMenuVisible(boolean visible) {
		FrameLayout.LayoutParams params  = (FrameLayout.LayoutParams)_menuView.getLayoutParams();
		if(visible) {
			params.setMargins(0, 0, 0, 0);
			_position = 0;
			_mainView.setBackgroundColor(_maxAlpha << 24);
		}
		else {
			// Unlike the constructor and CollapseAnimation, this closed state leaves no _pixel
			// strip on screen.
			params.setMargins(-_menuWidth, 0, _menuWidth, 0);
			_position = -_menuWidth;
			_mainView.setBackgroundColor(0);
		}
		_menuView.setLayoutParams(params);
		_expanded = visible;
	}

	/**
	 * Shows the rightmost width pixels of the menu at once, for example to follow a drag: with
	 * _menuWidth 400 and width 100, _position becomes -300 and the alpha 32; widths over 400 clamp
	 * to fully open and negative widths clamp to closed with no tint.
	 */
	public void exposePartial(int width) {
		FrameLayout.LayoutParams params  = (FrameLayout.LayoutParams)_menuView.getLayoutParams();

		float alpha = ((float)width/_menuWidth) * _maxAlpha;
		_position = width - _menuWidth;
		if(_position>0)
			_position = 0;
		else if(_position<-_menuWidth)
			_position = -_menuWidth;
		_expanded = (_position>-_menuWidth);
		if(alpha<0)
			alpha = 0;
		else if(alpha>_maxAlpha)
			alpha = _maxAlpha;

		params.setMargins(_position, 0, -_position, 0);
		_menuView.setLayoutParams(params);
		_mainView.setBackgroundColor((int)alpha << 24);
	}

	/**
	 * Visible width of the menu, which is the inverse of exposePartial's argument: 0 when closed
	 * and _menuWidth when fully open.
	 */
	public int getMenuPosition() {
		return _menuWidth + _position;
	}

}
