/*
 * Cycles the loading_1 to loading_3 drawables on an ImageView: a FrameAnimation reposts itself
 * every 200 ms until stop removes it. The shared FrameAnimator only creates animations, and each
 * FrameAnimation keeps its own frame index and running flag.
 */
package com.cyvilor.netconfig.wifi;

import android.widget.ImageView;

import com.cyvilor.netconfig.R;

/**
 * Plays the loading frames on an ImageView until stopped.
 */
public class FrameAnimator {
    private static final int[] FRAMES = {R.drawable.loading_1, R.drawable.loading_2, R.drawable.loading_3};
    private static final long FRAME_DURATION = 200L;
    private static final FrameAnimator INSTANCE = new FrameAnimator();

    public static FrameAnimator getInstance() {
        return INSTANCE;
    }

    public FrameAnimation createAnimation(ImageView imageView) {
        return new FrameAnimation(imageView);
    }

    public static class FrameAnimation implements Runnable {
        private final ImageView imageView;
        private int frame = 0;
        private boolean running = false;

        FrameAnimation(ImageView imageView) {
            this.imageView = imageView;
        }

        public void start() {
            // The guard stops a second chain of posts from starting, which would double the frame
            // rate.
            if (!running) {
                running = true;
                run();
            }
        }

        public void stop() {
            running = false;
            imageView.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (!running) {
                return;
            }
            imageView.setImageResource(FRAMES[frame]);
            // The index wraps 0, 1, 2, 0. It survives stop, so a restart resumes at the next
            // frame.
            frame = (frame + 1) % FRAMES.length;
            imageView.postDelayed(this, FRAME_DURATION);
        }
    }
}
