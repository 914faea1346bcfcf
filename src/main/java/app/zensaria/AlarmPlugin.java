/*
 * Raises and clears the alarm from JavaScript. prepare creates the channel and, on Android 13 and
 * later, asks for notification permission. start posts one ongoing notification under a fixed id,
 * starts a looping alarm-usage sound and a repeating vibration, and lets the activity show over
 * the lock screen. stop and activity destruction undo all of this through one shared teardown. The
 * only state kept between calls is the MediaPlayer, which also stops a second start from layering
 * a second sound.
 */
package app.zensaria;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The anchor-drag alarm for Android — a high-priority notification on a dedicated
 * alarm channel (alarm usage, repeating sound, vibration) plus an activity that rises
 * over the lock screen and wakes the screen.
 */
@CapacitorPlugin(
    name = "ZensaRiaAlarm",
    permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class AlarmPlugin extends Plugin {

    // Channel id shared by createChannel and the builder in start, so the notification always
    // names the channel that was just created.
    private static final String CHANNEL = "anchor-alarm";
    // A fixed id means a repeated start replaces the notification instead of stacking a new one,
    // and stopAll cancels that same one.
    private static final int NOTIFICATION_ID = 4711;

    // Non-null only while the tone is playing; startSound checks it and stopAll releases and
    // clears it.
    private MediaPlayer player;

    @PluginMethod
    public void prepare(PluginCall call) {
        // Creating a channel whose id already exists does not duplicate it, so calling this on
        // every prepare and start costs nothing extra.
        createChannel();
        // The runtime notification permission exists only from Android 13, so older versions
        // resolve at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The call is kept open and resolved in permissionDone after the user answers, hence
            // the return.
            requestPermissionForAlias("notifications", call, "permissionDone");
            return;
        }
        call.resolve();
    }

    @PermissionCallback
    private void permissionDone(PluginCall call) {
        // Resolves whether or not the permission was granted.
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();
        createChannel();

        // With SINGLE_TOP, opening the alarm while the activity is already on top reuses that
        // activity instead of stacking a new one.
        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT makes every start reuse one PendingIntent, which
        // serves both the tap and the full-screen launch.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Title defaults to "Anchor alarm" and body to empty; ongoing with no auto-cancel keeps it
        // shown until stopAll cancels it.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_zensaria)
            .setContentTitle(call.getString("title", "Anchor alarm"))
            .setContentText(call.getString("body", ""))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true) // pop over the lock screen
            .setColor(0xFFD42D2D)
            .build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification);

        // The tone comes from the player, not the channel, which is silent.
        startSound(context);
        overLockScreen(true);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Timings alternate off and on in ms: wait 0, buzz 600, pause 400, buzz 600, pause
            // 1400. Repeat index 0 restarts at the first entry, giving a 3000 ms cycle until
            // stopAll cancels it.
            vibrator.vibrate(VibrationEffect.createWaveform(
                new long[] { 0, 600, 400, 600, 1400 }, 0));
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopAll();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        stopAll();
    }

    // Each step does nothing when the alarm was never started: the id is simply absent, the player
    // is null and there is no vibration to cancel.
    private void stopAll() {
        Context context = getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);

        if (player != null) {
            // Stop, then release the native player; clearing the field lets the next startSound
            // build a fresh one.
            player.stop();
            player.release();
            player = null;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
        overLockScreen(false);
    }

    private void overLockScreen(boolean on) {
        Activity activity = getActivity();
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, and there is nothing to
        // change without an attached activity.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return;
        }
        // Window state is changed on the UI thread, not the plugin call's thread.
        activity.runOnUiThread(() -> {
            activity.setShowWhenLocked(on);
            activity.setTurnScreenOn(on);
        });
    }

    private void startSound(Context context) {
        // An existing player means the alarm is already sounding, so a second start keeps the one
        // tone.
        if (player != null) {
            return;
        }
        MediaPlayer newPlayer = null;
        try {
            newPlayer = new MediaPlayer();
            newPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            newPlayer.setDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm));
            newPlayer.setLooping(true);
            newPlayer.prepare();
            newPlayer.start();
            // Assigned only after start succeeds, so a failure leaves player null and the next
            // start tries again.
            player = newPlayer;
        } catch (Exception e) {
            if (newPlayer != null) {
                newPlayer.release();
            }
            // Reported as a soundError event only; the notification and vibration still go ahead
            // and the call still resolves.
            notifyListeners("soundError", new JSObject().put("message", e.getMessage()));
        }
    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "Anchor alarm", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Sounds when the boat leaves its swinging circle");
        channel.setSound(null, null); // silent channel — the alarm tone plays from the player
        // Vibration is off on the channel because start drives its own pattern through the
        // Vibrator.
        channel.enableVibration(false);
        channel.setBypassDnd(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }
}
