/*
 * Callbacks that report the start of playback or caching of an item and any error, and that supply
 * the next playlist item to stream.
 */
package com.lanvaro.audio;

import com.lanvaro.model.PlayListItem;

public interface IAudioStreamDelegate {
    public void beginPlayItem(PlayListItem item);
    public void beginCachePlayItem(PlayListItem item);
    public void gotException(String exMsg);
    public PlayListItem getNextItem4Streaming();
}
