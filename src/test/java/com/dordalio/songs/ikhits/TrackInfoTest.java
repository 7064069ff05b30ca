/*
 * Checks the track info dialog that the row context menu opens in Audio535940, with the remote
 * rows served from localhost:8765. A live stream's dialog shows the figures its server reports,
 * and a file's dialog shows its own metadata. Further tests cover cancelling the wait dialog, a
 * stream without info that is not fetched again, and a dialog that survives recreation. Each test
 * reads the dialog's texts through shown(), and the controller kept from launch makes recreate()
 * possible.
 */
package com.dordalio.songs.ikhits;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class TrackInfoTest
{
    /**
     * Multi-line dialog texts are compared using the platform's line separator.
     */
    private static final String SEP = System.getProperty("line.separator");

    private Host host;
    private ActivityController<Audio535940> controller;

    @Before
    public void launch()
    {
        host = new Host();
        controller = host.launch(null);
    }

    /**
     * Returns the text of the view with this id in the latest dialog, or null while that view is
     * hidden; it fails if the dialog is not showing.
     */
    private String shown(int id)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsWhatItsServerCounts() throws Exception
    {
        // Holding a stream connection open, after reading from it, makes the server count one
        // listener while the info is fetched. The connection closes once the dialog is up.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            listener.read(new byte[1024]);
            Host.pickFromContextMenu(controller.get(), 3, "Track info");
            host.runUntil("the info dialog", () -> controller.get().showingTrackInfo);
        }
        // The stream's name is followed by a blank line and then the title the server reports.
        assertEquals("Live Radio" + SEP + SEP + "Stand-in Radio - radio.wav", shown(R.id.title_text));
        String figures = shown(R.id.shoutcast_text);
        // Peak listeners is left unchecked, since earlier connections to the same server can have
        // raised it.
        assertTrue(figures, figures.startsWith("Status: online" + SEP + "Listeners: 1 (1 unique)" + SEP + "Peak listeners: "));
        assertTrue(figures, figures.endsWith("Max listeners: 32" + SEP + "Bitrate: 128 kbps"));
        assertEquals("The server's live stream", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void filesShowTheirOwnMetadata()
    {
        Host.pickFromContextMenu(controller.get(), 0, "Track info");
        host.runUntil("the asset's dialog", () -> controller.get().showingTrackInfo);
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("A 440 Hz tone", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        String uri = "http://localhost:8765/files/remote_tone.wav";
        // Robolectric's retriever returns only metadata registered for a data source, so a title
        // is registered for the remote URL with empty headers before the dialog asks for it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                                                 MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine at 550 Hz");
        Host.pickFromContextMenu(controller.get(), 2, "Track info");
        host.runUntil("the remote file's dialog", () -> controller.get().showingTrackInfo);
        assertEquals("Remote Tone" + SEP + SEP + "Sine at 550 Hz", shown(R.id.title_text));
        assertEquals("A tone on the server", shown(R.id.description_text));
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheTask()
    {
        Audio535940 activity = controller.get();
        List<Runnable> held = new ArrayList<>();
        // Background work is collected in a list instead of being run, so the task is still
        // pending when its wait dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Host.pickFromContextMenu(activity, 3, "Track info");
        TrackInfoTask<?> task = activity.pendingTrackTask;
        assertNotNull(task);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        // Running the held work after the cancel lets the task finish in its cancelled state. The
        // activity must then drop the task and show no info.
        held.forEach(Runnable::run);
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTrackTask);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void aStreamWithoutInfoIsNotAskedAgain()
    {
        Audio535940 activity = controller.get();
        Host.withServer(-1, () -> {
            Host.pickFromContextMenu(activity, 3, "Track info");
            host.runUntil("the dialog without info", () -> activity.showingTrackInfo);
        });
        assertEquals("Live Radio", shown(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The flag is cleared by hand after the dismiss, so the later check proves that the second
        // request set it again.
        activity.showingTrackInfo = false;

        Host.pickFromContextMenu(activity, 3, "Track info");
        // The second request starts no task, yet after settling it shows the same title.
        assertNull(activity.pendingTrackTask);
        host.settle();
        assertTrue(activity.showingTrackInfo);
        assertEquals("Live Radio", shown(R.id.title_text));
    }

    @Test
    public void theOpenDialogComesBackAfterAConfigurationChange()
    {
        Host.pickFromContextMenu(controller.get(), 0, "Track info");
        host.runUntil("the dialog", () -> controller.get().showingTrackInfo);
        // Runs a configuration change; the new activity must show the same dialog with the same
        // texts.
        controller.recreate();
        host.settle();
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("A 440 Hz tone", shown(R.id.description_text));
    }

    @Test
    public void parsesA7HtmlBody()
    {
        // Fields come in this order: current listeners, status, peak, max, unique listeners,
        // bitrate, then a title that keeps its own commas. With exactly six numbers the title is
        // empty. Fewer fields, non-numbers or null input give null.
        TrackInfo info = ShoutcastInfoTask.parse("<html><body>3,1,7,50,2,96,Artist - Song, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Artist - Song, live", info.getStreamTitle());
        assertEquals("", ShoutcastInfoTask.parse("<body>0,0,0,0,0,0</body>").getStreamTitle());
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,7</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
        assertNull(ShoutcastInfoTask.parse(null));
    }
}
