/*
 * Runs FileDownloadThread against the test server and records each message it sends to a
 * main-looper Handler. It then checks the order of message kinds, the byte counts in arg1 and what
 * is left on disk. A zip is expected to end unpacked into a data_<id> folder under the exam
 * directory. A file that is not a zip is expected to end with kind 3 and leave no zip file behind.
 * Storage is marked mounted before each test.
 */
package com.velneto.app.download;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velneto.app.AppTestCase;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.util.SDUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileDownloadThreadTest extends AppTestCase {

    /**
     * Filled on the main looper by the handler below; copies are kept because the Looper recycles
     * a delivered Message once handleMessage returns.
     */
    private final List<Message> messages = new ArrayList<>();
    /** What the screens' download handlers see. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The kinds of messages in order, repeats left out. */
    private List<Integer> kinds() {
        List<Integer> kinds = new ArrayList<>();
        for (Message m : messages) {
            // Collapses runs of one kind, so kinds [0, 1, 1, 1, 2] read as [0, 1, 2] and the
            // string assert does not depend on how many chunks arrived.
            if (kinds.isEmpty() || kinds.get(kinds.size() - 1) != m.what) {
                kinds.add(m.what);
            }
        }
        return kinds;
    }

    @Test
    public void anExamZipIsDownloadedWithItsProgressThenUnzippedIntoTheFolder() throws Exception {
        String dir = SDUtils.getExamDir();
        new FileDownloadThread(dir, "1", "7", handler, UrlBean.getInstance().getExamDownloadURL("7")).start();
        waitFor("the unzipped exam", () -> kinds().contains(10002));
        assertEquals("[0, 1, 2, 10000, 10001, 10002]", kinds().toString());
        // The first message's arg1 is taken as the total size and the last kind-1 message's arg1
        // as the bytes received; both must be equal and positive.
        int size = messages.get(0).arg1;
        int received = 0;
        for (Message m : messages) {
            received = m.what == 1 ? m.arg1 : received;
        }
        assertTrue(size > 0 && received == size);
        assertEquals(100, messages.get(messages.size() - 2).getData().getInt("PERCENT"));
        String json = new String(Files.readAllBytes(new File(dir, "data_7/data.7.json").toPath()), "UTF-8");
        assertTrue(json, json.contains("党章知识测试"));
        assertTrue(new File(dir, "data_7/q1.png").isFile());
    }

    @Test
    public void aDownloadThatIsNotAZipReportsAnErrorAndIsDeleted() throws Exception {
        String dir = SDUtils.getExamDir();
        // A PNG is served where a zip is expected, which drives the error path.
        new FileDownloadThread(dir, "1", "8", handler, server.baseUrl() + "/img/q1.png").start();
        waitFor("the error", () -> kinds().contains(3));
        assertEquals("[0, 1, 2, 3]", kinds().toString());
        assertFalse(new File(dir, "data.8.zip").exists());
    }
}
