/*
 * Runs on Robolectric's JVM Android environment and checks state after each step, idling the main
 * looper so posted tasks run first. The floating-view test builds an activity, attaches a
 * TextView-based FloatingView through a FloatingViewManager on the activity's WindowManager, then
 * starts and closes it. The certificate test uses the JDK's keytool in a temporary folder to
 * create four EC key pairs in one keystore, signs CSRs into PEM files, loads them through
 * CertificateFactory, and passes them to X509CertVerifier.verify.
 */
package jp.co.telvezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.telvezo.android.securirty.X509CertVerifier;
import jp.co.telvezo.android.view.floating.FloatingView;
import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

/**
 * Example use of the library parts that the app itself does not call: a floating view shown over
 * an activity, and a certificate chain checked by X509CertVerifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)    // library code: no app of its own
public class LibraryExample {
    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards, so each run
     * starts with no keystore.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A floating view: a label at the top left of the screen, 80% opaque. */
    static class LabelFloatingView extends FloatingView {
        /**
         * This field keeps the created view so the test can look up its window state and layout
         * params.
         */
        TextView label;

        LabelFloatingView(Context context, FloatingViewManager manager, Handler handler) {
            super(context, manager, handler, true);
        }

        @Override
        protected View createView(Context context) {
            label = new TextView(context);
            label.setText("フローティング表示");
            return label;
        }

        @Override
        protected FloatingViewParams createViewParams() {
            // floatingViewOverAnActivity checks these values against the
            // WindowManager.LayoutParams after start.
            return new FloatingViewParams()
                    .setGravity(Gravity.TOP | Gravity.LEFT)
                    .setPosition(16, 32)
                    .setSize(240, 80)
                    .setAlpha(0.8f)
                    .setTouchable(true);
        }
    }

    @Test
    public void floatingViewOverAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingViewManager manager = new FloatingViewManager(activity.getWindowManager());
        LabelFloatingView floating =
                new LabelFloatingView(activity, manager, new Handler(Looper.getMainLooper()));
        // Tasks posted to the main looper, such as adding the view, run only when it is idled, so
        // the assertions come after this call.
        shadowOf(Looper.getMainLooper()).idle();

        // Set up: added to the WindowManager in a window of its own, still hidden.
        View view = floating.label;
        assertTrue(manager.viewIsAdded(view));
        assertTrue(view.isAttachedToWindow());
        // A root view other than the activity's decor view shows the label sits in a separate
        // window.
        assertNotSame(activity.getWindow().getDecorView(), view.getRootView());
        // The view is attached but not shown until start() returns true and the looper is idled.
        assertFalse(view.isShown());

        assertTrue(floating.start());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isShown());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        assertEquals(Gravity.TOP | Gravity.LEFT, lp.gravity);
        assertEquals(16, lp.x);
        assertEquals(32, lp.y);
        assertEquals(240, lp.width);
        assertEquals(80, lp.height);
        assertEquals(0.8f, lp.alpha, 0f);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the floating window go to the windows behind
        // it.
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        System.out.println("floating view shown: \"" + floating.label.getText() + "\" type="
                + lp.type + " x=" + lp.x + " y=" + lp.y + " " + lp.width + "x" + lp.height
                + " alpha=" + lp.alpha);

        // After close and idling, the view must be both removed from the manager and detached.
        assertTrue(floating.close());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.viewIsAdded(view));
        assertFalse(view.isAttachedToWindow());
    }

    @Test
    public void certificateChainCheckedByX509CertVerifier() throws Exception {
        // root CA -> intermediate CA -> leaf (code signing), plus a CA nobody trusts that
        // signs the same leaf key
        String[] ca = {"-ext", "BC:critical=ca:true", "-ext", "KU:critical=keyCertSign,cRLSign"};
        String[] leafExt = {"-ext", "KU:critical=digitalSignature", "-ext", "EKU=codeSigning"};
        genkeypair("root", "CN=Example Root CA", ca);
        // The self-signed certificates of inter and leaf are only used to make CSRs. Their real
        // certificates come from gencert.
        genkeypair("inter", "CN=Example Intermediate CA");
        genkeypair("leaf", "CN=Example Leaf");
        genkeypair("stranger", "CN=Untrusted CA", ca);
        keytool("-exportcert", "-rfc", "-alias", "root", "-file", "root.pem");
        keytool("-certreq", "-alias", "inter", "-file", "inter.csr");
        keytool("-certreq", "-alias", "leaf", "-file", "leaf.csr");
        gencert("root", "inter.csr", "inter.pem",
                "-ext", "BC:critical=ca:true,pathlen:0", "-ext", "KU:critical=keyCertSign,cRLSign");
        gencert("inter", "leaf.csr", "leaf.pem", leafExt);
        // The stranger signs the same leaf CSR, so strangerLeaf has the same subject and key as
        // leaf and differs only in its issuer.
        gencert("stranger", "leaf.csr", "stranger-leaf.pem", leafExt);

        X509Certificate root = load("root.pem");
        X509Certificate inter = load("inter.pem");
        X509Certificate leaf = load("leaf.pem");
        X509Certificate strangerLeaf = load("stranger-leaf.pem");
        X509Certificate[] trusted = {inter, root};

        // accepted: leaf -> intermediate -> root, key usage checked, self-signed target refused
        X509CertVerifier.verify(leaf, trusted, true, true);
        System.out.println("accepted: " + leaf.getSubjectX500Principal()
                + " issued by " + leaf.getIssuerX500Principal());

        // refused: the leaf's issuer is not among the trusted certificates
        try {
            // verify must throw CertificateException here. Reaching fail means the chain was
            // accepted.
            X509CertVerifier.verify(strangerLeaf, trusted, true, true);
            fail("a leaf from an untrusted CA was accepted");
        } catch (CertificateException e) {
            System.out.println("refused: " + strangerLeaf.getSubjectX500Principal()
                    + " issued by " + strangerLeaf.getIssuerX500Principal() + ": " + e.getMessage());
        }
    }

    private void genkeypair(String alias, String dname, String... ext) throws Exception {
        // Every key pair is EC on secp256r1, with a 30-day certificate.
        keytool(concat(new String[] {"-genkeypair", "-alias", alias, "-dname", dname,
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30"}, ext));
    }

    private void gencert(String issuer, String csr, String pem, String... ext) throws Exception {
        keytool(concat(new String[] {"-gencert", "-rfc", "-alias", issuer, "-infile", csr,
                "-outfile", pem, "-validity", "30"}, ext));
    }

    /** Runs the JDK's keytool on one keystore in the temporary folder. */
    private void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // keytool is taken from the running JVM's java.home, so the tests need a JDK that has
        // bin/keytool.
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        // Every call appends the same keystore file and password, so all aliases share one store
        // in the temporary folder.
        cmd.addAll(Arrays.asList("-keystore", "example.p12", "-storepass", "example"));
        // The working directory is the temporary folder, so relative file names in the arguments
        // resolve there. Errors are merged into the output stream.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
                .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot block the process.
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test, with the subcommand and keytool's output in the message.
        assertEquals("keytool " + args[0] + ": " + out, 0, p.waitFor());
    }

    private X509Certificate load(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(tmp.getRoot(), name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static String[] concat(String[] a, String[] b) {
        // For example, {"a", "b"} and {"c"} give {"a", "b", "c"}.
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
