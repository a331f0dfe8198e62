// Stand-in, not the real thing: does the Android launcher's part under Robolectric. It resolves the
// MAIN/LAUNCHER activity of vn.landedex.mugame, starts it from that intent and prints what started,
// the version it reports and what the native stand-in received. Run: mvn -q test -Dtest=Launcher
package vn.landedex.mugame.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import vn.landedex.mugame.MuActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("vn.landedex.mugame");
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Intent start = new Intent(main).setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), start)
                .create().start().resume().visible().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started: " + a.getClass().getName());
        MuActivity mu = (MuActivity) a;
        System.out.println("version: " + mu.appVersionName() + " (" + mu.appVersionCode() + ")");
        System.out.println("native received: " + ShadowMuActivity.received);
    }
}
