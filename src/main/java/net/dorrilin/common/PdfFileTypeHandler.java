package net.dorrilin.common;

/**
 * PDF files for FileLauncher: URLs ending in ".pdf", or served as application/pdf.
 */
public class PdfFileTypeHandler extends ViewerFileTypeHandler {

    public PdfFileTypeHandler() {
        // The message is shown when no installed app can view PDFs.
        super(".pdf", "application/pdf", R.string.no_pdf_viewer);
    }
}
