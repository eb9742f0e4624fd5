/*
 * A shared base for preference screens. It holds the AppSettings instance from onCreate to
 * onDestroy and offers helpers for the feedback mail, opening URIs, runtime permissions and two
 * system checks. The battery check runs on a worker thread and asks the system to exempt the first
 * listed package that still needs it. It then moves to the UI thread to check the overlay
 * permission. permissionsReady and batteryCheckAllowed are cleared when a request starts, and a
 * Timer sets them back to true one second after certain results.
 */
package roza.galaxy.babymonitor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.StringRes;

import app.storage.AppLog;
import app.storage.AppSettings;
import app.storage.MediaTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseSettingsActivity extends PreferenceActivity {
    /**
     * Obtained in onCreate, then disposed and set to null in onDestroy, so it is null outside that
     * span.
     */
    public AppSettings preferences;
    boolean permissionsReady = true;
    boolean batteryCheckAllowed = true;

    private static final int PERMISSION_REQUEST_CODE = 101;
    private static final int BATTERY_REQUEST_CODE = 104;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppSettings.getInstance(this);
        preferences.setUserId();
    }

    @Override
    protected void onDestroy() {
        if (preferences != null) {
            preferences.dispose();
            preferences = null;
        }

        super.onDestroy();
    }

    /**
     * Always returns true once the dialog is shown. OK builds and opens the feedback mail, and
     * Cancel does nothing.
     */
    boolean showFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.checkMailReportMessage);
        builder.setPositiveButton("OK", (dialog, id) -> sendFeedbackMail(dialog, id));
        builder.setNegativeButton("Cancel", (dialog, id) -> ignoreDialog(dialog, id));
        builder.show();
        return true;
    }

    private void ignoreDialog(DialogInterface dialogInterface, int i) {
    }

    private void sendFeedbackMail(DialogInterface dialogInterface, int i) {
        String subject = "";

        String appVers = "";
        // If the package info is missing, the version stays empty and the mail is still built.
        try {
            appVers = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String productId = MediaTypes.formatId(preferences.getString("productId"), true);
        String androidVers = MediaTypes.getDeviceDescription(false) + " (" + android.os.Build.MODEL + ")";

        String productIdPart  = " \u2022 " + productId;
        // The subject starts with a tier mark: two bullets for a subscription, one for a one-time
        // premium, a dash during a trial and nothing otherwise. The app name comes from the
        // English resources, whatever the device locale.
        String action = "mailto:" + "support@mail.example" +
                "?subject=" + (preferences.isPremiumSub() ? "\u2022\u2022 " : (preferences.isPremium() ? "\u2022 " : (preferences.isTrialActive() ? "- " : ""))) + preferences.localizedResources(Locale.ENGLISH).getString(R.string.app_name)+
                " \u2022 " + appVers + " \u2022 " + androidVers + " \u2022 " + android.os.Build.VERSION.RELEASE + productIdPart +
                " \u2022 " + preferences.getString("userId");

        openUri(action);
    }

    boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Clears batteryCheckAllowed first; in this class it becomes true again only after the system
     * request returns RESULT_OK. The work runs on a separate thread because the fallback dialog
     * blocks in Looper.loop until it is dismissed.
     */
    void startBatteryCheck() {
        batteryCheckAllowed = false;
        new Thread(() -> requestBatteryOptimizationExemption()).start();
    }

    private void requestBatteryOptimizationExemption() {
        PowerManager pwrm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager, the worker gets its own looper, shows the dialog that points to
        // the settings page, and blocks until the dismiss listener quits the loop. This path
        // returns without running the overlay check.
        if (pwrm == null) {
            Looper.prepare();
            showOpenUriDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
            Looper.loop();
            return;
        } else {
            PackageManager pm = getPackageManager();
            // The app's own package comes first, then a fixed list of companion packages. A
            // package is considered only if it is installed and holds the permission to request
            // the battery exemption.
            for (String packageName: new String[]{ getPackageName(), "com.samsung.android.app.watchmanager", "com.samsung.accessory", "com.samsung.android.geargplugin", "com.samsung.android.gearpplugin", "com.samsung.android.gearrplugin" }) {
                if (isPackageInstalled(packageName) && pm.checkPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageName) == PackageManager.PERMISSION_GRANTED) {
                    if (!pwrm.isIgnoringBatteryOptimizations(packageName)) {
                        // only the first package that still needs an exemption is asked for
                        try {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:"+packageName));
                            startActivityForResult(intent, BATTERY_REQUEST_CODE);
                        } catch (ActivityNotFoundException | NullPointerException r) {
                            AppLog.exception(r);
                            // If the system screen cannot be opened, the same blocking dialog
                            // offers the settings page from a URI resource instead.
                            Looper.prepare();
                            showOpenUriDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
                            Looper.loop();
                        }
                        break;
                    }
                }
            }
        }
        // This runs after the loop finishes or breaks, whether or not a request was sent.
        // startActivityForResult does not wait, so the overlay check can run while the system
        // screen is still open.
        runOnUiThread(this::onBatteryCheckDone);
    }

    private void onBatteryCheckDone() {
        checkOverlayPermission();
    }

    void checkOverlayPermission() {
        // isDestroyed stops a dialog from appearing once the activity has closed while the worker
        // ran. API 30 and later get a different message.
        if (!isDestroyed() && !Settings.canDrawOverlays(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(android.os.Build.VERSION.SDK_INT >= 30 ? R.string.liveViewAutoStart_api30 : R.string.liveViewAutoStart_lower_api30);
            // The dialog cannot be cancelled, so the only way out is OK, which opens the system
            // overlay settings for this package.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", (dialogInterface, which) -> openOverlaySettings(dialogInterface, which));
            builder.show();
        }
    }

    private void openOverlaySettings(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 102);
    }

    /**
     * Returns true when every listed permission is already granted, and false after requesting the
     * missing ones. permissionsReady is cleared in both cases. An empty argument list returns
     * true.
     */
    boolean requestPermissionsIfNeeded(String... permissions) {
        permissionsReady = false;

        List<String> permList = new ArrayList<>();
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_DENIED == checkSelfPermission(permission)) {
                permList.add(permission);
            }
        }

        if (!permList.isEmpty()) {
            requestPermissions(permList.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each RESULT_OK restores its flag after one second, on a Timer thread. Any other result
        // code leaves the flag cleared.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        permissionsReady = true;
                    }
                }, 1000);
            }
        } else if (requestCode == BATTERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        batteryCheckAllowed = true;
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only a denial schedules permissionsReady back to true; when every result is granted
            // or the array is empty, it stays false.
            case PERMISSION_REQUEST_CODE: {
                // A result that arrives after the flag is already true is ignored.
                if (permissionsReady)
                    return;

                boolean stopApp = false;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        stopApp = true;
                        break;
                    }
                }
                if (stopApp) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            permissionsReady = true;
                        }
                    }, 1000);
                }
                return;
            }
        }
    }

    /**
     * The message is logged as well as shown, and the toast uses the long duration.
     */
    void showToast(@StringRes int messageId) {
        String message = getString(messageId);
        AppLog.log("showToast: " + message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showOpenUriDialog(@StringRes int messageId, int uriId) {
        AppLog.log("AlertDialogUri: " + getString(uriId));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        builder.setNegativeButton(R.string.later, (dialog, which) -> AppLog.log("Later"));
        builder.setPositiveButton(R.string.open, (dialog, which) -> onOpenUriConfirmed(uriId, dialog, which));
        AlertDialog dialog = builder.create();
        // The worker thread's own looper ends with the dialog, so the battery check goes on.
        dialog.setOnDismissListener(d -> Looper.myLooper().quitSafely());
        dialog.show();
    }

    private void onOpenUriConfirmed(int uriId, DialogInterface dialog, int which) {
        openUriFromResource(uriId);
    }

    /**
     * Returns true both when the intent starts and when only a toast is shown, and false only when
     * resolving or starting throws. A target that is missing or not exported gets the
     * browser-not-found toast.
     */
    boolean openUri(String uri) {
        AppLog.log("openUri(" + uri + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        try {
            ActivityInfo activityInfo = intent.resolveActivityInfo(getPackageManager(), intent.getFlags());
            if (activityInfo != null && activityInfo.exported) {
                startActivity(intent);
            } else {
                showToast(R.string.web_browser_not_found);
            }
            return true;
        } catch (ActivityNotFoundException | NullPointerException e) {
            AppLog.exception(e);
            return false;
        }
    }

    /**
     * uriId must be a string resource that holds the full URI.
     */
    boolean openUriFromResource(int uriId) {
        return openUri(getString(uriId));
    }
}
