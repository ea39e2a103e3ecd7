/*
 * Robolectric shadows that tests switch on through @Config: the recorder answers its amplitude
 * polls from a queue the test fills with hear, its start leaves a real file at the output path,
 * and the player keeps whatever playback params it is handed.
 */
package org.cocos2dx.cpp;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Test-side stand-ins for the phone's microphone and speaker under Robolectric. */
public class Device {
    /** Answers one queued reading per amplitude poll, then silence; writes the file it records to. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so one queue serves every recorder and outlives a single test;
         * VoiceRecorderManagerTest clears it before each run.
         */
        static final Deque<Integer> readings = new ArrayDeque<>();

        /** Queues count polls at the given amplitude. */
        public static void hear(int amplitude, int count) {
            readings.addAll(Collections.nCopies(count, amplitude));
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                // Makes the output file exist, so code that lists or plays the folder finds it; an
                // IOException is rethrown unchecked because start does not declare it.
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected int getMaxAmplitude() {
            Integer reading = readings.poll();
            // An empty queue reads as 0, so hear(0, 10) then hear(6000, 20) gives ten zeros, then
            // twenty 6000s, then zeros from then on.
            return reading == null ? 0 : reading;
        }
    }

    /** Keeps the playback parameters the player is given, which Robolectric drops. */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        private PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // Until a test's code sets them, getPlaybackParams answers null.
            this.params = params;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }
    }
}
