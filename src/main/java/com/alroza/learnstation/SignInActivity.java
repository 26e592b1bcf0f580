/*
 * Runs a sign-up and sign-in dialog that opens after the activity's root layout is first measured.
 * It checks the typed username and password, then either writes a new User record to the Firebase
 * users node or compares the typed password with a stored User. The submit handler runs the checks
 * and network calls as an AsyncJob background job, and every view change goes back to the main
 * thread through AsyncJob.doOnMainThread. The tab buttons and that job share the isNewUser and
 * authenticating flags, and alphaOutToken makes sure only the newest warning fades out. On success
 * the name is stored in TinyDB, MyService is started and the dialog is dismissed, which finishes
 * the activity with RESULT_OK.
 */
package com.alroza.learnstation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.ToolBox;
import com.alroza.learnstation.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.ObjectGetter;
import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignInActivity extends Activity {

    /**
     * Application context, used for TinyDB and for every toast.
     */
    Context context;
    TinyDB tinydb;
    private LinearLayout mRootLayout;
    private int screenWidth;
    private int screenHeight;
    /**
     * Volatile because the background job clears it while click handlers on the main thread read
     * it.
     */
    volatile boolean authenticating;
    BasePaths basePaths;
    /**
     * Example: two warnings shown 1 s apart get tokens 1 and 2. When the first fade fires after 4
     * s, 1 != 2, so the label stays visible until the second fade runs.
     */
    int alphaOutToken;
    ImageButton signInBtn;
    /**
     * The dialog currently shown; dismissing it finishes the activity through its dismiss
     * listener.
     */
    Dialog sDialog;
    /**
     * True selects the sign-up path (full validation, then upload); false selects the password
     * check against the stored User.
     */
    boolean isNewUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        tinydb = new TinyDB(context);
        setContentView(R.layout.activity_sign_in);
        basePaths = new BasePaths();
        mRootLayout = (LinearLayout) findViewById(R.id.sign_in_layout_root);
        isNewUser = true;
        authenticating = false;
        alphaOutToken = 0;// holds the unique value assigned to each alpha out warning. Used to identify the most recent warning.
        setListeners();

    }


    /**
     * Waits for the first global layout pass, so the screen size is read once the window exists
     * and the dialog can be sized from screenHeight. The listener removes itself on the first
     * call, so the dialog is built only once.
     */
    public void setListeners(){
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // remove the observer so that it does not fire continuously
                removeOnGlobalLayoutListener(mRootLayout, this);
                // Must run before showSignInDialog, which computes the dialog height from
                // screenHeight.
                getScreenDimensions();
                showSignInDialog(false);
            }
        });
    }


    /**
     * Builds the dialog in new-user mode, matching isNewUser = true from onCreate; the two tabs
     * switch modes by enabling the other tab and clearing both fields.
     */
    public void showSignInDialog(boolean showWelcome) {

        sDialog = new Dialog(this);
        sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps a stray tap from dismissing the dialog, since any dismissal ends the activity.
        sDialog.setCanceledOnTouchOutside(false);
        sDialog.setContentView(R.layout.sign_in_dalog);
        final Button newUserBtnTab = (Button) sDialog.findViewById(R.id.new_user_tab_Btn);
        final Button existingUserBtnTab = (Button) sDialog.findViewById(R.id.existing_user_tab_Btn);
        final EditText userNameTb = (EditText) sDialog.findViewById(R.id.userName_textBox);
        final EditText passwordTb = (EditText) sDialog.findViewById(R.id.password_textBox);
        final TextView statusTv = (TextView) sDialog.findViewById(R.id.credintials_advisor);
        signInBtn = (ImageButton) sDialog.findViewById(R.id.login_signUp_btn);
        userNameTb.setHint("New UserName");
        passwordTb.setHint("New password");
        statusTv.setText("");


        ///////////////////////////////////////////////
        ///new user button
        newUserBtnTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a submit is running, so the mode and the fields cannot change
                // while the background job reads them.
                if(authenticating){
                    toast("authenticating...");
                    return;
                }
                newUserBtnTab.setEnabled(false);
                existingUserBtnTab.setEnabled(true);
                userNameTb.setHint("New UserName");
                passwordTb.setHint("New password");
                userNameTb.setText("");
                passwordTb.setText("");
                isNewUser  = true;


            }
        });

        //////////////////////////////////////////////

        //////////////////////////////////
        ///existing user button
        existingUserBtnTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(authenticating){
                    toast("authenticating...");
                    return;
                }
                newUserBtnTab.setEnabled(true);
                existingUserBtnTab.setEnabled(false);
                userNameTb.setHint("Your UserName");
                passwordTb.setHint("Your password");
                userNameTb.setText("");
                passwordTb.setText("");
                isNewUser = false;
            }
        });




        /////////////////////////////////////////////
        ///sign up button
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set on the main thread before the job starts, so a second tap during the job is
                // turned away here.
                if(authenticating){
                    toast("authenticating...");
                    return;
                }
                authenticating = true;
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        // Posts an endless spin to the main thread; each failure branch and each
                        // completion path below calls stopRotatingBtn.
                        rotateBtn(signInBtn);


                        // The username is lowercased, so "Bob" and "bob" map to the same Firebase
                        // key; the password is kept exactly as typed.
                        final String userName = userNameTb.getText().toString().toLowerCase();
                        final String password = passwordTb.getText().toString();

                        if(isNewUser) {
                            // The && short-circuits, so the internet check and its toast happen
                            // only after the credentials pass. credintialsOkay itself already
                            // queries Firebase through userAlive.
                            if(credintialsOkay(userNameTb, passwordTb, statusTv, signInBtn) && isInternetAvailable())
                                signupWithBaasBox(isNewUser, userName, password);
                            else stopRotatingBtn(signInBtn);
                        }else {
                            // Sign-in only requires both fields to be non-blank; the format and
                            // length rules apply to new accounts only.
                            if(!fieldsAreEmpty(userNameTb,passwordTb, statusTv))
                                signupWithBaasBox(isNewUser, userName, password);
                            else stopRotatingBtn(signInBtn);
                        }
                        // Cleared once signupWithBaasBox returns, whichever path ran.
                        authenticating = false;
                    }
                });
            }
        });


        // Every dismissal reports RESULT_OK and finishes the activity, whatever the outcome of
        // sign-in.
        sDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });



        ////////////////////////////////
        ///Adjust dimensions
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(sDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height is a third of the screen plus a third of that, about 4/9. Example: screenHeight
        // 1920 gives 640, then 640 + 213 = 853 px.
        params.height = (int) (screenHeight / 3.0f);
        params.height += (int) (params.height / 3.0f);
        sDialog.show();
        Log.d("Simple notice:", "dialog should be shown now");
        // The size attributes are applied after show().
        sDialog.getWindow().setAttributes(params);
    }



    /**
     * Returns true when either field is blank, and warns only about the first blank one, checking
     * the username before the password. The return value is computed synchronously; the warning
     * itself is posted to the main thread.
     */
    public boolean fieldsAreEmpty(final EditText uNameBox, final EditText pWordBox, final TextView statusTv){
        final String userName = uNameBox.getText().toString();
        final String password = pWordBox.getText().toString();
        boolean empty = true;

        // Trimming means a value made only of spaces counts as empty.
        if(userName.trim().equals("")){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    // TOP gravity puts the message near the username box; the password warnings
                    // use BOTTOM.
                    statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    statusTv.setAlpha(1f);
                    statusTv.setText("Username cannot be empty");
                    // Incremented before it is passed on, so any fade still pending for an older
                    // warning sees a stale token and skips.
                    alphaOutToken++;
                    waitAndAlphaOutTV(statusTv,alphaOutToken);
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(uNameBox);
                }
            });
        }else if(password.trim().equals("")){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    statusTv.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                    statusTv.setAlpha(1f);
                    statusTv.setText("Password cannot be empty");
                    alphaOutToken++;
                    waitAndAlphaOutTV(statusTv,alphaOutToken);
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(pWordBox);
                }
            });
        }else
            empty = false;

        return empty;
    }


    /**
     * Applies the rules in order and stops at the first failure, showing its warning: username
     * non-blank, letters and digits only, 3 to 18 characters, not already in the users node; then
     * password non-blank and at least 5 characters. Example: "ab" passes the pattern but fails the
     * length test with "too short".
     */
    public boolean credintialsOkay(final EditText uNameBox, final EditText pWordBox, final TextView statusTv, final ImageButton button){
        final String userName = uNameBox.getText().toString().toLowerCase();
        final String password = pWordBox.getText().toString();

        if(userName.trim().equals("")){
           AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    statusTv.setAlpha(1f);
                    statusTv.setText("Username cannot be empty");
                    alphaOutToken++;
                    waitAndAlphaOutTV(statusTv,alphaOutToken);
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(uNameBox);
                }
            });
            return false;

        }else if(!userName.matches("[a-zA-Z0-9]*")){
            AsyncJob.doOnMainThread(new UserNameWarningJob(this, statusTv, uNameBox));
            return false;
        }else if(userName.length() > 18){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    statusTv.setAlpha(1f);
                    statusTv.setText("Your username is too long");
                    alphaOutToken++;
                    waitAndAlphaOutTV(statusTv,alphaOutToken);
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(uNameBox);
                }
            });
            return false;
        }else if(userName.length() < 3){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    statusTv.setAlpha(1f);
                    statusTv.setText("Your username is too short");
                    alphaOutToken++;
                    waitAndAlphaOutTV(statusTv,alphaOutToken);
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(uNameBox);
                }
            });
            return false;
        }else if(userAlive(userName)){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    statusTv.setAlpha(1f);
                    statusTv.setText("The userName is already taken :(");
                    alphaOutToken++;
                    waitAndAlphaOutTV(statusTv,alphaOutToken);
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(uNameBox);
                }
            });
            return false;
        }else if(password.trim().equals("")){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    statusTv.setAlpha(1f);
                    statusTv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    statusTv.setText("Password cannot be empty");
                    alphaOutToken++;
                    waitAndAlphaOutTV(statusTv,alphaOutToken);
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(pWordBox);
                }
            });
            return false;
        }else if(password.length() < 5){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    statusTv.setAlpha(1f);
                    statusTv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    statusTv.setText("Your password is too short");
                    alphaOutToken++;
                    waitAndAlphaOutTV(statusTv,alphaOutToken);
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(pWordBox);
                }
            });
            return false;
        }
        return true;
    }



    /**
     * A name counts as taken when the users node returns a non-null User for that key.
     */
    public boolean userAlive(String userName) {
        User user = (User) new ObjectGetter(basePaths.getNodePath(basePaths.Users)).getFireBaseObj(userName, User.class);
        return user != null;
    }






    /**
     * The pivot is the button's centre, so it spins in place, one turn every 350 ms, until
     * clearAnimation is called. The width and height are read inside the main-thread job.
     */
    public void rotateBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                float pivotX = btn.getWidth() / 2.0f;
                float pivotY = btn.getHeight() / 2.0f;
                RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, pivotX, pivotY);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setDuration(350);
                btn.startAnimation(rotateAnimation);
            }
        });
    }

    /**
     * Posted to the main thread, so the background job and the Firebase callbacks can both call
     * it.
     */
    public void stopRotatingBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                btn.clearAnimation();
            }
        });
    }

    /**
     * waits for 4 seconds then fades out the given text view, unless a newer warning was shown meanwhile
     */
    public void waitAndAlphaOutTV(final TextView tv, final int token){

        Runnable alphaTask = new Runnable() {
            @Override
            public void run() {
                if(token == alphaOutToken)
                    tv.animate().alpha(0f).setDuration(500).start();
            }
        };

        // A Handler made without a Looper binds to the calling thread, so this must be called from
        // a thread with a looper; every shown caller runs inside a main-thread job.
        Handler wh= new Handler();
        wh.postDelayed(alphaTask,4000);
    }


    /**
     * New users are uploaded and their stored toon count reset to 0. Existing users are fetched by
     * name and, on a password match, their name, toon count and continent are saved locally,
     * MyService is started and the dialog is dismissed.
     */
    private void signupWithBaasBox(boolean isNewUser, String userName, String password) {

        if(isNewUser){
            uploadUserObjToFireBaseAndStartLocalService(userName, password);
            // Runs right away, before the upload callback reports success or failure.
            saveToonCount(0);
        }else{
            User existingUser = (User) new ObjectGetter(basePaths.getNodePath(basePaths.Users)).getFireBaseObj(userName, User.class);
            if(existingUser != null){
                // An exact, case-sensitive comparison, since only the username was lowercased.
                if(existingUser.password.equals(password)){

                    //save User name
                    tinydb.putString("SignedInUser", userName);

                    //start MyService
                    startService(new Intent(SignInActivity.this, MyService.class));


                    stopRotatingBtn(signInBtn);
                    toast("Youre now signed in");

                    saveToonCount(existingUser.toonTotalCount);
                    tinydb.putString("continent", existingUser.continent);
                    // Dismissing triggers onDismiss, which finishes the activity with RESULT_OK.
                    sDialog.dismiss();

                }else{
                    toast("wrong password");
                    stopRotatingBtn(signInBtn);
                }

            }else{
                // The two toasts are queued and shown one after the other.
                toast(userName + " does not exist.");
                toast("maybe create a new account?");
                stopRotatingBtn(signInBtn);
            }
        }
    }

    /**
     * creates a ToolBox on the main thread
     */
    public void downloadMyObjectsInBG() {
        // Builds a ToolBox with the application context on the main thread; the instance is not
        // kept.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                new ToolBox(true,context,true);
            }
        });
    }


    /**
     *
     * @param newtoonCount should be the actual number of published toons you have at signup. It should always be Zero when signing up for the first time
     */
    public void saveToonCount(int newtoonCount){
        // TinyDB key for the published toon count; each call overwrites the stored value.
        String toonCountPointer = "publishedToonsCount";

        tinydb.putInt(toonCountPointer, newtoonCount);

    }


    /**
     * The write to Users/<name> is asynchronous. Its callback either reports failure and stops the
     * spinner, leaving the dialog open for another try, or stores the name, starts MyService and
     * dismisses the dialog.
     */
    public void uploadUserObjToFireBaseAndStartLocalService(final String userName, final String password) {
        User user = new User(userName);
        user.password = password;

        Firebase usersNode = basePaths.getNodePath(basePaths.Users);
        BasePaths.checkForInvalidKey(user.name);
        BasePaths.checkForInvalidKey(user.password);

        //upload the user object to the firebase database
        usersNode.child(user.name).setValue(user, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError != null){
                    toast("sign up failed, pls try again");
                    stopRotatingBtn(signInBtn);
                    return;
                }
                //save userName and starts service
                tinydb.putString("SignedInUser", userName);
                //start MyService
                startService(new Intent(SignInActivity.this, MyService.class));


                stopRotatingBtn(signInBtn);
                sDialog.dismiss();

            }
        });

        //upload the username and password of the user as pair to the backup path in firebase
        basePaths.getNodePath(basePaths.Extras,"UserNames-Passwords-backup").child(userName).setValue(password);
    }



    /**
     * Returns only the date, in the default style for the device locale.
     */
    public String getformatedTime() {
        Date today = Calendar.getInstance().getTime();
        DateFormat dateFormat = DateFormat.getDateInstance();
        String theFormatedDate = dateFormat.format(today);
        return theFormatedDate;
    }

    /**
     * before calling this method be sure to declare the following permission in the manifest file
     * <uses-permission android:name="android.permission.INTERNET" />
     * <uses-permission android:name="android.permission.ACCESS_WIFI_STATE" />
     * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
     *
     * @return true if the internet is available
     */
    private boolean isInternetAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, so it is checked
        // before isConnected. Being offline also shows a toast.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        boolean connected = cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
        if (!connected) toast("pls check your internet connection");
        return connected;
    }

    /**
     * Full width and half the screen height; screenHeight is 0 until getScreenDimensions has run.
     */
    public void setRootLayoutDimensions() {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 2);
        mRootLayout.setLayoutParams(lparams);
    }

    /**
     * Stores the raw display size in pixels for the dialog and root layout sizing.
     */
    private void getScreenDimensions() {
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
    }

    /**
     * Takes height before width and swaps them into createScaledBitmap's (width, height) order;
     * filtering is off.
     */
    public static Bitmap resizeBitmap(Bitmap bm, int newHeight, int newWidth) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener exists only from API 16, so older versions use the earlier
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public void recycleBitmap(Bitmap bm) {
        // A null bitmap is ignored; a recycled bitmap can no longer be drawn.
        if (bm != null) bm.recycle();
    }


    /**
     * Posted to the main thread so that background jobs and Firebase callbacks can show toasts.
     */
    public void toast(final String theText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the "SignedInUser" key through the com.alroza.flipplanet.util TinyDB and maps an empty
     * stored value to null.
     */
    public String getCurrentUserName(){
        com.alroza.flipplanet.util.TinyDB tinyDB = new com.alroza.flipplanet.util.TinyDB(getApplicationContext());
        String name = tinyDB.getString("SignedInUser");
        if (name.isEmpty()) return null;
        else return name;

    }

}
