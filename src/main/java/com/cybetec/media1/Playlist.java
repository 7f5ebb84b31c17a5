/*
 * Holds one content item with its playback progress, an optional ad loader and the current ad,
 * plus an int lifecycle state taken from the constants below. Construction starts in
 * STATE_CREATED. reset clears content progress and the current ad and returns to STATE_CREATED.
 * destroy moves to STATE_DESTROYED and releases the ad loader if one exists.
 */
package com.cybetec.media1;

import android.content.Context;
import android.net.Uri;

class Playlist {
    /**
     * Lifecycle values stored by setState; nothing in this class checks transitions, so any int is
     * accepted.
     */
    static final int STATE_CREATED = 0;
    static final int STATE_ADS_LOADING = 1;
    static final int STATE_AD_PLAYING = 2;
    static final int STATE_CONTENT_PLAYING = 3;
    static final int STATE_DESTROYED = 4;

    class ContentModel {
        Uri uri;
        int duration;
        int currentPosition;
        float currentProgress;

        ContentModel(Uri uri) {
            this.uri = uri;
        }
    }

    ContentModel content;
    VideoTagsLoader adLoader;
    VideoTagsLoader.AdInfo currentAd;
    boolean isPlaying;
    private int mState;

    Playlist(Uri uri) {
        content = new ContentModel(uri);
        setState(Playlist.STATE_CREATED);
    }

    /**
     * A null tag leaves adLoader null, so every user of adLoader has to null-check it, as destroy
     * does.
     */
    void setVast(Context context, String vastTag) {
        if (vastTag != null) {
            adLoader = new VideoTagsLoader(context, vastTag);
        }
    }

    /**
     * Keeps the content URI and the ad loader, so the same item can be played again from the
     * start.
     */
    void reset() {
        isPlaying = false;
        content.currentPosition = 0;
        content.currentProgress = 0f;
        content.duration = 0;
        currentAd = null;
        setState(Playlist.STATE_CREATED);
    }

    void destroy() {
        setState(Playlist.STATE_DESTROYED);
        if (adLoader != null) {
            adLoader.destroy();
        }
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }
}
