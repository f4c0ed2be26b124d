/*
 * Resolves the app's launcher activity from the package manager's launch intent, builds it through
 * Robolectric's full setup and calls idle. It then prints the activity's class and title, followed
 * by an indented tree of the visible views under the window's decor view. print walks ViewGroups
 * depth first, adding two spaces per level, and shows each view's resource entry name and, for
 * TextViews, its text.
 */
package net.garvoto.tagus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android starts its launcher, against the server replacement, and prints what
 * the screen holds. Run by the README's start command, not by the test command.
 */
public class Launcher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        // The activity comes from the launch intent rather than a fixed class, so this follows
        // whichever activity the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        System.out.println("Started " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of zero or below are not turned into names, so views without an id print just their
        // class.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
