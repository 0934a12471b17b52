package com.renmeren.crossfade;

import android.widget.SeekBar;

import com.renmeren.stitch.StitchCompositionF;

/**
 * The overlap tool: restitches the composition at the zoom level the user picks,
 * and keeps the result in the history when the user lets go.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final WorkspaceScreen owner;

    SeekBarListener(WorkspaceScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        StitchCompositionF zoomed = owner.workspaceView.copyComposition().newWithZoomLevel(progress / 100f);
        owner.workspaceView.setCurrentComposition(zoomed, CompositionKind.overlapTemp);
        owner.startStitch(zoomed, CompositionKind.overlapTemp, false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        owner.restitch();
    }
}
