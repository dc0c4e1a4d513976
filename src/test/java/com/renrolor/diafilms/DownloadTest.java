/*
 * Drives the book list's download features end to end under Robolectric against the local archive
 * stub. The tests cover queuing books from the row buttons, pooled page downloads, an md5 retry,
 * deleting a book, opening a saved book offline, and the view-with-progress path on full, partial,
 * failed and cancelled downloads. Each test starts from an emptied books-data folder and a freshly
 * started archive server. tearDown stops that server and clears the static shelter thread, the
 * pool flag and Glide, so the next test starts from the same state. Completion is detected by
 * polling the user data and BookShelter.isShelterDirectorRunned while the main looper advances.
 */
package com.renrolor.diafilms;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.utility.FileUtilities;
import com.renrolor.diafilms.ad.AdxActivity;
import com.renrolor.diafilms.data.BookShelter;
import com.renrolor.diafilms.data.UserDataManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.ArchiveServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics lets BitmapFactory decode real JPEG pixels for the page comparison. The tall
 * qualifier lets the RecyclerView lay out more rows at once, which row() needs because it searches
 * only attached children.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class DownloadTest {
    /**
     * Page images are served under this prefix plus "<id>/<page>.jpg"; tests use it for hit counts
     * and for corrupting a page.
     */
    static final String PAGES = "/xmlui/bitstream/handle/123456789/";
    /**
     * Tests that stop the server early set this to null, so tearDown does not stop it a second
     * time.
     */
    ArchiveServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the in-memory statics and deletes every downloaded book, so no book downloaded by
        // an earlier test already shows as downloaded.
        AppTestSupport.resetProcessState();
        AppTestSupport.deleteTree(new File(FileUtilities.getContextPath(app()) + FileUtilities.diskPathToBooksData));
        // The stub binds port 443, so a test that stops it frees that port for the silent socket
        // in viewingEndsOnPartialFailedAndCancelledDownloads.
        server = AppTestSupport.startArchive();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        // BookShelter keeps its director thread in a private static field. Nulling it through
        // reflection keeps the next test from seeing this test's thread.
        Field director = BookShelter.class.getDeclaredField("shelterDirectorThread");
        director.setAccessible(true);
        director.set(null, null);
        // Only pooledDownloadRecordsTheBookAndEndsItsThreads turns the pool on, so the flag is put
        // back here.
        AppConfig.useTPEInImagesDownloads = false;
        // Drops Glide's singleton and caches, so images loaded in one test are not reused in the
        // next.
        Glide.tearDown();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static UserDataManager user() {
        return StaticMemory.getInstance(app()).getUserDataManager();
    }

    /**
     * The file a download writes for that page: the book's folder from genFolderNameByBookId plus
     * the page file name.
     */
    static File saved(String id, String page) {
        return new File(FileUtilities.genFolderNameByBookId(app(), id), page);
    }

    /**
     * Only rows currently attached to the RecyclerView are searched. An id with no attached row
     * throws rather than returning null.
     */
    static BookListViewAdapter.ViewHolder row(BookListActivityTabled list, String id) {
        RecyclerView rv = list.allItemsFragment.recyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            BookListViewAdapter.ViewHolder h = (BookListViewAdapter.ViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            if (h.mItem != null && h.mItem.bookID.equals(id)) {
                return h;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The list as a user without the purchase sees it (no download buttons, the viewer through the ad), then paid on. */
    static BookListActivityTabled paidList() throws Exception {
        BookListActivityTabled list = AppTestSupport.startBookList();
        // settle gives the tutorial launch time to post. Without a purchase it opens through
        // AdxActivity, and the rows hide both download buttons.
        AppTestSupport.settle(200);
        assertEquals("the tutorial goes through the ad", AdxActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, row(list, "1002").mStartDownloadButton.getVisibility());
        assertEquals(View.GONE, row(list, "1002").mDownloadedButton.getVisibility());
        // The purchase flag is set directly on StaticMemory. notifyDataSetChanged forces a rebind,
        // and waitFor runs the looper until the rebound row shows its button.
        StaticMemory.getInstance(app()).basePurchaseFeature = true;
        list.allItemsFragment.adapter.notifyDataSetChanged();
        AppTestSupport.waitFor("download buttons", () -> row(list, "1002").mStartDownloadButton.getVisibility() == View.VISIBLE);
        return list;
    }

    static void download(BookListActivityTabled list, String id) throws Exception {
        row(list, id).mStartDownloadButton.performClick();
        // Both conditions are needed: the downloaded mark alone could appear before the director
        // has finished its work.
        AppTestSupport.waitFor(id + " downloaded", () -> user().getBookDownloaded(id) != 0 && !BookShelter.isShelterDirectorRunned());
    }

    /** Row tap, then "view" in the details dialog. */
    static void view(BookListActivityTabled list, String id) {
        row(list, id).itemView.performClick();
        // The details dialog opened by the row tap is the latest dialog, so its view button can be
        // pressed at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.goViewButton).performClick();
    }

    @Test
    public void unpaidStartLeavesTheSavedQueueThatAPaidStartDownloads() throws Exception {
        AppTestSupport.runSplash();
        // Records 1002 as planned, as if it were left over from an earlier session, before the
        // unpaid list starts.
        user().planBookDownload("1002");
        BookListActivityTabled list = AppTestSupport.startBookList();
        // Without the purchase, the planned book stays planned: no shelter panel, no director, and
        // no metadata request to the server.
        AppTestSupport.settle(300);
        assertEquals(View.GONE, list.findViewById(R.id.shelterPanel).getVisibility());
        assertFalse(BookShelter.isShelterDirectorRunned());
        assertTrue(user().isBookPlannedToDownload("1002"));
        assertEquals(0, server.hits("/xmlui/metadata/handle/123456789/1002/mets.xml"));
        assertEquals(View.GONE, row(list, "1002").mPlanToDownLoad.getVisibility());
        // Drains the tutorial's intent, so the next getNextStartedActivity returns the one started
        // by view().
        shadowOf(list).getNextStartedActivity();
        view(list, "1002");
        assertEquals(AdxActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Simulates a new process. The plan is kept in user data, and the purchase is set before
        // the list's setup so it sees the purchase at start.
        AppTestSupport.resetProcessState();
        Intent start = AppTestSupport.runSplash();
        StaticMemory.getInstance(app()).basePurchaseFeature = true;
        Robolectric.buildActivity(BookListActivityTabled.class, start).setup();
        // The saved plan is downloaded without any click and is then removed from the plan.
        AppTestSupport.waitFor("the planned book", () -> user().getBookDownloaded("1002") != 0 && !BookShelter.isShelterDirectorRunned());
        assertFalse(user().isBookPlannedToDownload("1002"));
    }

    @Test
    public void rowButtonsQueueBooksThatDownloadOneAfterAnother() throws Exception {
        BookListActivityTabled list = paidList();
        ArrayList<String> panel = new ArrayList<>();
        View shelter = list.findViewById(R.id.shelterPanel);
        ((TextView) list.findViewById(R.id.shelterStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                panel.add(s + (shelter.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            }
        });
        for (String id : new String[]{"1002", "1004", "1005"}) {
            // Each click only queues the book, and the planned marker must show at once.
            row(list, id).mStartDownloadButton.performClick();
            assertEquals(View.VISIBLE, row(list, id).mPlanToDownLoad.getVisibility());
        }
        AppTestSupport.waitFor("the queue to drain", () -> !BookShelter.isShelterDirectorRunned());
        // Runs the UI updates that the director posted as it ended.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly three status texts are expected, with counts 1, 2, 1. None carries the hidden
        // mark, and the panel is gone only once the queue is empty.
        assertEquals(Arrays.asList("Идет загрузка, в очереди еще 1", "Идет загрузка, в очереди еще 2",
                "Идет загрузка, в очереди еще 1"), panel);
        assertEquals(View.GONE, shelter.getVisibility());
        for (String id : new String[]{"1002", "1004", "1005"}) {
            assertNotEquals(0, user().getBookDownloaded(id));
            // Every stub page must be saved byte for byte, not just be present.
            for (File page : new File("stubs/archive", id).listFiles((d, n) -> n.endsWith(".jpg"))) {
                assertArrayEquals(id + "/" + page.getName(), Files.readAllBytes(page.toPath()),
                        Files.readAllBytes(saved(id, page.getName()).toPath()));
            }
            assertEquals(View.VISIBLE, row(list, id).mDownloadedButton.getVisibility());
            assertEquals(View.GONE, row(list, id).mStartDownloadButton.getVisibility());
        }
    }

    /**
     * Counts threads whose stack passes through ArrayBlockingQueue. The test compares this count
     * with its value before the download, so unrelated threads cancel out.
     */
    static long poolThreads() {
        return Thread.getAllStackTraces().values().stream()
                .filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals("java.util.concurrent.ArrayBlockingQueue"))).count();
    }

    @Test
    public void pooledDownloadRecordsTheBookAndEndsItsThreads() throws Exception {
        // Switches page downloads to the thread pool. tearDown switches it back.
        AppConfig.useTPEInImagesDownloads = true;
        BookListActivityTabled list = paidList();
        long before = poolThreads();
        download(list, "1002");
        for (File page : new File("stubs/archive", "1002").listFiles((d, n) -> n.endsWith(".jpg"))) {
            assertTrue(page.getName(), saved("1002", page.getName()).exists());
        }
        // The pool's worker threads must end once the book is done, bringing the count back to its
        // earlier value.
        AppTestSupport.waitFor("the pool's threads to end", () -> poolThreads() <= before);
    }

    @Test
    public void pageWithWrongMd5IsFetchedOnceMoreAndTheBookStaysNotDownloaded() throws Exception {
        BookListActivityTabled list = paidList();
        // The stub serves bad bytes for page 02, so its md5 check fails every time.
        server.corrupt(PAGES + "1002/02.jpg");
        row(list, "1002").mStartDownloadButton.performClick();
        AppTestSupport.waitFor("the download to end", () -> !BookShelter.isShelterDirectorRunned());

        // Two hits for page 02 (the first fetch and one retry) and one for page 03: the failed
        // page does not stop the later pages.
        assertEquals(2, server.hits(PAGES + "1002/02.jpg"));
        assertEquals(1, server.hits(PAGES + "1002/03.jpg"));
        assertFalse(saved("1002", "02.jpg").exists());
        assertTrue(saved("1002", "03.jpg").exists());
        // With one page missing, the book gets no downloaded mark, and the row keeps hiding the
        // downloaded button.
        assertEquals(0, user().getBookDownloaded("1002"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(list, "1002").mDownloadedButton.getVisibility());
    }

    @Test
    public void deleteButtonAsksThenRemovesTheFilesAndTheMark() throws Exception {
        BookListActivityTabled list = paidList();
        download(list, "1002");
        shadowOf(Looper.getMainLooper()).idle();
        row(list, "1002").mDownloadedButton.performClick();
        // The downloaded button first asks for confirmation, and the files are still there until
        // the positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(saved("1002", "01.jpg").exists());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The whole book folder goes, not only its pages.
        assertFalse(new File(FileUtilities.genFolderNameByBookId(app(), "1002")).exists());
        assertEquals(0, user().getBookDownloaded("1002"));
        assertEquals(View.VISIBLE, row(list, "1002").mStartDownloadButton.getVisibility());
        assertEquals(View.GONE, row(list, "1002").mDownloadedButton.getVisibility());
    }

    @Test
    public void downloadedBookOpensFromTheSavedPagesWithoutTheServer() throws Exception {
        BookListActivityTabled list = paidList();
        download(list, "1002");
        // With the server stopped, any network request would fail, so the viewer can only read the
        // saved pages.
        server.stop();
        server = null;

        view(list, "1002");
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewDiafilmActivity.class.getName(), intent.getComponent().getClassName());
        ViewDiafilmActivity viewer = Robolectric.buildActivity(ViewDiafilmActivity.class, intent).setup().get();
        AppTestSupport.waitFor("the book", () -> viewer.dataBook != null);
        // The stub book has four pages, all read from disk.
        assertEquals(4, viewer.dataBook.pageList.size());
        ViewPager pager = viewer.findViewById(R.id.container);
        AppTestSupport.waitFor("the first page", () -> pager.getChildCount() > 0
                && ((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
        byte[] jpeg = Files.readAllBytes(new File("stubs/archive/1002/01.jpg").toPath());
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Compares only the centre pixel of the stub JPEG and of the shown bitmap, so scaling by
        // the image loader does not break the test.
        assertEquals(page.getPixel(page.getWidth() / 2, page.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void viewingABookSavesItUnderTheDialogThenOpensTheViewer() throws Exception {
        BookListActivityTabled list = paidList();
        // 1003 is not downloaded, so view shows a progress dialog and starts no viewer until the
        // download ends.
        view(list, "1003");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(list).getNextStartedActivity());

        // The 100% toast marks the end of the download. The dialog then closes, the viewer starts
        // with the book id, and the book is marked downloaded.
        AppTestSupport.waitFor("the toast", () -> "Скачивание издания завершено на 100%".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewDiafilmActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1003", intent.getStringExtra(ViewDiafilmActivity.ARG_BOOK_ID));
        assertNotEquals(0, user().getBookDownloaded("1003"));
    }

    @Test
    public void viewingEndsOnPartialFailedAndCancelledDownloads() throws Exception {
        BookListActivityTabled list = paidList();
        // With page 02 corrupt, 3 of the 4 pages arrive, giving 75%. The viewer still opens, but
        // the book gets no downloaded mark.
        server.corrupt(PAGES + "1002/02.jpg");
        view(list, "1002");
        AppTestSupport.waitFor("the toast", () -> "Скачивание издания завершено на 75%".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1002", shadowOf(list).getNextStartedActivity().getStringExtra(ViewDiafilmActivity.ARG_BOOK_ID));
        assertEquals(0, user().getBookDownloaded("1002"));

        // With no server, the metadata request fails, the dialog closes with an error toast, and
        // no viewer starts.
        server.stop();
        server = null;
        view(list, "1004");
        AppTestSupport.waitFor("the error", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Не удалось скачать информацию об издании, проверте подключение к интернету", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // A socket listening on 443 that never accepts: connections wait in its backlog and get no
        // reply, so the download hangs until it is cancelled.
        try (ServerSocket silent = new ServerSocket(443, 5, InetAddress.getLoopbackAddress())) {
            view(list, "1005");
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Скачивание издания прервано", ShadowToast.getTextOfLatestToast());
            assertEquals("1005", shadowOf(list).getNextStartedActivity().getStringExtra(ViewDiafilmActivity.ARG_BOOK_ID));
        }
        // After the socket closes, the cancelled task must not start a second viewer.
        AppTestSupport.settle(500);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aPageWhoseTransferBreaksOffIsAnErrorAndLeavesNoFile() throws Exception {
        // A server on a free port that sends a 200 with unknown length (0 means chunked), writes
        // 100 bytes, then throws, so the body breaks off.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[100]);
            ex.getResponseBody().flush();
            throw new IOException("the connection drops");
        });
        cut.start();
        File page = saved("1002", "01.jpg");
        try {
            // downloadUrl must throw an IOException and must delete the partial page rather than
            // keep it.
            FileUtilities.downloadUrl("http://127.0.0.1:" + cut.getAddress().getPort() + "/01.jpg", page.getPath());
            fail("a page cut short came back as downloaded");
        } catch (IOException expected) {
            assertFalse(page.exists());
        } finally {
            cut.stop(0);
        }
    }
}
