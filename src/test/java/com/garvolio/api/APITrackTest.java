/*
 * Checks that a track survives a parcel round trip. The parcel is rewound to position 0 so that
 * reading starts at the written id, and the track is then rebuilt through CREATOR.
 */
package com.garvolio.api;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APITrackTest {

	@Test
	public void parcelKeepsIdAndTitle() {
		Parcel parcel = Parcel.obtain();
		new APITrack("7", "Song").writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		APITrack track = APITrack.CREATOR.createFromParcel(parcel);
		assertEquals("7", track.id);
		assertEquals("Song", track.title);
	}
}
