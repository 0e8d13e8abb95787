/*
 * Unlike the real SwipeListView, which reads its swipe mode, actions and offsets from layout
 * attributes, this stub ignores those attributes. It only reveals to the left, by the offset given
 * to setOffsetLeft, and it passes false for every direction flag in its callbacks.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for the SwipeListView library (stubs/, not the real library): a ListView whose rows
 * hold a view with id "front" over one with id "back". Swiping a row to the left moves its front
 * view left by the offset and shows the back view; swiping it to the right closes it again. A
 * tap reaches the front or the back view's listener callback.
 */
public class SwipeListView extends ListView {

	public static final int SWIPE_ACTION_REVEAL = 0;

	private BaseSwipeListViewListener listener = new BaseSwipeListViewListener() {
	};
	private float offsetLeft;
	private final int slop;
	private float downX;
	private int downPosition = INVALID_POSITION;
	private boolean swiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	private View part(int position, String name) {
		View row = getChildAt(position - getFirstVisiblePosition());
		int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
		return row == null || id == 0 ? null : row.findViewById(id);
	}

	private boolean isOpen(int position) {
		View front = part(position, "front");
		return front != null && front.getTranslationX() < 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downPosition = pointToPosition((int) event.getX(), (int) event.getY());
			swiping = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > slop
				&& downPosition != INVALID_POSITION) {
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View front = downPosition == INVALID_POSITION ? null : part(downPosition, "front");
		if (front == null) {
			return super.onTouchEvent(event);
		}
		float dx = event.getX() - downX;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			swiping = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && Math.abs(dx) > slop) {
				swiping = true;
				if (isOpen(downPosition)) {
					listener.onStartClose(downPosition, false);
				} else {
					listener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, false);
				}
			}
			if (swiping) {
				float base = isOpen(downPosition) ? -offsetLeft : 0;
				front.setTranslationX(Math.max(-offsetLeft, Math.min(0, base + dx)));
				listener.onMove(downPosition, front.getTranslationX());
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				boolean open = front.getTranslationX() < -offsetLeft / 2;
				front.setTranslationX(open ? -offsetLeft : 0);
				if (open) {
					listener.onOpened(downPosition, false);
				} else {
					listener.onClosed(downPosition, false);
				}
			} else if (isOpen(downPosition)) {
				listener.onClickBackView(downPosition);
			} else {
				listener.onClickFrontView(downPosition);
			}
			swiping = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
