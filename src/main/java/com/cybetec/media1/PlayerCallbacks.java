/*
 * Callbacks a player reports to its host: fullscreen mode, completion, position and buffering
 * progress, state, controller display and known video size.
 */
package com.cybetec.media1;

interface PlayerCallbacks {
    void playModeChanged(boolean inFullscreen);
    void onCompletion();
    void positionUpdated(int currentPosition, int totalDuration);
    void bufferingUpdated(int percents);
    void onStateChanged(int status);
    void showController();
    void onVideoSizeKnown();
}
