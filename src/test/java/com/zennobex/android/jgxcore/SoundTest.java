/*
 * Drives the app's PCM audio device, music player and movie view through the Host under
 * Robolectric. setUp makes every MediaPlayer report a one-second track, except MISSING, which has
 * no media info, and keeps each player that gets created in the order it is created, so tests can
 * index them. Tests call the app directly, advance looper time to play music, toggle window focus
 * through the controller, and check what AudioTrack, MediaPlayer, the game frame and EngineLog
 * received.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private static final String MISSING = "/no/such/track.ogg";
	private Host host;
	/**
	 * Synchronized list: index 0 is the first player created after setUp.
	 */
	private List<MediaPlayer> players = new Vector<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// every track lasts a second; the missing one can't be opened
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(MISSING)) ? null
				: new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		host = Host.start(true);
	}

	/** Plays a second of music time, then a frame. */
	private void playFor1s() {
		// One second of looper time is one whole track, since each MediaInfo lasts 1000 ms, so the
		// track reaches its end before update runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		host.app.update();
	}

	@Test
	public void pcmBuffersFromEngineReachAudioTrackWithSilenceWithoutFocus() throws Exception {
		List<byte[]> written = new Vector<byte[]>();
		List<AudioFormat> formats = new Vector<AudioFormat>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			written.add(data.clone());
			formats.add(format);
		});
		// Baseline, because EngineLog.clear resets lines but not the buffer count.
		int buffers = EngineLog.buffers();
		host.app.startAudioDevice();
		// Real-time sleeps, not looper time, give the audio device time to write.
		Thread.sleep(200);
		host.app.stopAudioDevice();
		Thread.sleep(100);
		assertTrue(EngineLog.buffers() > buffers);
		assertEquals(2400, written.get(0).length);
		// A nonzero first byte shows engine data, not silence, reached the track.
		assertTrue(written.get(0)[0] != 0 || written.get(0)[1] != 0);
		assertEquals(8000, formats.get(0).getSampleRate());
		assertEquals(2, formats.get(0).getChannelCount());

		// Mono at 22050 Hz is asserted below; the silent writes are 1024 bytes, twice the 512
		// passed here.
		host.app.resetAudioDevice(22050, 512, 0);
		written.clear();
		formats.clear();
		host.app.startAudioDevice();
		Thread.sleep(200);
		host.controller.windowFocusChanged(false);
		// Cleared again after focus loss, with a new buffer baseline, so only writes made without
		// focus are checked.
		written.clear();
		buffers = EngineLog.buffers();
		Thread.sleep(200);
		host.app.stopAudioDevice();
		Thread.sleep(100);
		assertEquals(22050, formats.get(0).getSampleRate());
		assertEquals(1, formats.get(0).getChannelCount());
		// At most one engine buffer may still be filled after focus is lost.
		assertTrue(EngineLog.buffers() - buffers <= 1);
		assertTrue(written.size() > 1);
		// The first write after clearing may still carry engine data, so it is skipped.
		assertTrue(written.stream().skip(1).allMatch(b -> Arrays.equals(b, new byte[1024])));
	}

	@Test
	public void musicPlaysTracksInTurnAndLoopsCountedRounds() throws Exception {
		File track = File.createTempFile("track", ".ogg");
		assertEquals(1, host.app.playMusic("res://logo/bg.png", 1));
		assertEquals(1, host.app.playMusic(track.getAbsolutePath(), 2));
		// Starting a second track released the first player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(DataSource.toDataSource(track.getAbsolutePath()), shadowOf(players.get(1)).getDataSource());
		// With 2 rounds the track is still playing after one second and ended after two.
		playFor1s();
		assertTrue(players.get(1).isPlaying());
		playFor1s();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		// No media info makes opening fail, which returns 0.
		assertEquals(0, host.app.playMusic(MISSING, 1));
	}

	@Test
	public void musicPauseResumeStopVolumeAndFocus() {
		// With 0 rounds the track keeps playing past its length.
		assertEquals(1, host.app.playMusic("res://logo/bg.png", 0));
		MediaPlayer player = players.get(0);
		host.app.setMusicVolume(50);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
		playFor1s();
		playFor1s();
		assertTrue(player.isPlaying());
		host.app.pauseMusic();
		assertFalse(player.isPlaying());
		host.app.resumeMusic();
		assertTrue(player.isPlaying());

		host.controller.windowFocusChanged(false);
		assertFalse(player.isPlaying());
		host.controller.windowFocusChanged(true);
		assertTrue(player.isPlaying());
		// A pause made by the app survives focus loss and regain.
		host.app.pauseMusic();
		host.controller.windowFocusChanged(false);
		host.controller.windowFocusChanged(true);
		assertFalse(player.isPlaying());
		host.app.stopMusic();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void moviesShowInGameFrameAndReportTouchAndCompletion() throws Exception {
		host.app.playMovie("res://logo/bg.png", 10, 20, 300, 200, 0);
		Host.idle();
		// Child 1 is the movie frame added over child 0.
		FrameLayout movie = (FrameLayout) host.app.mGameFrame.getChildAt(1);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) movie.getLayoutParams();
		assertEquals(List.of(10, 20, 300, 200), List.of(params.leftMargin, params.topMargin, params.width, params.height));
		VideoView video = (VideoView) movie.getChildAt(0);
		// The asset is copied to a file whose size matches the source file.
		assertEquals(Files.size(new File("src/main/assets/res/logo/bg.png").toPath()), new File(shadowOf(video).getVideoPath()).length());
		movie.performClick();
		// Completion removes the movie frame; touch and completion are checked in EngineLog after
		// drawing frames, up to 5 s.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(1, host.app.mGameFrame.getChildCount());
		assertTrue(host.frames(() -> EngineLog.lines().containsAll(List.of("nativeOnMovieTouched", "nativeOnMoviePlayDone"))));

		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("movie".getBytes());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/intro.mp4";
		host.app.loadFile(url, 0, 0, 0, 0, 1);
		// The server is stopped before playMovie, so the movie must come from what loadFile saved.
		server.stop(0);
		host.app.playMovie(url, 0, 0, 800, 480, 0);
		Host.idle();
		video = (VideoView) ((FrameLayout) host.app.mGameFrame.getChildAt(1)).getChildAt(0);
		assertEquals("movie", new String(Files.readAllBytes(new File(shadowOf(video).getVideoPath()).toPath())));
		host.app.stopMovie();
		Host.idle();
		assertEquals(1, host.app.mGameFrame.getChildCount());
		// stopMovie detached the movie frame that held the video.
		assertNull(video.getParent().getParent());
	}
}
