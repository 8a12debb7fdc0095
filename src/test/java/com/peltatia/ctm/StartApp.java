package com.peltatia.ctm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a phone would, under its host, against the stand-in servers; prints
 * what the first screen holds and saves a picture of it as target/welcome.png. Run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(CTMTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView news = (TextView) activity.findViewById(R.id.newsBadge);
        Host.waitUntil(() -> news.getVisibility() == View.VISIBLE);

        System.out.println("Title:  " + activity.getActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            items.append(i == 0 ? "" : ", ").append(drawer.getAdapter().getItem(i));
        }
        System.out.println("Drawer: " + items);
        System.out.println("Badges: news " + badge(activity, R.id.newsBadge) + ", audio "
                + badge(activity, R.id.audioBadge) + ", video " + badge(activity, R.id.videoBadge));

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/welcome.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/welcome.png");
    }

    private static String badge(MainActivity activity, int id) {
        TextView badge = (TextView) activity.findViewById(id);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "(none)";
    }
}
