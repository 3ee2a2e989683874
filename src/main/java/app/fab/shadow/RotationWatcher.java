package app.fab.shadow;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.d;

/**
 * Re-reads the view rotation before each draw and only calls m() when it differs from the cached
 * k, so unchanged frames do no work.
 */
public final class RotationWatcher implements ViewTreeObserver.OnPreDrawListener {
  public final d fab;

  @Override
  public final boolean onPreDraw() {
    d fabImplement = fab;

    float rotation = fabImplement.r.getRotation();
    if (fabImplement.k != rotation) {
      fabImplement.k = rotation;
      fabImplement.m();
    }
    // Returning true lets the draw proceed.
    return true;
  }

  public RotationWatcher(d fabImplement) {
  fab = fabImplement;
}

}
