/*
 * Renders one page of a book as a fitted image on a cast display, through a Presentation that
 * holds a single black-backed ImageView. The cast service calls onCreatePresentation and
 * onDismissPresentation as the display comes and goes. Callers supply the book with setData and
 * then pick pages with goToPage. A page request while no presentation is up, or before setData,
 * does nothing.
 */
package com.castremotedisplay;

import android.app.Presentation;
import android.graphics.Color;
import android.view.Display;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.common.utility.FileUtilities;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.data.Book;

import java.io.File;

/**
 * Shows the current page of the viewed book on the cast display.
 */
public class PresentationService extends CastRemoteDisplayLocalService {
    private Presentation presentation;
    private ImageView imageView;
    private Book book;
    private String bookID;

    @Override
    public void onCreatePresentation(Display display) {
        // Tears down any earlier presentation first, so a repeated create never leaves two windows
        // on the display.
        onDismissPresentation();
        imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        presentation = new Presentation(this, display);
        presentation.setContentView(imageView);
        presentation.show();
    }

    @Override
    public void onDismissPresentation() {
        if (presentation != null) {
            presentation.dismiss();
        }
        // Clearing imageView makes later goToPage calls return early until a new display is
        // created.
        presentation = null;
        imageView = null;
    }

    public void setData(Book book, String bookID) {
        this.book = book;
        this.bookID = bookID;
    }

    /**
     * Same sources as the viewer: tutorial pages from assets, a downloaded page from disk,
     * otherwise the archive URL.
     */
    public void goToPage(int page) {
        // Out-of-range pages are ignored: for a 10-page book, page 10 or -1 returns here without
        // loading anything.
        if (imageView == null || book == null || page < 0 || page >= book.pageList.size()) {
            return;
        }
        String url = book.pageList.get(page).url;
        Object source;
        if (StaticMemory.BookIDTutor.equals(bookID)) {
            source = "file:///android_asset/" + url;
        } else {
            String diskPage = FileUtilities.genFileNameByBookPage(this, bookID, url);
            if (diskPage != null && new File(diskPage).exists()) {
                source = new File(diskPage);
            } else {
                source = url.startsWith("http") ? url : Book.Page.getFinalUrl(url);
            }
        }
        Glide.with(this).load(source).apply(new RequestOptions().fitCenter()).into(imageView);
    }
}
