/*
 * Checks voice prompts and volume by running the service with the stub speech player, which writes
 * a "speak" line to the TTSPlayer log for each text. The tests read those lines back rather than
 * hearing audio. They wait on the log until the last expected text appears, and only then compare
 * everything spoken.
 */
package com.bridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Voice prompts and volume. */
public class VoiceTest extends NaviTest {

	/** The texts the speech engine spoke, after the start's prompts. */
	private static List<String> spoken() {
		List<String> spoken = new ArrayList<String>();
		for (String message : Navi.log("TTSPlayer")) {
			if (message.startsWith("speak \"")) {
				// Seven characters skip the opening `speak "`, and the last quote cuts off the
				// parameters that follow it, so `speak "abc" params {}` gives abc.
				spoken.add(message.substring(7, message.lastIndexOf('"')));
			}
		}
		// The first two texts come from the start prompts and are dropped; fewer than two would
		// throw.
		return spoken.subList(2, spoken.size());
	}

	/** Started, with the sound thread's start prompts spoken. */
	private static Navi started() throws InterruptedException {
		Navi navi = Navi.started();
		// The start prompts end with an empty text, so its line shows they are finished before a
		// test speaks.
		Navi.await("TTSPlayer", "speak \"\"");
		return navi;
	}

	@Test
	public void promptsAreSpokenWithoutTheirBracketedSegments() throws InterruptedException {
		Navi navi = started();
		navi.service().cbPlaySound("[p1]turn left");
		Navi.await("TTSPlayer", "speak \"turn left\"");
	}

	@Test
	public void textWithoutBracketsStaysAndAnUnclosedSegmentIsDropped() throws InterruptedException {
		Navi navi = started();
		navi.service().cbPlaySound("a[x]b[y]c");
		navi.service().cbPlaySound("a[x");
		navi.service().cbPlaySound("plain");
		// Waiting for the last text lets the assertion see all three: "a[x]b[y]c" loses both
		// bracketed segments and becomes abc, and the unclosed "[x" drops everything after it,
		// leaving a.
		Navi.await("TTSPlayer", "speak \"plain\"");
		assertEquals(Arrays.asList("abc", "a", "plain"), spoken());
	}

	@Test
	public void aStoppedTextIsSkipped() throws InterruptedException {
		Navi navi = started();
		// Stopping a text before it plays makes that play be skipped, so only the right turn is
		// spoken.
		navi.service().cbStopSound("[p1]turn left");
		navi.service().cbPlaySound("[p1]turn left");
		navi.service().cbPlaySound("[p1]turn right");
		Navi.await("TTSPlayer", "speak \"turn right\"");
		assertEquals(Arrays.asList("turn right"), spoken());
	}

	@Test
	public void theMusicStreamMovesAndTheTtsVolumeFollows() throws InterruptedException {
		Navi navi = started();
		AudioManager audio = (AudioManager) navi.service().getSystemService(Context.AUDIO_SERVICE);
		TTSPlayerImpl tts = ReflectionHelpers.getField(navi.service(), "ttsplayer");
		int volume = 5;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// 0 raises the music stream by one, from 5 to 6, and 1 lowers it again; the player's
		// volume matches after each change.
		navi.service().setAudioRaiseOrLower(0);
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(volume + 1, tts.getTTSVolume());
		navi.service().setAudioRaiseOrLower(1);
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(volume, tts.getTTSVolume());
		navi.service().setAudioMuteOrNormal(1);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		navi.service().setAudioMuteOrNormal(0);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		navi.service().setTTSVolume(4);
		// A speech volume of 4 leaves both the stream and the player at 8.
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(8, tts.getTTSVolume());
	}
}
