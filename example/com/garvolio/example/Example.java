/*
 * What a caller app does with the library. Robolectric stands in for Android and
 * stubs/DMService for the music app. Run it with: mvn -q test -Dtest=Example
 */
package com.garvolio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garvolio.android.DMService;
import com.garvolio.api.APICallback;
import com.garvolio.api.APITrack;
import com.garvolio.api.DMConstant;
import com.garvolio.api.IDMAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android classes, so this runs as a plain JUnit test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		DMService.install(app); // the host's part: the music app is installed and bindable

		IDMAPI api = IDMAPI.init(app);
		shadowOf(Looper.getMainLooper()).idle(); // the binding completes
		// Registered before the first playSong, so that call's song change is printed too.
		api.registerDMCallback(new APICallback.Stub() {
			@Override
			public void onMessage(int msg) {
				System.out.println("message 0x" + Integer.toHexString(msg));
			}
		});
		api.playSong(new APITrack("1", "First song"));
		api.playSong(new APITrack("2", "Second song"));
		api.next();
		// The binding completed above, so this is not null; an unbound api returns null instead.
		APITrack track = api.getCurrentTrack();
		System.out.println("current track: " + track.id + " " + track.title + ", playing: " + api.isPlaying());
		api.setPlayMode(DMConstant.PlayMode.ListRandom);
		System.out.println("play mode: 0x" + Integer.toHexString(api.getPlaymode()));
		api.pause();
	}
}
