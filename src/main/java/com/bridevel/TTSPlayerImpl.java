/*
 * Speaks text through an ejtts TTSPlayer that the constructor sets up once, using the Chinese and
 * English library files under the SD card root. init fills in an engine handle, and its value is
 * passed to every later play, stop and volume call. The object is also its own progress callback,
 * which only logs.
 */
package com.bridevel;

import android.util.Log;

import com.bridevel.common.Toolkit;
import com.sinovoice.ejtts.ITTSProgressProc;
import com.sinovoice.ejtts.LongInt;
import com.sinovoice.ejtts.TTSEngine;
import com.sinovoice.ejttsplayer.TTSPlayer;

public class TTSPlayerImpl implements ITTSProgressProc {

    private static final String DM_LIB = "EMLIB";
    /**
     * Appended to the root from Toolkit.getSDCardPath, e.g. a root of /sdcard gives
     * /sdcard/lxz/sound/libCNPackage.so.
     */
    private static final String CN_LIB_PATH = "/lxz/sound/libCNPackage.so";
    private static final String EN_LIB_PATH = "/lxz/sound/libENPackage.so";
    private static final String TAG = "TTSPlayerImpl";
    
    private TTSPlayer ttsplayer = null;
    private LongInt handle = null;

    public TTSPlayerImpl() {
        initPlayer();
    }

    private void initPlayer() {
        ttsplayer = new TTSPlayer();
        handle = new LongInt();
        String path = Toolkit.getSDCardPath();
        String cnlib = path + CN_LIB_PATH;
        String enlib = path + EN_LIB_PATH;
        ttsplayer.init(cnlib, enlib, DM_LIB, handle);
    }

    public void play(String content) {
        // The callback is registered before every play, so progress for this utterance reaches
        // callBackProc.
        ttsplayer.setProgressCB(this, handle.nValue);

        try {
            ttsplayer.play(1, content, null, handle.nValue);
        } catch (Exception e) {
            Log.e(TAG, "failed to play : " + content);
        }
    }

    public void stop() {
        ttsplayer.stop(0, handle.nValue);
    }

    /**
     * @Title: getTTSVolume
     * @Description: 获得语音的音量值
     *
     * @return long 返回音量
     */
    public long getTTSVolume() {
        LongInt volume = new LongInt();
        // Parameter 0 is the same selector that setTTSVolume writes, and the engine stores the
        // value in volume.
        TTSEngine.jtTTSGetParam(handle.nValue, 0, volume);

        return volume.nValue;
    }

    public void setTTSVolume(int volume) {
        TTSEngine.jtTTSSetParam(handle.nValue, 0, volume);
    }

    @Override
    public int callBackProc(long iProcBegin, long iProcLen) {
        Toolkit.log(TAG, ": procBegin = " + iProcBegin);
        Toolkit.log(TAG, ": iProcLen = " + iProcLen);
        return 0;
    }
}
