/*
 * Drives the real activity under Robolectric through a full session. It checks the launcher entry,
 * theme and icon, then rejects an http address, pairs, catches bad JSON and queues two commands. A
 * second activity instance then shows the same pairing, list and drafts, proving they come from
 * storage rather than from the first screen. Finally it unpairs.
 */
package dev.calretor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    // Views: address, Pair, pairing, Unpair, action, target, data, Queue, list.
    private static TextView view(Activity activity, int index) {
        // The content frame's only child is the layout built in onCreate, so child indexes follow
        // the order in which views were added.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static String text(Activity activity, int index) {
        return view(activity, index).getText().toString();
    }

    @Test
    public void pairsQueuesAndComesBack() throws Exception {
        // Without this provider SecureStore has no keystore under Robolectric.
        Security.addProvider(new AndroidKeyStore());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
            .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertNotNull(activity.getActionBar());
        ApplicationInfo application = activity.getApplicationInfo();
        assertEquals("AppTheme calretor_icon", activity.getResources().getResourceEntryName(application.theme)
            + " " + activity.getResources().getResourceEntryName(application.icon));
        view(activity, 0).setText("http://pc.example");
        view(activity, 1).performClick();
        // The error lands on the address field, because that is the field Pair reports to.
        assertEquals("Enter an HTTPS API address", view(activity, 0).getError().toString());
        assertEquals("Not paired", text(activity, 2));
        assertFalse(view(activity, 7).isEnabled());

        view(activity, 0).setText("https://pc.example/");
        view(activity, 1).performClick();
        assertEquals("Paired with https://pc.example", text(activity, 2));
        view(activity, 4).setText("open");
        view(activity, 5).setText("notes");
        // "{" is not valid JSON, so Queue fails and the error lands on the data field.
        view(activity, 6).setText("{");
        view(activity, 7).performClick();
        assertNotNull(view(activity, 6).getError());
        view(activity, 6).setText("{\"page\":1}");
        view(activity, 7).performClick();
        // Two clicks with the same text give two entries, so each click queues a separate command.
        view(activity, 7).performClick();
        String list = "open → notes · Queued on phone\nopen → notes · Queued on phone\n";
        assertEquals(list, text(activity, 8));

        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Paired with https://pc.example", text(again, 2));
        assertEquals(list, text(again, 8));
        // The fields come back from the drafts written as they were typed.
        assertEquals("open notes {\"page\":1}", text(again, 4) + " " + text(again, 5) + " " + text(again, 6));
        view(again, 3).performClick();
        assertEquals("Not paired", text(again, 2));
        assertFalse(view(again, 7).isEnabled());
    }
}
