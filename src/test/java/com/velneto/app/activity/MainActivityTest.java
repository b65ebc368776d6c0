/*
 * Robolectric tests of the main screen, each driven through the AppTestCase helpers: login,
 * openMain, waitFor, pass and waitForStart. The tests check what the screen shows against the
 * local test server, whose recorded requests and device posts they inspect. The first test covers
 * the home content after login, the stored preferences, the device post, the drawer menu and a new
 * avatar handed back by SelectImageAct. The other two cover when the device information is posted
 * and how points and the back key behave when no answer arrives.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import android.graphics.drawable.BitmapDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    /**
     * Logs in, then opens the screen. Tests that deny permissions or change the domain between
     * these two steps call login and openMain themselves.
     */
    private MainActivity startMain() throws Exception {
        login("张三", "13800000001");
        return openMain();
    }

    /** Runs the frames that move the drawer (Robolectric draws none, so computeScroll is called here). */
    private void settle(DrawerLayout drawer) {
        // Sixty rounds of pass(16) give the drawer about 960 ms of clock to finish its close
        // animation.
        for (int i = 0; i < 60; i++) {
            pass(16);
            drawer.computeScroll();
        }
    }

    @Test
    public void homeShowsTheUserPointsTabsAndDrawerMenu() throws Exception {
        MainActivity main = startMain();
        TextView points = main.findViewById(R.id.tvIntegral);
        ViewPager pager = main.findViewById(R.id.vp);
        ImageView avatar = main.findViewById(R.id.ivPersonalIcon);
        // Every item loads asynchronously, so all of them are polled together. Pager item 1 is the
        // middle tab of the three checked below, and an intrinsic width of 1 shows the downloaded
        // head image has been decoded and set.
        waitFor("points, default page, avatar and stored data", () -> points.getText().toString().equals("可用积分120")
                && pager.getCurrentItem() == 1 && avatar.getDrawable().getIntrinsicWidth() == 1
                && PreferenceStore.getString(app, "Apps", null) != null
                && PreferenceStore.getString(app, "FocusList", null) != null);
        assertEquals("张三", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
        assertTrue(server.requests().contains("/img/head1.png"));
        ViewGroup tabs = main.findViewById(R.id.tab);
        // Each tab is a ViewGroup whose first child is its label.
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[]{"消息", "活动", "应用"}[i], ((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(0)).getText());
        }
        assertEquals(5, PreferenceStore.getAppList(app).size());
        String focus = PreferenceStore.getString(app, "FocusList", null);
        // Of the text messages, only 101 and 104 may appear in the stored focus list; 105 must
        // not.
        assertTrue(focus.contains("\"messageId\":101") && focus.contains("\"messageId\":104") && !focus.contains("\"messageId\":105"));
        // Exactly one device record is posted, and it carries the logged-in user's employee id and
        // name.
        List<JsonObject> devices = server.loginDevices();
        assertEquals(1, devices.size());
        assertEquals(1, devices.get(0).get("empId").getAsInt());
        assertEquals("张三", devices.get(0).get("empName").getAsString());

        DrawerLayout drawer = main.findViewById(R.id.loDrawer);
        ListView menu = main.findViewById(R.id.main_listview);
        Class<?>[] screens = {WebViewTitleActivity.class, ShareActivity.class, SystemSetActivity.class};
        for (int i = 0; i < 3; i++) {
            // The drawer opens without animation so the click lands on an open menu; after each
            // launch it must settle closed.
            drawer.openDrawer(Gravity.START, false);
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            Intent next = waitForStart(main);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 0) {
                // The first menu entry opens the personal page with a code query parameter made of
                // word characters.
                assertTrue(next.getStringExtra("URL"), next.getStringExtra("URL")
                        .matches(server.baseUrl() + "/pages/persion_url.html\\?code=\\w+"));
            }
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }

        main.findViewById(R.id.photo_layout).performClick();
        Intent pick = waitForStart(main);
        assertEquals(SelectImageAct.class.getName(), pick.getComponent().getClassName());
        // A 3×2 PNG stands apart from the 1-pixel server image, so a bitmap width of 3 proves the
        // returned photoPath was loaded into the avatar.
        File picture = new File(app.getCacheDir(), "head.png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photoPath", picture.getPath()));
        assertEquals(3, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void deviceInformationIsPostedOnceThePermissionsAreGranted() throws Exception {
        // Logs in separately so the permissions can be denied before the screen opens.
        login("张三", "13800000001");
        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};
        shadowOf(app).denyPermissions(perms);
        MainActivity main = openMain();
        // The first thing started is the system permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", waitForStart(main).getAction());
        waitFor("the points", () -> ((TextView) main.findViewById(R.id.tvIntegral)).getText().toString().equals("可用积分120"));
        // Points have loaded, yet no device record has been posted while the permissions are
        // denied.
        assertTrue(server.loginDevices().isEmpty());
        shadowOf(app).grantPermissions(perms);
        // Uses request code 113; new int[2] holds zeros, and 0 is
        // PackageManager.PERMISSION_GRANTED, so both permissions count as granted.
        main.onRequestPermissionsResult(113, perms, new int[2]);
        waitFor("the device information", () -> server.loginDevices().size() == 1);
    }

    @Test
    public void pointsStayZeroWithoutAnAnswerAndBackNeedsASecondPressWithinTwoSeconds() throws Exception {
        login("张三", "13800000001");
        // Port 1 on loopback refuses connections, so no request gets an answer and the points keep
        // their initial 0 after 500 ms.
        UrlBean.getInstance().setDomain("http://127.0.0.1:1");
        MainActivity main = openMain();
        pass(500);
        assertEquals("可用积分0", ((TextView) main.findViewById(R.id.tvIntegral)).getText().toString());

        DrawerLayout drawer = main.findViewById(R.id.loDrawer);
        drawer.openDrawer(Gravity.START, false);
        // With the drawer open, the first back press only closes the drawer.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
        // The next press only warns with a toast.
        main.onBackPressed();
        assertEquals("再按一次退出应用", toast());
        // Sleeping 2100 ms of real time lets the two-second window lapse, so the following press
        // warns again instead of exiting, and only the press right after it finishes the screen.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
