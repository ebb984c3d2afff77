package com.sinovoice.ejtts;

/**
 * Stand-in for the SinoVoice jTTS SDK's progress callback, which no registry serves: only the
 * member that TTSPlayerImpl implements.
 */
public interface ITTSProgressProc {
    int callBackProc(long iProcBegin, long iProcLen);
}
