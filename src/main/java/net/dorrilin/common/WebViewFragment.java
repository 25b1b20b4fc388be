/*
 * Shows a web address or inline HTML in a WebView that serves as the fragment's whole view, hands
 * tel:, mailto: and YouTube links to other apps, and reroutes PDFs through the Google Docs viewer.
 * onCreate reads the arguments, and onCreateView builds the browser with setupBrowser before
 * loading the address or content. Each link the page follows passes through
 * PLWebViewClient.shouldOverrideUrlLoading, which starts a CheckPdfTask; a positive result reloads
 * the page through the viewer while mOriginalAddress keeps the real PDF URL. The flag mLoading
 * drives the refresh item's spinner, mDoneLoading is set by PLWebView after content appears, and
 * isPdf selects the console fallback and the openIn path.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends Fragment {

    /**
     * Lowercase suffixes, each with its leading dot, compared with the text after the last dot of
     * a URL's last path segment; a match skips the HEAD request. Example: "/docs/Report.PNG"
     * lowercases to "report.png", its suffix ".png" is listed, so no request is sent.
     */
    private static ArrayList<String> safeExtensions = new ArrayList<String>() {{
        add(".jpg");
        add(".png");
        add(".bmp");
        add(".gif");
        add(".html");
        add(".css");
        add(".txt");
        add(".js");

        add(".zip");
        add(".tar");
        add(".tgz");
        add(".gz");
    }};

    /**
     * A URL whose scheme is in this list, or that has no scheme at all, gets the HEAD request
     * unless its extension is listed above.
     */
    private static ArrayList<String> validSchemes = new ArrayList<String>() {{
        add("http");
        add("https");
    }};

    /**
     * mAddress is null while inline content is shown. When a PDF is shown through the viewer,
     * mOriginalAddress holds the PDF's own URL, which the console fallback and openIn use.
     */
    protected String mAddress;
    protected String mContent;
    protected String mOriginalAddress;

    /**
     * mDoneLoading is cleared by each loadWebsite and set 3000 ms after PLWebView repaints with
     * content. Once mNoGooglePDFLoaded is set, nothing here clears it, so the external PDF
     * fallback runs at most once per fragment instance.
     */
    protected boolean mLoading = false;
    protected boolean mDoneLoading = false;
    protected boolean mNoGooglePDFLoaded = false;
    protected PLWebView mBrowser;
    protected MenuItem mRefreshMenuItem;

    /**
     * Holds the result of the most recently finished CheckPdfTask, including false results.
     */
    private boolean isPdf;
    public boolean isLoading() {
        return mLoading;
    }

    public boolean isPdf() {
        return isPdf;
    }

    public void setPdf(boolean pdf) {
        isPdf = pdf;
    }

    /**
     * Records whether mBrowser.onPause was the last lifecycle call, so pause and unpause never
     * repeat a call.
     */
    protected boolean isPaused=false;

    /**
     * Read from the "refresh" argument, default true; with no arguments bundle at all it keeps
     * Java's default of false, which hides the refresh item.
     */
    private boolean mShowRefresh;

    public boolean getDoneLoading() {
        return mDoneLoading;
    }

    /**
     * Clearing mAddress tells launchExternalBrowser that there is nothing to open. When the
     * browser does not exist yet, the content is only stored, and onCreateView loads it later.
     */
    public void loadData(String content) {
        mContent = content;
        mAddress = null;
        if (mBrowser != null) {
            mBrowser.loadDataWithBaseURL(null, mContent,
                    "text/html", "utf-8", null);
        }
    }

    public void loadWebsite(String address) {
        loadWebsite(address, address);
    }

    /**
     * The YouTube test is a plain substring match anywhere in the address, so a query parameter
     * containing "youtube.com" also sends the address to an external app and finishes the hosting
     * activity.
     */
    public void loadWebsite(String address, String originalAddress) {

        mContent = null;
        mAddress = address;
        mOriginalAddress = originalAddress;
        mDoneLoading = false;

        if (address.contains("youtube.com") || address.contains("youtu.be")) {
            PLLog.debug("Loading YouTube video: " + address);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
            getActivity().finish();
        } else {
            PLLog.debug("Loading Url: " + address + ", originalAddress:" + originalAddress);

            // Once the browser is attached, a brand-new PLWebView from setupBrowser takes the old
            // one's place in the same parent, so the new page starts with fresh settings and
            // history. On the first call from onCreateView there is no parent yet, and the
            // existing browser is reused.
            ViewGroup parent = (ViewGroup) mBrowser.getParent();
            if (parent != null) {
                parent.removeView(mBrowser);
                setupBrowser();
                parent.addView(mBrowser);
            }
            mBrowser.loadUrl(address);
        }
    }

    /**
     * Repeats the last loadWebsite call with both addresses, but only until PLWebView has marked
     * the page done.
     */
    public void reloadIfNotDone() {
        if (!mDoneLoading) {
            loadWebsite(mAddress, mOriginalAddress);
        }
    }

    public void reload() {
        loadWebsite(mAddress, mOriginalAddress);
    }

    /**
     * Returns true only when it navigated back itself; false lets the caller handle Back. A null
     * original URL means nothing has been loaded yet.
     */
    public boolean onBackPressed() {
        if (mBrowser.getOriginalUrl() != null && mBrowser.canGoBack()) {

            //Don't go back if the previous history entry is the same page
            WebBackForwardList history = mBrowser.copyBackForwardList();
            String currentUrl = history.getCurrentItem().getUrl();
            // canGoBack guarantees the current index is at least 1, so index minus one is a real
            // entry.
            String backUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();

            if (currentUrl.equals(backUrl)) {
                return false;
            }

            mBrowser.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an arguments bundle, mAddress and mContent stay as earlier loadWebsite or
        // loadData calls left them.
        Bundle args = getArguments();
        if (args != null) {
            mAddress = args.getString("address");
            mContent = args.getString("content");
            mShowRefresh = args.getBoolean("refresh", true);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // If a page is already loading when the menu is rebuilt, the spinner is restored here,
        // because the start event has already fired.
        menuInflater.inflate(R.menu.webview, menu);

        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
        mRefreshMenuItem.setVisible(mShowRefresh);

        if (mLoading) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The returned view is the WebView itself; the container is not used, and nothing is
        // attached to it here.
        setupBrowser();

        // When both are given, the address wins over the inline content.
        if (mAddress != null) {
            loadWebsite(mAddress);
        } else if (mContent != null) {
            loadData(mContent);
        }

        isPaused = false;

        return mBrowser;
    }

    public View getFragmentView() {
        return mBrowser;
    }

    protected void setupBrowser() {

        // Each call builds a new instance and overwrites mBrowser, so every method afterward works
        // on this one.
        mBrowser = new PLWebView(getActivity());

        // With showAsMobile true, overview mode, the wide viewport and zoom controls are all off,
        // so the page lays out at device width.
        boolean showAsMobile = false;
        if (getArguments() != null) {
            showAsMobile = getArguments().getBoolean("showAsMobile", false);
        }

        WebSettings websettings = mBrowser.getSettings();
        websettings.setLoadWithOverviewMode(!showAsMobile);
        websettings.setUseWideViewPort(!showAsMobile);

        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setBuiltInZoomControls(!showAsMobile);
        websettings.setDefaultTextEncodingName("utf-8");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //On Android 5.0+ the browser blocks mixed secure/insecure content by default.
            websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mBrowser.setScrollbarFadingEnabled(true);
        mBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mBrowser.setWebViewClient(new PLWebViewClient());
        // Every console message that arrives while isPdf is set counts as a sign that the Google
        // viewer failed. Each branch returns true, which marks the message as handled.
        mBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                PLLog.debug("vtected error!");
                PLLog.debug(consoleMessage.toString());

                // After the first fallback attempt, and for every page that is not a PDF, messages
                // are only logged.
                if (mNoGooglePDFLoaded || !isPdf) return true; //Already tried?

                //No Google PDF viewer available. Try an external PDF viewer
                mNoGooglePDFLoaded = true;
                Intent pdfViewerIntent = new Intent(Intent.ACTION_VIEW);
                // Uses mOriginalAddress, the PDF itself, not the viewer URL that is currently
                // loaded.
                pdfViewerIntent.setDataAndType(Uri.parse(mOriginalAddress), "application/pdf");

                FragmentActivity activity = getActivity();
                if (activity == null){
                    PLLog.debug("Screen went out of scope -- no activity");
                    return true;
                }

                Application application = activity.getApplication();
                if (application == null){
                    PLLog.debug("Screen went out of scope -- no application");
                    return true;
                }

                PackageManager packageManager = application.getPackageManager();
                // Asking PackageManager first means startActivity only runs when some app can
                // handle the intent, which avoids ActivityNotFoundException.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(pdfViewerIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (activities.size() > 0) {
                    startActivity(pdfViewerIntent);
                    PLLog.debug("Alternative viewer available");
                } else {
                    PLLog.debug("Can't view this -- no pdf viewer available");
                }
                return true;
            }
        });
    }

    /**
     * Forwards WebView events into the fragment: it toggles the spinner, answers auth and SSL
     * prompts, and sends each navigation either to an external app or to the PDF check.
     */
    public class PLWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Page start and finish set mLoading and the refresh item's spinner together, so
            // setRefreshMenuItem can show the right state later.
            mLoading = false;
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoading = true;
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                              String realm) {
            PLLog.debug(">>> Auth Request: " + host + " - " + realm);

            // Stored credentials are used only if the handler allows it; creds[0] is the username
            // and creds[1] the password. In every other case the user is asked.
            String[] creds = view.getHttpAuthUsernamePassword(host, realm);
            if (creds != null && handler.useHttpAuthUsernamePassword()) {
                PLLog.debug("Using stored credentials for username: " + creds[0]);
                handler.proceed(creds[0], creds[1]);
            } else {
                PLLog.debug("Asking user for login credentials.");
                showLoginAlert(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // The load is always cancelled, whichever button is pressed; "Open in" only offers
            // openIn as a way out.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.ssl_error_title);
            builder.setMessage(R.string.ssl_error_message);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.open_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openIn();
                }
            });

            builder.show();

            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String address) {
            // After starting the dialer, the page is reloaded.
            if (address.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(address));
                PLUtil.startActivityOrAlert(getContext(), intent);
                view.reload();
                return true;
            } else if (address.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(address));
                PLUtil.startActivityOrAlert(getContext(), intent);
                return true;
            } else {
                // Returning false lets the WebView load the link while the PDF check runs in the
                // background; a positive result then replaces this load with the viewer. The
                // fields change now so that reload and openIn see the new page.
                new CheckPdfTask(address).execute();
                mAddress = address;
                mOriginalAddress = address;
                mContent = null;
                return false;
            }
        }

        /**
         * Entered credentials are saved in the WebView's store before proceeding, so a later
         * request for the same host and realm takes the stored branch in
         * onReceivedHttpAuthRequest. Cancel refuses the challenge.
         */
        private void showLoginAlert(WebView view, HttpAuthHandler handler, String host,
                                    String realm) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.login_dialog, null);

            TextView formMessage = (TextView) dialogView.findViewById(R.id.login_message);
            formMessage.setText(getString(R.string.website_requires_login, host));

            alertBuilder.setView(dialogView);
            alertBuilder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String username = ((EditText)dialogView.findViewById(R.id
                            .login_username)).getText().toString();
                    String password = ((EditText)dialogView.findViewById(R.id
                            .login_password)).getText().toString();
                    view.setHttpAuthUsernamePassword(host, realm, username,
                            password);
                    handler.proceed(username, password);
                }
            });
            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            alertBuilder.setTitle(R.string.log_in);
            alertBuilder.create().show();
        }
    }

    @Override
    public void onPause() {
        // The pause here is unconditional, but setting isPaused lets a later unpause resume the
        // browser.
        super.onPause();

        if (mBrowser != null) {
            mBrowser.onPause();
            isPaused = true;
        }
    }

    /**
     * pause and unpause let a host suspend and restore the WebView apart from the fragment
     * lifecycle; isPaused turns repeated calls into no-ops.
     */
    public void pause() {
        if ((mBrowser != null) && !isPaused) {
            mBrowser.onPause();
            isPaused = true;
        }
    }

    public void unpause() {
        if ((mBrowser != null) && isPaused) {
            mBrowser.onResume();
            isPaused = false;
        }
    }

    /**
     * WebView subclass whose only job is to sense when rendered content first shows up.
     */
    public class PLWebView extends WebView {

        public PLWebView(Context context) {
            super(context);
        }

        @Override
        public void invalidate() {
            super.invalidate();

            // Each repaint with content posts a new delayed task, so mDoneLoading turns true 3000
            // ms after the first one, and stopLoadingSpinner runs once per repaint. The Handler
            // binds to the calling thread's looper, which is the UI thread for invalidate.
            if (getContentHeight() > 0) {

                //Content is present; mark loading as done after a short delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mDoneLoading = true;
                        stopLoadingSpinner();
                    }

                }, 3000);
            }
        }
    }

    /**
     * Sends a HEAD request on a background thread to learn whether a URL serves a PDF, then
     * switches the fragment to the viewer on the main thread. Each task owns its own HttpClient
     * and shuts it down after its single request.
     */
    private class CheckPdfTask extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private HttpClient client;

        public CheckPdfTask(String url) {
            this.url = PLUtil.safeUrl(url);
            client = new DefaultHttpClient();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Uri uri = Uri.parse(url);

            //Skip checking for url schemes other than http and https
            String scheme = uri.getScheme();
            boolean shouldCheck = scheme == null || validSchemes.contains(scheme);

            //Skip checking if the url extension is registered safe
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment != null && lastPathSegment.contains(".")) {
                lastPathSegment = lastPathSegment.toLowerCase();
                // The suffix runs from the last dot: "backup.tar.gz" gives ".gz", which is listed,
                // but "notes.v2" gives ".v2", so its check goes ahead.
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                PLLog.debug("Checking extension: " + extension);
                if (safeExtensions.contains(extension)) {
                    PLLog.debug("URL Extension '" + extension + "' is safe. Skipping PDF check.");
                    shouldCheck = false;
                }
            }

            if (shouldCheck) {
                PLLog.debug("Checking for PDF at URL: " + url);
                try {
                    // A malformed URL makes URI.create throw IllegalArgumentException; it is
                    // caught along with network errors, and the result is false.
                    URI javaUrl = URI.create(url);
                    HttpHead request = new HttpHead(javaUrl);
                    HttpResponse response = client.execute(request);
                    Header[] header = response.getHeaders("Content-Type");

                    // The Content-Type match is exact, so "application/pdf; charset=binary" fails
                    // it. A Content-Disposition such as attachment; filename="a.pdf" still matches
                    // through the ".pdf" substring.
                    if (header.length > 0 && header[0].getValue().equals("application/pdf")) {
                        return true;
                    }

                    //If content type is not pdf, check the content disposition
                    header = response.getHeaders("Content-Disposition");
                    if (header.length > 0 && header[0].getValue().contains(".pdf")) {
                        return true;
                    }

                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after the early returns too, so the connection manager is always shut
                    // down once a request was attempted.
                    client.getConnectionManager().shutdown();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isPdf) {
            setPdf(isPdf);
            if (isPdf) {
                String googleDocsUrl = "https://docs.google.com/gview?embedded=true";
                Uri uri = Uri.parse(googleDocsUrl).buildUpon()
                        .appendQueryParameter("url", url)
                        .build();
                googleDocsUrl = uri.toString();

                WebViewFragment.this.loadWebsite(googleDocsUrl, url);
            }
        }
    }

    private void launchExternalBrowser() {
        // Inline content has no address, so there is nothing to open.
        if (mAddress == null) {
            PLUtil.getAlertDialogBuilder(getContext()).setMessage(R.string.no_app_found_for_url).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mAddress));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shows the same alert as for inline content when no installed app can handle the
            // address.
            PLUtil.getAlertDialogBuilder(getContext()).setMessage(R.string.no_app_found_for_url).show();
        }
    }

    /**
     * For a PDF, the file at the original address (not the viewer URL) is downloaded and opened.
     * Every failure the launcher reports to the callback falls back to the external browser.
     */
    private void openIn(){
        if (isPdf()) {

            FileLauncher.FileLauncherCallback fileLauncherCallback = new FileLauncher.FileLauncherCallback() {
                @Override
                public boolean noPotentialActivities() {
                    launchExternalBrowser();
                    return true;
                }

                @Override
                public void noFileTypeHandlerFound() {
                    launchExternalBrowser();
                }

                @Override
                public boolean exceptionThrown(Exception e) {
                    launchExternalBrowser();
                    return true;
                }
            };

            FileLauncher downloadTask = new FileLauncher(mOriginalAddress,
                    getActivity(), fileLauncherCallback);

            // The FileLauncher task is given to PLUtil.executeSerialAsyncTask instead of being
            // executed directly.
            PLUtil.executeSerialAsyncTask(downloadTask);
        } else {
            launchExternalBrowser();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Both refresh paths call WebView.reload on the current browser; the fragment's reload()
        // instead rebuilds the browser through loadWebsite.
        if (menuItem.getItemId() == R.id.menu_refresh) {
            mBrowser.reload();
            return true;
        }

        if (menuItem.getItemId() == R.id.menu_open) {
            openIn();
            return true;
        }

        return false;

    }

    public void refresh() {
        mBrowser.reload();
    }

    /**
     * Lets a host that owns its menu pass in its refresh item; the spinner is synced at once from
     * mLoading, because load events may have fired before the item existed.
     */
    public void setRefreshMenuItem(MenuItem refreshMenuItem) {
        mRefreshMenuItem = refreshMenuItem;
        if (mRefreshMenuItem != null) {
            if (mLoading) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            } else {
                mRefreshMenuItem.setActionView(null);
            }
        }
    }

    /**
     * Sets mLoading along with the spinner, so a later setRefreshMenuItem or onCreateOptionsMenu
     * shows the same state.
     */
    public void startLoadingSpinner() {
        mLoading = true;
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }

    public void stopLoadingSpinner() {
        mLoading = false;
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(null);
        }
    }

}
