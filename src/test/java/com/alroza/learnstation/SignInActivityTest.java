/*
 * Robolectric tests of SignInActivity's dialog for signing up and signing in. A test may first
 * seed the database through StartJobs.write. Then open builds a fresh activity and keeps its
 * dialog, and submit types a name and password and presses the action button. StartJobs.until runs
 * the main looper until the database answer, toast or advisor text arrives. Results are checked in
 * three places: the database nodes under Users and Extras, the values the activity leaves in
 * TinyDB, and the service the application was asked to start.
 */
package com.alroza.learnstation;

import static com.alroza.learnstation.StartJobs.read;
import static com.alroza.learnstation.StartJobs.settle;
import static com.alroza.learnstation.StartJobs.until;
import static com.alroza.learnstation.StartJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SignInActivity as MainActivity's promptLogin starts it: no extras. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application the activity runs in, so it reads back the values the activity
     * stores, such as SignedInUser.
     */
    private final TinyDB tinydb = new TinyDB(app);
    private SignInActivity activity;
    private Dialog dialog;

    @Test
    public void signUpStoresTheNewUserAndStartsTheService() {
        open();

        submit("NewToon7", "secret1");

        until("the dialog to close", () -> activity.isFinishing());
        // The name is stored in lower case, so the typed NewToon7 is kept and keyed as newtoon7,
        // and the reads below rely on that.
        until("the stored name", () -> "newtoon7".equals(tinydb.getString("SignedInUser")));
        assertEquals("secret1", read(User.class, "Users", "newtoon7").password);
        assertEquals("secret1", read(String.class, "Extras", "UserNames-Passwords-backup", "newtoon7"));
        // A brand-new user starts with a published count of zero.
        assertEquals(0, tinydb.getInt("publishedToonsCount"));
        // getNextStartedService hands back the earliest start request not yet taken, so this
        // checks that signing up asked for MyService.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signUpRefusesBadNamesAndPasswordsWithTheirMessage() {
        // Seeds a user so the name check has a clash; the submit of Taken below is refused, so the
        // check ignores case.
        write(new User("taken"), "Users", "taken");
        open();

        // Worked bounds: a name of 2 characters is refused as too short and one of 19 as too long.
        // A password of 4 is too short, while the 7 characters of secret1 pass in the first test.
        refused("", "secret1", "Username cannot be empty");
        refused("bad name!", "secret1", "UserNames can only contain letters and numbers");
        refused("ab", "secret1", "Your username is too short");
        refused("abcdefghij123456789", "secret1", "Your username is too long");
        refused("Taken", "secret1", "The userName is already taken :(");
        refused("goodname", "", "Password cannot be empty");
        refused("goodname", "abcd", "Your password is too short");

        // None of the refused entries may leave a trace: no database node, an empty SignedInUser
        // and the activity still open.
        assertNull(read(User.class, "Users", "goodname"));
        assertEquals("", tinydb.getString("SignedInUser"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signInChecksThePasswordAndStoresTheUsersFigures() {
        User alice = new User("alice");
        alice.password = "pw12345";
        alice.continent = "Europe";
        alice.toonTotalCount = 3;
        write(alice, "Users", "alice");
        open();
        // Switches the dialog to signing in; without this click the same button signs up, as the
        // first test shows.
        dialog.findViewById(R.id.existing_user_tab_Btn).performClick();

        // Typed with a capital, yet it matches the stored alice, so sign-in also lowers the name.
        submit("Alice", "pw12345");

        until("the dialog to close", () -> activity.isFinishing());
        assertEquals("alice", tinydb.getString("SignedInUser"));
        // The stored user's toonTotalCount of 3 and its continent are copied into TinyDB on
        // sign-in.
        assertEquals(3, tinydb.getInt("publishedToonsCount"));
        assertEquals("Europe", tinydb.getString("continent"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Youre now signed in"));
    }

    @Test
    public void signInRefusesAWrongPasswordAndAnUnknownName() {
        User alice = new User("alice");
        alice.password = "pw12345";
        write(alice, "Users", "alice");
        open();
        dialog.findViewById(R.id.existing_user_tab_Btn).performClick();

        submit("alice", "guess12");
        // Waiting for authenticating to drop as well as for the toast keeps the second submit from
        // arriving while the first check is still running.
        until("the refusal", () -> ShadowToast.showedToast("wrong password") && !activity.authenticating);
        submit("nobody", "guess12");
        until("the refusal", () -> ShadowToast.showedToast("nobody does not exist.") && !activity.authenticating);

        assertEquals("", tinydb.getString("SignedInUser"));
        assertFalse(activity.isFinishing());
        // Null here means neither refusal asked for a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void open() {
        // setup takes the activity through create, start and resume with no intent extras; the
        // dialog may only appear after main-looper work, hence the wait.
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        until("the sign-in dialog", () -> ShadowDialog.getLatestDialog() != null);
        dialog = ShadowDialog.getLatestDialog();
    }

    private void submit(String name, String password) {
        ((EditText) dialog.findViewById(R.id.userName_textBox)).setText(name);
        ((EditText) dialog.findViewById(R.id.password_textBox)).setText(password);
        // The same button signs up or signs in, depending on which tab the dialog is on.
        dialog.findViewById(R.id.login_signUp_btn).performClick();
    }

    private void refused(String name, String password, String message) {
        submit(name, password);
        TextView advisor = dialog.findViewById(R.id.credintials_advisor);
        // The advisor text alone is not enough: authenticating must also be false, so the check
        // has finished before the next submit.
        until(message, () -> message.equals(advisor.getText().toString()) && !activity.authenticating);
        // Lets the jobs this submit started run out, so none of them lands during the next case.
        settle();
    }
}
