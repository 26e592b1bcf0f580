/*
 * Receiver that, on each broadcast it gets, sets up crash reporting, Firebase and BaasBox with the
 * received context and resets a stored launch counter to 0. If a user name is stored, it reads
 * that user's Firebase node once and creates MyService when no service of that class is listed as
 * running. onReceive stores the context first, and every other method reads that field, so none of
 * them can be used before onReceive. Any non-null user record is enough here; the availability
 * flag read in App is not checked.
 */
package com.alroza.learnstation;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasUser;
import com.baasbox.android.ExceptionHandler;
import com.bugsense.trace.BugSenseHandler;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.net.SocketTimeoutException;

public class OnBoot extends BroadcastReceiver {
    /**
     * Set on each onReceive; every helper method reads this field.
     */
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        BugSenseHandler.initAndStartSession(context, "YOUR_BUGSENSE_API_KEY");
        Firebase.setAndroidContext(context);
        initBaasbox();
        TinyDB tinydb = new TinyDB(context);
        // The counter is written as 0 on every broadcast, before the user lookup.
        tinydb.putInt("serviceLaunchCount", 0);

        // With no stored name there is no Firebase read at all.
        if(getCurrentUserName() != null){
            startServiceIfUserIn0Online();
        }

    }


    public void startServiceIfUserIn0Online(){

        //check if the user is available
        BasePaths basePaths = new BasePaths();
        final String userName = getCurrentUserName();
        final Firebase fireBase = basePaths.getNodePath( basePaths.Users);

        fireBase.child(userName).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing the listener on its first callback turns this into a one-time read of
                // the user's node.
                fireBase.child(userName).removeEventListener(this);
                User user = dataSnapshot.getValue(User.class);
                if (user == null) {
                    Log.d("Simple notice:", "user obj is null");
                    return;
                }

                if (!myServiceIsRunning(MyService.class)){
                    // MyService is constructed directly with the receiver's context rather than
                    // launched through an Intent.
                    new MyService(context);
                }

            }

            // A cancelled read is ignored, so MyService is not created.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });



    }

    private boolean myServiceIsRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    public void initBaasbox(){

        BaasBox.builder(context)
                .setAuthentication(BaasBox.Config.AuthType.SESSION_TOKEN)
                .setApiDomain("203.0.113.10")
                .setPort(9000)
                .setAppCode("YOUR_BAASBOX_APP_CODE")
                .setPushSenderId("YOUR_PUSH_SENDER_ID")
                .setExceptionHandler(new ExceptionHandler() {

                    @Override
                    public boolean onError(final Throwable error) {

                        // Only these two cases are logged, and at most one of them per error. The
                        // handler returns true for every error.
                        if (error instanceof SocketTimeoutException) {
                            Log.d("Simple notice:", "connecting took too long, failed. SocketTimeoutException");
                        }
                        if (error instanceof RuntimeException) {
                            Log.d("Simple notice:", "connecting took too long, failed. RuntimeException");
                        }

                        return true;
                    }
                })
                .init();


    }

    public BaasUser getCurrentUser(){
        return BaasUser.current();
    }

    public void toast(final String theText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public String getCurrentUserName() {
        TinyDB tinydb = new TinyDB(context);
        String name = tinydb.getString("SignedInUser");
        // An empty stored value becomes null, which onReceive treats as "no signed-in user".
        if (name.isEmpty())
            return null;
        else
            return name;
    }


}
