package com.alroza.learnstation;

import static com.alroza.learnstation.StartJobs.later;
import static com.alroza.learnstation.StartJobs.read;
import static com.alroza.learnstation.StartJobs.settle;
import static com.alroza.learnstation.StartJobs.until;
import static com.alroza.learnstation.StartJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alroza.flipplanet.ToonManager;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TinyDB tinydb = new TinyDB(app);

    @Test
    public void firstLaunchOpensANewToonAndFinishesWhenToonManagerReturns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ToonManager.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("new", opened.intent.getStringExtra("toon_to_edit"));
        assertEquals(800, opened.requestCode);
        assertTrue(tinydb.getBoolean("ForceUseRawCanvas"));

        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAvailableSignedInUserIsLoadedAndGetsTheService() {
        tinydb.putString("SignedInUser", "ann");
        User ann = new User("ann");
        ann.onlineStatus = User.AVAILABLE;
        ann.toonTotalCount = 4;
        write(ann, "Users", "ann");

        Robolectric.buildActivity(MainActivity.class).setup();

        until("MyService to start", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(4, tinydb.getInt("publishedToonsCount"));
    }

    @Test
    public void aUserLeftInASessionIsSetBackToAvailable() {
        tinydb.putString("SignedInUser", "ann");
        User ann = new User("ann");
        ann.onlineStatus = User.IN_A_SESSION_TEACHING;
        ann.ringer.ringing = true;
        ann.ringer.caller = "bob";
        ann.ringer.sessionID = "s1";
        write(ann, "Users", "ann");

        Robolectric.buildActivity(MainActivity.class).setup();

        until("the status reset", () -> User.AVAILABLE.equals(read(String.class, "Users", "ann", "onlineStatus")));
        // the call is cleared, the session kept
        assertFalse(read(Boolean.class, "Users", "ann", "ringer", "ringing"));
        assertEquals("", read(String.class, "Users", "ann", "ringer", "caller"));
        assertEquals("s1", read(String.class, "Users", "ann", "ringer", "sessionID"));
    }

    @Test
    public void feedListsTheTabsToonsAndATapOpensToonViewer() {
        tinydb.putBoolean("initialLaunchHasRan", true);
        tinydb.putString("SignedInUser", "ann");
        User ann = new User("ann");
        ann.personalStream.put("dan-question-4", "dan"); // ann follows dan
        write(ann, "Users", "ann");
        toon("bob-question-1", "Bob's toon", "America");
        // the second id has no toon object (deleted): it is never listed, however often the tab loads
        write(Arrays.asList("bob-question-1", "gone-question-2"), "Questions", "Best");
        write(Arrays.asList("eve-question-3"), "Questions", "Europe");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        toon("eve-question-3", "Eve's toon", "Europe"); // published after the feed opened
        shadowOf(activity).getNextStartedActivity(); // ToonManager, opened at every start
        ListView list = activity.findViewById(R.id.questions_listView);

        later(50);
        until("Best to list its toon", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob's toon", ((TextView) row.findViewById(R.id.question_text)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToonViewer.class.getName(), opened.getComponent().getClassName());
        assertEquals("bob-question-1", opened.getStringExtra("questionID"));

        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(4); // Europe
        // back to Best while Europe's request for Eve's toon is unanswered, then Europe again
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() { // Europe's list came and the loader was cleared for it
                list.getAdapter().unregisterDataSetObserver(this);
                new Handler(Looper.getMainLooper()).post(() -> {
                    long end = System.currentTimeMillis() + 10000;
                    while (!activity.questionsLoader.questionObjects.containsKey("eve-question-3")
                            && System.currentTimeMillis() < end) Thread.yield();
                    pager.setCurrentItem(0);
                });
            }
        });
        until("Best", () -> list.getAdapter().getCount() == 1 && "Bob's toon".equals(titleAt(list, 0)));
        pager.setCurrentItem(4);
        until("Europe to list its toon", () -> list.getAdapter().getCount() == 1
                && "Eve's toon".equals(titleAt(list, 0)));

        pager.setCurrentItem(0);
        until("Best again", () -> list.getAdapter().getCount() == 1 && "Bob's toon".equals(titleAt(list, 0)));
        settle();
        assertEquals(1, list.getAdapter().getCount());

        // Following (it loads at once), Best, Following again, and only then the first request's
        // answer for Dan's toon: answers wait on the main looper until the test runs it
        toon("dan-question-4", "Dan's toon", "Asia");
        Runnable danRequested = () -> { // by the loader's fetch in the background, which has ended
            long end = System.currentTimeMillis() + 10000;
            while (!(((List<?>) ReflectionHelpers.getField(activity.questionsLoader, "requestedObjList")).contains("dan-question-4")
                    && !(Boolean) ReflectionHelpers.getField(activity.questionsLoader, "streamLoading"))
                    && System.currentTimeMillis() < end) Thread.yield();
        };
        pager.setCurrentItem(2); // Following
        danRequested.run();
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        danRequested.run();
        until("Following to list Dan's toon", () -> list.getAdapter().getCount() == 1
                && "Dan's toon".equals(titleAt(list, 0)));
        settle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aToonAlreadyAnsweredIsLeftOutOfTheTab() {
        tinydb.putBoolean("initialLaunchHasRan", true);
        toon("bob-question-1", "Bob's toon", "America");
        Question answered = new Question();
        answered.ID = "cat-question-5";
        answered.title = "Cat's toon";
        answered.subject = "Asia";
        answered.answered = true;
        write(answered, "Questions", "QuestionObjects", "cat-question-5");
        write(Arrays.asList("bob-question-1", "cat-question-5"), "Questions", "Best");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.questions_listView);

        later(50);
        until("Best to list its toon", () -> list.getAdapter().getCount() >= 1);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob's toon", titleAt(list, 0));
    }

    @Test
    public void anUpdatedToonIsWrittenAndListedInTheOpenTab() {
        tinydb.putBoolean("initialLaunchHasRan", true);
        toon("eve-question-3", "Eve's toon", "Europe");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.questions_listView);
        later(50); // Best, the first tab, loads
        settle();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1); // All
        settle();
        Question q = new Question();
        q.ID = "bob-question-1";
        q.title = "Bob's toon, new ending";
        q.subject = "Asia";

        activity.questionsLoader.updateQuestionObj(q, true);

        until("the toon to be listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("Bob's toon, new ending", titleAt(list, 0));
        assertEquals("Bob's toon, new ending", read(Question.class, "Questions", "QuestionObjects", "bob-question-1").title);
    }

    @Test
    public void searchListsTheBestMatchFirstAndCloseBringsTheTabsBack() {
        toon("bob-question-1", "Space rocket", "Asia");
        toon("eve-question-3", "Dancing cat", "Europe");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.questions_listView);

        search(activity, "dancing cat");

        until("the results", () -> list.getAdapter().getCount() >= 1 && activity.findViewById(R.id.search_query_layout).getVisibility() == View.VISIBLE);
        assertEquals("Dancing cat", titleAt(list, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.viewpagertab).getVisibility());
        assertEquals("dancing cat", ((EditText) activity.findViewById(R.id.search_query_tb)).getText().toString());

        activity.findViewById(R.id.close_search_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpagertab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_query_layout).getVisibility());
    }

    @Test
    public void cheatCodesTypedInSearchSetTheirFlags() {
        toon("bob-question-1", "Space rocket", "Asia");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(tinydb.getBoolean("ForceUseRawCanvas")); // set at the first launch

        search(activity, "cheat:rawcanvas:false");
        until("raw canvas off", () -> !tinydb.getBoolean("ForceUseRawCanvas"));

        until("the search dialog to close", () -> !activity.searchDialogShown);
        search(activity, "CHEAT:haptics:kpc19");
        until("haptics unlocked", () -> tinydb.getBoolean("HapticsUnlocked"));

        until("the search dialog to close", () -> !activity.searchDialogShown);
        search(activity, "cheat:nothing:here");
        settle();
        assertFalse(tinydb.getBoolean("VoiceFiltersUnlocked"));
        assertFalse(tinydb.getBoolean("SoundClipsUnlocked"));
    }

    @Test
    public void aMandatoryVersionAboveOursShowsTheUpdateDialog() {
        write(1, "Extras", "MandatoryVersionCode"); // this build's versionCode
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        write(2, "Extras", "MandatoryVersionCode");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You need to update this app to the latest version",
                ((TextView) dialog.findViewById(R.id.features_tv)).getText().toString());

        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadAllQuestionsKeepsTheIdsBeyondTheFirstThirty() {
        List<String> best = new ArrayList<>();
        for (int i = 1; i <= 31; i++) best.add("bob-question-" + i);
        write(best, "Questions", "Best");
        toon("bob-question-1", "Bob's toon", "America");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        later(50);
        settle();

        activity.loadAllQuestions();
        settle();

        assertEquals(best, read(List.class, "Questions", "Best"));
    }

    @Test
    public void anAutoCreatedAccountsPasswordIsNotTheNamesWordAndTwoCharacters() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.createAccountForUser();

        until("the account", () -> !tinydb.getString("SignedInUser").isEmpty());
        String name = tinydb.getString("SignedInUser");
        String password = read(String.class, "Users", name, "password");
        assertFalse(password.startsWith(name.split("_")[0]));
        assertTrue(password.length() >= 12);
    }

    private static void toon(String id, String title, String subject) {
        Question q = new Question();
        q.ID = id;
        q.title = title;
        q.subject = subject;
        q.creatorName = id.split("-")[0];
        write(q, "Questions", "QuestionObjects", id);
    }

    private static void search(MainActivity activity, String query) {
        activity.findViewById(R.id.search_toons).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.wanted_person_textbox)).setText(query);
        dialog.findViewById(R.id.search_person_btn).performClick();
    }

    private static String titleAt(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.question_text)).getText().toString();
    }
}
