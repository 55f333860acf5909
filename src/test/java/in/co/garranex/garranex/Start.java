package in.co.garranex.garranex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host here, Robolectric: does what Android's launcher does (starts the manifest's
 * MAIN/LAUNCHER activity) and prints the texts that its screen shows. Not a test: its name keeps the test run
 * from picking it up. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // view tree exists before it is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + "; its screen shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so none of its descendants are
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextInputLayout)
            System.out.println("  " + ((TextInputLayout) view).getHint() + ": ____");
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint. If the hint is also null, nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null)
                System.out.println(view instanceof Button ? "  [" + shown + "]" : "  " + shown);
        }
        // A TextInputLayout is a ViewGroup, so its children are still walked after its hint line.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
