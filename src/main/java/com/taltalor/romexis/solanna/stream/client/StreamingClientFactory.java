/*
 * Creates the streaming client the video player uses: the libVLC based one, which reports video
 * sizes to the given listener.
 */
package com.taltalor.romexis.solanna.stream.client;

import com.taltalor.romexis.solanna.stream.client.vlc.VlcStreamingClient;

public class StreamingClientFactory {
    public StreamingClient createStreamingClient(StreamingClient.MediaDimensionsListener listener) {
        return new VlcStreamingClient(listener);
    }
}
