package cn.tordenix.android;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Holds the front and back views of the latest transition; the end listener reads backView only
 * when the animation finishes.
 */
public class PageTransition  {
	
	private static Logger logger = new Logger(PageTransition.class.getSimpleName());
	
	/* Interpolator for AnimationSettings */
	public final int LINEAR = 0;
    public final int ACCELERATE = 1;
    public final int DECELERATE = 2;
    public final int ACCELERATE_DECELERATE = 3;
    public final int BOUNCE = 4;
    public final int OVERSHOOT = 5;
    public final int ANTICIPATE = 6;
    public final int ANTICIPATE_OVERSHOOT = 7;
    /**
     * Matches no case in applyAnimationSettings, so the animation keeps its own interpolator.
     * These must stay compile-time constants because they are used as case labels.
     */
    public final int DEFAULT_INTERPOLATOR = -1;
    
    public final int ACCELERATE_MODE = 1;
    public final int DECELERATE_MODE = 2;
    
    /* View for animation */
    public View frontView;
    public View backView;
    
    /* Duration time for animation */
    long duration = 2000;
    long startOffset = 0;
    
    /**
     * Sets the AnimationSettings (includes Duration, StartOffset, and Interpolator)
    **/
    private void applyAnimationSettings(Animation a, int interpolator, long duration, long startOffset) {
        // Any value outside 0 to 7 leaves the interpolator unchanged.
        switch (interpolator) {
        case LINEAR:
            a.setInterpolator(new LinearInterpolator());
            break;
        case ACCELERATE:
            a.setInterpolator(new AccelerateInterpolator());
            break;
        case DECELERATE:
            a.setInterpolator(new DecelerateInterpolator());
            break;
        case ACCELERATE_DECELERATE:
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            break;
        case BOUNCE:
            a.setInterpolator(new BounceInterpolator());
            break;
        case OVERSHOOT:
            a.setInterpolator(new OvershootInterpolator());
            break;
        case ANTICIPATE:
            a.setInterpolator(new AnticipateInterpolator());
            break;
        case ANTICIPATE_OVERSHOOT:
            a.setInterpolator(new AnticipateOvershootInterpolator());
            break;
        default:
            break;
	    }
		// Duration and offset are set whatever the interpolator. On an AnimationSet they are
		// pushed down to every child.
		a.setDuration(duration);
		a.setStartOffset(startOffset);
	}
    
    /**
     * Performs the transition
    **/
    private void startTransition(View v, View vEnd, View f, View b, Animation a, long duration, long startOffset) {
        // Every transition passes DEFAULT_INTERPOLATOR, so the interpolator is never changed here.
        applyAnimationSettings(a, DEFAULT_INTERPOLATOR, duration, startOffset);
        /* Make the animated view visible */
        v.setVisibility(View.VISIBLE);
        // When a ends, this hides vEnd and then the back view.
        a.setAnimationListener(new AnimationEndListener(this, vEnd));
        /* Apply the animation */
        v.startAnimation(a);
        
        // These fields are assigned after the animation starts. A later call made before it ends
        // replaces the back view the listener will hide.
        frontView = f;
        backView = b;
        if(frontView != null){
        	logger.log("m_View != null");
        	/* Make the front view visible */
        	frontView.setVisibility(View.VISIBLE);
        	/* Bring the front view to the top */
        	frontView.bringToFront();
            /* Apply the animation */
        	frontView.startAnimation(a);
        }

    }
	
	/**
     * Performs a fade-in transition of the View
    **/
    public void fade(View v, View vEnd, View f, View b, long duration, long startOffset, boolean isTransparent) {
        AlphaAnimation a = new AlphaAnimation(0, 1f);    // fade from totally transparent to opaque
        startTransition(v, vEnd, f, b, a, duration, startOffset);
    }

    /**
     * Performs a transition by animating the View in from the right edge of the parent
    **/
    public void slideFromRight(View v, View vEnd, View f, View b, long duration, long startOffset, boolean isTransparent) {
        // For example, with a 480px-wide parent the view starts 480px to the right and ends at 0.
        TranslateAnimation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,  // start X  = 100% from the right
                Animation.RELATIVE_TO_PARENT, 0.0f,  // end    X = 0% (aligned)
                Animation.RELATIVE_TO_PARENT, 0,  // start Y (no change)
                Animation.RELATIVE_TO_PARENT, 0); // end   Y (no change)
        startTransition(v, vEnd, f, b, a, duration, startOffset);
    }
    
    /**
     * Performs a transition by animating the View in from the top edge of the parent
    **/
    public void slideFromTop(View v, View vEnd, View f, View b, long duration, long startOffset, boolean isTransparent) {
        // For example, with an 800px-tall parent the view starts at y = -800px and ends at 0.
        TranslateAnimation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,  // start X
                Animation.RELATIVE_TO_PARENT, 0,  // end   X
                Animation.RELATIVE_TO_PARENT, -1.0f, // start Y = 100% above the top
                Animation.RELATIVE_TO_PARENT, 0);    // end   Y = 0% (aligned)
        startTransition(v, vEnd, f, b, a, duration, startOffset);
    }
    
    /**
     * Performs a transition by scaling the view up from the (50% x, 50% y) point of the parent
    **/
    public void zoomIn(View v, View vEnd, View f, View b, long duration, long startOffset, boolean isTransparent) {
        // Scales both axes from 0 to 1. The pivot is measured against the parent, not the view.
        ScaleAnimation a = new ScaleAnimation(0, 1f, 0, 1f,
                Animation.RELATIVE_TO_PARENT, 0.5f, // 50% from the left
                Animation.RELATIVE_TO_PARENT, 0.5f); // 50% from the top
        startTransition(v, vEnd, f, b, a, duration, startOffset);
    }
    
    /**
     * Performs a transition by rotating the view in from -90 degrees
    **/
    public void rotateIn(View v, View vEnd, View f, View b, long duration, long startOffset, boolean isTransparent) {
        // Negative degrees are counterclockwise, so the view swings clockwise back to 0 around its
        // own bottom-left corner.
        RotateAnimation c = new RotateAnimation(-90, 0,
                Animation.RELATIVE_TO_SELF,  0.0f,  // anchor X = 0% (left)
                Animation.RELATIVE_TO_SELF,  1.0f); // anchor Y = 100% (bottom)
        startTransition(v, vEnd, f, b, c, duration, startOffset);
    }
       
    /**
     * Performs a transition by sliding in from the right and fading in at the same time
    **/
    public void fadeAndSlide(View v, View vEnd, View f, View b, long duration, long startOffset, boolean isTransparent) {
        TranslateAnimation t = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,  // start X  - 100% from the right
                Animation.RELATIVE_TO_PARENT, 0.0f,  // end    X - 0% (aligned)
                Animation.RELATIVE_TO_PARENT, 0,  // start Y (no change)
                Animation.RELATIVE_TO_PARENT, 0); // end   Y (no change)
        AlphaAnimation a = new AlphaAnimation(0, 1f);
        // false lets each child keep its own interpolator. Both children run together, so the
        // slide and the fade share one duration.
        AnimationSet c = new AnimationSet(false);
        c.addAnimation(t);
        c.addAnimation(a);
        startTransition(v, vEnd, f, b, c, duration, startOffset);
    }
}
