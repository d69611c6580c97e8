/*
 * Supplies ViewPager pages for a list of files. instantiateItem inflates a page and loads the file
 * into its ImageView with Glide; for names ending in 'mp4' it also shows a play button that opens
 * VideoPlayerActivity with the whole list and the page position. A tap on the image shows or hides
 * ImageViewerActivity's static controls view. The hidden state is one flag shared by all pages, so
 * a tap on any page flips the same state. destroyItem removes the page view, which is also the key
 * object ViewPager passes back to isViewFromObject.
 */
package com.teltezo.recovery.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import com.teltezo.recovery.AppActivities.ImageViewerActivity;
import com.teltezo.recovery.AppActivities.VideoPlayerActivity;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<File> files;
    /**
     * Set to the file of the most recently created page. ViewPager also creates neighbouring
     * pages, so this is not necessarily the page on screen.
     */
    private File currentFile;
    private boolean controlsHidden;
    /**
     * True from a touch-down until the finger moves 10 pixels or more from the start point on
     * either axis; ACTION_UP counts as a tap only while it is still true.
     */
    private boolean touchActive = false;
    private float touchStartX;
    private float touchStartY;

    public ImagePagerAdapter(Context context, List<File> files) {
        this.controlsHidden = false;
        this.context = context;
        this.files = files;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root view of rowforpageradapter to be a RelativeLayout, or this
        // throws.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public Object instantiateItem(final ViewGroup container, final int position) {
        View itemView = this.inflater.inflate(R.layout.rowforpageradapter, container, false);
        ImageView imageView = itemView.findViewById(R.id.imageView);
        ImageView play = itemView.findViewById(R.id.btn_play);
        this.currentFile = this.files.get(position);
        // The match is case-sensitive, so 'clip.MP4' gets no play button.
        if (currentFile.getName().endsWith("mp4")) {
            play.setVisibility(View.VISIBLE);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        VideoPlayerActivity.start(context,files,position);
                    }catch (Exception e){

                    }
                }
            });
        }

        Glide.with(this.context).load(this.currentFile).into(imageView);

        try {
            // A tap that did not move away from its start point toggles the viewer controls
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartX = motionEvent.getX();
                            touchStartY = motionEvent.getY();
                            touchActive = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (touchActive) {
                                if (!controlsHidden) {
                                    ImageViewerActivity.controlsView.setVisibility(View.INVISIBLE);
                                    controlsHidden = true;
                                    break;
                                } else {
                                    ImageViewerActivity.controlsView.setVisibility(View.VISIBLE);
                                    controlsHidden = false;
                                    break;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: after a down at (100, 200), a move to (109, 209) keeps the
                            // tap, while a move to (110, 200) or (100, 190) cancels it, since both
                            // bounds are strict.
                            if ((!(motionEvent.getX() < 10.0f + touchStartX) || !(motionEvent.getX() > touchStartX - 10.0f)) || (!(motionEvent.getY() < 10.0f + touchStartY) || !(motionEvent.getY() > touchStartY - 10.0f))) {
                                touchActive = false;
                                break;
                            }
                    }
                    // Consuming every event is what makes ACTION_MOVE and ACTION_UP reach this
                    // listener after ACTION_DOWN.
                    return true;
                }
            });

        } catch (Exception e) {

        }
        // PagerAdapter leaves attaching the page to the adapter, so without this line the page
        // would never be shown.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
