/*
 * Shows one image full-screen and zoomable, taking its URL, book id and section number from the
 * launching intent and passing them, with the progress bar, to FileUtilities.runLoadImage. When
 * the layout supplies an ImageViewTouch, dispatchKeyEvent turns D-pad keys into panning and
 * zooming, and Back resets the zoom before leaving. The same zoom animations run on entry and in
 * finish.
 */
package com.renrolor.diafilms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.common.utility.CommonUtility;
import com.common.utility.FileUtilities;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class SingleImageActivity extends AppCompatActivity {

    /**
     * Null unless the image view is an ImageViewTouch; in that case dispatchKeyEvent passes every
     * key to the default handling.
     */
    ImageViewTouch imageZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // animation
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

        // Window features must be requested before setContentView, which fixes this order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.fragment_view_book_zoomable);

        ImageView image = (ImageView) this.findViewById(R.id.image);
        if (image instanceof ImageViewTouch) {
            imageZoom = (ImageViewTouch) this.findViewById(R.id.image);
            // On a TV the view takes focus so that D-pad keys reach it.
            if (CommonUtility.isDirectToTV(SingleImageActivity.this)) {
                imageZoom.requestFocus();
            }

        }
        ProgressBar pb = (ProgressBar) this.findViewById(R.id.progressBar);
        try {
            // With no extras, getExtras returns null, and the resulting exception is caught and
            // logged, leaving the image unloaded. A missing section number reads as 0.
            String url = getIntent().getExtras().getString(ViewDiafilmActivity.PlaceholderFragment.ARG_URL);
            String bookId = getIntent().getExtras().getString(ViewDiafilmActivity.ARG_BOOK_ID);

            Integer section_number = getIntent().getExtras().getInt(ViewDiafilmActivity.PlaceholderFragment.ARG_SECTION_NUMBER);
            FileUtilities.runLoadImage(getApplicationContext(), image, image, url, bookId, pb, pb, section_number);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (imageZoom == null)
            return super.dispatchKeyEvent(event);
        // Arrow keys pan by 50 pixels and still pass the event on; center and Back are consumed
        // here.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                imageZoom.scrollBy(0, -50);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                imageZoom.scrollBy(0, 50);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                imageZoom.scrollBy(-50, 0);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                imageZoom.scrollBy(50, 0);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Each center press multiplies the scale by 1.1 over 300 ms, so 1.0 becomes 1.1,
                // then 1.21.
                imageZoom.zoomTo(imageZoom.getScale() * 1.1f, 300);
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // At exactly scale 1, Back works as usual. Otherwise the first press scrolls to
                // the origin and animates back to scale 1 over 500 ms, and a second press leaves
                // the screen.
                if (imageZoom.getScale() == 1) {
                    return super.dispatchKeyEvent(event);
                }
                imageZoom.scrollTo(0, 0);
                imageZoom.zoomTo(1, 500);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void finish() {
        // The transition is overridden after super.finish so the exit uses the zoom animations
        // too.
        super.finish();
        // animation
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
}
