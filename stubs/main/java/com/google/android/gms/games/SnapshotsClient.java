/* Stand-in for Play Games' SnapshotsClient: keeps each account's saved games by name while the process runs. */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private static final Map<String, Snapshot> SAVED = new ConcurrentHashMap<>();

    private final String owner;

    SnapshotsClient(String owner) {
        this.owner = owner;
    }

    /** A copy of the saved snapshot, or a new empty one when asked to create it. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        Snapshot saved = SAVED.get(owner + "/" + name);
        if (saved == null && !createIfNotFound) {
            return Tasks.forException(new Exception("Snapshot not found: " + name));
        }
        return Tasks.forResult(new DataOrConflict<>(saved == null
                ? new Snapshot(new SnapshotMetadata(name, null), new SnapshotContents(null))
                : new Snapshot(saved.getMetadata(), new SnapshotContents(saved.getSnapshotContents()))));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        SnapshotMetadata metadata = new SnapshotMetadata(name, change.getDescription());
        SAVED.put(owner + "/" + name, new Snapshot(metadata, new SnapshotContents(snapshot.getSnapshotContents())));
        return Tasks.forResult(metadata);
    }

    /** Closes an opened snapshot unsaved; open copies hold nothing here, so nothing changes. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
