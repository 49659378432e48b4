package jp.co.telvezo.smartfield;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.smartfield.activity.LoginActivity;
import jp.co.telvezo.smartfield.activity.SelectCompanyGroupActivity;
import jp.co.telvezo.smartfield.fragment.LoginFragment;
import jp.co.telvezo.smartfield.fragment.ScanQrFragment;
import jp.co.telvezo.smartfield.net.CacheUploadServiceClient;
import jp.co.telvezo.smartfield.net.task.UploadTaskManager;
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.NotificationHelper;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.server.CompanyServer;
import standin.server.State;

/**
 * The shared helper of the job tests: the server stand-in, bounded waits, and the login from the
 * launcher (web login) to the main screen. WebPage, ActivityStarts and ServiceBinding (applied to every
 * test through src/test/resources/jp/co/telvezo/robolectric.properties) play the WebView's page,
 * the system's start of an activity and its binding of the app's services.
 */
public final class TestSupport {

    public static final String SERVER_URL = "http://127.0.0.1:" + CompanyServer.DEFAULT_PORT;

    private TestSupport() {
    }

    /** Starts the stand-in on 18480 (HTTPS on 18443) and gives the app fresh preferences; call in @Before. */
    public static State startServer() throws IOException {
        // The app keeps these singletons in statics, which outlive one test's application.
        for (Class<?> c : new Class<?>[] {PreferenceHelper.class, NotificationHelper.class, CacheUploadServiceClient.class,
                CacheFileUtils.class, UploadTaskManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        PreferenceHelper.createInstance(RuntimeEnvironment.getApplication());
        // nor does a call that the last test's threads left ringing
        jp.co.telvezo.smartfield.util.PushUtils.stopCall(RuntimeEnvironment.getApplication());
        ServiceBinding.SERVICES.clear();
        // another build on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 300_000; ; ) {
            try {
                return CompanyServer.start(CompanyServer.DEFAULT_PORT, CompanyServer.DEFAULT_TLS_PORT).state();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException i) {
                    throw new AssertionError(i);
                }
            }
        }
    }

    /** Stops the stand-in; call in @After. */
    public static void stopServer() {
        // the system ends the app's services with the app: no push poll outlives its test
        ServiceBinding.SERVICES.values().forEach(Service::onDestroy);
        ServiceBinding.SERVICES.clear();
        CompanyServer.stop();
    }

