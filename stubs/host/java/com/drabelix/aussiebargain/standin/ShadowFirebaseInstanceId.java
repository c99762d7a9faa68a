// Stand-in for Firebase Instance ID's messaging token (com.google.firebase.iid.FirebaseInstanceId,
// firebase-iid 20.1.5): the real library needs Google Play services, which this machine lacks, so
// its getInstanceId() fails with MISSING_INSTANCEID_SERVICE. This Robolectric shadow, registered
// for every run in src/test/resources/robolectric.properties, answers the two calls the app makes,
// getInstance() and getInstanceId(), with a completed task holding a token made on this machine
// (a random UUID, once per run). The library and the app's code stay unchanged.
package com.drabelix.aussiebargain.standin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    public static final String ID = UUID.randomUUID().toString();
    public static final String TOKEN = "standin-" + UUID.randomUUID();

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return Shadow.newInstanceOf(FirebaseInstanceId.class);
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return ID;
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
