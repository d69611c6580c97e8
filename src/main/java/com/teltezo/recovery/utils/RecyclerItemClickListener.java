/*
 * Feeds every touch the RecyclerView offers for interception into a GestureDetector and reports
 * row taps and long presses through ItemClickCallback. A tap is reported from
 * onInterceptTouchEvent, which finds the row under the event and relies on the detector's return
 * value. A long press is reported from the detector's own onLongPress, which looks up the row
 * itself. Interception always answers false, so the list never claims the gesture and onTouchEvent
 * has nothing to do.
 */
package com.teltezo.recovery.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's rows into callbacks with the row's adapter
 * position. Touches outside any row are passed on to the list.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private ItemClickCallback callback;
    private GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ItemClickCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes the detector's onTouchEvent return true for the up
                // event that completes a tap. That is the only case onInterceptTouchEvent treats
                // as a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // The callback is only set by the constructor, so a null one passed there silences
                // both kinds of report.
                if (child != null && RecyclerItemClickListener.this.callback != null) {
                    // getChildAdapterPosition yields RecyclerView.NO_POSITION for a row not bound
                    // to the adapter, and that value is passed on unchanged.
                    RecyclerItemClickListener.this.callback.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The detector sees every touch so it can time a long press; only a finished tap on a row
        // reports. The touch is never taken from the row, so its own buttons still get their clicks.
        boolean tapped = gestureDetector.onTouchEvent(e);
        if (tapped && child != null && callback != null) {
            callback.onItemClick(child, view.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
