package com.renrolor.diafilms;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stubs.server.ArchiveServer;

/**
 * Starts the app the way a user does, from SplashActivity, and waits on the main looper for what
 * its background tasks post.
 */
public class AppTestSupport {

    /** The archive replacement on https://arch.rgdb.ru (the build's hosts file points it here). */
    public static ArchiveServer startArchive() throws Exception {
        return ArchiveServer.start(443, new File("stubs/archive"));
    }

    /** Points the storage replacement at a fresh copy of stubs/storage and returns that folder. */
    public static File useStorageCopy() throws Exception {
        final Path copy = Files.createTempDirectory("storage");
        final Path source = Paths.get("stubs/storage");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = copy.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        System.setProperty("diafilms.storage.dir", copy.toString());
        return copy.toFile();
    }

    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    public static void resetProcessState() {
        DiafilmApplication.staticMemory = null;
        StaticMemory.savedParentCategoryStructList = null;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Advances the main looper by at least that long, and lets background work run for at least
     * that long of wall-clock time, however fast the machine is.
     */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        for (long advanced = 0; advanced < millis || System.currentTimeMillis() < end; advanced += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs SplashActivity until it starts the next screen, and returns the intent it started. */
    public static Intent runSplash() throws Exception {
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor("the splash screen to start the book list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = Shadows.shadowOf(splash).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** From SplashActivity to the book list with its All tab filled. */
    public static BookListActivityTabled startBookList() throws Exception {
        final BookListActivityTabled activity = Robolectric.buildActivity(BookListActivityTabled.class, runSplash()).setup().get();
        waitFor("the All tab to list the catalogue", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.allItemsFragment.adapter != null && activity.allItemsFragment.adapter.getItemCount() > 0;
            }
        });
        return activity;
    }
}
