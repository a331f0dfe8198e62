/*
 * Keeps the app running in the foreground while the player is outside the game by posting an
 * ongoing, low-importance notification whenever the service is started. Tapping it brings the
 * existing MuActivity to the front instead of opening a new one. Binding is not supported.
 */
package vn.landedex.mugame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public class MuKeepService extends Service {
    static final String kChannel = "mu_keep";

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing, so repeated start commands reuse it.
        if (nm != null && nm.getNotificationChannel(kChannel) == null) {
            NotificationChannel ch = new NotificationChannel(kChannel, "MU chay nen", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(this, MuActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(this, kChannel);
        b.setContentTitle("MU Bất Tử đang chạy")
         .setContentText("Giữ kết nối khi ra ngoài game. Chạm để quay lại.")
         .setSmallIcon(android.R.drawable.stat_notify_sync)
         .setContentIntent(pi)
         .setOngoing(true);

        // From Android 14 a foreground type must be passed; if starting the foreground service
        // throws, the service stops itself.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(1, b.build());
        } catch (Exception e) { stopSelf(); }
        // If the system kills the service, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }
}
