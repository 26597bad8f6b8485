/* Stand-in for Play Games' SnapshotContents: the bytes of a saved game. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] data;

    /** A copy of the given contents; empty when null. */
    public SnapshotContents(SnapshotContents from) {
        data = from == null ? new byte[0] : from.data;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
