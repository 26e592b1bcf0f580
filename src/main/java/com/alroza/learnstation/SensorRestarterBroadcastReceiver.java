/*
 * Receiver that, on each broadcast it gets, logs the event and constructs MyService with the
 * received context when no service of that class appears among the running services.
 */
package com.alroza.learnstation;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alroza.learnstation.util.AsyncJob;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set at the start of onReceive; myServiceIsRunning and toast both read it.
     */
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        Log.i(SensorRestarterBroadcastReceiver.class.getSimpleName(), "Service Stops! Oooooooooooooppppssssss!!!!");

        if (!myServiceIsRunning(MyService.class)){
            new MyService(context);
        }

    }

    /**
     * Matches by fully qualified class name against every running service ActivityManager reports.
     */
    private boolean myServiceIsRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void toast(final String theText) {
        // The toast is posted to the main thread so it can be shown from any thread.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
