/*
 * Checks the ad banner fragment tagged TAG_ADS_FRAGMENT and the AdvertiseDialogFragment that
 * MainActivity shows after a login, fed by ads and apps from the test server. The banner is
 * expected to hold two ads with a dot per page and to advance after five seconds. A tap on an ad
 * counts a click on the server. It then either opens WebViewTitleActivity, offers InstallDialog
 * when the target app is missing, or starts a VIEW intent once that package is present. Other
 * tests recreate the screen to see the ads and the install offer restored, and show the dialog
 * three times to check each way it closes.
 */
package com.velneto.app.fragment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.MainActivity;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.bean.AdvertisemenDto;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.update.InstallDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTestCase {
    /**
     * Kept so the recreate test can have Robolectric rebuild the activity with its fragments.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private FragmentManager fm;

    private void startMain() throws Exception {
        login("张三", "13800000001");
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = screen.get();
        fm = main.getSupportFragmentManager();
        // The asserts below read both ad fragments and the apps stored under the Apps key, so all
        // three must be present first.
        waitFor("the ads and the stored apps", () -> fm.findFragmentByTag("TAG_ADS_FRAGMENT") != null
                && fm.findFragmentByTag(AdvertiseDialogFragment.CLASS_NAME) != null
                && PreferenceStore.getString(app, "Apps", null) != null);
    }

    /** The banner page showing the ad with the given id. */
    private View bannerAd(String adId) {
        // Pages are matched by the AdvertisemenDto kept as each page's view tag rather than by
        // index, so child order in the pager does not matter; an id with no page fails the test.
        ViewGroup pager = fm.findFragmentByTag("TAG_ADS_FRAGMENT").getView().findViewById(R.id.adsViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (adId.equals(((AdvertisemenDto) pager.getChildAt(i).getTag()).getAdId())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no banner page for " + adId);
    }

    private int dotResource(ViewGroup dots, int i) {
        // Tells the selected dot (ic_point_select) from the others (ic_point) by the resource its
        // drawable was made from.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void adsFillTheBannerAndTheDialogAndOpenTheirLinks() throws Exception {
        startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.loAds).getVisibility());
        View banner = fm.findFragmentByTag("TAG_ADS_FRAGMENT").getView();
        ViewPager bannerPager = banner.findViewById(R.id.adsViewPager);
        ViewGroup dots = banner.findViewById(R.id.loPoint);
        assertEquals(2, bannerPager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(R.mipmap.ic_point_select, dotResource(dots, 0));
        // After five seconds of looper time the banner is expected on page 1, with the selected
        // dot following it.
        pass(5000);
        assertEquals(1, bannerPager.getCurrentItem());
        assertEquals(R.mipmap.ic_point_select, dotResource(dots, 1));
        assertEquals(R.mipmap.ic_point, dotResource(dots, 0));

        AdvertiseDialogFragment dialog = (AdvertiseDialogFragment) fm.findFragmentByTag(AdvertiseDialogFragment.CLASS_NAME);
        // The dialog shows one ad against the banner's two.
        assertEquals(1, ((ViewPager) dialog.getView().findViewById(R.id.adsViewPager)).getAdapter().getCount());
        dialog.getView().findViewById(R.id.image).performClick();
        Intent web = waitForStart(main);
        assertEquals(WebViewTitleActivity.class.getName(), web.getComponent().getClassName());
        // The dialog's ad must open with TARGET 6 and appid=0, and the fetched page must show the
        // valid-code text for the logged-in user.
        assertEquals(6, web.getIntExtra("TARGET", 0));
        String url = web.getStringExtra("URL");
        assertTrue(url, url.matches(server.baseUrl() + "/pages/ad.html\\?id=3&code=\\w+&appid=0"));
        assertTrue(fetch(url).contains("授权码有效（张三）"));
        assertEquals(1, server.adClicks("ad3"));
        // Tapping the dialog's ad also removes the dialog fragment.
        assertNull(fm.findFragmentByTag(AdvertiseDialogFragment.CLASS_NAME));

        // Banner ad1 opens an app page with appid=1 and is counted apart from ad3.
        bannerAd("ad1").performClick();
        url = waitForStart(main).getStringExtra("URL");
        assertTrue(url, url.matches(server.baseUrl() + "/pages/app.html\\?id=1&code=\\w+&appid=1"));
        assertEquals(1, server.adClicks("ad1"));
    }

    @Test
    public void theAdsAndTheInstallOfferComeBackWhenTheSystemRecreatesTheScreen() throws Exception {
        startMain();
        bannerAd("ad2").performClick();
        waitFor("the install dialog", () -> fm.findFragmentByTag(InstallDialog.class.getName()) != null);
        // recreate rebuilds the activity as a configuration change would, so fm is swapped for the
        // new activity's manager before the restored fragments are looked up.
        fm = screen.recreate().get().getSupportFragmentManager();
        DialogFragment install = (DialogFragment) fm.findFragmentByTag(InstallDialog.class.getName());
        // The install offer comes back with its message, and both ad views with their ad counts,
        // without a new tap.
        assertEquals("是否立即安装移动办公", ((TextView) install.getDialog().findViewById(android.R.id.message)).getText().toString());
        ViewPager banner = fm.findFragmentByTag("TAG_ADS_FRAGMENT").getView().findViewById(R.id.adsViewPager);
        assertEquals(2, banner.getAdapter().getCount());
        ViewPager dialog = fm.findFragmentByTag(AdvertiseDialogFragment.CLASS_NAME).getView().findViewById(R.id.adsViewPager);
        assertEquals(1, dialog.getAdapter().getCount());
    }

    @Test
    public void androidAdOffersToInstallAMissingAppAndOpensAnInstalledOne() throws Exception {
        startMain();
        bannerAd("ad2").performClick();
        waitFor("the install dialog", () -> fm.findFragmentByTag(InstallDialog.class.getName()) != null);
        // With the app missing, the tap offers installation and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Registers com.example.notinstalled with the shadow package manager; the next ad2 tap
        // must then open the app by its eapdemo link with a code added, and the server counts both
        // taps.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notinstalled";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        bannerAd("ad2").performClick();
        Intent open = waitForStart(main);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().matches("eapdemo://open\\?appid=3&code=\\w+"));
        assertEquals(2, server.adClicks("ad2"));
    }

    @Test
    public void dialogIgnoresBackAndClosesByItsTextASwipePastTheLastPageOrAnInstallOffer() throws Exception {
        startMain();
        // A plain ad and an ad whose androidUrl points to an app; the second one drives the
        // install offer in round 2.
        List<AdvertisemenDto> ads = new Gson().fromJson("[{\"adId\":\"a\",\"type\":1},"
                + "{\"adId\":\"b\",\"type\":1,\"linkType\":\"2\",\"androidUrl\":\"eapdemo://open?appid=3\"}]",
                new TypeToken<List<AdvertisemenDto>>() {
                }.getType());
        // Round 0 closes by the first page's close text, round 1 by dragging past the last page,
        // and round 2 by tapping the app ad so InstallDialog appears. Every round first checks
        // that Back leaves the dialog showing.
        for (int round = 0; round < 3; round++) {
            AdvertiseDialogFragment dialog = new AdvertiseDialogFragment(ads);
            dialog.show(fm, "two");
            waitFor("the dialog", () -> dialog.getView() != null);
            ViewPager pager = dialog.getView().findViewById(R.id.adsViewPager);
            ViewGroup dots = dialog.getView().findViewById(R.id.loPoint);
            assertEquals(2, dots.getChildCount());
            // The enabled dot marks the current page: dot 0 on opening, dot 1 after moving to page
            // 1.
            assertTrue(dots.getChildAt(0).isEnabled() && !dots.getChildAt(1).isEnabled());
            dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            pass(100);
            assertTrue(dialog.getDialog().isShowing());
            if (round == 0) {
                pager.getChildAt(0).findViewById(R.id.tv_advertise_close).performClick();
            } else if (round == 2) {
                pager.getChildAt(1).findViewById(R.id.image).performClick();
                pass(100);
                assertNotNull(fm.findFragmentByTag(InstallDialog.class.getName()));
            } else {
                // Jumps to the last page without animation; the 200-pixel fake drag to the left
                // then goes past it, which must close the dialog.
                pager.setCurrentItem(1, false);
                assertTrue(!dots.getChildAt(0).isEnabled() && dots.getChildAt(1).isEnabled());
                pager.beginFakeDrag();
                pager.fakeDragBy(-200);
                pager.endFakeDrag();
            }
            pass(100);
            // No fragment tagged two may remain, so the next round shows a fresh dialog under the
            // same tag.
            assertNull(fm.findFragmentByTag("two"));
        }
    }
}
