/*
 * Starts the app: hands this activity to the engine helper, then builds the voice recorder manager
 * that other code reaches through the static field.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Activity {
    public static VoiceRecorderManager voicerecoderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        voicerecoderManager = new VoiceRecorderManager(this);
    }
}
