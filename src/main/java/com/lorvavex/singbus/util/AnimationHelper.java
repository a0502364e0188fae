package com.lorvavex.singbus.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.lorvavex.singbus.R;

/**
 * One shared weight animator for all views: starting a slide anywhere cancels the previous slide.
 */
public class AnimationHelper {
    private static ObjectAnimator animation;

    /**
     * animate the layout weight of a View inside a LinearLayout towards a target value,
     * any running animation is cancelled first
     * @param view target View to be sliding
     * @param value target value
     * @param millis length of animation
     * @param callback the task to run after animation
     */
    @SuppressLint("ObjectAnimatorBinding")
    public static void slideView(final View view, final float value, final long millis, final Runnable callback) {
        try {
            if (animation != null && animation.isRunning()) {
                // Cancel calls the old listener's onAnimationCancel and then onAnimationEnd, so
                // the old view snaps to its target and its callback still runs.
                animation.cancel();
            }
            final ViewWeightAnimationWrapper wrapper = new ViewWeightAnimationWrapper(view);
            // Reads the weight after the cancel above, so on the same view it starts from the
            // previous target, not mid-slide.
            AnimationHelper.animation = ObjectAnimator.ofFloat(wrapper, "weight", wrapper.getWeight(), value);
            AnimationHelper.animation.setDuration(millis);
            AnimationHelper.animation.setInterpolator(new AccelerateInterpolator());
            AnimationHelper.animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Written again so the layout ends exactly on the target.
                    wrapper.setWeight(value);
                    if (callback != null) {
                        Logger.debug("#: after animation, running task..");
                        callback.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // No callback here; onAnimationEnd follows a cancel and runs it.
                    wrapper.setWeight(value);
                }
            });
            AnimationHelper.animation.start();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * animate the view to show(alpha can be adjusted by defined animation)
     * @param context current activity context, used to load animation
     * @param view target view to apply the animation
     */
    public static void appear(Context context, final View view) {
        // Visible before the fade-in so the animation has something to draw.
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_visible);
        view.startAnimation(animation);
    }

    /**
     * animate the view to hide(alpha can be adjusted by defined animation)
     * @param context current activity context, used to load animation
     * @param view target view to apply the animation
     */
    public static void disappear(Context context, final View view) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_invisible);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only at the end so the fade-out stays on screen; GONE also frees its
                // layout space.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * slide down the view from top(height can be adjusted by defined animation)
     * @param context current activity context, used to load animation
     * @param view target view to apply the animation
     */
    public static void slideDown(Context context, final View view, final Runnable afterSlide) {
        // Visible first so the slide-in is drawn.
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down_top);
        if(afterSlide != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    afterSlide.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        view.startAnimation(animation);
    }

    /**
     * slide up the view and hide(height can be adjusted by defined animation)
     * @param context current activity context, used to load animation
     * @param view target view to apply the animation
     */
    public static void slideUp(Context context, final View view, final Runnable afterSlide) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_top);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                if(afterSlide != null) {
                    afterSlide.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    public static class ViewWeightAnimationWrapper {
        private final View view;

        public ViewWeightAnimationWrapper(View view) {
            // Weight only means something inside a LinearLayout; other parents fail here instead
            // of with a ClassCastException mid-animation.
            if(!(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                throw new IllegalArgumentException("The view should have LinearLayout as parent");
            }
            this.view = view;
        }

        /**
         * Called by ObjectAnimator through reflection on the "weight" name; renaming either
         * accessor breaks the slide.
         */
        @SuppressWarnings("unused")
        public void setWeight(float weight) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
            // The parent relays out so siblings resize with the new weight.
            view.getParent().requestLayout();
        }

        @SuppressWarnings("unused")
        public float getWeight() {
            return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
        }
    }
}
