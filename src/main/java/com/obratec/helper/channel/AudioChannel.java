/*
 * Provides paired startLive and stopLive calls; neither body performs any action.
 */
package com.obratec.helper.channel;

public class AudioChannel {
    public void startLive() {

    }

    public void stopLive() {

    }
}
