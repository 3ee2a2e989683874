package app.fab.shadow;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.d;

import java.util.ArrayList;
import java.util.List;

public final class FabElevationImpl extends d {
  public StateListAnimator stateAnimator;

  @Override
  public final float e() {
    return r.getElevation();
  }

  @Override
  public final void g() {
  }

  @Override
  public final void h() {
    n();
    throw null;
  }

  @Override
  public final void l() {
  }

  @Override
  public final void m() {
  }

  @Override
  public final void f(Rect rect) {
    // When the callback's owner has m set, padding is left to the base class.
    if (((FloatingActionButton.b_2) s).this$0.m) {
      super.f(rect);
    } else {

      // With b false the shadow is always treated as present; otherwise only a non-negative size
      // dimension counts.
      boolean shadow = b ? super.r.getSizeDimension() >= 0 : true;
      if (!shadow) {
        // Splits the negated size evenly over all four sides, e.g. size -40 gives an inset of 20
        // each.
        int borderWidth = (0 - super.r.getSizeDimension()) / 2;
        rect.set(borderWidth, borderWidth, borderWidth, borderWidth);
      } else {
        rect.set(0, 0, 0, 0);
      }
    }
  }

  public final boolean isShadowDisabled() {
    if (((FloatingActionButton.b_2) s).this$0.m) {
      return true;
    }

    boolean boo = b ? super.r.getSizeDimension() >= 0 : true;
    return !boo;
  }

  @Override
  public final void j(float elevation, float hovered, float pressed) {

    final int sdk = android.os.Build.VERSION.SDK_INT;

    if (sdk == 21) {
      r.refreshDrawableState();
    } else {
      // Only replaces the animator this class installed last, so an animator set on the view from
      // elsewhere is kept.
      if (super.r.getStateListAnimator() == stateAnimator) {
        StateListAnimator newAnimator = new StateListAnimator();

        newAnimator.addState(d.D, createElevationAnimator(elevation, pressed));

        newAnimator.addState(d.E, createElevationAnimator(elevation, hovered));

        newAnimator.addState(d.F, createElevationAnimator(elevation, hovered));

        newAnimator.addState(d.G, createElevationAnimator(elevation, hovered));

        AnimatorSet set = new AnimatorSet();
        List<Animator> items = new ArrayList<>();

        items.add(ObjectAnimator.ofFloat(r, "elevation", elevation).setDuration(0));

        // On API 22 to 24 the current translationZ is first held for 100 ms before dropping to 0.
        if ((sdk >= 22) && (sdk <= 24)) {
          items.add(ObjectAnimator.ofFloat(r, View.TRANSLATION_Z,
              r.getTranslationZ()).setDuration(100L));
        }
        items.add(ObjectAnimator.ofFloat(r, View.TRANSLATION_Z, 0.0f).setDuration(100L));

        set.playSequentially(items.toArray(new Animator[0]));
        set.setInterpolator(y);
        // Order of states matters: the first state that matches wins, so pressed comes before the
        // hovered and focused states.
        newAnimator.addState(d.H, set);

        // Any state not matched above falls through to zero elevation and zero translation.
        newAnimator.addState(d.I, createElevationAnimator(0.0F, 0.0F));

        stateAnimator = newAnimator;

        r.setStateListAnimator(newAnimator);
      }
    }

    if (isShadowDisabled()) {
      n();
      throw null;
    }
  }

  @Override
  public final void i(int[] stateSet) {
    // API 21 gets no state list animator from j(), so elevation is set by hand on each state
    // change.
    if (Build.VERSION.SDK_INT == 21) {
      if (r.isEnabled()) {
        r.setElevation(d_3);

        if (r.isPressed()) {
          r.setTranslationZ(f);
        } else if (r.isFocused() || r.isHovered()) {
          r.setTranslationZ(e);
        } else {
          r.setTranslationZ(0.0F);
        }
      } else {
        r.setElevation(0.0F);
        r.setTranslationZ(0.0F);
      }
    }
  }

  public FabElevationImpl(FloatingActionButton view, FloatingActionButton.b_2 callback) {
    super(view, callback);
  }

  /**
   * Elevation jumps at once; translationZ moves over 100 ms with the shared interpolator.
   */
  public final AnimatorSet createElevationAnimator(float elevation, float hoveredZ) {
    AnimatorSet set = new AnimatorSet();
    set.play(ObjectAnimator.ofFloat(r, "elevation", elevation).setDuration(0))
        .with(ObjectAnimator.ofFloat(r, View.TRANSLATION_Z, hoveredZ).setDuration(100L));
    set.setInterpolator(y);

    return set;
  }
}
