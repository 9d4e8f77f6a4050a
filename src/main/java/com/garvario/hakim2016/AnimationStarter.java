package com.garvario.hakim2016;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * This handles the step of calling View.startAnimation() in a queued Runnable.
 * The Runnable takes a strong reference to the Animation, and a weak
 * reference to the View.
 */
final class AnimationStarter implements Runnable {
    
    /**
     * The view to run the animation on.
     */
    private final WeakReference<View> viewRef;
    
    /**
     * The animation to run.
     */
    private final Animation animation;
			
	/**
	 * Creates an new Runnable to handle setting an Animation on a View
	 * 
	 * @param view The View to start the animation on.
	 * @param anim The Animation that will be applied to the View.
	 */
	public AnimationStarter(final View view, final Animation anim) {
		// The weak reference lets the view be collected while this runnable waits in a queue; the
		// animation is held strongly.
		this.viewRef = new WeakReference<View>(view);
		this.animation = anim;
	}
	
	@Override
	public final void run() {
		final View view = viewRef.get();
		// Does nothing if the view was collected, the animation is null, or the view is GONE by
		// the time this runs.
		if (view != null && animation != null) {
			if (view.getVisibility() != View.GONE) {
				view.startAnimation(animation);
			}
		}
	}
}
