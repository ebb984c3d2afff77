/*
 * Holds one shared wrapper around an AudioManager, which must be given through setAudioManager
 * before any init, adjust or mode method is called. It caches a volume and a ringer mode. Each
 * adjust or mode change reads the new value back from the manager into that cache. setStreamVolume
 * changes the music volume without refreshing the cache.
 */
package com.bridevel.media;

import android.media.AudioManager;

/**
 * 音量管理类
 * @see android.media.AudioManager
 */
public class AudioManagerToolkit {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AudioManagerToolkit aManager = null;
    private AudioManager audioManager;
    /**
     * Holds the music volume or the ring volume, depending on which init method ran last.
     */
    private int volume;//设备音量
    private int mode;//设备模式
    
    /**
     * 获得AudioManagerToolkit实例
     */
    public static AudioManagerToolkit getInstance() {
        if (aManager == null) {
            aManager = new AudioManagerToolkit();
        }
        return aManager;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void initMusicVolume() {

        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    public void initVolume() {

        volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    /**
     * 获取设备音量.
     * 
     * @return 返回设备当前音量
     */
    public int getVolume() {
        return volume;
    }

    /**
     * 设置设备音量.
     * 
     * @param  volume  设备音量
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void initMode() {
        mode = audioManager.getRingerMode();
    }

    /**
     * 获取设备模式.
     * 
     * @return 返回设备当前模式
     */
    public int getMode() {
        return mode;
    }

    /**
     * 设置设备模式.
     * 
     * @param  mode  设备模式
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void adjustStreamVolumeLower() {
        // Flags of 0 show no volume UI and play no sound.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, 0);
        initMusicVolume();
    }
    
    public void adjustVolumeLower() {
        // adjustVolume lets the platform choose the stream, but the cache is refreshed from the
        // ring stream.
        audioManager.adjustVolume(AudioManager.ADJUST_LOWER, 0);
        initVolume();
    }

    public void adjustStreamVolumeRaise() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, 0);
        initMusicVolume();
    }
    
    public void adjustVolumeRaise() {
        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
        initVolume();
    }

    public void setModeNormal() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        initMode();
    }
    
    public void setMusicNormal() {
        // Only the ringer mode is read back here, and the cached volume is unchanged.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        initMode();
    }

    public void setModeSilent() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        initMode();
    }

    public void setMute(){
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        initMode();
    }
    
    public void setModeVibrate() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        initMode();
    }
    
    public void setStreamVolume(int nVolume){
        // The cached volume keeps its old value until initMusicVolume or initVolume runs.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,nVolume, 0);
    }
}
