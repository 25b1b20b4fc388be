/*
 * Runs WebViewFragment inside a minimal FragmentActivity under Robolectric, against the stub
 * server that the SignedIn rule provides. Before each test a host is opened on the server's
 * page.html. The tests then call the fragment's WebViewClient callbacks by hand and check the
 * WebView shadow, the started intents, the dialogs and the options menu. They cover how the
 * arguments choose what is loaded, how non-web links and PDFs are sent elsewhere, HTTP auth and
 * SSL errors, the refresh spinner and back navigation.
 */
package net.dorrilin.common;

import static net.dorrilin.common.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import net.dorrilin.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();

    /** Hosts a WebViewFragment as an app does: the intent's extras are its arguments. */
    public static class Host extends FragmentActivity {
        /**
         * The fragment is created with the activity, so tests reach the very fragment that
         * onCreate adds through host.fragment.
         */
        final WebViewFragment fragment = new WebViewFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The intent's extras ("address", "content", "showAsMobile", "refresh") become the
            // fragment's arguments, and they have to be set before the add transaction.
            fragment.setArguments(getIntent().getExtras());
            // Without this the fragment's items, such as refresh and open-in, would not be in the
            // activity's options menu that the tests inspect and click.
            fragment.setHasOptionsMenu(true);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }

        @Override
        public void onBackPressed() {
            // Back is offered to the fragment first. Only when it returns false does the default
            // back run, which finishes the activity.
            if (!fragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    private ApiServer server;
    private String page;
    private Host host;

    @Before
    public void signIn() throws Exception {
        server = signedIn.server;
        page = server.fileUrl("page.html");
        // Every test starts from this host, already resumed and showing page.html.
        host = open(new Intent().putExtra("address", page));
    }

    private static Host open(Intent extras) {
        // setup() takes the activity through create, start, resume and visible, so the fragment's
        // view exists by the time get() returns.
        return Robolectric.buildActivity(Host.class, extras).setup().get();
    }

    private WebView web() {
        // The cast relies on the fragment's view being the WebView itself.
        return (WebView) host.fragment.getFragmentView();
    }

    private WebViewClient client() {
        // The client is read from the shadow because no real page load happens here; each test
        // calls the callbacks directly.
        return shadowOf(web()).getWebViewClient();
    }

    @Test
    public void argumentsLoadThePageAndLinksGoToOtherApps() {
        assertEquals(page, shadowOf(web()).getLastLoadedUrl());
        // "content" is loaded as data with a base URL instead of an address, and showAsMobile
        // turns off the wide viewport.
        Host mobile = open(new Intent().putExtra("content", "<p>Hi</p>").putExtra("showAsMobile", true));
        WebView content = (WebView) mobile.fragment.getFragmentView();
        assertEquals("<p>Hi</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);
        assertFalse(content.getSettings().getUseWideViewPort());

        // The video link is never shown: it goes to another app as the data of a started intent,
        // and the host finishes.
        Host video = open(new Intent().putExtra("address", "https://youtu.be/abc"));
        assertEquals("https://youtu.be/abc", shadowOf(video).getNextStartedActivity().getDataString());
        assertTrue(video.isFinishing());

        // Returning true means the fragment handled the link itself. A tel: link becomes a dial
        // intent and the page is reloaded once, and a mailto: link becomes SENDTO.
        assertTrue(client().shouldOverrideUrlLoading(web(), "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(host).getNextStartedActivity().getAction());
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertTrue(client().shouldOverrideUrlLoading(web(), "mailto:office@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void pdfLinksOpenInTheDocsViewerAndOpenInGetsTheRealFile() throws Exception {
        String pdf = server.fileUrl("sample.pdf");
        // The .png URL is left to the WebView (false) even though its query names a PDF.
        assertFalse(client().shouldOverrideUrlLoading(web(), server.fileUrl("organization.png") + "?disposition=a.pdf"));
        client().shouldOverrideUrlLoading(web(), pdf);
        // The PDF check is asynchronous, so the test waits for the fragment to report isPdf before
        // it reads the loaded URL.
        waitFor(() -> host.fragment.isPdf());
        // The WebView shows the docs viewer page, with the original PDF URL in its url query
        // parameter.
        Uri viewer = Uri.parse(shadowOf(web()).getLastLoadedUrl());
        assertEquals("docs.google.com", viewer.getHost());
        assertEquals(pdf, viewer.getQueryParameter("url"));
        // A safe extension is never probed.
        assertFalse(server.requests().stream().anyMatch(r -> r.path.endsWith(".png")));

        // An app registered for application/pdf gives the open-in item a target.
        FileLauncherTest.installViewer("application/pdf");
        shadowOf(host).clickMenuItem(R.id.menu_open);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        // Open-in hands over a file URI of the locally cached copy of the PDF, not the viewer URL,
        // and it too arrives asynchronously.
        assertEquals(Uri.fromFile(PLUtil.getCachedFile(pdf)), shadowOf(host).getNextStartedActivity().getData());

        // Not served as a PDF, but its Content-Disposition names one.
        String named = server.fileUrl("book.epub") + "?disposition=book.pdf";
        client().shouldOverrideUrlLoading(web(), named);
        // The url parameter must equal the whole original URL, query included.
        waitFor(() -> named.equals(Uri.parse(shadowOf(web()).getLastLoadedUrl()).getQueryParameter("url")));
    }

    /** Records the login an HTTP auth challenge was answered with. */
    static class Auth extends HttpAuthHandler {
        /**
         * Only proceed sets this, so null means the challenge was never answered.
         */
        String login;

        /**
         * Returning true lets the client answer from stored credentials, which the second request
         * in the test depends on.
         */
        @Override public boolean useHttpAuthUsernamePassword() { return true; }
        @Override public void proceed(String username, String password) { login = username + ":" + password; }
    }

    @Test
    public void httpAuthAsksOnceThenUsesTheStoredLogin() {
        Map<String, String[]> stored = new HashMap<>();
        WebView web = new WebView(host) {
            @Override public String[] getHttpAuthUsernamePassword(String h, String realm) { return stored.get(h + realm); }
            @Override public void setHttpAuthUsernamePassword(String h, String realm, String user, String pass) { stored.put(h + realm, new String[]{user, pass}); }
        };
        Auth first = new Auth();
        // Nothing is stored yet, so the client shows a login dialog whose message names the host.
        client().onReceivedHttpAuthRequest(web, first, "127.0.0.1", "Staff");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("127.0.0.1 requires you to log in.", ((TextView) dialog.findViewById(R.id.login_message)).getText().toString());
        ((EditText) dialog.findViewById(R.id.login_username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.login_password)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work runs on the main looper; idling it calls proceed with the typed user
        // and password.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann:secret", first.login);

        Auth second = new Auth();
        // Same host and realm: the stored pair is found and proceed is called at once, with no
        // dialog and no idling.
        client().onReceivedHttpAuthRequest(web, second, "127.0.0.1", "Staff");
        assertEquals("ann:secret", second.login);
    }

    @Test
    public void sslErrorCancelsAndOffersOpenIn() {
        // A one-element array lets the anonymous handler set a flag that the test can read.
        boolean[] cancelled = {false};
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.ssl_error_message), shadowOf(dialog).getMessage().toString());
        // The negative button sends the current page to a browser as ACTION_VIEW.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());
    }

    @Test
    public void spinnerFollowsLoadingRefreshReloadsAndBackSkipsTheSamePage() {
        WebView web = web();
        MenuItem refresh = shadowOf(host).getOptionsMenu().findItem(R.id.menu_refresh);
        assertTrue(refresh.isVisible());
        // With "refresh" false the item stays in the menu but is hidden.
        Host noRefresh = open(new Intent().putExtra("address", page).putExtra("refresh", false));
        assertFalse(shadowOf(noRefresh).getOptionsMenu().findItem(R.id.menu_refresh).isVisible());
        noRefresh.fragment.setHasOptionsMenu(false);
        // Idling rebuilds the menu without the fragment's items, so findItem then returns null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(noRefresh).getOptionsMenu().findItem(R.id.menu_refresh));
        // onPageStarted puts a spinner action view on the refresh item, and onPageFinished removes
        // it.
        client().onPageStarted(web, page, null);
        assertNotNull(refresh.getActionView());
        client().onPageFinished(web, page);
        assertNull(refresh.getActionView());
        shadowOf(host).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        ShadowWebView history = shadowOf(web);
        // History holds page and then page#staff; back from the fragment URL goes back once.
        history.pushEntryToHistory(page);
        history.pushEntryToHistory(page + "#staff");
        host.onBackPressed();
        assertEquals(1, history.getGoBackInvocations());
        history.pushEntryToHistory(page);
        // Now the entry behind the current one has the same URL, so the fragment does not go back.
        // It returns false and the activity finishes.
        host.onBackPressed();
        assertEquals(1, history.getGoBackInvocations());
        assertTrue(host.isFinishing());
    }
}
