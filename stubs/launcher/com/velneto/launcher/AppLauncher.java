/*
 * Stands in for the Android host that starts the app: it starts the backend stand-in, lets
 * Robolectric create the application (AppContext) and WelcomeActivity, answers "allow" to every
 * permission request, runs the main looper in real time, starts each activity the app starts and
 * prints each screen as it comes. It stops on the login screen. Run: mvn -q test -Dtest=AppLauncher
 */
package com.velneto.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velneto.app.activity.LoginActivity;
import com.velneto.app.activity.WelcomeActivity;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(Integer.getInteger("port", 0), "2.1.0", false);
        UrlBean.getInstance().setDomain(server.baseUrl());
        System.out.println("backend stand-in at " + server.baseUrl());
        ActivityController<? extends Activity> current = show(Robolectric.buildActivity(WelcomeActivity.class).setup());
        ShadowActivity.PermissionsRequest answered = null;
        long deadline = System.currentTimeMillis() + 60000;
        while (!(current.get() instanceof LoginActivity) && System.currentTimeMillis() < deadline) {
            Activity activity = current.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
                // every request reads as granted, whereas a real device asks the user and may
                // report a denial.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component is only printed here, whereas Android would resolve it
            // to an app that handles its action.
            if (next != null && next.getComponent() == null) {
                System.out.println("(outside the app: " + next.getAction() + ")");
            } else if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
                // A finishing activity is torn down only once it has started another, whereas
                // Android destroys any finished activity.
                if (activity.isFinishing()) {
                    current.pause().stop().destroy();
                }
                current = show(started);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        System.out.println("requests the backend stand-in answered: " + server.requests());
        server.stop();
    }

    private static ActivityController<? extends Activity> show(ActivityController<? extends Activity> controller) {
        shadowOf(getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(controller.get().getWindow().getDecorView(), texts);
        System.out.println("== " + controller.get().getClass().getSimpleName() + " == " + texts);
        return controller;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence shown = text.length() > 0 ? text : ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
