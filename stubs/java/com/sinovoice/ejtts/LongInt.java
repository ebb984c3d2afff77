package com.sinovoice.ejtts;

/**
 * Stand-in for the SinoVoice jTTS SDK's long holder, which no registry serves.
 */
public class LongInt {
    public long nValue;
}
