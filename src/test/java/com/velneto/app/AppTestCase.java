package com.velneto.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.velneto.app.activity.LoginActivity;
import com.velneto.app.activity.MainActivity;
import com.velneto.app.activity.ZhdjActivity2;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.db.LoginUserDao;
import com.velneto.app.logic.DeviceBindLogic;
import com.velneto.app.param.AppContext;
import com.velneto.app.param.AppSession;
import com.velneto.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app as Robolectric creates it (AppContext from the manifest), pointed at
 * a backend stand-in started on a free loopback port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE};

    protected BackendServer server;
    protected AppContext app;

    @Before
    public void startBackend() throws Exception {
        // The app keeps these in static fields; each test gets a fresh application and database.
        reset(AppSession.class, "instance");
        reset(LoginUserDao.class, "mInstance");
        reset(DeviceBindLogic.class, "instance");
        ((List<?>) field(AppContext.class, "activities").get(null)).clear();
        // FileProvider caches its roots, which hold each test's own external storage folder.
        ((java.util.Map<?, ?>) field(android.support.v4.content.FileProvider.class, "sCache").get(null)).clear();
        app = (AppContext) RuntimeEnvironment.getApplication();
        startServer("2.1.0", false);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Restarts the stand-in offering the given version at checkUpdate. */
    protected void startServer(String version, boolean force) {
        if (server != null) {
            server.stop();
        }
        server = BackendServer.start(0, version, force);
        UrlBean.getInstance().setDomain(server.baseUrl());
    }

    protected void grantAll() {
        shadowOf(app).grantPermissions(ALL_PERMISSIONS);
    }

    /** Answers the system's permission screen as the user does. */
    protected void answer(Activity asker, Intent ask, boolean allow) {
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        String[] asked = ask.getStringArrayExtra(names);
        int[] results = new int[asked.length];
        if (allow) {
            shadowOf(app).grantPermissions(asked);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(asker).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(names, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Mounts external storage and installs a camera app, as on a phone. */
    protected void offerCamera() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Answers the file chooser the activity started as a camera that returns an empty intent; gives the photo's address. */
    protected static Uri takePhoto(Activity host) {
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /** Runs the main looper until the condition holds, as the app's HTTP callbacks post to it. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the given time pass on the main looper (delayed posts run). */
    protected void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    /** Waits until the activity starts another one and returns its intent. */
    protected Intent waitForStart(Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor("an activity started by " + activity.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Logs in through LoginActivity as a user would: name, mobile, send code, the code the
     * stand-in sent, login. Returns the LoginActivity once it has started ZhdjActivity2.
     */
    protected LoginActivity login(String name, String mobile) throws InterruptedException {
        grantAll();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        View root = login.getWindow().getDecorView();
        ((com.velneto.app.view.LoginUserNameView) login.findViewById(R.id.et_name)).setLoginName(name);
        type(root, R.id.et_phone, mobile);
        login.findViewById(R.id.btn_send_code).performClick();
        waitFor("the SMS code", () -> server.lastSmsCode(mobile) != null);
        type(root, R.id.et_code, server.lastSmsCode(mobile));
        login.findViewById(R.id.btn_login).performClick();
        Intent next = waitForStart(login);
        assertEquals(ZhdjActivity2.class.getName(), next.getComponent().getClassName());
        // The resend countdown would go on ticking into the views of later tests.
        try {
            ((java.util.Timer) field(LoginActivity.class, "countdownTimer").get(login)).cancel();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return login;
    }

    /** The page at url as a browser gets it (a WebView here loads nothing itself). */
    protected static String fetch(String url) throws java.io.IOException {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** MainActivity started as Android would start it, from an Intent. */
    protected MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** The fragment of the given type that the activity holds. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The rows of an XListView's adapter, without its pull-to-refresh header and load-more footer. */
    protected static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void reset(Class<?> type, String name) throws Exception {
        field(type, name).set(null, null);
    }
}
