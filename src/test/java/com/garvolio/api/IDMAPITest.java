/*
 * Runs IDMAPI end to end against the in-memory DMService under Robolectric, covering binding,
 * playback, lists, favorites, media, HTTP, toasts, views and the calls made while unbound. Before
 * each test, setUp installs the music app's package and service and then connects. connect() idles
 * the main looper because the binding's connection callback is delivered there. disconnect() makes
 * the service vanish by calling onServiceDisconnected on each connection the shadow holds as
 * bound. Tests that need service state read or fill the service's public fields directly.
 */
package com.garvolio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;

import com.garvolio.android.DMService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IDMAPITest {

	private final APITrack a = new APITrack("a", "A");
	private final APITrack b = new APITrack("b", "B");
	/**
	 * Collects each message code the registered callback receives, in arrival order, so that whole
	 * sequences can be compared.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	private final APICallback callback = new APICallback.Stub() {
		@Override
		public void onMessage(int msg) {
			messages.add(msg);
		}
	};
	private Application app;
	private DMService service;
	private IDMAPI api;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = DMService.install(app);
		api = connect();
	}

	/**
	 * The shadow answers the bind with the binder that DMService.install registered, but
	 * onServiceConnected only runs once the main looper is idled.
	 */
	private IDMAPI connect() {
		IDMAPI idmapi = IDMAPI.init(app);
		shadowOf(Looper.getMainLooper()).idle();
		return idmapi;
	}

	// The service goes away, as when the music app dies.
	private void disconnect() {
		// Each connection is told with a null component name, which is the state the unbound tests
		// start from.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceDisconnected(null);
		}
	}

	private String nextView() {
		// Pops one started activity per call, so consecutive calls see consecutive intents; the
		// result is null when nothing was started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return null == intent ? null : intent.getDataString();
	}

	@Test
	public void callbackRegisteredBeforeConnectingIsRegisteredOnConnect() {
		// The callback is registered while unbound and must still reach the service once connect()
		// binds again, as the song-change message from playSong shows; unbinding must then release
		// exactly one connection.
		disconnect();
		api.registerDMCallback(callback);
		api = connect();
		api.playSong(a);
		assertEquals(DMConstant.DMMsg.MSG_PLAYER_SONG_CHANGE, (int) messages.get(0));
		api.unbindDMService(app);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void seesTheInstalledAppAndItsVersion() {
		assertTrue(api.isDMInstalled());
		assertEquals(DMService.API_VERSION, api.getDMAPIVersion());
	}

	@Test
	public void startDMLaunchesTheApp() {
		// startDM is expected to send an ACTION_MAIN intent aimed at the app's DMLauncher class.
		api.startDM();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.garvolio.android.DMLauncher", intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
	}

	@Test
	public void notInstalledAppIsNotSeenNorStarted() {
		// Once the package is gone from the shadow package manager, isDMInstalled turns false and
		// startDM starts nothing.
		shadowOf(app.getPackageManager()).deletePackage(DMService.PACKAGE);
		assertFalse(api.isDMInstalled());
		api.startDM();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void playSongMakesItCurrent() {
		// The stub appends each unknown id and plays it, so the song played last is current.
		api.playSong(a);
		api.playSong(b);
		assertEquals("b", api.getCurrentTrack().id);
	}

	@Test
	public void callbackGetsPlayerEventsUntilUnregistered() {
		// Traced through the stub: play sends SONG_CHANGE and ALBUM_RETRIEVED, then
		// setPlaying(true) sends STATUS_CHANGE and posts the playing-info task 1000 ms ahead.
		// setPlayMode sends MODE_CHANGE, and idling one second runs that task once for
		// PLAYINGINFO.
		api.registerDMCallback(callback);
		api.playSong(a);
		api.setPlayMode(DMConstant.PlayMode.ListSingle);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(DMConstant.DMMsg.MSG_PLAYER_SONG_CHANGE, DMConstant.DMMsg.MSG_PLAYER_ALBUM_RETRIEVED,
				DMConstant.DMMsg.MSG_PLAYER_STATUS_CHANGE, DMConstant.DMMsg.MSG_PLAYER_MODE_CHANGE,
				DMConstant.DMMsg.NOTIFY_PLAYER_PLAYINGINFO), messages);
		api.unregisterDMCallback(callback);
		// pause still makes the service send STATUS_CHANGE, but with the callback unregistered the
		// count must stay at five.
		api.pause();
		assertEquals(5, messages.size());
	}

	@Test
	public void controlsPlayback() {
		api.playSong(a);
		api.playSong(b);
		api.playSong(new APITrack("c", "C"));
		// The list is a, b, c, with c current at index 2: previous gives (2 + 3 - 1) % 3 = 1,
		// which is b, and next gives (1 + 1) % 3 = 2, which is c.
		api.previous();
		assertEquals("b", api.getCurrentTrack().id);
		api.next();
		assertEquals("c", api.getCurrentTrack().id);
		api.pause();
		assertFalse(api.isPlaying());
		// playCurrent resumes only because a current index is set.
		api.playCurrent();
		assertTrue(api.isPlaying());
	}

	@Test
	public void setsPlayMode() {
		api.setPlayMode(DMConstant.PlayMode.ListRandom);
		assertEquals(DMConstant.PlayMode.ListRandom, api.getPlaymode());
	}

	@Test
	public void playsLists() throws Exception {
		api.playSong(a);
		// b is appended after a, so next from index 0 lands on b.
		assertTrue(api.addtoPlaylist(b));
		api.next();
		assertEquals("b", api.getCurrentTrack().id);
		// playPlayList replaces the whole list with p1's tracks and plays index 0, which is x.
		service.playlists.put("p1", Arrays.asList(new APITrack("x", "X"), a));
		api.playPlayList("p1");
		assertEquals("x", api.getCurrentTrack().id);
		// The stub sorts the music folder's files by path, so 1.mp3 plays first although 2.mp3 was
		// created first.
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		new File(music, "2.mp3").createNewFile();
		new File(music, "1.mp3").createNewFile();
		api.playLocalList();
		assertEquals("1.mp3", api.getCurrentTrack().title);
	}

	@Test
	public void addsFavoriteOnce() {
		// Favorites are matched on id alone, so a second track with id a and another title is
		// refused.
		assertTrue(api.addFavorite(a));
		assertFalse(api.addFavorite(new APITrack("a", "again")));
	}

	@Test
	public void nullTrackIsRejected() {
		// The stub's addToPlayList would store a null, so empty lists show that neither null call
		// reached the service.
		assertFalse(api.addFavorite(null));
		assertFalse(api.addtoPlaylist(null));
		assertTrue(service.favorites.isEmpty() && service.list.isEmpty());
	}

	@Test
	public void givesCurrentTrackMedia() throws Exception {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		File song = new File(music, "song.mp3");
		song.createNewFile();
		// The local list uses each file's path as the track id, and getCurLocalPath returns that
		// path because the file exists; the album is the stub's 16 by 16 bitmap.
		api.playLocalList();
		assertEquals(song.getPath(), api.getCurLocalMusicPath());
		assertEquals(16, api.getCurTrackAlbum().getWidth());
		// The stub's image URL embeds the id and size as id_WxH.
		assertTrue(api.getImageUrl("a", 100, 50).contains("a_100x50"));
	}

	@Test
	public void sendsHttpThroughTheService() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URI is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			// The reply is the method and the first body byte, or '-' (45) when the body is empty,
			// since read() then returns -1 and Math.max picks 45; thus GET gives GET:- and a POST
			// of x gives POST:x.
			byte[] body = (exchange.getRequestMethod() + ":" + (char) Math.max(in.read(), '-')).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			exchange.close();
		});
		server.start();
		try {
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertArrayEquals("GET:-".getBytes(), api.httpGet(uri));
			assertArrayEquals("POST:x".getBytes(), api.httpPost(uri, "x".getBytes()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void showsToast() {
		api.showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensTheAppsViews() {
		// gotoPlayerView reaches the service's gotoView, which stores the name in its view field;
		// the other views are expected as activities started with garvolio URIs.
		api.gotoPlayerView();
		assertEquals(DMConstant.DMView.PLAYER_VIEW, service.view);
		api.gotoPlaylistView("42");
		assertEquals("garvolio://playlist=42&source=" + app.getPackageName(), nextView());
		api.gotoSearchView("a b&c");
		// The search text is form-encoded, so the space becomes + and the & becomes %26.
		assertEquals("garvolio://searchsong=a+b%26c", nextView());
		api.gotoUserView("bob");
		assertEquals("garvolio://user=bob", nextView());
	}

	@Test
	public void emptyIdsOpenNoView() {
		// Empty ids must start no activity at all.
		api.gotoPlaylistView("");
		api.gotoUserView("");
		assertNull(nextView());
	}

	@Test
	public void stopsTheService() {
		// The stub answers with stopSelf, which the service shadow records.
		api.stopDMService(app);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void unboundCallsGiveDefaultsAndRebind() {
		disconnect();
		// Right after disconnect, calls fall back to -1, null, an empty string, false and
		// ListCircle instead of failing.
		assertEquals(-1, api.getDMAPIVersion());
		assertNull(api.getCurrentTrack());
		assertEquals("", api.getImageUrl("a", 1, 1));
		assertFalse(api.isPlaying());
		assertEquals(DMConstant.PlayMode.ListCircle, api.getPlaymode());
		// Idling completes a new binding, after which the version comes from the service again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DMService.API_VERSION, api.getDMAPIVersion());
	}
}
