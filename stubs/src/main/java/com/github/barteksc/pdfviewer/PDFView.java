// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc is not served, and the served fork
// needs Android native libraries), written from the app's calls: the pages of a PDF file drawn by
// Android's PdfRenderer at the view's width, one under the other in a scroll view.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;

public class PDFView extends ScrollView {

    public final LinearLayout pages;
    public File file = null;
    public int pageCount = 0;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Drops the drawn pages.
     */
    public void recycle() {
        pages.removeAllViews();
        pageCount = 0;
    }

    public class Configurator {
        public final File file;

        Configurator(File file) {
            this.file = file;
        }

        /**
         * Draws every page; a file that doesn't open as a PDF, or a renderer the host lacks (Robolectric's
         * FileDescriptor has no getOwnerId$ for PdfRenderer), leaves the view empty.
         */
        public void load() {
            recycle();
            PDFView.this.file = file;
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ImageView image = new ImageView(getContext());
                        image.setImageBitmap(bitmap);
                        image.setAdjustViewBounds(true);
                        pages.addView(image);
                    }
                }
                pageCount = renderer.getPageCount();
            } catch (Exception | LinkageError e) {
                recycle();
            }
        }
    }
}
