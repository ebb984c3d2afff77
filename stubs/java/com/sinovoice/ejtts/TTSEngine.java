package com.sinovoice.ejtts;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SinoVoice jTTS SDK's engine parameters, which no registry serves: it keeps each
 * handle's parameters, so a value set is the value read back.
 */
public class TTSEngine {
    private static final Map<Long, Map<Integer, Long>> params = new HashMap<Long, Map<Integer, Long>>();

    public static synchronized Map<Integer, Long> params(long handle) {
        Map<Integer, Long> values = params.get(handle);
        if (values == null) {
            values = new HashMap<Integer, Long>();
            params.put(handle, values);
        }
        return values;
    }

    public static synchronized int jtTTSGetParam(long handle, int param, LongInt value) {
        Long stored = params(handle).get(param);
        value.nValue = stored == null ? 0 : stored;
        return 0;
    }

    public static synchronized int jtTTSSetParam(long handle, int param, long value) {
        params(handle).put(param, value);
        return 0;
    }
}
