package com.calrevex.ui.util;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import java.util.ArrayList;

/**
 * Item animator that queues adds and removes and runs them through the subclass's
 * animateRemoveImpl and animateAddImpl. Subclasses keep their running holders in mRemoveAnimations
 * and mAddAnimations and call dispatchFinishedWhenDone when one ends. Moves are not animated.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    protected final RecyclerView mRecyclerView;

    protected final ArrayList<RecyclerView.ViewHolder> mAddAnimations = new ArrayList<RecyclerView.ViewHolder>();
    protected final ArrayList<RecyclerView.ViewHolder> mRemoveAnimations = new ArrayList<RecyclerView.ViewHolder>();

    private final ArrayList<RecyclerView.ViewHolder> mPendingRemovals = new ArrayList<RecyclerView.ViewHolder>();
    private final ArrayList<RecyclerView.ViewHolder> mPendingAdditions = new ArrayList<RecyclerView.ViewHolder>();

    public BaseItemAnimator(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * Starts the remove animation; its end must dispatch the remove and leave mRemoveAnimations.
     */
    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder);

    /**
     * Sets the holder's view to where its add animation starts.
     */
    protected abstract void prepareAnimateAdd(RecyclerView.ViewHolder holder);

    /**
     * Starts the add animation; its end must dispatch the add and leave mAddAnimations.
     */
    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        mPendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        prepareAnimateAdd(holder);
        mPendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public void runPendingAnimations() {
        ArrayList<RecyclerView.ViewHolder> removals = new ArrayList<RecyclerView.ViewHolder>(mPendingRemovals);
        ArrayList<RecyclerView.ViewHolder> additions = new ArrayList<RecyclerView.ViewHolder>(mPendingAdditions);
        mPendingRemovals.clear();
        mPendingAdditions.clear();
        for (RecyclerView.ViewHolder holder : removals) {
            dispatchRemoveStarting(holder);
            animateRemoveImpl(holder);
        }
        for (RecyclerView.ViewHolder holder : additions) {
            dispatchAddStarting(holder);
            animateAddImpl(holder);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        // Cancelling a running animation runs its end listener, which normally dispatches it.
        ViewCompat.animate(view).cancel();
        if (mPendingRemovals.remove(holder)) {
            dispatchRemoveFinished(holder);
        }
        if (mPendingAdditions.remove(holder)) {
            resetView(view);
            dispatchAddFinished(holder);
        }
        if (mRemoveAnimations.remove(holder)) {
            dispatchRemoveFinished(holder);
        }
        if (mAddAnimations.remove(holder)) {
            resetView(view);
            dispatchAddFinished(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        ArrayList<RecyclerView.ViewHolder> holders = new ArrayList<RecyclerView.ViewHolder>();
        holders.addAll(mPendingRemovals);
        holders.addAll(mPendingAdditions);
        holders.addAll(mRemoveAnimations);
        holders.addAll(mAddAnimations);
        // The last holder ended reports that all animations are over.
        for (RecyclerView.ViewHolder holder : holders) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !mPendingRemovals.isEmpty() || !mPendingAdditions.isEmpty()
                || !mRemoveAnimations.isEmpty() || !mAddAnimations.isEmpty();
    }

    /**
     * Tells the RecyclerView that all animations are over once nothing is pending or running.
     */
    protected void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    private static void resetView(View view) {
        ViewCompat.setTranslationX(view, 0);
        ViewCompat.setTranslationY(view, 0);
        ViewCompat.setAlpha(view, 1);
    }

    /**
     * Animation listener with empty methods, to override only the ones needed.
     */
    protected static class VpaListenerAdapter implements ViewPropertyAnimatorListener {

        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationEnd(View view) {
        }

        @Override
        public void onAnimationCancel(View view) {
        }
    }
}
