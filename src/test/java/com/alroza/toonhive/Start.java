/*
 * Prints, in one run, the class of the started application and then the visible text of the
 * MainActivity and RoseLanding screens after setup, walking each window's view tree depth first.
 */
package com.alroza.toonhive;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alroza.learnstation.MainActivity;

/**
 * Starts the app in its host, Robolectric: the application, the launcher (MainActivity) and the
 * scanner (RoseLanding), and prints what each screen shows:
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        System.out.println("== application " + RuntimeEnvironment.getApplication().getClass().getName() + " started");
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
        show(Robolectric.buildActivity(RoseLanding.class).setup().get());
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " started");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons and edit fields print too; empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so every line prints at the same depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
