/* Stand-in for Firebase's FirebaseInstanceId: a push token made once per process. */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    /**
     * Random per process, unlike Firebase's persisted token.
     */
    private static final InstanceIdResult RESULT = new InstanceIdResult(UUID.randomUUID().toString());

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(RESULT);
    }
}
