/*
 * Starts the app under Robolectric, asserts its Application class and app name, then builds the
 * manifest's launcher activity through its lifecycle and checks it is running, printing each step.
 */
package puzzle.capitals.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device would: the manifest's Application, then its launcher activity.
 * Also the README's start command; it prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithItsLauncherActivity() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        System.out.println("Application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");

        String appName = MyApplication.getAppName(app);
        assertEquals("capitals-jigsaw", appName);
        System.out.println("APPLICATION_KEY: " + appName);

        android.content.Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A package without a launcher entry gives a null intent, which fails here with a
        // NullPointerException, not an assertion.
        assertEquals(MyApplication.getActivityName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the content view exists before it is read.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
        android.view.ViewGroup root = activity.findViewById(android.R.id.content);
        TextView content = (TextView) root.getChildAt(0);
        System.out.println("Launcher activity " + activity.getClass().getName() + " shows: " + content.getText());
        assertEquals(MyApplication.getActivityClass(), activity.getClass());
        assertTrue(!activity.isFinishing());
    }
}
