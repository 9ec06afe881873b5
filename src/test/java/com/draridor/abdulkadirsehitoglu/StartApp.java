/*
 * Runs the app once under Robolectric with native graphics as a smoke run with no assertions. With
 * the stub podcast host up, it opens the launcher activity, waits for the episode list to fill,
 * prints the screen title and visible row titles, and saves a PNG of the window. The host is
 * stopped in finally whatever happens.
 */
package com.draridor.abdulkadirsehitoglu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.draridor.abdulkadirsehitoglu.stubs.PodcastHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric stands in for Android. It starts the stand-in podcast host, launches
 * the activity that the manifest marks as the launcher, lets the playlist load, prints what the
 * list shows and writes a PNG of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        PodcastHost podcastHost = new PodcastHost(new File("stubs"));
        podcastHost.start(PodcastHost.PORT);
        try
        {
            AndroidHost host = new AndroidHost();
            Context context = RuntimeEnvironment.getApplication();
            // The launcher activity is not named in code. It is read from the manifest through the
            // package manager and loaded by class name, so changing the manifest's launcher
            // changes what this run opens.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The list fills asynchronously. The wait ends as soon as the adapter exists and has
            // at least one item, for up to 20000 ms.
            host.runUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0), 20000);
            System.out.println("Screen: " + activity.getTitle());
            // Only rows attached to the RecyclerView are counted here, so items outside its
            // visible area are not printed.
            for (int i = 0; i < list.getChildCount(); i++)
            {
                TextView title = list.getChildAt(i).findViewById(R.id.title);
                System.out.println("  " + (i + 1) + ". " + title.getText());
            }
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size, so the whole window is drawn into it.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory. The quality of 100 has no effect for
            // PNG, which is lossless.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + png.getPath());
        } finally
        {
            podcastHost.stop();
        }
    }
}
