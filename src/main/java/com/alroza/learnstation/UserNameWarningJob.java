/*
 * Main-thread job that shows the "letters and numbers" username warning for SignInActivity: it
 * puts the status label at the top, schedules its fade, and bounces the username box.
 * credintialsOkay posts it through AsyncJob.doOnMainThread when a name fails the alphanumeric
 * pattern.
 */
package com.alroza.learnstation;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.learnstation.util.AsyncJob;

class UserNameWarningJob implements AsyncJob.OnMainThreadJob {

            final SignInActivity activity;
            final TextView statusTv;
            final EditText userNameTb;

            UserNameWarningJob(SignInActivity activity, TextView statusTv, EditText userNameTb){
                super();
                this.activity = activity;
                this.statusTv = statusTv;
                this.userNameTb = userNameTb;
            }

            @Override
            public void doInUIThread() {
                statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                statusTv.setAlpha(1f);
                statusTv.setText("UserNames can only contain letters and numbers");
                // Bumps the activity's shared token, so any pending fade for an older warning is
                // cancelled.
                activity.alphaOutToken++;
                activity.waitAndAlphaOutTV(statusTv,activity.alphaOutToken);
                YoYo.with(Techniques.Bounce)
                        .duration(300)
                        .playOn(userNameTb);
            }
        }
