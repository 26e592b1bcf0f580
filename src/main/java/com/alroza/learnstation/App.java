/*
 * Sets up crash reporting, Firebase and the BaasBox client when the app process starts. If a user
 * name is stored locally and MyService is not already listed as running, it reads that user's
 * Firebase record once and starts MyService when the record reports the user available. It also
 * lazily keeps one HttpProxyCacheServer per process, handed out through getProxy. It offers small
 * helpers for the current BaasBox user, the stored user name and centred toasts.
 */
package com.alroza.learnstation;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.ExceptionHandler;
import com.bugsense.trace.BugSenseHandler;
import com.danikula.videocache.HttpProxyCacheServer;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.FirebaseApp;

import java.net.SocketTimeoutException;

public class App extends Application {

    /**
     * Created on first use by getProxy and reused for the rest of the process; stays null until
     * then.
     */
    private HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        Firebase.setAndroidContext(this);
        FirebaseApp.initializeApp(this);


        // An exception from initBaasbox is only printed, so onCreate still goes on to the service
        // check below.
        try {
            initBaasbox();
        } catch (Exception e) {
            e.printStackTrace();

        }

        // A null name means nothing is stored under "SignedInUser", so no Firebase lookup is
        // made. A MyService already listed as running is not started again.
        if(!myServiceIsRunning(MyService.class) && getCurrentUserName() != null){
            startServiceIfUserIsOnline();
        }
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can
        // already be loaded when onCreate initializes the libraries.
        MultiDex.install(this);
    }


    /**
     * Expects getCurrentUserName() to be non-null, as onCreate checks before calling, because the
     * name is used as the child key.
     */
    public void startServiceIfUserIsOnline(){

        //check if the user is available
        BasePaths basePaths = new BasePaths();
        final String userName = getCurrentUserName();
        final Firebase fireBase = basePaths.getNodePath( basePaths.Users);

        fireBase.child(userName).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener removes itself on its first data callback, so this acts as a
                // one-time read of the user's node rather than a live subscription.
                fireBase.child(userName).removeEventListener(this);
                User user = dataSnapshot.getValue(User.class);
                // A missing node gives a null User, and then no service is started.
                if (user == null) {
                    return;
                }

                // The running check is repeated because the service may have started while the
                // read was pending.
                if (user.userIsAvailable() && !myServiceIsRunning(MyService.class)){
                    Intent intent = new Intent(App.this, MyService.class);
                    startService(intent);
                }

            }

            // A cancelled read is ignored, so the service is simply not started.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });



    }

    /**
     * Compares the fully qualified class name against each entry ActivityManager reports;
     * Integer.MAX_VALUE asks for the list without a size limit.
     */
    private boolean myServiceIsRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    public void initBaasbox(){

        // The client uses session-token authentication; push messaging is enabled only after
        // init() has built the client.
        BaasBox.builder(this)
                .setAuthentication(BaasBox.Config.AuthType.SESSION_TOKEN)
                .setApiDomain("203.0.113.10")
                .setPort(9000)
                .setAppCode("YOUR_BAASBOX_APP_CODE")
                .setPushSenderId("YOUR_PUSH_SENDER_ID")
                .setExceptionHandler(new ExceptionHandler() {

                 @Override
                 public boolean onError(final Throwable error) {

                    // SocketTimeoutException is not a RuntimeException, so at most one of these
                    // two messages is logged per error. The handler returns true for every error.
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

        // The outcome of enabling push messaging is only logged; a failure does not stop or retry
        // anything.
        BaasBox.messagingService().enable(new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> baasResult) {
                if (baasResult.isSuccess()){
                    Log.d("Simple notice:", "push notification succesfully enabled");
                }else{
                    Log.d("Simple notice:", "push notification failed to enabled");
                }

            }
        });


    }

    public BaasUser getCurrentUser(){
        return BaasUser.current();
    }

    public void toast(final String theText) {
        // The toast is posted to the main thread, so this can be called from background threads.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast = Toast.makeText(getApplicationContext(), theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public String getCurrentUserName() {
        TinyDB tinydb = new TinyDB(getApplicationContext());
        String name = tinydb.getString("SignedInUser");
        // An empty stored value becomes null, which callers treat as "no signed-in user".
        if (name.isEmpty())
            return null;
        else
            return name;
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        // The cast needs a context whose application object is this App.
        App app = (App) context.getApplicationContext();
        HttpProxyCacheServer proxy = app.proxy;
        // The first call builds the proxy and stores it on the App; every later call returns that
        // same instance.
        return proxy == null ? (app.proxy = app.newProxy()) : proxy;
    }

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer.Builder(this)
                .maxCacheSize(200 * 1024 * 1024)
                .build();
    }


}
