/*
 * Hosts the native game inside a NativeActivity and gives it Java-side services: dialogs, URL
 * opening, clipboard, resumable HTTP downloads, network and version queries, asset copying, Wi-Fi
 * locks with a keep-alive service, and screen-area reporting. Public methods take strings as UTF-8
 * byte arrays decoded by utf8, and results or events go back through the static native callbacks.
 * onCreate must run first, because it sets mClip, creates the 1x1 ImeView that the ime* methods
 * use, and installs the insets and layout listeners. Those listeners feed reportSafeInsets and
 * reportIme. The keyboard bridge runs from imeShow through ImeView, which builds a Conn that
 * mirrors every edit to nImeText.
 */
package vn.landedex.mugame;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class MuActivity extends NativeActivity {
    /**
     * Receives the first non-empty cutout bounding rect, or all zeros when there is none, together
     * with the decor view's width and height.
     */
    static native void nCutout(int l, int t, int r, int b, int w, int h);
    /**
     * Receives the cutout safe insets merged with the gesture insets, together with the view size.
     */
    static native void nSafeInsets(int l, int t, int r, int b, int w, int h);
    static native void nDialogResult(int yes);
    /**
     * Returns at once because the dialog is posted to the UI thread, so the answer arrives later
     * through nDialogResult: 1 for the yes or OK button and 0 for no. The dialog is not
     * cancelable, so the user can only close it with a button, and each button reports a result.
     */
    public void sysDialog(final byte[] text, final byte[] title,
                          int flags, final boolean yesno) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(MuActivity.this)
                        .setTitle(utf8(title)).setMessage(utf8(text)).setCancelable(false);
                if (yesno) {
                    b.setPositiveButton("Có", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { nDialogResult(1); } });
                    b.setNegativeButton("Không", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { nDialogResult(0); } });
                } else {
                    b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { nDialogResult(1); } });

                }
                // If show throws, 0 is reported so that a result is still delivered.
                try {
                    b.show();
                } catch (Exception e) {
                    nDialogResult(0);
                }
            }
        });
    }


    /**
     * Fire-and-forget: if the intent fails, for example because no app can handle the URL, the
     * exception is swallowed and nothing is reported back.
     */
    public void sysOpenUrl(final byte[] url) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(utf8(url))));
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Set in onCreate. While it is null, sysClipGet returns null and sysClipSet returns false.
     */
    ClipboardManager mClip;

    /**
     * Returns the first clip item coerced to text. It returns null when the clipboard is empty,
     * the service is missing, or any call throws.
     */
    public String sysClipGet() {
        try {
            ClipData cd = mClip != null ? mClip.getPrimaryClip() : null;
            if (cd != null && cd.getItemCount() != 0) {
                CharSequence t = cd.getItemAt(0).coerceToText(this);
                return t != null ? t.toString() : null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    public boolean sysClipSet(byte[] text) {
        try {
            if (mClip == null) return false;
            mClip.setPrimaryClip(ClipData.newPlainText("MU", utf8(text)));
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Blocking download of url into file dest, so call it off the UI thread. Returns the HTTP status
     * (200, 206, 416 or the failing code), or -1 on any exception, including I/O errors mid-write.
     */
    public int httpFetch(byte[] url, byte[] dest, long resume) {
        // Declared outside the try so that the finally block can disconnect on every path,
        // including early returns.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection)
                    new URL(utf8(url)).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setUseCaches(false);
            // Không gzip: ghi đúng byte Content-Length đã khai, giữ offset resume
            c.setRequestProperty("Accept-Encoding", "identity");
            // For example, resume=1000 sends "bytes=1000-", which asks for everything from offset
            // 1000. A resume of 0 or less sends no Range header.
            if (resume > 0) c.setRequestProperty("Range", "bytes=" + resume + "-");
            int code = c.getResponseCode();
            if (code == 416) return 416;                  // đã tải xong sẵn
            // Any status other than 200 or 206 is returned as it is, and the destination file is
            // left untouched.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return code;
            File f = new File(utf8(dest));
            File par = f.getParentFile();
            if (par != null) par.mkdirs();
            // Mode "rw" creates the file if it is missing and keeps the bytes already there, which
            // the resume branch depends on.
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            try {
                // The code seeks only when a resume was asked for and the server answered 206. A
                // 200 carries the whole body even when Range was sent.
                if (code == HttpURLConnection.HTTP_PARTIAL && resume > 0) raf.seek(resume);
                else { raf.setLength(0); raf.seek(0); } // server không nhận Range → ghi lại từ đầu
                InputStream is = c.getInputStream();
                try {
                    byte[] buf = new byte[262144];
                    int n;
                    while ((n = is.read(buf)) > 0) raf.write(buf, 0, n);
                } finally { is.close(); }
            } finally { raf.close(); }
            // Returns 200 or 206 only after the body has been read to the end. If a failure occurs
            // partway, the method returns -1 and the file keeps the bytes written before it.
            return code;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Returns 0 when there is no active network or the network lacks the INTERNET capability. Any
     * exception returns 1.
     */
    public int netType() { // 0 none, 1 unmetered, 2 metered
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities cap = n != null ? cm.getNetworkCapabilities(n) : null;
            if (cap == null || !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                return 0;
            return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 1 : 2;
        } catch (Exception e) { return 1; }
    }

    public long netId() { // handle Network đang hoạt động; 0 nếu không có
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm != null ? cm.getActiveNetwork() : null;
            return n != null ? n.getNetworkHandle() : 0L;
        } catch (Exception e) { return 0L; }
    }
    // tên phiên bản client lấy từ manifest
    public String appVersionName() {
        // Returns an empty string if the package lookup fails, and 0 in appVersionCode below.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    public int appVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) { return 0; }
    }

    // sao chép cây asset boot/ ra thư mục đích.
    public boolean bootCopy(byte[] dirBytes) {
        // Any exception thrown during the walk is turned into false.
        try {
            return copyTree("boot", new File(utf8(dirBytes)));
        } catch (Exception e) { return false; }
    }

    /**
     * Recurses by path. An asset whose list is null or empty is treated as a file and copied;
     * otherwise each child maps to the same name under dst. For example, boot/a/b.txt becomes
     * dst/a/b.txt. A failing copy throws and aborts the rest of the walk.
     */
    boolean copyTree(String asset, File dst) throws Exception {
        String[] kids = getAssets().list(asset);
        boolean ok = true;
        if (kids == null || kids.length == 0) {           // file
            File par = dst.getParentFile();
            if (par != null) par.mkdirs();
            InputStream is = getAssets().open(asset);
            try {
                // FileOutputStream truncates any existing file at dst, so repeated copies
                // overwrite rather than append.
                FileOutputStream os = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                } finally { os.close(); }
            } finally { is.close(); }
            return true;
        }
        for (String k : kids)
            ok &= copyTree(asset + "/" + k, new File(dst, k));
        return ok;
    }

    /**
     * Stores the wish so that onPause can read it, and applies the Wi-Fi locks right away.
     */
    public void setKeepAlive(boolean on) {
        mKeepWanted = on;
        wifiLock(on);
    }

    /**
     * Static, so the locks are shared across activity instances and are created lazily only once.
     * Because they are not reference-counted, a single release undoes repeated acquires, and the
     * isHeld checks skip redundant calls. The low-latency lock exists only on API 29 and above.
     */
    static WifiManager.WifiLock sWifiHighPerf, sWifiLowLatency;
    void wifiLock(boolean on) {
        try {
            if (sWifiHighPerf == null) {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // No locks are created here, so a later call tries again.
                if (wm == null) return;
                sWifiHighPerf = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mugame:ingame");
                sWifiHighPerf.setReferenceCounted(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sWifiLowLatency = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "mugame:lowlat");
                    sWifiLowLatency.setReferenceCounted(false);
                }
            }
            if (on) {
                if (!sWifiHighPerf.isHeld()) sWifiHighPerf.acquire();
                if (sWifiLowLatency != null && !sWifiLowLatency.isHeld()) sWifiLowLatency.acquire();
            } else {
                if (sWifiHighPerf.isHeld()) sWifiHighPerf.release();
                if (sWifiLowLatency != null && sWifiLowLatency.isHeld()) sWifiLowLatency.release();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Volatile, so a value written from another thread is seen by onPause on the UI thread.
     */
    volatile boolean mKeepWanted = false;

    @Override
    protected void onPause() {
        super.onPause();
        // When keep-alive is wanted, going to the background starts MuKeepService as a foreground
        // service. onResume stops it again. Start failures are swallowed.
        if (mKeepWanted) {
            try { startForegroundService(new Intent(this, MuKeepService.class)); }
            catch (Exception ignored) {}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; stopping a service that is not running has no effect.
        try { stopService(new Intent(this, MuKeepService.class)); }
        catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // Only a real finish stops the service and releases the Wi-Fi locks. When the activity is
        // destroyed for recreation instead, the static locks stay held.
        if (isFinishing()) {
            try { stopService(new Intent(this, MuKeepService.class)); }
            catch (Exception ignored) {}
            wifiLock(false);
        }
        super.onDestroy();
    }

    /**
     * Can be called from any thread. It reports the current root insets at once, then requests a
     * new insets pass, which runs the listener installed in onCreate.
     */
    void safeInsetsRefresh() {
        runOnUiThread(new Runnable() {
            public void run() {
                View d = getWindow().getDecorView();
                reportSafeInsets(d, d.getRootWindowInsets());
                d.requestApplyInsets();
            }
        });
    }
    /**
     * mInsetIme holds the keyboard height from API 30+ insets. The gesture fields keep the last
     * gesture insets seen while the keyboard was hidden. mLastIme starts at -1, and since cover is
     * never negative, the first reportIme always sends a value.
     */
    int mInsetIme = 0, mGestureLeft = 0, mGestureTop = 0, mGestureRight = 0, mGestureBottom = 0, mLastIme = -1;
    void reportSafeInsets(View view, WindowInsets wi) {
        // Skips calls made before layout, when the size is zero or the insets are not yet
        // available.
        if (wi == null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        int l = 0, t = 0, r = 0, b = 0;
        int[] cr = { 0, 0, 0, 0 };
        DisplayCutout c = wi.getDisplayCutout();
        if (c != null) {
            l = c.getSafeInsetLeft();
            t = c.getSafeInsetTop();
            r = c.getSafeInsetRight();
            b = c.getSafeInsetBottom();
            // Only the first non-empty rect is passed on; any further cutouts are ignored.
            for (Rect rc : c.getBoundingRects()) {
                if (!rc.isEmpty()) {
                    cr = new int[] { rc.left, rc.top, rc.right, rc.bottom };
                    break; // chỉ lấy rect không rỗng đầu tiên
                }
            }
        }
        try {
            nCutout(cr[0], cr[1], cr[2], cr[3], view.getWidth(), view.getHeight());
        } catch (UnsatisfiedLinkError ignored) {}
        // On API 29+, gesture insets are merged in. While the keyboard is visible, the stored
        // gesture values are kept rather than refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Rect vf = new Rect();
            view.getWindowVisibleDisplayFrame(vf);
            boolean ime;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ime = wi.isVisible(WindowInsets.Type.ime());
            } else {
                // Pre-API-30 heuristic: the keyboard counts as visible when it hides more than an
                // eighth of the view. For example, with height 2400 and vf.bottom 1500, the gap of
                // 900 exceeds 300, so the keyboard is visible.
                ime = view.getHeight() - vf.bottom > view.getHeight() / 8;
            }
            if (!ime) {
                Insets gi = wi.getSystemGestureInsets();
                mGestureLeft = gi.left; mGestureTop = gi.top;
                mGestureRight = gi.right; mGestureBottom = gi.bottom;
            }
            // Each side takes the larger of the two insets. For example, a cutout top of 80 and a
            // gesture top of 0 give 80.
            l = Math.max(l, mGestureLeft); t = Math.max(t, mGestureTop);
            r = Math.max(r, mGestureRight); b = Math.max(b, mGestureBottom);
        }
        // Both native calls catch UnsatisfiedLinkError, so a call made before the native method is
        // linked is dropped instead of crashing.
        try { nSafeInsets(l, t, r, b, view.getWidth(), view.getHeight()); }
        catch (UnsatisfiedLinkError ignored) {}
    }

    void immersive() {
        // These sticky immersive flags are reapplied each time the window regains focus in
        // onWindowFocusChanged.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        if (has) immersive();
    }

    protected void onCreate(Bundle b) {
        // Applied before super.onCreate so that short-edge cutout layout is already in place when
        // the native activity sets up the window.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        super.onCreate(b);
        immersive();
        mClip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // An invisible 1x1 view that is the focus target for the soft keyboard. imeShow, imeReshow
        // and imeReset all dereference mIme, so they need this to have run.
        mIme = new ImeView(this);
        addContentView(mIme, new ViewGroup.LayoutParams(1, 1));
        final View decor = getWindow().getDecorView();
        decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // On API 30+ the keyboard height is read from the insets. On older versions
                // mInsetIme stays 0, and reportIme relies on the visible frame alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    mInsetIme = insets.isVisible(WindowInsets.Type.ime())
                            ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                reportSafeInsets(v, insets);
                reportIme();
                // Passes the insets to the view's own handling so that default behaviour
                // continues.
                return v.onApplyWindowInsets(insets);
            }
        });
        // Re-reports the keyboard and safe area on every layout pass, in addition to the insets
        // listener.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() { reportIme(); reportSafeInsets(decor, decor.getRootWindowInsets()); }
                });
        decor.requestApplyInsets();
    }

    /**
     * The keyboard height is the larger of the inset height and the gap below the visible frame,
     * and anything under an eighth of the height counts as 0. For example, with height 2400, a
     * frame bottom of 1600 sends 800, while a 150 px gap sends 0. mLastIme changes only after the
     * native call succeeds, so a link error means the value is retried later.
     */
    void reportIme() {
        View decor = getWindow().getDecorView();
        Rect r = new Rect();
        decor.getWindowVisibleDisplayFrame(r);
        int cover = mInsetIme;
        int low = decor.getHeight() - r.bottom;
        if (low > cover) cover = low;
        if (cover < decor.getHeight() / 8) cover = 0;
        if (cover == mLastIme) return;
        try { nImeHeight(cover); mLastIme = cover; }
        catch (UnsatisfiedLinkError ignored) {}
    }
    InputMethodManager imm() {
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    ImeView mIme;
    /**
     * When show is false, the keyboard is only hidden. Otherwise the style and text are stored
     * first, and then restartInput makes the IME call onCreateInputConnection again, which picks
     * up the new values.
     */
    public void imeShow(final boolean show, final int style, final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!show) { imm().hideSoftInputFromWindow(mIme.getWindowToken(), 0); return; }
                mIme.style = style;
                mIme.text = text == null ? "" : text;
                mIme.requestFocus();
                imm().restartInput(mIme);
                imm().showSoftInput(mIme, 0);
            }
        });
    }
    public void imeReshow() { // giữ node text cũ, ép bàn phím mở lại
        runOnUiThread(new Runnable() {
            public void run() { mIme.requestFocus(); imm().showSoftInput(mIme, 0); }
        });
    }
    public void imeReset(String text) { // giữ focus, đặt lại text
        final String t = text == null ? "" : text;
        runOnUiThread(new Runnable() {
            // restartInput rebuilds the connection, so Conn is reseeded with the new text.
            public void run() { mIme.text = t; imm().restartInput(mIme); }
        });
    }

    static native void nImeText(String s);
    static native void nImeAction();
    static native void nImeKey(int code, boolean down);
    static native void nImeHeight(int px);
    /**
     * Bit flags combined into ImeView.style. For example, kPassword|kNumber = 5 gives a numeric
     * password field.
     */
    static final int kPassword = 1, kMultiline = 2, kNumber = 4, kLatin = 8;

    /**
     * Returns an empty string for null input or a decoding failure, so callers never receive null.
     */
    static String utf8(byte[] b) {
        try { return b == null ? "" : new String(b, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    /**
     * Reports itself as a text editor so that the IME will attach to it, even though it draws
     * nothing.
     */
    static final class ImeView extends View {
        int style;
        String text = "";
        ImeView(Context c) {
            super(c);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        @Override public boolean onCheckIsTextEditor() { return true; }
        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            boolean pw = (style & kPassword) != 0;
            // Precedence is number first, then password, then kLatin, then plain text. kMultiline
            // is not read here.
            if ((style & kNumber) != 0)
                outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | (pw ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0);
            else if (pw)
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            else if ((style & kLatin) != 0)
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            else
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            // The no-extract and no-fullscreen flags stop the keyboard from replacing the screen
            // with its own editor. The action key is set to Done.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
            // The cursor starts at the end of the seeded text, matching the selection that Conn
            // sets.
            outAttrs.initialSelStart = outAttrs.initialSelEnd = text.length();
            return new Conn(this, text);
        }
    }

    /**
     * A full-editor connection (the true argument) with its own Editable seeded from the view's
     * text. After each edit it mirrors the whole string to native code.
     */
    static final class Conn extends BaseInputConnection {
        final View mView;
        String last;
        Conn(View v, String init) {
            super(v, true);
            mView = v;
            Editable e = getEditable();
            e.append(init);
            Selection.setSelection(e, e.length());
            last = init;
        }
        void sync() {
            String s = getEditable().toString();
            // The whole string is sent only when it differs from the last one sent, so calls that
            // leave the content unchanged produce no callback.
            if (!s.equals(last)) { last = s; nImeText(s); }
        }
        @Override public boolean commitText(CharSequence t, int p) { boolean r = super.commitText(t, p); sync(); return r; }
        @Override public boolean setComposingText(CharSequence t, int p) { boolean r = super.setComposingText(t, p); sync(); return r; }
        @Override public boolean finishComposingText() { boolean r = super.finishComposingText(); sync(); return r; }
        @Override public boolean deleteSurroundingText(int before, int after) { boolean r = super.deleteSurroundingText(before, after); sync(); return r; }
        @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) { boolean r = super.deleteSurroundingTextInCodePoints(before, after); sync(); return r; }
        /**
         * Notifies native code of the Done action, then hides the keyboard. Returning true
         * consumes the action.
         */
        @Override public boolean performEditorAction(int actionCode) {
            nImeAction();
            ((InputMethodManager) mView.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mView.getWindowToken(), 0);
            return true;
        }
        @Override public boolean sendKeyEvent(KeyEvent k) {
            int code = k.getKeyCode();
            boolean down = k.getAction() == KeyEvent.ACTION_DOWN;
            if (k.getAction() == KeyEvent.ACTION_MULTIPLE && k.getCharacters() != null)
                return commitText(k.getCharacters(), 1); // chữ VN/emoji từ IME
            // Enter is reported once, on key down. The key-up event is consumed silently.
            if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (down) nImeAction();
                return true;
            }
            // Delete is handled locally: a selection is removed, or else the character before the
            // cursor. For example, "abc" with the cursor at 3 becomes "ab". Only at offset 0, with
            // nothing to delete, is the key forwarded to native code as a down event followed by
            // an up event.
            if (code == KeyEvent.KEYCODE_DEL) {
                if (!down) return true;
                Editable e = getEditable();
                int s = Selection.getSelectionStart(e);
                int en = Selection.getSelectionEnd(e);
                if (s > en) { int t = s; s = en; en = t; }
                if (en > s) { e.delete(s, en); sync(); }
                else if (en > 0) { e.delete(en - 1, en); sync(); }
                else { nImeKey(code, true); nImeKey(code, false); }
                return true;
            }
            // Printable characters are committed on key down, and their key-up is consumed. Any
            // other key is forwarded to native code with its down flag.
            int ch = k.getUnicodeChar();
            if (ch != 0) { if (down) commitText(String.valueOf((char) ch), 1); return true; }
            nImeKey(code, down);
            return true;
        }
    }
}
