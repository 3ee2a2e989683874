/*
 * Ignores every seek bar event, for a slider that needs a listener attached but no reaction to its
 * moves.
 */
package app.edit.listeners;

import android.widget.SeekBar;

/**
 * Noop
 */
public final class NoOpSeekBarListener implements SeekBar.OnSeekBarChangeListener {

  @Override
  public void onProgressChanged(final SeekBar seekBar, final int i, final boolean aBoolean) {
  }

  @Override
  public void onStartTrackingTouch(final SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(final SeekBar seekBar) {
  }
}
