package net.dorrilin.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.android.volley.NetworkResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.ApiRawRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Resolves a handler for a URL, downloads the file into the cache if needed, then launches it.
 * Work is done in the background and results are reported on the UI thread through the callback,
 * which takes precedence over the handler wherever both can act.
 */
public class FileLauncher extends AsyncTask<Void, Long, FileLauncher.Result> {
    public enum Result {
        Success,
        NoFileTypeHandler,
        ExceptionThrown,
        CouldNotDownload,
        NoActivities,
        Cancelled,
    }

    // Handlers
    public static final List<FileTypeHandler> fileTypes = new ArrayList<FileTypeHandler>() {{
        // Order matters: the first handler whose canHandleUrl or canHandleContentType returns true
        // wins.
        add(new PdfFileTypeHandler());
        add(new EpubFileTypeHandler());
    }};
    /**
     * 56 KiB, which is used both as the stream buffer and as the read chunk size.
     */
    private static final int BUFFER_SIZE = 56 * 1024;
    private ProgressDialog initialLoadingDialog;
    private ProgressDialog progressDialog;

    // Files
    private final String url;
    private File localFile;

    // Handling
    private final Activity context;
    private final FileLauncherCallback callback;
    private String contentType;
    private FileTypeHandler handler;
    private List<ResolveInfo> activities;
    private Intent launchIntent;

    // General
    private Exception exception;

    public FileLauncher(String url, Activity context, FileLauncherCallback callback) {
        this.url = url;
        this.context = context;
        this.callback = callback;
        activities = new ArrayList<>();
    }

    //region DownloadProgress
    /**
     * The number of downloaded bytes at the last published progress update.
     */
    Long lastProgressReportBytes = 0L;

    /**
     * The minimum progress (in bytes) required before publishing a progress update.
     */
    int progressThresholdBytes = 0;

    /**
     * The value used to decide how much progress is necessary before updating the UI. This helps
     * alleviate excessive re-drawing for small updates. The larger the value the less often a
     * re-draw will be issued.
     */
    private static final float PROGRESS_REPORT_THRESHOLD = 0.005f;

    /**
     * The threshold is fixed on the first call and never recomputed. Because download() first
     * calls this with total 1, the threshold becomes (int)(1 * 0.005) = 0, so after that every
     * read that adds bytes publishes an update.
     */
    private void checkProgress(Long downloadedSoFar, Long total) {
        // Calculating the progress interval by which to publish updates.
        if (progressThresholdBytes == 0) {
            // Example: a 10,000,000 byte total gives 50,000 bytes, about 200 updates. An unknown
            // length of -1 gives 0.
            progressThresholdBytes = (int)((float)total * PROGRESS_REPORT_THRESHOLD);
        }

        // If we have progress interval bytes more then the last downloaded bytes report, let's
        // publish a progress update.
        if (downloadedSoFar > lastProgressReportBytes + progressThresholdBytes) {
            // Only advances when an update is actually published, so small reads accumulate until
            // they cross the threshold.
            lastProgressReportBytes = downloadedSoFar;
            publishProgress(downloadedSoFar, total);
        }
    }
    //endregion

    //region Background Execution
    @Override
    protected Result doInBackground(Void... params) {
        // Find relevant FileType, skip download and launch activities if none found
        Result result = getHandler();
        // Any non-Success value skips both the download and the activity lookup.
        if (result != Result.Success)
            return result;

        if (handler != null) {

            // The callback decides first; the handler decides if the callback has no preference
            Boolean cbShouldDownload = null;
            if (callback != null)
                cbShouldDownload = callback.shouldDownloadFile();
            // A null from the callback means "no preference"; a non-null Boolean overrides the
            // handler.
            boolean shouldDownload = cbShouldDownload != null ? cbShouldDownload : handler.shouldDownloadFile();

            if (shouldDownload) {
                result = download();
                if (result != Result.Success) {
                    // Clearing localFile ensures a failed or cancelled download is never passed on
                    // to the launch intent.
                    localFile = null;
                    return result;
                } else {
                    // Both a fresh download and an existing cached copy resolve to the same cache
                    // path.
                    localFile = PLUtil.getCachedFile(url);
                }
            }

            activities = handler.potentialLaunchActivities();
            // Reported to onPostExecute, which lets the callback or handler react (for example by
            // offering an app to install).
            if (activities.isEmpty())
                return Result.NoActivities;

            return Result.Success;
        }

        return Result.NoFileTypeHandler;
    }

