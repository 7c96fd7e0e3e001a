/*
 * Extends a Fenster video view so that starting or pausing playback also notifies an owner reached
 * through the attached listener. Start calls the owner's play(true) after the base start, and
 * pause calls stopPlayback(false, false, true) after the base pause.
 */
package com.dratazo.sdk.core.ui.vendor.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.malmstein.fenster.view.FensterVideoView;

import app.camera.marker.VideoViewCreator.ControlsAdapter;

public class PSCPandaVideoView extends FensterVideoView {

    public interface ControlsListener {
    }

    /**
     * While this stays null, start and pause only run the base playback and notify nobody.
     */
    public ControlsListener controlsListener = null;

    public PSCPandaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnControlsListener(ControlsListener listener) {
        this.controlsListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (this.controlsListener != null) {
            // The listener must really be a ControlsAdapter, because any other implementation
            // makes this cast throw ClassCastException.
            ControlsAdapter adapter = (ControlsAdapter)this.controlsListener;
            // The base start runs first, then the widget is told.
            adapter.host.owner.play(true);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (this.controlsListener != null) {
            ControlsAdapter adapter = (ControlsAdapter)this.controlsListener;
            // Runs only after the base pause has already taken effect.
            adapter.host.owner.stopPlayback(false, false, true);
        }
    }

}
