package net.dorrilin.common;

/**
 * EPUB books for FileLauncher: URLs ending in ".epub", or served as application/epub+zip.
 */
public class EpubFileTypeHandler extends ViewerFileTypeHandler {

    public EpubFileTypeHandler() {
        // Both are given, so either the extension or the served type identifies a book.
        super(".epub", "application/epub+zip", R.string.no_epub_viewer);
    }
}
