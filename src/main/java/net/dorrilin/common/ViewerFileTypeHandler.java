package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * A file type that FileLauncher downloads and hands to an app that views it: the type is known by
 * the URL's extension or by its MIME type. PdfFileTypeHandler and EpubFileTypeHandler differ only
 * in those and in the message shown when no app can view the file.
 */
abstract class ViewerFileTypeHandler extends FileLauncher.FileTypeHandler {
    private final String extension;
    private final String mimeType;
    private final int noViewerMessage;

    /**
     * noViewerMessage is a string resource id.
     */
    ViewerFileTypeHandler(String extension, String mimeType, int noViewerMessage) {
        this.extension = extension;
        this.mimeType = mimeType;
        this.noViewerMessage = noViewerMessage;
    }

    /**
     * The whole URL must end in the extension, so a URL with a query string after the file name
     * is left to the Content-Type check.
     */
    @Override
    public boolean canHandleUrl(String url) {
        // Locale.US keeps lowercasing independent of the device language, so ".PDF" matches as
        // well.
        return url.toLowerCase(Locale.US).endsWith(extension);
    }

    /**
     * Parameters after the type, as in "application/pdf; charset=binary", are ignored.
     */
    @Override
    public boolean canHandleContentType(String contentType) {
        // Without a ";" the split gives the whole string, and a null contentType throws.
        return contentType.split(";")[0].trim().equalsIgnoreCase(mimeType);
    }

    /**
     * Viewers are given a local copy, so the file is always downloaded first.
     */
    @Override
    public boolean shouldDownloadFile() {
        return true;
    }

    /**
     * Views the downloaded file, or the URL itself when the file was not downloaded.
     */
    @Override
    public Intent getLaunchIntent(String url, File file) {
        Uri uri = file != null ? Uri.fromFile(file) : Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType is needed here, since setData and setType each clear what the other set.
        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    /**
     * The installed apps that view this MIME type.
     */
    @Override
    public List<ResolveInfo> potentialLaunchActivities() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(mimeType);
        // MATCH_DEFAULT_ONLY keeps to the activities that startActivity could pick for this
        // implicit intent.
        return PLApplication.getContext().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    @Override
    public void noPotentialActivities(Activity activity, String url, File localFile) {
        PLLog.debug("No viewer for " + mimeType + ": " + url);
        // OK has no listener, so it only closes the dialog.
        PLUtil.getAlertDialogBuilder(activity)
                .setMessage(noViewerMessage)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void exceptionLaunchingActivity(Exception exception, Activity activity) {
        PLLog.error("Could not launch a viewer for " + mimeType, exception);
        PLUtil.getAlertDialogBuilder(activity)
                .setMessage(R.string.could_not_open_file)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
