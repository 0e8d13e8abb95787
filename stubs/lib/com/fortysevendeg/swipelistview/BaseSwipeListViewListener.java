package com.fortysevendeg.swipelistview;

/**
 * Stand-in for the SwipeListView library's listener (stubs/, not the real library): every
 * callback does nothing until overridden.
 */
public abstract class BaseSwipeListViewListener {

	public void onOpened(int position, boolean toRight) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onListChanged() {
	}

	public void onMove(int position, float x) {
	}

	public void onStartOpen(int position, int action, boolean right) {
	}

	public void onStartClose(int position, boolean right) {
	}

	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	public void onDismiss(int[] reverseSortedPositions) {
	}

	public void onChoiceChanged(int position, boolean selected) {
	}

	public void onChoiceEnded() {
	}

	public void onChoiceStarted() {
	}

	public void onFirstListItem() {
	}

	public void onLastListItem() {
	}
}
