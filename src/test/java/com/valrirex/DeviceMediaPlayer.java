package com.valrirex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.media.MediaPlayer;

/**
 * Robolectric's media player, made to do what a device's does when start() is called before any
 * data source is set: nothing (Robolectric's own throws a NullPointerException there).
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void start() {
		if (getState() != State.IDLE) {
			super.start();
		}
	}
}