    private Result download() {
        // Any existing cached file is reused as-is, with no staleness check.
        File file = PLUtil.getCachedFile(url);

        // short-circuit early if we already have the file locally
        if (file.exists())
            return Result.Success;

        BufferedInputStream is = null;
        FileOutputStream os = null;
        DefaultHttpClient httpClient = null;
        long total = 0;

        try {
            // Primes the progress threshold before the real length is known; see checkProgress.
            checkProgress(total, 1L);

            URL url = new URL(this.url);
            HttpGet request = new HttpGet(url.toURI());
            request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
            httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);

            // Anything other than a 200 response means there is nothing to download
            if (response.getStatusLine().getStatusCode() != 200) {
                // A 404 is reported as CouldNotDownload, without writing a file.
                if (response.getStatusLine().getStatusCode() == 404) {
                    // File was not found under the given URL
                } else {
                    exception = new HttpException(
                            String.format("HTTP Status Code %1$s received when trying to download url.",
                                    response.getStatusLine().getStatusCode()));

                    return Result.ExceptionThrown;
                }

                return Result.CouldNotDownload;
            }

            HttpEntity entity = response.getEntity();
            // A missing body is also reported as Success, and no file is created.
            if (entity == null)
                return Result.Success;

            // Can be -1 when the server sends no length, which makes the progress max negative.
            long length = entity.getContentLength();
            is = new BufferedInputStream(entity.getContent(), BUFFER_SIZE);
            os = new FileOutputStream(file);

            byte data[] = new byte[BUFFER_SIZE];

            int count = 0;
            // The first pass runs with count 0, so it publishes initial progress and checks
            // cancellation before any read. Each later pass writes the chunk just read.
            while (count != -1) {
                total += count;

                checkProgress(total, length);

                // Cancel if we have been cancelled
                if (isCancelled())
                    return Result.Cancelled;

                // Download the file into cache
                os.write(data, 0, count);

                // Returns -1 at end of stream, which ends the loop without writing.
                count = is.read(data, 0, BUFFER_SIZE);
            }
        } catch (Exception e) {
            exception = e;
            // A partly written file would be taken as complete by the next run.
            file.delete();

            return Result.ExceptionThrown;
        } finally {
            try {
                if (os != null)
                    os.close();
                // The client goes first, so closing the input stream doesn't read the rest of a
                // cancelled download.
                if (httpClient != null)
                    httpClient.getConnectionManager().shutdown();
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }

        return Result.Success;
    }

