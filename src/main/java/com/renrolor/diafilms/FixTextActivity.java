/*
 * Shows book page images for a text-fixing pass driven by TranslateProcessor.runFixTextForAll.
 * Each onFindBadTextInImage callback loads that page's image into the view and binds the ready
 * button to the action it supplies.
 */
package com.renrolor.diafilms;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.common.utility.FileUtilities;
import com.renrolor.diafilms.data.TranslateProcessor;

public class FixTextActivity extends AppCompatActivity  implements TranslateProcessor.FixTextProcessorListener {
    ImageView imageView;
    Button readyToDecision;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.fragment_view_book_zoomable_checker);


        imageView = (ImageView)findViewById(R.id.image);
        readyToDecision = (Button)findViewById(R.id.readyToDecision);
        TranslateProcessor.runFixTextForAll(this,this );

    }

    void showImageInView(final String url, final  String bookID, final Runnable onReadyClick){
        // Image loading is posted to the main looper, so it runs on the UI thread whichever thread
        // the processor calls back on.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FileUtilities.runLoadImage(getApplicationContext(),imageView, imageView, url, bookID, null, null, null);
            }
        });
        // Each call replaces the previous click listener, so the button runs only the latest
        // action; a null action leaves the button doing nothing.
        readyToDecision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onReadyClick !=null)
                    onReadyClick.run();
            }
        });
    }

    @Override
    public void onFindBadTextInImage( String bookID,  String url, Runnable onApplyBox) {
       showImageInView(url, bookID, onApplyBox);
    }
}
