/*
 * Runs as a single Robolectric test that acts as a scriptable console for the app. start()
 * launches the activity, then for each action it calls perform(), lets the host settle and calls
 * print(); at the end it draws the decor view into a PNG. perform() maps each action word onto a
 * view click, a menu click, a context pick, a seek listener call, a clock advance, a dialog button
 * or a permission answer. print() reads the resulting state back from the views, the adapter, the
 * cache service, the latest toast and dialog, the started activity and the default sounds.
 * lastToast is the only state kept between print() calls, and it keeps a toast from being printed
 * twice in a row.
 */
package com.dordalio.songs.ikhits;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches Audio535940 in its host, carries out the user's actions given in
 * -Dactions (separated by ';'), prints what the screen shows after each and writes a picture of
 * the screen to target/screen.png (or the path in -Dscreen). Actions: "tap N" (row N),
 * "click NAME" (a control: play, pause, prev, next, indicator_shuffle, indicator_repeat),
 * "menu NAME" (an options item: share, stop, refresh, goto_current_track, shuffle_mode_on, ...),
 * "context N ENTRY" (long-press row N and pick ENTRY), "seek MILLIS", "wait SECONDS",
 * "dialog ok|cancel", "grant" and "deny" (the storage permission asked for).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp
{
    private Host host;
    private Audio535940 activity;
    private String lastToast;

    @Test
    public void start() throws IOException
    {
        host = new Host();
        host.waitForDownloads = false;
        activity = host.launch();
        print();
        // An empty or missing -Dactions gives no actions, and blank entries, such as the one after
        // a trailing ';', are skipped.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (action.trim().isEmpty()) continue;
            System.out.println("> " + action.trim());
            // Splitting into at most three words keeps a multi-word entry whole: "context 1 Set as
            // ringtone" gives "context", "1" and "Set as ringtone".
            perform(action.trim().split("\\s+", 3));
            host.settle();
            print();
        }

        // Measures and lays out the view at exactly 360x640 pixels, which matches w360dp-h640dp at
        // mdpi, where one dp is one pixel; a view must be laid out before it can be drawn.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream file = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen picture: " + path);
    }

    /**
     * Looks up a view or menu id by its resource name. An unknown name gives 0, and the click that
     * follows then fails.
     */
    private int id(String name)
    {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void perform(String[] words)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        switch (words[0]) {
            case "tap":
                // Actions count rows from 1. getChildAt counts only the attached child views, so
                // "tap N" reaches the Nth row only while the list is scrolled to the top.
                recycler.getChildAt(Integer.parseInt(words[1]) - 1).performClick();
                break;
            case "click":
                activity.findViewById(id(words[1])).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(words[1]));
                break;
            case "context":
                // Converts the 1-based row of the action to the 0-based position that
                // pickFromContextMenu takes.
                Host.pickFromContextMenu(activity, Integer.parseInt(words[1]) - 1, words[2]);
                break;
            case "seek":
                SeekBar seekBar = activity.findViewById(R.id.seekbar);
                // Calls the listener directly as a user change (fromUser true), so the app
                // receives the new position without the bar's own progress being set.
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(words[1]), true);
                break;
            case "wait":
                // The app's clock and the real one move on together in steps of 50 ms; the server
                // and the workers run meanwhile.
                for (long steps = Math.round(Double.parseDouble(words[1]) * 20); steps > 0; steps--) {
                    // For "wait 1.5" this loop runs 30 times; "wait 0.01" rounds to 0 steps and
                    // waits not at all.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    host.step();
                    Host.sleep(50);
                }
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only an AlertDialog has buttons: "ok" clicks its positive button and any other
                // word clicks its negative one. Any other dialog is cancelled whatever the word,
                // and a dialog must already have been shown.
                if ((dialog instanceof AlertDialog) && "ok".equals(words[1])) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                } else if (dialog instanceof AlertDialog) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    dialog.cancel();
                }
                break;
            case "grant":
            case "deny":
                // Android delivers the answer through the activity's result path, which ends the
                // request; after a denial it has the app explain before it asks again.
                boolean grant = words[0].equals("grant");
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // A grant changes the permission state before the answer is delivered; a denial
                // leaves the permission denied and marks that a rationale should be shown.
                if (grant) {
                    shadowOf(activity.getApplication()).grantPermissions(permission);
                } else {
                    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                }
                // The answer carries the names and results extras that Activity reads when it
                // dispatches a permission result.
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                  new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                // The who-string prefix routes the result to onRequestPermissionsResult with the
                // code of the last request. A grant or deny sent when no request was made fails
                // here.
                shadowOf(activity).internalCallDispatchActivityResult(
                        ReflectionHelpers.getStaticField(Activity.class, "REQUEST_PERMISSIONS_WHO_PREFIX"),
                        shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + words[0]);
        }
    }

    private void print()
    {
        StringBuilder out = new StringBuilder();
        out.append("Toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Fetches the running cache service from the host by class name, so each row can show its
        // cache state.
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        // A missing adapter prints no rows.
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            AudioItem item = adapter.getItem(i);
            // findViewByPosition gives null for a row that is not laid out, and such a row prints
            // as not selected.
            View row = recycler.getLayoutManager().findViewByPosition(i);
            CacheItem.Status cached = cache.getItem(item.uri).state;
            // The selected row is marked with "*", and the cache state is shown unless it is NONE.
            out.append(((row != null) && row.isSelected()) ? "* " : "  ").append("Row ").append(i + 1).append(": ")
               .append(item.title).append(" - ").append(item.description)
               .append(cached != CacheItem.Status.NONE ? " [cache: " + cached + "]" : "").append('\n');
        }
        out.append("Track title: ").append(text(activity.findViewById(R.id.track_title))).append('\n');
        out.append("Time: ").append(text(activity.findViewById(R.id.time_current))).append(" / ")
           .append(text(activity.findViewById(R.id.time_total))).append('\n');
        // Play is printed while the play button is visible, and pause otherwise.
        out.append("Controls: shuffle, previous, ")
           .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
           .append(", next, repeat\n");
        String toast = ShadowToast.getTextOfLatestToast();
        if ((toast != null) && !toast.equals(lastToast)) {
            out.append("Toast: ").append(toast).append('\n');
            lastToast = toast;
        }
        // The latest dialog is printed only while it is showing. Of these ids, only views that
        // exist, are TextViews and are visible are printed, with continuation lines indented.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing()) {
            out.append("Dialog:");
            for (int id : new int[]{android.R.id.message, R.id.title_text, R.id.artist_text, R.id.album_text,
                                    R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
                View view = dialog.findViewById(id);
                if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE)) {
                    out.append("\n  ").append(text(view).replace("\n", "\n  "));
                }
            }
            out.append('\n');
        }
        // getNextStartedActivity removes the intent from Robolectric's queue, so each started
        // activity is printed only once.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if ((sent != null) && Intent.ACTION_SEND.equals(sent.getAction())) {
            out.append("Shared: ").append(sent.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        } else if (sent != null) {
            out.append("Opened: ").append(sent.getAction()).append('\n');
        }
        // The two arrays pair up by index: each sound type with a default URI set is printed under
        // its label.
        String[] sounds = {"Ringtone", "Notification sound", "Alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            if (sound != null) out.append(sounds[i]).append(": ").append(sound).append('\n');
        }
        System.out.print(out);
    }

    /**
     * The caller must pass a TextView; any other view throws ClassCastException.
     */
    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }
}
