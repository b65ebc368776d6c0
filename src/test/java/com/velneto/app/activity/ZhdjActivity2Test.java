/*
 * Checks the home screen's four tabs in a ViewPager. Each tab's web page loads its UrlBean address
 * with "&code=" appended, and the server accepts that code for the logged-in user. A swipe leaves
 * the page where it is, but a tab click moves it. The back key starts the launcher home, and the
 * toolbar back opens MineActivity.
 */
package com.velneto.app.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.adapter.TabPagerAdapter;
import com.velneto.app.bean.custom.UrlBean;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZhdjActivity2Test extends AppTestCase {

    @Test
    public void tabsLoadTheirPagesWithACodeAndOnlyATabClickTurnsThePage() throws Exception {
        login("张三", "13800000001");
        ZhdjActivity2 home = Robolectric.buildActivity(ZhdjActivity2.class).setup().get();
        ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tablayout);
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
        String[] titles = {"新闻", "活动", "应用", "通知"};
        for (int i = 0; i < titles.length; i++) {
            // Each tab's label is the second child of its tab view.
            assertEquals(titles[i], ((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1)).getText());
        }
        String news = loaded(pager, 0);
        assertTrue(news, news.startsWith(UrlBean.getInstance().tab_news() + "&code="));
        assertTrue(fetch(news).contains("授权码有效（张三）"));

        // A right-to-left fling would normally turn to page 1, so staying on 0 shows the pager
        // ignores swipes.
        swipe(pager);
        assertEquals(0, pager.getCurrentItem());
        tabs.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        String notice = loaded(pager, 3);
        assertTrue(notice, notice.startsWith(UrlBean.getInstance().tab_notice() + "&code="));
        assertTrue(fetch(notice).contains("授权码有效（张三）"));

        // The back key starts the home screen instead of finishing the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertTrue(Intent.ACTION_MAIN.equals(next.getAction()) && next.hasCategory(Intent.CATEGORY_HOME));
        home.findViewById(R.id.toolbar_back).performClick();
        assertEquals(MineActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the page at the given position to load its URL and returns it. */
    private String loaded(ViewPager pager, int position) throws InterruptedException {
        WebView web = (WebView) ((TabPagerAdapter) pager.getAdapter()).getItem(position).getView().findViewById(R.id.wb);
        waitFor("page " + position, () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Sends down, moves and up at mid-height within 20 ms. For a width of 480 that is down at 470,
     * moves at 440, 410 and so on down to 20, and up at 10.
     */
    private static void swipe(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int x = pager.getWidth() - 40; x > 10; x -= 30) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
