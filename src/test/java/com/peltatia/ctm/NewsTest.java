/*
 * Tests of NewsFiles, drawer item 1, against StandInServer: the first page of 20 posts, paging to
 * 23 when the last row is selected, pull-to-refresh back to 20, opening an article and going back,
 * the single row shown when the server is down, and a list opened offline that loads on refresh.
 * The last test drives ImageLoader directly to check that a recycled row keeps the later post's
 * image. The two thumbnails it uses are told apart by bitmap width, 16 and 24 pixels.
 */
package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The news list, its pages, the article page and the thumbnails. */
@RunWith(CTMTestRunner.class)
public class NewsTest {

    private static void waitForList(NewsFiles news, int count) {
        // Waits for the row count and for the progress dialog to close.
        Host.waitUntil(() -> news.getListAdapter().getCount() == count && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int imageWidth(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Gives -1 while the view holds no BitmapDrawable.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    @Test
    public void listPagesRefreshesAndOpensArticles() {
        MainActivity activity = Host.start();
        final NewsFiles news = (NewsFiles) Host.open(activity, 1);
        waitForList(news, 20);
        ListView list = news.getListView();
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh row from the adapter with no view to reuse, so the test doesn't depend on
        // what is laid out.
        View newest = adapter.getView(0, null, list);
        assertEquals("Show notes 23: the week's guests", text(newest, R.id.cell_title));
        assertEquals("Nov 23, 2026", text(newest, R.id.cell_date));
        assertEquals("Joan Park", text(newest, R.id.cell_author));
        assertEquals("Technology", text(newest, R.id.cell_category));
        View noCategory = adapter.getView(1, null, list);
        // A post without a category shows Uncategorized and keeps the ic_ctm placeholder as its
        // thumbnail.
        assertEquals("Uncategorized", text(noCategory, R.id.cell_category));
        assertEquals(R.drawable.ic_ctm, shadowOf(((ImageView) noCategory.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());
        final ImageView thumbnail = (ImageView) adapter.getView(2, null, list).findViewById(R.id.thumbnail);
        // The third post's thumbnail arrives in the background as a 24-pixel-wide bitmap.
        Host.waitUntil(() -> imageWidth(thumbnail) == 24);

        // Selecting the last of the 20 rows loads the next page: three more posts, the oldest
        // last.
        list.setSelection(19);
        waitForList(news, 23);
        assertEquals("Show notes 1", text(adapter.getView(22, null, list), R.id.cell_title));

        list.setSelection(0);
        waitForList(news, 23);
        // Refreshing from the top drops the extra page and shows the first 20 again.
        news.onRefresh();
        waitForList(news, 20);
        assertEquals("Show notes 23: the week's guests", text(adapter.getView(0, null, list), R.id.cell_title));

        list.performItemClick(null, 3, 3);
        // The article page opens in the background and only then gets its web view.
        Host.waitUntil(() -> news.newsDetailFragment != null && news.newsDetailFragment.myWebView != null);
        assertEquals("<p>Notes for show 20.</p>",
                shadowOf(news.newsDetailFragment.myWebView).getLastLoadDataWithBaseURL().data);
        // Back closes the article, clears newsDetailFragment and puts back the News title.
        activity.onBackPressed();
        Host.idle();
        assertNull(news.newsDetailFragment);
        assertTrue(Host.page(activity) instanceof NewsFiles);
        assertEquals("News", activity.getActionBar().getTitle());
    }

    @Test
    public void unreachableServerShowsNewsNotAvailable() throws Exception {
        // Restarted in finally, so later tests in the same JVM find the server running.
        StandInServer.stop();
        try {
            NewsFiles news = (NewsFiles) Host.open(Host.start(), 1);
            Host.waitUntil(() -> news.getListAdapter().getCount() == 1);
            ListView list = news.getListView();
            assertEquals("News Not Available", text(list.getAdapter().getView(0, null, list), R.id.cell_title));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void newsOpenedOfflineLoadsOnPullToRefresh() {
        Host.network(-1);
        // The page opens with no network; after Wi-Fi comes up, refresh loads the full first page.
        NewsFiles news = (NewsFiles) Host.open(Host.start(), 1);
        Host.network(ConnectivityManager.TYPE_WIFI);
        news.onRefresh();
        waitForList(news, 20);
    }

    @Test
    public void recycledRowNeverGetsTheEarlierPostsImage() throws Exception {
        final ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        String earlier = "http://news.example/thumbs/t1.png";
        String later = "http://news.example/thumbs/t2.png";
        final ImageView warm = new ImageView(RuntimeEnvironment.getApplication());
        // Caches the later image first, so its request below is answered at once.
        loader.DisplayImage(later, warm);
        Host.waitUntil(() -> imageWidth(warm) == 24);

        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        loader.DisplayImage(earlier, row);
        loader.DisplayImage(later, row);
        // Waits, without running the main looper, until the earlier image is fetched and cached.
        while (true) {
            ImageView probe = new ImageView(RuntimeEnvironment.getApplication());
            loader.DisplayImage(earlier, probe);
            // A probe gets the bitmap at once only after the earlier image is in the cache.
            if (imageWidth(probe) == 16) {
                break;
            }
            Thread.sleep(20);
        }
        // The cache is filled before the update is posted, so a short pause lets that update reach
        // the main queue.
        Thread.sleep(100);
        Host.idle();
        assertEquals(24, imageWidth(row));
    }
}
