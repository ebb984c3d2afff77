package com.sinovoice.ejttsplayer;

import android.util.Log;

import com.sinovoice.ejtts.ITTSProgressProc;
import com.sinovoice.ejtts.LongInt;
import com.sinovoice.ejtts.TTSEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SinoVoice jTTS SDK's player, which no registry serves. It speaks nothing: play
 * writes the text it would speak, with the handle's engine parameters, to the Android log and
 * reports its progress once through the registered callback.
 */
public class TTSPlayer {
    private static final String TAG = "TTSPlayer";
    private static long nextHandle = 0;
    private final Map<Long, ITTSProgressProc> callbacks = new HashMap<Long, ITTSProgressProc>();

    public int init(String cnLib, String enLib, String dmLib, LongInt handle) {
        synchronized (TTSPlayer.class) {
            handle.nValue = ++nextHandle;
        }
        Log.i(TAG, "init " + handle.nValue + " " + cnLib + " " + enLib + " " + dmLib);
        return 0;
    }

    public synchronized int setProgressCB(ITTSProgressProc proc, long handle) {
        callbacks.put(handle, proc);
        return 0;
    }

    public int play(int mode, String text, Object voice, long handle) {
        Log.i(TAG, "speak \"" + text + "\" params " + TTSEngine.params(handle));
        ITTSProgressProc proc;
        synchronized (this) {
            proc = callbacks.get(handle);
        }
        if (proc != null) {
            proc.callBackProc(0, text.length());
        }
        return 0;
    }

    public int stop(int mode, long handle) {
        Log.i(TAG, "stop " + handle);
        return 0;
    }
}
