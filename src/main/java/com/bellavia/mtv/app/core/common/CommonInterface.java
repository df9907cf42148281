package com.bellavia.mtv.app.core.common;

/**
 * Listener types shared by the screens and the system event receiver.
 */
public interface CommonInterface {

    /**
     * OnSystemEventListener.
     */
    public interface OnSystemEventListener {
        /**
         * Called with an event name, two integer parameters and an object payload.
         */
        void onSystemEvent(String eventName, int param1, int param2, Object param3);
    }

    /**
     * OnUserEventListener.
     */
    public interface OnUserEventListener {
        /**
         * Called with a key code, two integer parameters and an object payload.
         */
        void onUserEvent(int keyCode, int param1, int param2, Object param3);
    }
}
