/*
 * Turns the edit fragment's repeat slider position into its repeat count and redraws the fragment
 * on each change.
 */
package app.edit.listeners;

import android.widget.SeekBar;

import app.error.AppRuntimeException;
import info.ellefen.javaasanatimer.ui.edit.FragmentEdit;

/**
 * Sets the number of repeats
 */
public final class RepeatSliderListener implements SeekBar.OnSeekBarChangeListener {

  public final FragmentEdit edit;

  /**
   * Constructor
   * @param edit the edit fragment
   */
  public RepeatSliderListener(final FragmentEdit edit) {
    this.edit = edit;
  }

  @Override
  public void onProgressChanged(final SeekBar seekBar, final int i, final boolean aBoolean) {
    try {
      // Progress counts from zero, so the count is progress plus one: progress 0 gives 1 repeat,
      // progress 4 gives 5.
      int repeatSliderProgress = edit.repeatSlider.getProgress();
      repeatSliderProgress = repeatSliderProgress + 1;
      edit.data.repeatCount = repeatSliderProgress;
      edit.onRedraw(null);
    } catch (Exception e) {
      // Any failure, including one from the redraw, is rethrown unchecked with the fragment's
      // logger.
      throw new AppRuntimeException(edit.logcat,
          "RepeatSlider::onProgressChanged: \n" + e);
    }
  }

  @Override
  public void onStartTrackingTouch(final SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(final SeekBar seekBar) {
  }

}
