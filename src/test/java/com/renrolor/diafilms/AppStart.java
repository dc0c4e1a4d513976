package com.renrolor.diafilms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.ArchiveServer;

/**
 * The host's part of a start (not a test; left out of the test run): brings up the archive
 * replacement, starts the app from SplashActivity, lets it reach the book list and writes that
 * screen to target/screens/book_list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        ArchiveServer server = AppTestSupport.startArchive();
        try {
            BookListActivityTabled activity = AppTestSupport.startBookList();
            AppTestSupport.settle(4000);
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/book_list.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("book list written to " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
