// Stand-in for the AppRater library (no registry serves it here): after the given days and
// launches it asks the user to rate the app, and "rate" opens the target uri.
package im.delight.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private static final String PREFS = "app_rater";
    private final Context context;
    private int title, text, rate, later, never;
    private String targetUri;
    private int daysBeforePrompt = 2;
    private int launchesBeforePrompt = 5;

    public AppRater(Context context) {
        this.context = context;
    }

    public void setPhrases(int title, int text, int rate, int later, int never) {
        this.title = title;
        this.text = text;
        this.rate = rate;
        this.later = later;
        this.never = never;
    }

    public void setTargetUri(String targetUri) {
        this.targetUri = targetUri;
    }

    public void setDaysBeforePrompt(int days) {
        daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches) {
        launchesBeforePrompt = launches;
    }

    /** Counts this launch and shows the prompt once enough days and launches have passed. */
    public AlertDialog show() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("never", false)) return null;
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong("first_launch", now);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putLong("first_launch", firstLaunch).putInt("launches", launches).apply();
        if (launches < launchesBeforePrompt || now - firstLaunch < daysBeforePrompt * 86_400_000L) return null;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(rate, (d, which) -> {
                    prefs.edit().putBoolean("never", true).apply();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNeutralButton(later, (d, which) -> prefs.edit().putInt("launches", 0).putLong("first_launch", now).apply())
                .setNegativeButton(never, (d, which) -> prefs.edit().putBoolean("never", true).apply())
                .create();
        dialog.show();
        return dialog;
    }
}
