package com.velrotia.viddocallerid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps call handling on while it runs: each start registers the call-state listener as
 * CallReceiver does, and the service asks to be restarted if it is killed.
 */
public class ServiceAllOn extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new CallReceiver().onReceive(this, intent);
        return START_STICKY;
    }
}
