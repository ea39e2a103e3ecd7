/*
 * Runs a listen-then-replay voice loop. It records the microphone to an m4a file and polls the
 * recorder's amplitude on a Handler every 50 ms to find where speech starts and when silence ends
 * it. It then stops, maps that speech span from wall-clock time onto the file's timeline and plays
 * it back with raised pitch and speed before recording again. Control passes startRecording →
 * monitorAudioLevel → stopRecordingAndPlay → buildTrimmedSegments → startPlaying, which calls
 * startRecording once every segment has played. Progress is shared with the game through
 * Cocos2dxHelper boolean keys such as Start_Recording, Start_Hearing, Play_Recording, SoundFinish
 * and NO_SPEECH_DETECTED.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class VoiceRecorderManager {
    public static MediaRecorder mRecorder;
    public static MediaPlayer mPlayer;
    public static String fileName;

    private final Handler handler = new Handler();
    /**
     * Static, so the flag is shared by every instance; stopRecording and stopRecordingAndPlay
     * return early while it is false, and the level checker stops when it turns false.
     */
    private static boolean isRecording = false;

    private long lastVoiceTime = 0;
    /**
     * Milliseconds without an in-range amplitude after the last voiced reading that close a voice
     * segment and end the recording.
     */
    private static final long SILENCE_TIMEOUT = 700;
    private static final int SILENCE_THRESHOLD = 1500;

    /**
     * -1 marks a time not yet set; both are wall-clock millis, and their difference is the length
     * that buildTrimmedSegments scales segment times against.
     */
    private long recordingStartTime = -1;
    private long recordingEndTime = -1;

    // Track voice segments
    private final List<long[]> voiceSegments = new ArrayList<>();
    private long segmentStartTime = 0;
    /**
     * Index into trimmedSegments of the segment now playing; reset to 0 only in startRecording and
     * advanced once per finished or skipped segment.
     */
    private int currentSegmentIndex = 0;

    private Runnable audioLevelChecker;

    public static boolean isAudioPermissionGranted = false;

    private boolean isInVoiceSegment = false;

    private static final int CHECK_INTERVAL = 50; // Check every 50ms
    private static final long MIN_VOICE_DURATION = 300; // Ignore voices shorter than 300ms

    public static final int RECORDING_REQUEST_CODE = 200;
    private final WeakReference<AppActivity> mGameActivity;

    /**
     * Returns the instance AppActivity keeps in its static field, not one built here.
     */
    public static VoiceRecorderManager getInstance() {
        return AppActivity.voicerecoderManager;
    }

    public VoiceRecorderManager(AppActivity activity) {
        this.mGameActivity = new WeakReference<>(activity);
    }

    private AppActivity getActivity() {
        return mGameActivity.get();
    }

    /**
     * Does nothing when the activity has been collected, since only a weak reference to it is
     * held.
     */
    private void runOnUi(Runnable r) {
        AppActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    public void RequestAudioPermissionCheck() {
        runOnUi(this::getPermissionCheck);
    }

    public void getPermissionCheck() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            isAudioPermissionGranted = true;
        }
    }

    public void RequestAudioPermission() {
        runOnUi(this::getPermissionToRecordAudio);
    }

    /**
     * requestPermissions only shows the system prompt and returns at once, so on a first request
     * the second check still sees the old state. The flag becomes true here only if permission was
     * already held; otherwise a later getPermissionCheck must set it. Nothing here sets it back to
     * false.
     */
    public void getPermissionToRecordAudio() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORDING_REQUEST_CODE);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            isAudioPermissionGranted = true;
        }
    }

    public boolean isAudioPermissionGiven() {
        return isAudioPermissionGranted;
    }

    private int selectedMicIndex = 0;
    /**
     * Pitch factors, one per mic choice; startPlaying also uses each as the base for playback
     * speed, at 0.9 of it.
     */
    private final float[] micPitchValues = {
            1.35f,
            1.50f,
            1.65f,
            1.80f,
            1.95f,
            2.05f,
            2.15f,
            2.20f
    };

    /**
     * Clamps to the eight entries, e.g. 9 becomes 7 (pitch 2.20) and -3 becomes 0 (1.35).
     * startPlaying re-reads the index from the ChooseMic key, which replaces the value set here.
     */
    public void setMicIndex(int index) {
        if (index < 0) {
            index = 0;
        }
        if (index > 7) {
            index = 7; // only 8 mics
        }
        selectedMicIndex = index;
        Log.i("VoiceRecorder", "Selected Mic: " + index + " Pitch: " + micPitchValues[index]);
    }

    /**
     * Kept apart from recordingStartTime because the no-speech check moves it forward each time it
     * reports, so NO_SPEECH_DETECTED is raised again every 4 s until speech is heard.
     */
    private long recordingStartCheckTime = 0;
    private boolean speechDetectedOnce = false;
    private static final long NO_SPEECH_TIMEOUT = 4000; // 4 seconds

    /**
     * Does nothing unless the TALKING_STARTED key is true. Calling stopRecording first releases
     * any recorder still running before a new one is created.
     */
    public void startRecording() {
        if (!Cocos2dxHelper.getBoolForKey("TALKING_STARTED", false)) return;
        stopRecording();
        Cocos2dxHelper.setBoolForKey("Start_Recording",true );
        Cocos2dxHelper.setBoolForKey("IsGameMinimized",false );
        Cocos2dxHelper.setBoolForKey("SoundFinish",false );
        isRecording = false;
        // Clearing both lists and the index here means buildTrimmedSegments and startPlaying only
        // ever see spans from the current recording.
        voiceSegments.clear();
        trimmedSegments.clear();
        currentSegmentIndex = 0;
        isInVoiceSegment = false;

        // Reset timing
        lastVoiceTime = -1;
        recordingStartTime = -1;
        recordingEndTime = -1;

        // Clear old files
        File folder = new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/PrincessSlimePetcare/");
        if (folder.isDirectory()) {
            for (String oldFileName : folder.list()) {
                new File(folder, oldFileName).delete();
            }
        }

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // This timestamped path is the one file shared by the recorder, buildTrimmedSegments and
        // every player in startPlaying.
        fileName = Cocos2dxHelper.getCocos2dxWritablePath() + "/PrincessSlimePetcare/" + System.currentTimeMillis() + ".m4a";

        mRecorder = new MediaRecorder();
        mRecorder.reset();

        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(128000);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(fileName);

        // If prepare or start fails, isRecording stays false, no monitoring starts and the recorder is
        // released here, as stopRecording skips it.
        try {
            mRecorder.prepare();
            mRecorder.start();
            recordingStartCheckTime = System.currentTimeMillis();
            speechDetectedOnce = false;

            recordingStartTime = System.currentTimeMillis();
            isRecording = true;

            monitorAudioLevel();

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            Cocos2dxHelper.setBoolForKey("Start_Recording",false );
        }
    }

    /**
     * Each run reads getMaxAmplitude, which reports the peak since the previous call, so each
     * reading covers about one 50 ms interval. The runnable reposts itself until the recording
     * stops or a voice segment closes.
     */
    private void monitorAudioLevel() {
        audioLevelChecker = new Runnable() {
            @Override
            public void run() {
                // Ends the chain once stopRecording has cleared the flag or the recorder has been
                // released.
                if (mRecorder == null || !isRecording) return;

                int amplitude = mRecorder.getMaxAmplitude();
                long now = System.currentTimeMillis();
                Log.i("VoiceRecorder", "Amplitude: " + amplitude);

                // Only peaks strictly between 2000 and 20000 count as voice; quieter input is
                // treated as silence and louder peaks are not counted either.
                if (amplitude > 2000 && amplitude < 20000) {
                    if (speechDetectedOnce == false) {
                        Log.i("VoiceRecorder", "First Speech Detected");
                        Cocos2dxHelper.setBoolForKey("NO_SPEECH_DETECTED",false );
                    }
                    speechDetectedOnce = true;
                    lastVoiceTime = now;
                    Cocos2dxHelper.setBoolForKey("Start_Hearing",true );
                    // Start new segment if not already in one
                    if (!isInVoiceSegment) {
                        Log.i("VoiceRecorder", "Voice Segment Start");
                        isInVoiceSegment = true;
                        segmentStartTime = now;
                    }
                }
                // Check if no voice for too long
                if (speechDetectedOnce == false && (now - recordingStartCheckTime) > NO_SPEECH_TIMEOUT) {
                    Log.i("VoiceRecorder", "No speech detected for 4 seconds");
                    Cocos2dxHelper.setBoolForKey("NO_SPEECH_DETECTED",true );
                    recordingStartCheckTime = now; // Reset timer
                }

                // End of voice segment (silence)
                if (isInVoiceSegment && (now - lastVoiceTime > SILENCE_TIMEOUT)) {
                    Log.d("VoiceRecorder", "Voice Segment End");
                    isInVoiceSegment = false;

                    long duration = lastVoiceTime - segmentStartTime;

                    if (duration > MIN_VOICE_DURATION) {
                        Log.i("VoiceRecorder", "Human voice confirmed");
                        // Real human voice detected, save segment
                        voiceSegments.add(new long[]{segmentStartTime, lastVoiceTime});
                    } else {
                        Log.i("VoiceRecorder", "Noise ignored");
                        // Ignore short noise
                    }

                    // Now stop the recording automatically
                    stopRecordingAndPlay();
                    return;
                }

                handler.postDelayed(this, CHECK_INTERVAL);
            }
        };

        handler.post(audioLevelChecker);
    }
    /**
     * The end time is read before stopRecording so the stop call's own delay is not counted in the
     * recording length. The 300 ms delay runs buildTrimmedSegments later, and pendingPlayback
     * keeps that runnable so stopVoiceLoop can remove it.
     */
    private void stopRecordingAndPlay() {
        if (!isRecording) return;

        recordingEndTime = System.currentTimeMillis();
        stopRecording();

        // Build trimmed segments from ALL detected voice segments; stopVoiceLoop cancels this.
        handler.postDelayed(pendingPlayback = () -> {
            buildTrimmedSegments(() -> {
                startPlaying(micPitchValues[selectedMicIndex]); // Start playing segments
            });
        }, 300); // Small delay
    }

    private List<int[]> trimmedSegments = new ArrayList<>();
    private Runnable pendingPlayback;
    private Runnable segmentEnd;

    /**
     * Opens the finished file in a throwaway player only to read its duration, then converts each
     * kept voice span to file offsets. onComplete runs on every path that returns normally,
     * including the fallback of a single 0–1000 ms segment.
     */
    private void buildTrimmedSegments(Runnable onComplete) {
        MediaPlayer tempPlayer = new MediaPlayer();
        try {
            tempPlayer.setDataSource(fileName);
            tempPlayer.prepare();
            int audioDuration = tempPlayer.getDuration();
            long recordingDuration = recordingEndTime - recordingStartTime;

            if (audioDuration <= 0 || recordingDuration <= 0) {
                Log.e("Recording", "Invalid duration. Audio: " + audioDuration + ", Recording: " + recordingDuration);
                trimmedSegments.add(new int[]{0, 1000}); // Default 1s
                tempPlayer.release();
                onComplete.run();
                return;
            }

            for (long[] segment : voiceSegments) {
                long segmentStart = segment[0] - recordingStartTime;
                long segmentEnd = segment[1] - recordingStartTime;

                // Wall-clock offsets are scaled by file length over recording length. Example:
                // recording 5000 ms, file 4800 ms, span 1000–2500 ms gives 960–2400 ms, padded to
                // 860–2650 ms. The long arithmetic keeps the product from overflowing an int.
                int audioSegmentStart = (int) (segmentStart * audioDuration / recordingDuration);
                int audioSegmentEnd = (int) (segmentEnd * audioDuration / recordingDuration);

                int paddedStart = Math.max(0, audioSegmentStart - 100); // 100ms before
                int paddedEnd = Math.min(audioDuration, audioSegmentEnd + 250); // 250ms after

                // Catches zero or negative spans so a segment always has at least 100 ms to play.
                if (paddedEnd <= paddedStart) paddedEnd = paddedStart + 100; // ensure minimum

                trimmedSegments.add(new int[]{paddedStart, paddedEnd});
                Log.i("Recording", "Added voice segment: " + paddedStart + "ms - " + paddedEnd + "ms");
            }

            tempPlayer.release();
            onComplete.run();

        } catch (IOException e) {
            e.printStackTrace();
            tempPlayer.release();
            // Assigning a fresh list drops any segments added before the failure, leaving only the
            // default.
            trimmedSegments = new ArrayList<>();
            trimmedSegments.add(new int[]{0, 1000}); // Default 1s
            onComplete.run();
        }
    }


    /**
     * Sets the game keys to not recording and not hearing, removes the pending level check, then
     * stops and releases the recorder.
     */
    public void stopRecording() {
        if (!isRecording) return;
        isRecording = false;
        Cocos2dxHelper.setBoolForKey("Start_Recording",false );
          Cocos2dxHelper.setBoolForKey("Start_Hearing",false );

        handler.removeCallbacks(audioLevelChecker);

        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // e.g. right after start; the catch lets release still run.
                mRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Each call plays one trimmed segment from a fresh player and schedules its end; the end path
     * advances the index and calls this again, so segments play in list order. When the index
     * passes the end, SoundFinish is set and startRecording begins the next round. The pitch
     * argument is only passed on; the pitch applied comes from micPitchValues.
     */
    public void startPlaying(float pitch) {
        if (trimmedSegments == null || currentSegmentIndex >= trimmedSegments.size()) {
            // Finished playing all segments, start listening again
            Cocos2dxHelper.setBoolForKey("SoundFinish",true );
            startRecording();
            return;
        }

        int[] segment = trimmedSegments.get(currentSegmentIndex);
        int startTime = segment[0];
        int endTime = segment[1];
        Cocos2dxHelper.setBoolForKey("Play_Recording",true );

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(fileName);
            mPlayer.prepare();
            // A ChooseMic value outside 0–7 throws on the array read inside the try, so the catch
            // skips the segment.
            selectedMicIndex = Cocos2dxHelper.getIntegerForKey("ChooseMic", 0);
            PlaybackParams params = new PlaybackParams();
            float micPitch = micPitchValues[selectedMicIndex];

            params.setPitch(micPitch);
            params.setSpeed(micPitch * 0.9f);  // slightly slower than the pitch factor
            params.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT);

            mPlayer.setPlaybackParams(params);
            mPlayer.seekTo(startTime);
            mPlayer.start();


            // After playing this segment, go to next one
            MediaPlayer.OnCompletionListener onSegmentEnd = mp -> {
                Cocos2dxHelper.setBoolForKey("SoundFinish",true );
                stopPlaying();
                currentSegmentIndex++;
                startPlaying(pitch); // Play next segment
            };
            mPlayer.setOnCompletionListener(onSegmentEnd);
            // The segment ends at its padded end, reached sooner at the raised speed, or at the
            // file's end.
            segmentEnd = () -> onSegmentEnd.onCompletion(mPlayer);
            // Example: mic 0 gives pitch 1.35 and speed 1.215, so an 860–2650 ms segment, 1790 ms
            // of file, ends after 1790 / 1.215 ≈ 1473 ms.
            handler.postDelayed(segmentEnd, (long) ((endTime - startTime) / params.getSpeed()));

        } catch (Exception e) {
            e.printStackTrace();
            // The segment is skipped: its player is released and the loop goes on.
            mPlayer.release();
            mPlayer = null;
            Cocos2dxHelper.setBoolForKey("Play_Recording",false );
            currentSegmentIndex++;
            startPlaying(pitch);
        }
    }

    /**
     * Removing segmentEnd first keeps a scheduled segment end from running after the player is
     * released. The keys are reset only when a player exists.
     */
    public void stopPlaying() {
        handler.removeCallbacks(segmentEnd);
        if (mPlayer != null) {
            Cocos2dxHelper.setBoolForKey("SoundFinish",true );
            Cocos2dxHelper.setBoolForKey("Play_Recording",false );
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Starts the loop on the UI thread; startRecording returns at once unless TALKING_STARTED is
     * true.
     */
    public void startVoiceLoop() {
        runOnUi(this::startRecording);
    }

    /**
     * All are posted in order, so recording stops before playback does; a playback still waiting to
     * start is cancelled.
     */
    public void stopVoiceLoop() {
        runOnUi(this::stopRecording);
        runOnUi(() -> handler.removeCallbacks(pendingPlayback));
        runOnUi(this::stopPlaying);
    }
}