    /**
     * Matching by URL is tried first because it needs no network call. Otherwise a HEAD request is
     * made and the Content-Type is checked against each handler.
     */
    private Result getHandler() {
        // If we have a handler defined for the url return right away!
        for (FileTypeHandler fth : fileTypes) {
            if (fth.canHandleUrl(this.url)) {
                handler = fth;
                return Result.Success;
            }
        }

        // Determine content type
        // If local handler could not handle, we should figure it out
        if (handler == null) {
            VolleyFuture<NetworkResponse> future = new VolleyFuture<>();
            ApiRawRequest r = new ApiRawRequest(PLUtil.HttpMethod.HEAD, url, future);
            future.setRequest(r);
            NetworkUtil.getInstance().addToRequestQueue(r);

            try {
                // Blocks this background thread until the HEAD request completes or fails.
                NetworkResponse response = future.get();
                if (response != null) {
                    // Determine file type
                    contentType = response.headers.get("Content-Type");
                    if (contentType != null) {
                        for (FileTypeHandler fth : fileTypes) {
                            if (fth.canHandleContentType(contentType)) {
                                handler = fth;
                                return Result.Success;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                exception = e;
                return Result.ExceptionThrown;
            }
        }

        // Reached when there is no response, no Content-Type, or no matching handler.
        handler = null;
        return Result.NoFileTypeHandler;
    }

    @Override
    protected void onCancelled() {
        // Removes the partly written cache file so a later run does not treat it as complete and
        // short-circuit.
        File file = PLUtil.getCachedFile(this.url);
        if (file.exists())
            file.delete();
    }
    //endregion

    //region Progress and Dialogs
    @Override
    protected void onPreExecute() {
        initialLoadingDialog = PLUtil.getProgressDialog(context, context.getString(R.string.loading), false);
        initialLoadingDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        // Dismisses both dialogs, since either may still be showing depending on whether progress
        // was ever published.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (initialLoadingDialog != null)
            initialLoadingDialog.dismiss();

        switch (result) {
            case Success:

                if (handler != null)
                    launchIntent = handler.getLaunchIntent(url, localFile);

                if (launchIntent != null) {
                    // A callback returning true takes over the launch completely.
                    if (callback != null && callback.launchFile(url, localFile, launchIntent))
                        return;

                    try {
                        context.startActivity(launchIntent);
                    }
                    catch (Exception e) {
                        // The handler's fallback runs only if the callback does not report
                        // handling the exception.
                        if (callback == null || !callback.exceptionThrown(e)) {
                            if (handler != null)
                                handler.exceptionLaunchingActivity(e, context);
                        }
                    }

                }

                break;

            case NoFileTypeHandler:
                if (callback != null)
                    callback.noFileTypeHandlerFound();
                break;

            case ExceptionThrown:
                if (callback != null && exception != null)
                    callback.exceptionThrown(exception);
                break;

            case NoActivities:
                if (callback == null || !callback.noPotentialActivities()) {
                    if (handler != null)
                        handler.noPotentialActivities(context, url, localFile);
                }
                break;

            case CouldNotDownload:
            case Cancelled:
            default:
                break;
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (initialLoadingDialog != null)
            initialLoadingDialog.dismiss();

        // The first progress update only creates and shows the dialog; its values are applied from
        // the next update onward.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.Downloading);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.cancel();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // false lets the blocking read finish; the download loop sees isCancelled()
                    // and stops on its next pass.
                    FileLauncher.this.cancel(false);
                }
            });

            progressDialog.show();
        }
        else {
            Long current = progress[0];
            Long total = progress[1];

            // Values are scaled to KiB so that large byte counts fit in the int progress range.
            progressDialog.setMax((int)(total / 1024));
            progressDialog.setProgress((int)(current / 1024));
        }
    }
    //endregion

    //region File Launch Callback
    public static abstract class FileLauncherCallback {
        /**
         * Returning null defers the decision to the FileTypeHandler.
         */
        public Boolean shouldDownloadFile() { return null; }

        public boolean launchFile(String url, File file, Intent launchIntent) { return false; }

        public boolean noPotentialActivities() { return false; }

        public void noFileTypeHandlerFound() {}

        public boolean exceptionThrown(Exception e) { return false; }
    }
    //endregion

    //region File Handlers
    public static abstract class FileTypeHandler {

        // Handler methods
        public abstract boolean canHandleUrl(String url);
        public abstract boolean canHandleContentType(String contentType);

        // Download and launch methods
        public abstract boolean shouldDownloadFile();
        public abstract void noPotentialActivities(Activity activity, String url, File localFile);
        public abstract void exceptionLaunchingActivity(Exception exception, Activity activity);
        public abstract Intent getLaunchIntent(String url, File file);
        public abstract List<ResolveInfo> potentialLaunchActivities();
    }
    //endregion
}
