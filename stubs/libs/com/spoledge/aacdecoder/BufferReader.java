// Replacement for the aacdecoder library's reader, written from its caller (live/ClientPacketMgr):
// the live audio driver for listeners who cannot be DJ. On its own thread it takes the received
// packets in id order, fills the decoder's buffers with their AAC slices and plays them; here the
// platform decoder of PlayDriver does that work.
package com.spoledge.aacdecoder;

import com.lanvaro.live.audio.PlayDriver;

public class BufferReader extends PlayDriver {
}
