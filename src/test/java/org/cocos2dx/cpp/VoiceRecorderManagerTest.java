/*
 * Drives the voice loop under Robolectric with the shadow microphone and speaker. Each test starts
 * a fresh AppActivity, scripts the amplitude readings and the file length, then runs the main
 * looper. It reads the outcome from the manager's static recorder, player and file name and from
 * the helper's keys. The @Before and @After pair keeps one test's state out of the next, since the
 * manager's fields and the queued readings are static.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.cpp", shadows = {Device.Microphone.class, Device.Speaker.class})
public class VoiceRecorderManagerTest {
    private AppActivity activity;
    private VoiceRecorderManager manager;

    @Before
    public void startTheApp() {
        // Static fields survive between tests, so the permission flag and any leftover readings
        // are reset before the activity is built.
        VoiceRecorderManager.isAudioPermissionGranted = false;
        Device.Microphone.readings.clear();
        activity = Robolectric.setupActivity(AppActivity.class);
        manager = VoiceRecorderManager.getInstance();
        Cocos2dxHelper.setBoolForKey("TALKING_STARTED", true);
        // Sets the default take length for every player; the no-duration test overrides it with 0.
        useRecordingsLasting(2200);
    }

    @After
    public void stopTheLoop() {
        // Stops any loop a test left running, so its looper tasks and player cannot act during the
        // next test.
        manager.stopVoiceLoop();
    }

    @Test
    public void startCreatesTheManagerThatGetInstanceReturns() {
        assertNotNull(manager);
        assertSame(AppActivity.voicerecoderManager, manager);
    }

    @Test
    public void permissionCheckIsTrueOnlyOnceRecordAudioIsGranted() {
        manager.RequestAudioPermissionCheck();
        assertFalse(manager.isAudioPermissionGiven());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        manager.RequestAudioPermissionCheck();
        assertTrue(manager.isAudioPermissionGiven());
    }

    @Test
    public void permissionRequestAsksWithCode200UntilGrantedThenSetsTheFlag() {
        manager.RequestAudioPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 200 and asks for RECORD_AUDIO first; the flag stays false until
        // the grant, after which the same call sets it.
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertFalse(manager.isAudioPermissionGiven());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        manager.RequestAudioPermission();
        assertTrue(manager.isAudioPermissionGiven());
    }

    @Test
    public void micIndexIsClampedToTheEightMics() {
        manager.setMicIndex(-3);
        manager.setMicIndex(12);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VoiceRecorder");
        // Out-of-range indexes are clamped: -3 logs mic 0 at pitch 1.35, and 12 logs mic 7 at
        // pitch 2.2, read as the last two log lines.
        assertEquals("Selected Mic: 0 Pitch: 1.35", logs.get(logs.size() - 2).msg);
        assertEquals("Selected Mic: 7 Pitch: 2.2", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void nothingIsRecordedUntilTalkingStarts() {
        Cocos2dxHelper.setBoolForKey("TALKING_STARTED", false);
        manager.startVoiceLoop();
        // With TALKING_STARTED false, startVoiceLoop makes no recorder and leaves Start_Recording
        // unset.
        assertNull(VoiceRecorderManager.mRecorder);
        assertFalse(Cocos2dxHelper.getBoolForKey("Start_Recording", false));
    }

    @Test
    public void aPhraseIsPlayedFromItsPaddedStartAtTheStoredMicsPitchThenRecordingStartsAgain() throws Exception {
        File folder = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "PrincessSlimePetcare");
        folder.mkdirs();
        // A file already in the folder must be gone once recording starts, which the count of one
        // below checks.
        new File(folder, "old.m4a").createNewFile();
        List<String> changes = new ArrayList<>();
        SharedPreferences keys = activity.getSharedPreferences("Cocos2dxHelper", Context.MODE_PRIVATE);
        // Records each key change as key=value in order, so the test can check that SoundFinish
        // comes after playback and recording restarts after that.
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                (preferences, key) -> changes.add(key + "=" + preferences.getAll().get(key));
        keys.registerOnSharedPreferenceChangeListener(listener);
        manager.setMicIndex(0);
        // setMicIndex(0) and ChooseMic 2 differ on purpose: the 1.65 pitch expected below is not
        // mic 0's 1.35, so the stored key decides.
        Cocos2dxHelper.setIntegerForKey("ChooseMic", 2);
        Device.Microphone.hear(0, 10);
        Device.Microphone.hear(6000, 20);

        manager.startVoiceLoop();
        String firstRecording = VoiceRecorderManager.fileName;
        assertEquals(new File(folder, new File(firstRecording).getName()).getPath(), firstRecording);
        assertEquals(1, folder.list().length);
        // Speech from 500 to 1450 ms of a 2200 ms take, padded by 100 ms before.
        assertEquals(400, runUntilPlaying());
        assertEquals(1.65f, VoiceRecorderManager.mPlayer.getPlaybackParams().getPitch(), 0.001f);
        // Speed here is 0.9 of the pitch: 1.65 × 0.9 = 1.485.
        assertEquals(1.485f, VoiceRecorderManager.mPlayer.getPlaybackParams().getSpeed(), 0.001f);
        // The recorder is released while the phrase plays.
        assertNull(VoiceRecorderManager.mRecorder);
        assertTrue(Cocos2dxHelper.getBoolForKey("Play_Recording", false));

        // 1800 ms takes a player started at 400 ms to the end of the 2200 ms file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(VoiceRecorderManager.mPlayer);
        assertTrue(changes.indexOf("SoundFinish=true") > changes.indexOf("Play_Recording=true"));
        assertTrue(changes.lastIndexOf("Start_Recording=true") > changes.indexOf("SoundFinish=true"));
        assertNotEquals(firstRecording, VoiceRecorderManager.fileName);
        // Only the new recording is left in the folder, so the one just played was deleted.
        assertEquals(new File(VoiceRecorderManager.fileName).getName(), String.join(",", folder.list()));
        keys.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Test
    public void aSoundShorterThan300MsIsNotPlayedAndRecordingStartsAgain() {
        Device.Microphone.hear(6000, 4);
        manager.startVoiceLoop();
        String firstRecording = VoiceRecorderManager.fileName;

        // The sound ends at 900 ms; its segment is built 300 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        assertFalse(Cocos2dxHelper.getBoolForKey("Play_Recording", false));
        assertTrue(Cocos2dxHelper.getBoolForKey("Start_Recording", false));
        // A new file name shows that recording restarted with a fresh file instead of playing the
        // short sound.
        assertNotEquals(firstRecording, VoiceRecorderManager.fileName);
    }

    @Test
    public void aFileWithoutDurationPlaysItsFirstSecondEvenWithoutSpeech() {
        // With a duration of 0, the four loud polls, which the previous test shows are too short
        // to play, still lead to playback, from 0.
        useRecordingsLasting(0);
        Device.Microphone.hear(6000, 4);
        manager.startVoiceLoop();
        assertEquals(0, runUntilPlaying());
    }

    @Test
    public void readingsOf20000AreNotVoiceAndFourSecondsWithoutSpeechAreReported() {
        // 100 readings of 20000 span 5 s at 50 ms a poll, so the microphone is never quiet, yet
        // Start_Hearing stays false.
        Device.Microphone.hear(20000, 100);
        manager.startVoiceLoop();

        // 3950 ms falls just short of four seconds and the next 100 ms carries past it, pinning
        // when NO_SPEECH_DETECTED is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3950));
        assertFalse(Cocos2dxHelper.getBoolForKey("NO_SPEECH_DETECTED", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Cocos2dxHelper.getBoolForKey("NO_SPEECH_DETECTED", false));
        assertFalse(Cocos2dxHelper.getBoolForKey("Start_Hearing", false));
    }

    @Test
    public void stopEndsRecordingAndPlaybackAndClearsTheirKeys() {
        Device.Microphone.hear(6000, 4);
        manager.startVoiceLoop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Cocos2dxHelper.getBoolForKey("Start_Hearing", false));
        manager.stopVoiceLoop();
        assertNull(VoiceRecorderManager.mRecorder);
        assertFalse(Cocos2dxHelper.getBoolForKey("Start_Recording", false));
        assertFalse(Cocos2dxHelper.getBoolForKey("Start_Hearing", false));
        // Two more seconds pass without a player appearing, so nothing scheduled before the stop
        // starts playback after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(VoiceRecorderManager.mPlayer);

        Device.Microphone.hear(6000, 20);
        // This second half stops during playback, which must end the player and clear
        // Play_Recording.
        manager.startVoiceLoop();
        runUntilPlaying();
        manager.stopVoiceLoop();
        assertNull(VoiceRecorderManager.mPlayer);
        assertFalse(Cocos2dxHelper.getBoolForKey("Play_Recording", false));
    }

    private static void useRecordingsLasting(int milliseconds) {
        // Every MediaPlayer data source reports this duration in ms; 0 stands for a file with no
        // known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
    }

    /**
     * Runs the main looper's tasks one at a time until playback has started, for at most 10 s, and
     * answers the position it was sent to.
     */
    private static int runUntilPlaying() {
        for (int i = 0; i < 200 && VoiceRecorderManager.mPlayer == null; i++) {
            // Stepping one task at a time halts as soon as the player exists, before later tasks
            // can move it past the seek read below.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotNull(VoiceRecorderManager.mPlayer);
        return Shadow.<ShadowMediaPlayer>extract(VoiceRecorderManager.mPlayer).getPendingSeek();
    }
}
