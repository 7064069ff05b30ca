package com.dordalio.songs.ikhits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: launches Audio535940 in its host, prints what the screen shows and writes a picture
 * of it to target/screen.png (or the path in -Dscreen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp
{
    @Test
    public void start() throws IOException
    {
        Host host = new Host();
        ActivityController<Audio535940> controller = Robolectric.buildActivity(Audio535940.class).setup();
        Audio535940 activity = controller.get();
        host.settle();

        StringBuilder out = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        out.append("Toolbar: ").append(toolbar.getTitle()).append('\n');
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        int rows = (adapter != null) ? adapter.getItemCount() : 0;
        for (int i = 0; i < rows; i++) {
            AudioItem item = ((PlaylistAdapter) adapter).getItem(i);
            out.append("Row ").append(i + 1).append(": ").append(item.title)
               .append(" - ").append(item.description).append('\n');
        }
        out.append("Track title: ").append(text(activity, R.id.track_title)).append('\n');
        out.append("Time: ").append(text(activity, R.id.time_current)).append(" / ")
           .append(text(activity, R.id.time_total)).append('\n');
        out.append("Controls: shuffle, previous, ")
           .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
           .append(", next, repeat\n");
        System.out.print(out);

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen picture: " + path);
        controller.pause().stop().destroy();
        host.settle();
    }

    private static CharSequence text(Audio535940 activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
