/*
 * Drives MuActivity through Robolectric and checks what it hands to native code. The
 * ShadowMuActivity shadow records each native call as "NAME ARGS" in a shared list. Each test
 * works on one activity created from the launcher intent with window focus given. The calls made
 * during that setup are copied to atStart, and the live list is cleared so that later assertions
 * see only what the test caused. The tests cover the full-screen window, dialogs, links, the
 * clipboard, HTTP downloads, network state, version, asset copying, safe-area insets and the soft
 * keyboard.
 */
package vn.landedex.mugame;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.InputType;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import vn.landedex.mugame.stubs.ShadowMuActivity;

@RunWith(RobolectricTestRunner.class)
public class MuActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Alias of the shadow's static list, so got.clear() also clears what ShadowMuActivity keeps.
     */
    final List<String> got = ShadowMuActivity.received;
    static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("vn.landedex.mugame");
    MuActivity a;
    List<String> atStart;

    @Before public void start() {
        got.clear();
        // windowFocusChanged(true) and the idle() below let any posted work run before the startup
        // calls are snapshotted.
        a = Robolectric.buildActivity(MuActivity.class, LAUNCH).setup().windowFocusChanged(true).get();
        idle();
        atStart = new ArrayList<>(got);
        got.clear();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    String last() { return got.get(got.size() - 1); }

    /**
     * The trailing space keeps a name from matching longer names that share its prefix.
     */
    List<String> calls(String name) { return got.stream().filter(s -> s.startsWith(name + " ")).collect(Collectors.toList()); }

    @Test public void startsFullScreenWithKeyboardViewAndSafeArea() {
        assertEquals(MuActivity.class.getName(), a.getPackageManager().resolveActivity(LAUNCH, 0).activityInfo.name);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                a.getWindow().getAttributes().layoutInDisplayCutoutMode);
        int flags = a.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        // The keyboard view is a 1x1 child of the content view, checked over the next three
        // asserts.
        assertSame(a.findViewById(android.R.id.content), a.mIme.getParent());
        assertEquals(1, a.mIme.getLayoutParams().width);
        assertEquals(1, a.mIme.getLayoutParams().height);
        // Before any insets are dispatched, the cutout and safe insets reach native code as zeros
        // along with the 320x470 window size.
        assertTrue(atStart.contains("nCutout 0 0 0 0 320 470"));
        assertTrue(atStart.contains("nSafeInsets 0 0 0 0 320 470"));
    }

    @Test public void dialogReportsTheButtonPressed() {
        // The last argument set to true adds a negative button, labelled "Không"; pressing it
        // reports 0 and pressing the positive button reports 1.
        a.sysDialog("Nội dung".getBytes(UTF_8), "Tiêu đề".getBytes(UTF_8), 0, true);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tiêu đề", shadowOf(d).getTitle().toString());
        assertEquals("Nội dung", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Không", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("nDialogResult 0"), calls("nDialogResult"));

        // With a null title and false as the last argument, only the OK button stays visible.
        a.sysDialog("x".getBytes(UTF_8), null, 0, false);
        idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("nDialogResult 0", "nDialogResult 1"), calls("nDialogResult"));
    }

    @Test public void opensLinksAndIgnoresOnesWithNoHandler() {
        a.sysOpenUrl("https://example.com/tin-tuc".getBytes(UTF_8));
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/tin-tuc", i.getDataString());

        // From here on, Robolectric throws when no activity resolves an intent, so the assertion
        // below also shows that sysOpenUrl absorbs that failure.
        shadowOf(a.getApplication()).checkActivities(true);
        a.sysOpenUrl("nohandler:x".getBytes(UTF_8));
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void clipboardRoundTrip() {
        // Before anything is set, the clipboard read returns null.
        assertNull(a.sysClipGet());
        assertTrue(a.sysClipSet("Xin chào".getBytes(UTF_8)));
        assertEquals("Xin chào", a.sysClipGet());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClipDescription().hasMimeType("text/plain"));
    }

    HttpServer serve() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Routes by path: /full gives 200 "hello", /part with a Range header gives 206 ("world"
        // when the range is bytes=5-), /done gives 416 and anything else gives 404; bodies are
        // written only for codes below 300.
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
            byte[] body = p.equals("/part") && "bytes=5-".equals(range) ? "world".getBytes(UTF_8) : "hello".getBytes(UTF_8);
            int code = p.equals("/full") ? 200 : p.equals("/part") && range != null ? 206 : p.equals("/done") ? 416 : 404;
            x.sendResponseHeaders(code, code < 300 ? body.length : -1);
            if (code < 300) x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        return s;
    }

    byte[] url(HttpServer s, String path) { return ("http://127.0.0.1:" + s.getAddress().getPort() + path).getBytes(UTF_8); }

    @Test public void downloadRewritesAppendsOrLeavesTheFileByStatus() throws Exception {
        HttpServer s = serve();
        File f = new File(tmp.getRoot(), "a/b/file.bin");
        byte[] dest = f.getPath().getBytes(UTF_8);
        // The destination sits under a/b, which do not exist yet, so the first fetch also shows
        // that missing parent directories are created.
        try {
            assertEquals(200, a.httpFetch(url(s, "/full"), dest, 0));
            assertEquals("hello", new String(Files.readAllBytes(f.toPath()), UTF_8));
            // The file is padded past 5 bytes so the 206 result shows truncation at the offset:
            // "helloJUNK" becomes "hello" plus the served "world".
            Files.write(f.toPath(), "helloJUNK".getBytes(UTF_8));
            assertEquals(206, a.httpFetch(url(s, "/part"), dest, 5));
            assertEquals("helloworld", new String(Files.readAllBytes(f.toPath()), UTF_8));
            // A 416 or a 404 leaves the file as it was, and a later 200 rewrites it whole.
            assertEquals(416, a.httpFetch(url(s, "/done"), dest, 10));
            assertEquals(404, a.httpFetch(url(s, "/missing"), dest, 0));
            assertEquals("helloworld", new String(Files.readAllBytes(f.toPath()), UTF_8));
            assertEquals(200, a.httpFetch(url(s, "/full"), dest, 0));
            assertEquals("hello", new String(Files.readAllBytes(f.toPath()), UTF_8));
        } finally { s.stop(0); }
        // The server is stopped by now, and a string that is not a URL makes httpFetch return -1.
        assertEquals(-1, a.httpFetch("not a url".getBytes(UTF_8), dest, 0));
    }

    @Test public void networkTypeAndHandle() {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to Wi-Fi with internet access and marked not metered, which
        // gives netType 1 and a nonzero netId equal to the network handle.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        assertEquals(1, a.netType());
        assertEquals(n.getNetworkHandle(), a.netId());
        assertNotEquals(0L, a.netId());
    }

    @Test public void networkMeteredOfflineAndNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // With no capabilities the type is 0; adding internet access alone gives 2.
        assertEquals(0, a.netType());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertEquals(2, a.netType());
        // Once the default network is inactive, the type falls to 0 and the id to 0 whatever the
        // capabilities say.
        shadowOf(cm).setDefaultNetworkActive(false);
        assertEquals(0, a.netType());
        assertEquals(0L, a.netId());
    }

    @Test public void versionFromTheManifest() {
        assertEquals("1.0", a.appVersionName());
        assertEquals(1, a.appVersionCode());
    }

    @Test public void bootCopyCopiesTheAssetTree() throws Exception {
        File dir = new File(tmp.getRoot(), "game/boot");
        // The copy is compared with the source tree file by file: the same count (at least two
        // files) and identical bytes at each relative path.
        assertTrue(a.bootCopy(dir.getPath().getBytes(UTF_8)));
        Path src = Paths.get("src/main/assets/boot");
        List<Path> files;
        try (Stream<Path> w = Files.walk(src)) { files = w.filter(Files::isRegularFile).collect(Collectors.toList()); }
        try (Stream<Path> w = Files.walk(dir.toPath())) { assertEquals(files.size(), w.filter(Files::isRegularFile).count()); }
        assertTrue(files.size() >= 2);
        for (Path p : files)
            assertArrayEquals(Files.readAllBytes(p), Files.readAllBytes(dir.toPath().resolve(src.relativize(p).toString())));
        // The target's parent is a regular file, so no directory can be made there and bootCopy
        // returns false.
        assertFalse(a.bootCopy(new File(tmp.newFile(), "x").getPath().getBytes(UTF_8)));
    }

    WindowInsets insets(int imeBottom, Insets gesture) {
        Rect top = new Rect(100, 0, 220, 80);
        // Builds insets for a 320x470 window: a top cutout rectangle, cutout safe insets of
        // 50,80,0,60, the given gesture insets, and a keyboard bottom that counts as visible only
        // when it is above zero.
        return new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(50, 80, 0, 60), null, top, null, new Rect(0, 410, 320, 470)))
                .setSystemGestureInsets(gesture)
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeBottom))
                .setVisible(WindowInsets.Type.ime(), imeBottom > 0).build();
    }

    @Test public void safeAreaReachesNativeCode() {
        View decor = a.getWindow().getDecorView();
        decor.dispatchApplyWindowInsets(insets(0, Insets.of(30, 0, 30, 40)));
        assertTrue(got.contains("nCutout 100 0 220 80 320 470"));
        // Each expected side is the larger of the cutout inset and the gesture inset: left
        // max(50,30)=50, top 80, right max(0,30)=30, bottom max(60,40)=60.
        assertEquals("nSafeInsets 50 80 30 60 320 470", last());
        got.clear();
        // The refresh is posted to the main looper, so nothing is sent until idle() runs.
        a.safeInsetsRefresh();
        idle();
        assertFalse(calls("nSafeInsets").isEmpty());
    }

    @Test public void keyboardKeepsGestureInsetsAndSendsOnlyHeightChanges() {
        View decor = a.getWindow().getDecorView();
        decor.dispatchApplyWindowInsets(insets(0, Insets.of(30, 0, 30, 40)));
        got.clear();
        // While the keyboard shows, the gesture insets arrive as zeros, yet the safe insets keep
        // the earlier 30/40 values; a 50-pixel keyboard yields no nImeHeight here.
        decor.dispatchApplyWindowInsets(insets(50, Insets.of(0, 0, 0, 0)));
        assertTrue(calls("nImeHeight").isEmpty());
        assertEquals("nSafeInsets 50 80 30 60 320 470", last());
        // The same 300-pixel height is dispatched twice but reported only once.
        decor.dispatchApplyWindowInsets(insets(300, Insets.of(0, 0, 0, 0)));
        decor.dispatchApplyWindowInsets(insets(300, Insets.of(0, 0, 0, 0)));
        assertEquals(List.of("nImeHeight 300"), calls("nImeHeight"));
        assertEquals("nSafeInsets 50 80 30 60 320 470", last());
    }

    InputMethodManager imm() { return (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE); }

    @Test public void keyboardOpensEditsAndCloses() {
        // Number plus password style maps to a numeric password input, and the text starts as
        // "12", so committing "3" reports "123".
        a.imeShow(true, MuActivity.kNumber | MuActivity.kPassword, "12");
        idle();
        assertTrue(a.mIme.isFocused());
        assertTrue(shadowOf(imm()).isSoftInputVisible());
        EditorInfo ei = new EditorInfo();
        InputConnection ic = a.mIme.onCreateInputConnection(ei);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, ei.inputType);
        ic.commitText("3", 1);
        assertEquals("nImeText 123", last());
        // The Done action reports nImeAction and hides the soft keyboard; imeReshow brings it
        // back.
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("nImeAction", last());
        assertFalse(shadowOf(imm()).isSoftInputVisible());
        a.imeReshow();
        idle();
        assertTrue(shadowOf(imm()).isSoftInputVisible());
        // imeReset replaces the text that later input connections start from.
        a.imeReset("abc");
        idle();
        assertEquals("abc", a.mIme.onCreateInputConnection(new EditorInfo()).getTextBeforeCursor(10, 0).toString());
        a.imeShow(false, 0, null);
        idle();
        assertFalse(shadowOf(imm()).isSoftInputVisible());
    }

    @Test public void keyboardInputTypeByStyle() {
        // Each row pairs a style with the input type it must produce; Latin alone gives a
        // visible-password text field.
        int[][] cases = {
            { MuActivity.kNumber | MuActivity.kLatin, InputType.TYPE_CLASS_NUMBER },
            { MuActivity.kPassword | MuActivity.kLatin, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD },
            { MuActivity.kLatin, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD },
            { MuActivity.kMultiline, InputType.TYPE_CLASS_TEXT } };
        for (int[] c : cases) {
            a.mIme.style = c[0];
            EditorInfo ei = new EditorInfo();
            a.mIme.onCreateInputConnection(ei);
            assertEquals(c[1], ei.inputType);
        }
    }

    @Test public void keyboardKeys() {
        a.mIme.text = "abc";
        InputConnection ic = a.mIme.onCreateInputConnection(new EditorInfo());
        // The selection is given backwards (3 to 1), so the first delete removes "bc" and leaves
        // "a".
        ic.setSelection(3, 1);
        // Key-up events for delete change nothing.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(got.isEmpty());
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("nImeText a", last());
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("nImeText ", last());
        got.clear();
        // Eight events yield the seven calls below. Delete on empty text, arrow keys and Enter
        // come through as key codes or nImeAction. The letter and the multi-character event edit
        // the text.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        ic.sendKeyEvent(new KeyEvent(0, "ệ", 0, 0));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(List.of("nImeKey 67 true", "nImeKey 67 false", "nImeAction", "nImeText a", "nImeText aệ",
                "nImeKey 21 true", "nImeKey 21 false"), got);
    }
}
