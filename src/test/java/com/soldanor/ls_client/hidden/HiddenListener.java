package com.soldanor.ls_client.hidden;

import com.soldanor.ls_client.Recorder;

/**
 * Hands out a listener whose class is not public outside its package, so its
 * onSessionStartedExt can't be called by reflection.
 */
public class HiddenListener {

    public static Recorder create() {
        return new Hidden();
    }

    static class Hidden extends Recorder {
        /**
         * Records nothing. The test waits for the plain callback's "started false" instead.
         */
        public void onSessionStartedExt(String sessionId, boolean isPolling) {
        }
    }
}
