/*
 * An audio-only player view built on PlaylistMediaView that supplies its own control bar layout
 * and its own audio error message.
 */
package com.cybetec.media;

import android.content.Context;

import com.cybetec.R;

/**
 * Plays an audio address with a control bar of its own and no picture: the bar fills the view and
 * stays shown.
 */
public class AudioView extends PlaylistMediaView {

	public AudioView(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.media_audio_bar;
	}

	@Override
	public int getErrorMsgId() {
		return R.string.error_player_audio;
	}
}
