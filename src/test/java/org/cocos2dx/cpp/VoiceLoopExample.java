/*
 * Prints rather than asserts, so one run shows the permission request, where playback starts and
 * at what pitch and speed, and how the keys change as the loop records, plays, records again and
 * stops.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the game's C++ side's part, which is not here: starts AppActivity, then makes the calls the
 * game makes through JNI, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.cpp", shadows = {Device.Microphone.class, Device.Speaker.class})
public class VoiceLoopExample {
    @Test
    public void talkToThePet() {
        // Creating the activity runs onCreate, which sets up the helper and the manager that
        // getInstance returns.
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        VoiceRecorderManager manager = VoiceRecorderManager.getInstance();

        manager.RequestAudioPermission();
        System.out.println("asked for " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                + " with code " + shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting only after the request means the first call is seen asking, and the later check
        // finds the permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        manager.RequestAudioPermissionCheck();
        System.out.println("isAudioPermissionGiven: " + manager.isAudioPermissionGiven());

        // The manager and the stored ChooseMic key get the same index, so the printed pitch is
        // that mic's whichever source playback reads.
        manager.setMicIndex(2);
        Cocos2dxHelper.setIntegerForKey("ChooseMic", 2);
        Cocos2dxHelper.setBoolForKey("TALKING_STARTED", true);
        // Half a second of quiet, a one-second phrase, then silence; the file lasts as long as the take.
        Device.Microphone.hear(0, 10);
        Device.Microphone.hear(6000, 20);
        // Every player reports a 2200 ms file, longer than the half second of quiet plus the
        // one-second phrase.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2200, 0));

        manager.startVoiceLoop();
        System.out.println("recording to " + VoiceRecorderManager.fileName);
        printKeys("Start_Recording", "Start_Hearing");
        // Advances the main looper 50 ms at a time, at most 200 steps or 10 s, until the manager
        // has made a player.
        for (int i = 0; i < 200 && VoiceRecorderManager.mPlayer == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("playing from " + VoiceRecorderManager.mPlayer.getCurrentPosition() + " ms at pitch "
                + VoiceRecorderManager.mPlayer.getPlaybackParams().getPitch() + ", speed "
                + VoiceRecorderManager.mPlayer.getPlaybackParams().getSpeed());
        printKeys("Start_Recording", "Play_Recording");
        // Five seconds outlasts playback of the rest of the 2200 ms file, so by now the loop
        // should be recording again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("recording again to " + VoiceRecorderManager.fileName);
        printKeys("Play_Recording", "Start_Recording");

        // The last print shows which of the three keys remain set once the loop is stopped.
        manager.stopVoiceLoop();
        System.out.println("stopped");
        printKeys("Start_Recording", "Start_Hearing", "Play_Recording");
    }

    private static void printKeys(String... keys) {
        for (String key : keys) {
            System.out.println("  " + key + " = " + Cocos2dxHelper.getBoolForKey(key, false));
        }
    }
}
