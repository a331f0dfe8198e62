// Stand-in, not the real thing: the game's native library, which is not rebuilt here. It receives
// MuActivity's native calls, prints each as "native: NAME ARGS" and keeps it as "NAME ARGS".
package vn.landedex.mugame.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import vn.landedex.mugame.MuActivity;

@Implements(MuActivity.class)
public class ShadowMuActivity extends ShadowNativeActivity {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    static void receive(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object a : args) call.append(' ').append(a);
        System.out.println("native: " + call);
        received.add(call.toString());
    }

    @Implementation
    protected static void nCutout(int l, int t, int r, int b, int w, int h) { receive("nCutout", l, t, r, b, w, h); }

    @Implementation
    protected static void nSafeInsets(int l, int t, int r, int b, int w, int h) { receive("nSafeInsets", l, t, r, b, w, h); }

    @Implementation
    protected static void nDialogResult(int yes) { receive("nDialogResult", yes); }

    @Implementation
    protected static void nImeText(String s) { receive("nImeText", s); }

    @Implementation
    protected static void nImeAction() { receive("nImeAction"); }

    @Implementation
    protected static void nImeKey(int code, boolean down) { receive("nImeKey", code, down); }

    @Implementation
    protected static void nImeHeight(int px) { receive("nImeHeight", px); }
}
