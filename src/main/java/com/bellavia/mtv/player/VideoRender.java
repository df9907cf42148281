/*
 * Passes each decoded video buffer index, size and timestamp to a native method.
 */
package com.bellavia.mtv.player;

public class VideoRender {

    private native static void native_supplyYUVData(int _idx, int _size, int timeStamp);

    void feedVideo(final int _idx, final int _size, final int timeStamp) {
        native_supplyYUVData(_idx, _size, timeStamp);
    }

    public void close() {
    };
}
