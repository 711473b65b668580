// Stand-in for Play services' GcmTaskService (play-services-gcm is not served): only the base type
// that the job queue's GcmJobSchedulerService extends, so JobManagerHolder's pre-API-21 path compiles.
// That path never runs on the API levels this app is built and tested for.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
