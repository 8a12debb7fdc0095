/*
 * Tests of the store, Contact Us and privacy policy pages, drawer items 4, 5 and 6. The store
 * loads the shop page, and with no network it shows a toast instead. Each Contact Us button starts
 * a mailto view intent with the app's subject. The privacy page loads its HTML on each visit,
 * shows an error toast when the server is down, and keeps the user on Contact Us when the reply
 * comes after they have left.
 */
package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** The store, contact and privacy pages. */
@RunWith(CTMTestRunner.class)
public class PagesTest {

    @Test
    public void storeShowsTheShopOrSaysItIsOffline() {
        MainActivity activity = Host.start();
        StoreView store = (StoreView) Host.open(activity, 4);
        assertEquals("http://showsite.example/shop/", shadowOf(store.myWebView).getLastLoadedUrl());
        Host.open(activity, 5);
        Host.open(activity, 4);
        // After leaving and coming back, myWebView is the web view in the page's current view, and
        // the shop page is loaded again.
        assertSame(store.getView().findViewById(R.id.storeWebView), store.myWebView);
        assertEquals("http://showsite.example/shop/", shadowOf(store.myWebView).getLastLoadedUrl());

        Host.network(-1);
        // A new activity with no network gives the offline toast on opening the store.
        Host.open(Host.start(), 4);
        assertEquals("Internet Connection not Detected.  Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactButtonsMailTheirAddresses() {
        MainActivity activity = Host.start();
        ContactUs contact = (ContactUs) Host.open(activity, 5);
        // Buttons and mailbox names are paired by index.
        int[] buttons = {R.id.johnLink, R.id.bookingLink, R.id.techLink, R.id.infoLink};
        String[] addresses = {"host", "booking", "techsupport", "info"};
        for (int i = 0; i < buttons.length; i++) {
            contact.getView().findViewById(buttons[i]).performClick();
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:" + addresses[i] + "@radioshow.example", mail.getDataString());
            assertEquals("CTM Android App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void privacyPolicyShowsThePageOrAnError() throws Exception {
        MainActivity activity = Host.start();
        final PrivacyPolicy privacy = (PrivacyPolicy) Host.open(activity, 6);
        // Checks two visits: each loads the policy HTML and title, and myWebView then points at
        // the new view's web view.
        for (int visit = 0; visit < 2; visit++) {
            Host.waitUntil(() -> shadowOf(privacy.myWebView).getLastLoadDataWithBaseURL() != null);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(privacy.myWebView).getLastLoadDataWithBaseURL();
            assertTrue(page.data.contains("<h2>Privacy Policy</h2>"));
            assertEquals("Privacy Policy", privacy.getActivity().getActionBar().getTitle());
            Host.open(activity, 5);
            Host.open(activity, 6);
            assertSame(privacy.getView().findViewById(R.id.webView), privacy.myWebView);
        }

        StandInServer.stop();
        try {
            Host.open(Host.start(), 6);
            String error = "There was an error retrieving the page.  Please try later.";
            Host.waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            activity = Host.start();
            // The page's AsyncTask replies only after Contact Us is open, and the app must stay
            // there.
            Host.leaveBeforeTheReply(activity, 6);
            assertTrue(Host.page(activity) instanceof ContactUs);
        } finally {
            StandInServer.start();
        }
        // With the server back, a fresh visit loads the page again.
        final PrivacyPolicy again = (PrivacyPolicy) Host.open(activity, 6);
        Host.waitUntil(() -> shadowOf(again.myWebView).getLastLoadDataWithBaseURL() != null);
    }
}
