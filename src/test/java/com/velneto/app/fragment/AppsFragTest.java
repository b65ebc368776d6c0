/*
 * Drives AppsFrag's grid of five apps in MainActivity after a login against the test server. A tap
 * opens WebViewTitleActivity with a TARGET mode and a URL, with or without a code, or starts an
 * installed app through a VIEW intent. Otherwise it offers InstallDialog, whose negative button
 * starts a VIEW of the APK URL. Taps closer than a second apart are dropped, so tap() sleeps first
 * when asked. A pull on the SwipeRefreshLayout fetches the app list again and stores it under the
 * Apps key.
 */
package com.velneto.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.MainActivity;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.update.InstallDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppsFragTest extends AppTestCase {
    private MainActivity main;
    private AppsFrag frag;
    private RecyclerView grid;

    private void startMain() throws Exception {
        login("张三", "13800000001");
        main = openMain();
        frag = fragment(main, AppsFrag.class);
        grid = frag.getView().findViewById(R.id.recycleView);
        // All five apps must be in the grid before any tap.
        waitFor("the apps", () -> grid.getAdapter().getItemCount() == 5);
    }

    /** Taps the n-th app of the grid (0-based); taps closer than 1 s apart are ignored, so it waits first. */
    private void tap(int n, boolean wait) throws InterruptedException {
        if (wait) {
            Thread.sleep(1100);
        }
        // pass(50) runs pending looper work such as layout, so findViewByPosition can return the
        // view for position n.
        pass(50);
        grid.getLayoutManager().findViewByPosition(n).performClick();
    }

    private String openedUrl(int target) throws Exception {
        Intent web = waitForStart(main);
        assertEquals(WebViewTitleActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(target, web.getIntExtra("TARGET", 0));
        return web.getStringExtra("URL");
    }

    @Test
    public void appsOpenWithACodeOrOfferToInstall() throws Exception {
        startMain();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Two taps with no wait: only the first is taken, so the id=1 page opens with a code under
        // TARGET 4 and nothing else starts.
        tap(0, false);
        tap(1, false);
        String url = openedUrl(4);
        assertTrue(url, url.matches(server.baseUrl() + "/pages/app.html\\?id=1&code=\\w+&appid=1"));
        pass(200);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The third app is not installed, so after the wait the tap shows InstallDialog instead of
        // opening anything.
        tap(2, true);
        pass(50);
        DialogFragment install = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(InstallDialog.class.getName());
        ((AlertDialog) install.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent download = waitForStart(main);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "/download/oa-1.0.apk", download.getDataString());

        // Clearing the stored Apps and counting earlier getApps requests lets the pull be proven
        // by one new request and five apps stored again.
        PreferenceStore.saveString(app, "Apps", "");
        int loads = Collections.frequency(server.requests(), "/api/apps/getApps");
        SwipeRefreshLayout swipe = frag.getView().findViewById(R.id.swipe);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Moves from y 30 to 430 in steps of 100, a drag long enough to set the layout refreshing.
        for (int y = 30; y <= 430; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 430, 0));
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when the spinner's animation ends, which View.onAnimationEnd
        // reports from a draw pass; Robolectric draws none, so the test makes that call.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The listener field is private, so it is read by reflection.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Exactly one more getApps request is expected, with five apps stored and shown.
        waitFor("the apps fetched again", () -> Collections.frequency(server.requests(), "/api/apps/getApps") == loads + 1
                && PreferenceStore.getAppList(app).size() == 5 && grid.getAdapter().getItemCount() == 5);
    }

    @Test
    public void targetModesDecideHowAnAppOpens() throws Exception {
        startMain();
        // The second app opens id=2 with no code under TARGET 4, the fourth opens id=4 with a code
        // under TARGET 6, and the fifth opens id=5 with no code under TARGET 1.
        tap(1, false);
        assertEquals(server.baseUrl() + "/pages/app.html?id=2", openedUrl(4));
        tap(3, true);
        String url = openedUrl(6);
        assertTrue(url, url.matches(server.baseUrl() + "/pages/app.html\\?id=4&code=\\w+&appid=4"));
        tap(4, true);
        assertEquals(server.baseUrl() + "/pages/app.html?id=5", openedUrl(1));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notinstalled";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        tap(2, true);
        Intent open = waitForStart(main);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().matches("eapdemo://open\\?appid=3&code=\\w+"));

        // An app tapped while another one's code is on its way leaves that code to the first app.
        tap(0, true);
        // Sleeps past the one-second gap, so timing does not drop the second tap; it taps with no
        // pass between, and only the id=1 page is expected to open.
        Thread.sleep(1100);
        grid.getLayoutManager().findViewByPosition(3).performClick();
        url = openedUrl(4);
        assertTrue(url, url.matches(server.baseUrl() + "/pages/app.html\\?id=1&code=\\w+&appid=1"));
    }
}
