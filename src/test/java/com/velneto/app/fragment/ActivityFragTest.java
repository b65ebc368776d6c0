/*
 * Drives ActivityFrag inside MainActivity after a login against the test server. Its list fills
 * ten rows a page, a footer loads further pages until no more data comes, and a pull from the top
 * reloads page 1. Taps open WebViewTitleActivity with a URL that carries a code, either the row's
 * own page or activityDetail.html with a link passed URL-encoded. A second test replaces the
 * adapter's data directly. It then checks that detaching the fragment leaves no pending
 * refreshTask on its Handler.
 */
package com.velneto.app.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.MainActivity;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.adapter.ActivityAdapter;
import com.velneto.app.bean.ActivityDto;
import com.google.gson.Gson;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityFragTest extends AppTestCase {
    private MainActivity main;
    private ListView list;

    /**
     * Every test starts here: a logged-in user, MainActivity open and the first 10 rows loaded
     * before any assert runs.
     */
    private void startMain() throws Exception {
        login("张三", "13800000001");
        main = openMain();
        list = fragment(main, ActivityFrag.class).getView().findViewById(R.id.msg_xlv);
        waitFor("page 1", () -> rows().getCount() == 10);
    }

    private ListAdapter rows() {
        return rows(list);
    }

    private String text(int row, int id) {
        // Passing a null convertView builds a fresh row view from the adapter, so rows off screen
        // can be read as well.
        return ((TextView) rows().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private int mark(int row) {
        // Reads, through Robolectric's shadow, which resource the corner mark's background
        // drawable was created from.
        return shadowOf(rows().getView(row, null, list).findViewById(R.id.frag_activity_item_tv_croner_mark).getBackground())
                .getCreatedFromResId();
    }

    /** Taps data row n and returns the URL of the web page it opens. */
    private String open(int row) throws Exception {
        // The list position is one past the data row, so data row n is clicked at position n + 1
        // with id n.
        list.performItemClick(null, row + 1, row);
        Intent web = waitForStart(main);
        assertEquals(WebViewTitleActivity.class.getName(), web.getComponent().getClassName());
        return web.getStringExtra("URL");
    }

    @Test
    public void activitiesLoadPageByPageRefreshAndOpen() throws Exception {
        startMain();
        // The time text must hold two dd-dd dd:dd stamps joined by --.
        assertTrue(text(0, R.id.frag_activity_item_tv_time).matches("活动时间：\\d\\d-\\d\\d \\d\\d:\\d\\d--\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("来源：机关党委(组织部)", text(0, R.id.frag_activity_item_tv_organ));
        assertEquals("来源：机关党委", text(1, R.id.frag_activity_item_tv_organ));
        // Rows 0, 1 and 5 are expected to carry the three different corner marks.
        assertEquals(R.mipmap.corner_mark_going, mark(0));
        assertEquals(R.mipmap.corner_mark_end, mark(1));
        assertEquals(R.mipmap.corner_mark_begin, mark(5));

        // The footer is the adapter's last item; its first child is the text that is tapped to
        // load more and that shows the end-of-data message.
        TextView footer = (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        // Pages of 10 take the count to 20, then to 23 when the third page brings only 3; the next
        // tap must show the end text instead of loading.
        waitFor("page 2", () -> rows().getCount() == 20);
        footer.performClick();
        waitFor("page 3", () -> rows().getCount() == 23);
        footer.performClick();
        assertEquals("没有更多数据了", footer.getText().toString());

        // A down, a 390-pixel downward move and an up at the top of the list make the pull that
        // reloads page 1 and drops the count back to 10.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
        waitFor("page 1 again", () -> rows().getCount() == 10);

        // Row 2 opens through activityDetail.html with a code and its page link encoded in url;
        // row 0 opens its activity page directly with the code appended.
        String url = open(2);
        String link = URLEncoder.encode(server.baseUrl() + "/pages/activity.html?id=3", "utf-8");
        assertTrue(url, url.matches(server.baseUrl() + "/pages/activityDetail.html\\?code=\\w+&url=" + link.replace("?", "\\?")));
        url = open(0);
        assertTrue(url, url.matches(server.baseUrl() + "/pages/activity.html\\?id=1&code=\\w+"));
    }

    @Test
    public void thePlaceholderAndActivityRowsTakeTurnsAndTheRefreshTimerEndsWithTheView() throws Exception {
        startMain();
        ActivityAdapter adapter = (ActivityAdapter) rows();
        ActivityDto placeholder = new ActivityDto();
        placeholder.setEmpty(true);
        // First a placeholder row, then a row parsed from JSON with zero start and end times and
        // no organ; pass(100) lets the list lay out each one.
        adapter.setActivities(Collections.singletonList(placeholder));
        pass(100);
        adapter.setActivities(Collections.singletonList(new Gson().fromJson("{\"start_time\":\"0\",\"end_time\":\"0\"}", ActivityDto.class)));
        pass(100);
        // Child 1 matches position 1 used by open for the first data row; with no organ the text
        // ends in null.
        assertEquals("来源：null", ((TextView) list.getChildAt(1).findViewById(R.id.frag_activity_item_tv_organ)).getText().toString());

        ActivityFrag frag = fragment(main, ActivityFrag.class);
        // commitNow detaches at once, so the Handler check below sees the state after the
        // fragment's view is gone.
        main.getSupportFragmentManager().beginTransaction().detach(frag).commitNow();
        // The handler and refreshTask fields are private, so they are read by reflection; the
        // handler must hold no pending run of that task.
        Field handler = ActivityFrag.class.getDeclaredField("handler");
        Field task = ActivityFrag.class.getDeclaredField("refreshTask");
        handler.setAccessible(true);
        task.setAccessible(true);
        assertFalse(((Handler) handler.get(frag)).hasCallbacks((Runnable) task.get(frag)));
    }

    @Test
    public void aRowWithoutALinkOrPageOfItsOwnOpensItsOtherLinkThroughTheDetailPage() throws Exception {
        startMain();
        // Row 1 has no link or page of its own, so its other link goes encoded in url to
        // activityDetail.html.
        String url = open(1);
        String link = URLEncoder.encode(server.baseUrl() + "/pages/activity.html?id=2", "utf-8");
        assertTrue(url, url.matches(server.baseUrl() + "/pages/activityDetail.html\\?code=\\w+&url=" + link.replace("?", "\\?")));
    }
}
