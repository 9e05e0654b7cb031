/*
 * Animation callback that, when a transition animation finishes, hides the view it was given and
 * then raises and hides the transition's current back view.
 */
package cn.tordenix.android;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class AnimationEndListener
implements AnimationListener
{
  private View view;
  final PageTransition transition;

  public AnimationEndListener(PageTransition transition, View view)
  {
    this.transition = transition;
    this.view = view;
  }

  public void onAnimationEnd(Animation a)
  {
    if (this.view != null)
    {
        this.view.setVisibility(View.GONE);
    }
    // backView is read from the transition when the animation ends, so it is whatever view the
    // transition stored most recently.
    if(transition.backView != null){
    	transition.backView.bringToFront();
    	transition.backView.setVisibility(View.GONE);
    }
  }

  public void onAnimationRepeat(Animation a)
  {
  }

  public void onAnimationStart(Animation a)
  {
  }
}