    /** Idles the main looper, its clock going on 10 ms a pass, until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as the launcher does. */
    public static LoginActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static LoginActivity launch(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // the version check settles: the QR page, a dialog, or the main screen on its way
        waitFor("version check", () -> activity.isFinishing() || fragment(activity) instanceof ScanQrFragment
                || activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment));
        return activity;
    }

    /** The fragment in the login screen's container. */
    public static Fragment fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog fragment shown with the tag. */
    public static void tapDialog(FragmentActivity activity, String tag, int which) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        android.app.Dialog d = f.getDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the class; returns its intent. */
    public static Intent awaitStart(Class<? extends Activity> cls) {
        Intent[] started = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> {
            Intent i = nextStarted();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Waits for the app to start an activity of the class and starts it. */
    public static <T extends Activity> T follow(Class<T> cls) {
        return Robolectric.buildActivity(cls, awaitStart(cls)).setup().get();
    }

    /**
     * Plays the WebView and the user on the login page the app loaded: opens it on the stand-in
     * with the app's headers, types the email and password, submits the form, and hands the
     * redirect to the app's WebViewClient. Returns the page shown when no redirect came (a
     * refused login), else null.
     */
    public static String submitLoginPage(FragmentActivity activity, String email, String password) throws IOException {
        if (!(fragment(activity) instanceof LoginFragment)) {
            activity.findViewById(R.id.login_btn_switch_login).performClick();
        }
        waitFor("login page", () -> fragment(activity) instanceof LoginFragment
                && ((ShadowWebView) Shadow.extract(activity.findViewById(R.id.login_web_view))).getLastLoadedUrl() != null);
        WebView webView = activity.findViewById(R.id.login_web_view);
        ShadowWebView shadow = Shadow.extract(webView);
        String pageUrl = shadow.getLastLoadedUrl();
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Request.Builder get = new Request.Builder().url(pageUrl);
        shadow.getLastAdditionalHttpHeaders().forEach((k, v) -> {
            if (v != null) {
                get.header(k, v);
            }
        });
        String state;
        try (Response page = client.newCall(get.build()).execute()) {
            Matcher m = Pattern.compile("name=\"state\" value=\"([^\"]*)\"").matcher(page.body().string());
            assertTrue("no login form", m.find());
            state = m.group(1);
        }
        webView.getWebViewClient().onPageFinished(webView, pageUrl);
        WebPage.of(webView).fields.put("email", email);
        WebPage.of(webView).fields.put("password", password);
        FormBody form = new FormBody.Builder().add("state", state).add("email", email).add("password", password).build();
        try (Response res = client.newCall(new Request.Builder().url(SERVER_URL + "/oauth2/authorize").post(form).build()).execute()) {
            if (!res.isRedirect()) {
                return res.body().string();
            }
            webView.getWebViewClient().shouldOverrideUrlLoading(webView, res.header("Location"));
        }
        ShadowLooper.idleMainLooper();
        return null;
    }

    /**
     * Logs in through the launcher's web login and chooses the company and group when the app asks;
     * returns the main screen (MainActivity2, or MainActivity on a Vuzix model set with ShadowBuild).
     */
    public static Activity login(String email, String password, String companyName, String groupName) throws IOException {
        LoginActivity login = launch();
        submitLoginPage(login, email, password);
        boolean vuzix = jp.co.telvezo.smartfield.util.DeviceUtils.isVuzixM300() || jp.co.telvezo.smartfield.util.DeviceUtils.isVuzixM400();
        Class<? extends Activity> cls = vuzix ? jp.co.telvezo.smartfield.activity.MainActivity.class
                : jp.co.telvezo.smartfield.activity.MainActivity2.class;
        Activity main = follow(cls);
        if (!PreferenceHelper.companySelected()) {
            chooseCompanyGroup(main, companyName, groupName);
        }
        // the screen has arrived once it knows its operator, by whose id pushes are routed
        waitFor("operator info", () -> PreferenceHelper.getOperatorId() != PreferenceHelper.DEFAULT_OPERATOR_ID);
        return main;
    }

    /** Logs 田中 in with fine location granted; returns the main screen once the app has a fix at 35.681236, 139.767125. */
    public static Activity loginWithLocationFix() throws IOException {
        SmartFieldApplication app = (SmartFieldApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = login("tanaka@example.com", "tanaka-pass", "山田建設", "第一工事部");
        waitFor("location service bound", app::isLocationServiceBound);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.681236);
        here.setLongitude(139.767125);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        waitFor("fix", () -> app.getLastLocation() != null);
        return main;
    }

    /** Chooses company and group on the SelectCompanyGroupActivity the caller started and returns the result to it. */
    public static void chooseCompanyGroup(Activity caller, String companyName, String groupName) {
        // the main screen also asks for permissions: the result goes to the request that started this screen
        Intent request = awaitStart(SelectCompanyGroupActivity.class);
        SelectCompanyGroupActivity select = Robolectric.buildActivity(SelectCompanyGroupActivity.class, request).setup().get();
        Spinner spinner = select.findViewById(R.id.select_company_spinner);
        waitFor("companies", () -> spinner.getCount() > 0);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().contains(companyName)) {
                spinner.setSelection(i);
            }
        }
        row(select.findViewById(R.id.groups_recyclerView), groupName).performClick();
        assertTrue("group not chosen", select.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Takes a picture on the new screen through the shutter button once the preview shows a frame; returns the still preview. */
    public static View takePicture(Activity main) {
        CameraBitmapView2 preview = main.findViewById(R.id.camera_preview);
        waitFor("preview started", () -> HostDevices.HostCamera.texture != null);
        HostDevices.HostCamera.frame();
        waitFor("frame shown", () -> preview.getBitmap() != null);
        main.findViewById(R.id.camera_action_imageButton).performClick();
        View still = main.findViewById(R.id.still_preview_view2);
        waitFor("still preview", () -> still.getVisibility() == View.VISIBLE);
        return still;
    }

    /** Waits for the list's row that shows the text, the list laid out on a full phone screen; the last such row. */
    public static View row(RecyclerView list, String text) {
        View[] row = new View[1];
        waitFor(text, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The list's rows, laid out as on a phone screen. */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The texts of the visible TextViews under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.append(t).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The app's service of that class once it was bound, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        return cls.cast(ServiceBinding.SERVICES.get(cls.getName()));
    }

    /** Plays the system's part in binding the app's own services: created once, their binder handed over. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceBinding extends ShadowContextImpl {
        static final Map<String, Service> SERVICES = new HashMap<>();

        @RealObject
        private Context context;

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (context.getApplicationContext() != RuntimeEnvironment.getApplication()) {
                // the application of a finished test (a late call from its threads): no binding
                return false;
            }
            // an action bound within the app (UniquePushService): the manifest names the service
            android.content.pm.ResolveInfo info = (intent.getComponent() == null && intent.getPackage() != null)
                    ? RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) : null;
            ComponentName name = (info == null) ? intent.getComponent()
                    : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            String app = RuntimeEnvironment.getApplication().getPackageName();
            if (name == null || !name.getPackageName().equals(app)) {
                return super.bindService(intent, connection, flags);
            }
            // the system creates and binds on the main thread, whichever thread asked
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service = SERVICES.get(name.getClassName());
                if (service == null) {
                    org.robolectric.android.controller.ServiceController<? extends Service> controller;
                    try {
                        controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent);
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    // kept before create: a service may bind another as it is created
                    service = controller.get();
                    SERVICES.put(name.getClassName(), service);
                    controller.create();
                }
                connection.onServiceConnected(name, service.onBind(intent));
            });
            return true;
        }
    }

    /** Plays the system's part in Activity.startActivityIfNeeded: the activity is started. */
    @Implements(Activity.class)
    public static class ActivityStarts extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, android.os.Bundle options) {
            activity.startActivityForResult(intent, requestCode, options);
            return true;
        }
    }

    /**
     * The page in the WebView as the app's scripts see it: document.getElementById('x').value
     * reads and sets the form's fields; the answer arrives later on the main thread, as from a
     * real WebView.
     */
    @Implements(WebView.class)
    public static class WebPage extends ShadowWebView {
        private static final Pattern FIELD = Pattern.compile(
                "document\\.getElementById\\('([^']*)'\\)\\.value(?: = (.*))?", Pattern.DOTALL);
        public final Map<String, String> fields = new HashMap<>();

        public static WebPage of(WebView webView) {
            return Shadow.extract(webView);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            Matcher m = FIELD.matcher(script.trim());
            String result = "null";
            if (m.matches()) {
                try {
                    if (m.group(2) != null) {
                        fields.put(m.group(1), new JSONArray("[" + m.group(2) + "]").getString(0));
                    }
                    result = JSONObject.quote(fields.getOrDefault(m.group(1), ""));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
            String answer = result;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
            }
        }
    }
}
