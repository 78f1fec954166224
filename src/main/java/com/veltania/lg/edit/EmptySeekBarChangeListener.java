package com.veltania.lg.edit;

import android.widget.SeekBar;

/**
 * Seek bar listener that does nothing; callers override the calls they need.
 */
public class EmptySeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * All three calls are empty, so a subclass overrides only the events it handles.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
