/*
 * Animates list rows by sliding them sideways over the full RecyclerView width. Rows at even
 * positions move on the left side and odd ones on the right. Adds start off-screen (set in
 * prepareAnimateAdd) and slide to zero. Each started animation is tracked in the base class's
 * lists until its end listener reports it finished. animateChange and animateRemove return false
 * without queuing anything.
 */
package com.calrevex.ui.adapter.vpnserver;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calrevex.ui.util.BaseItemAnimator;

public final class ItemAnimator extends BaseItemAnimator {

	public ItemAnimator(RecyclerView recyclerView) {
		super(recyclerView);
		// Add and remove animations each last 1200 ms.
		setAddDuration(1200);
		setRemoveDuration(1200);
	}

	@Override
	public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft,
			int fromTop, int toLeft, int toTop) {
		return false;
	}

	@Override
	public boolean animateRemove(final RecyclerView.ViewHolder holder) {
		return false;
	}

	@Override
	protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
		final View view = holder.itemView;
		// Any running animation on this view is stopped first, so two animators never fight over
		// translationX.
		ViewCompat.animate(view).cancel();
		// Position parity picks the direction. With a width of 1080, position 2 slides to -1080
		// and position 3 slides to +1080.
		if (holder.getPosition() % 2 == 0) {
			ViewCompat.animate(view).setDuration(getRemoveDuration()).translationX(-mRecyclerView.getWidth())
					.setListener(new VpaListenerAdapter() {
						@Override
						public void onAnimationEnd(View view) {
							// When the slide ends, the view is pinned off-screen, removal is
							// reported, the holder is dropped from tracking, and the base class is
							// left to signal once every animation is done.
							ViewCompat.setTranslationX(view, -mRecyclerView.getWidth());
							dispatchRemoveFinished(holder);
							mRemoveAnimations.remove(holder);
							dispatchFinishedWhenDone();
						}
					}).start();
		} else {
			ViewCompat.animate(view).setDuration(getRemoveDuration()).translationX(mRecyclerView.getWidth())
					.setListener(new VpaListenerAdapter() {
						@Override
						public void onAnimationEnd(View view) {
							ViewCompat.setTranslationX(view, -mRecyclerView.getWidth());
							dispatchRemoveFinished(holder);
							mRemoveAnimations.remove(holder);
							dispatchFinishedWhenDone();
						}
					}).start();
		}
		// The holder is tracked so the base class counts it as a pending removal until its end
		// listener runs.
		mRemoveAnimations.add(holder);
	}

	@Override
	protected void prepareAnimateAdd(RecyclerView.ViewHolder holder) {
		// The row is placed fully off-screen on its parity side before animateAddImpl slides it
		// back to zero.
		ViewCompat.setTranslationX(holder.itemView,
				holder.getPosition() % 2 == 0 ? -mRecyclerView.getWidth() : mRecyclerView.getWidth());
	}

	@Override
	protected void animateAddImpl(final RecyclerView.ViewHolder holder) {
		final View view = holder.itemView;
		ViewCompat.animate(view).cancel();
		ViewCompat.animate(view).translationX(0).setDuration(getAddDuration()).setListener(new VpaListenerAdapter() {
			@Override
			public void onAnimationCancel(View view) {
				// A cancelled add resets the translation to zero, so the row is not left
				// off-screen.
				ViewCompat.setTranslationX(view, 0);
			}

			@Override
			public void onAnimationEnd(View view) {
				dispatchAddFinished(holder);
				mAddAnimations.remove(holder);
				dispatchFinishedWhenDone();
			}
		}).start();
		mAddAnimations.add(holder);
	}
}
