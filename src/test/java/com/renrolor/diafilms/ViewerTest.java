/*
 * Robolectric tests that drive the diafilm viewer from the book list through the ad screen and
 * compare what it shows, pixel by pixel, with the image files of a local archive server or of the
 * storage folder on disk. list, open and viaAd follow the chain of started intents from the list
 * to the viewer, and page, colour and waitForPages poll the viewer's page fragments until their
 * centre pixels match the expected files. Tests that need the archive keep its ArchiveServer in
 * the server field. tearDown undoes the static and process-wide state each test may change, so
 * that it does not leak into the next test.
 */
package com.renrolor.diafilms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.castremotedisplay.PresentationService;
import com.common.glide.GlideImageLoader;
import com.common.utility.FileUtilities;
import com.common.view.VerticalViewPager;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.renrolor.diafilms.ad.AdxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.server.ArchiveServer;

import static com.renrolor.diafilms.AppTestSupport.settle;
import static com.renrolor.diafilms.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    /**
     * Set only by tests that start an archive, so it stays null in the tests that run with the
     * archive down; tearDown stops it only when it is non-null.
     */
    ArchiveServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetProcessState();
        AppTestSupport.useStorageCopy();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // This is a static flag that viewBookActivityShowsTheBookInItsVerticalPager sets to false,
        // so it is put back here whether that test passes or fails.
        AppConfig.isDiafimViewMode = true;
        // The tests read the storage folder from this property, and some of them truncate or
        // delete files in it.
        System.clearProperty("diafilms.storage.dir");
        // The presentation test starts this service when it selects a cast route.
        CastRemoteDisplayLocalService.stopService();
        Glide.tearDown();
    }

    /** The list after its first start, with the tutorial it opened taken off the started intents. */
    static BookListActivityTabled list() throws Exception {
        // The first start of the list launches AdxActivity for the tutorial. Reading that intent
        // here removes it, so the next getNextStartedActivity in open returns the intent for the
        // chosen book.
        BookListActivityTabled list = AppTestSupport.startBookList();
        assertEquals(AdxActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        return list;
    }

    /** Taps the book's row, then "view" in the details dialog, and runs the ad screen to the viewer. */
    static ViewDiafilmActivity open(BookListActivityTabled list, String bookID) throws Exception {
        // Reuses one view holder and binds it to positions 0, 1, 2 and so on until it holds
        // bookID. mItem is null before the first bind, so position 0 is always bound. The loop has
        // no limit of its own, so bookID must be in the list.
        BookListViewAdapter adapter = list.allItemsFragment.adapter;
        BookListViewAdapter.ViewHolder row = adapter.createViewHolder(list.allItemsFragment.recyclerView, 0);
        for (int pos = 0; row.mItem == null || !row.mItem.bookID.equals(bookID); pos++) {
            adapter.bindViewHolder(row, pos);
        }
        row.itemView.performClick();
        // The row click opened the book's details dialog, which is the latest dialog at this
        // point.
        ShadowDialog.getLatestDialog().findViewById(R.id.goViewButton).performClick();
        return viaAd(list);
    }

    @SuppressWarnings("unchecked")
    static ViewDiafilmActivity viaAd(Activity list) throws Exception {
        // setup runs the ad activity from the intent the list started. The ad activity then starts
        // the viewer, and the next line reads that intent back from the list.
        Robolectric.buildActivity(AdxActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Intent viewer = shadowOf(list).getNextStartedActivity();
        // The class is looked up by name because the intent may start ViewDiafilmActivity or its
        // subclass ViewBookActivity, depending on AppConfig.isDiafimViewMode.
        Class<? extends ViewDiafilmActivity> c = (Class<? extends ViewDiafilmActivity>) Class.forName(viewer.getComponent().getClassName());
        return Robolectric.buildActivity(c, viewer).setup().get();
    }

    /**
     * Returns null for a page whose fragment does not exist or has no view yet, so callers poll
     * until it appears.
     */
    static ImageView page(ViewDiafilmActivity viewer, int page, int id) {
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt(ViewDiafilmActivity.PlaceholderFragment.ARG_PAGENUM) == page && f.getView() != null) {
                return f.getView().findViewById(id);
            }
        }
        return null;
    }

    /**
     * Gives 0 while the view is null or does not yet hold a bitmap drawable. Otherwise it gives
     * the centre pixel, for example the pixel at (50, 30) of a 100×60 bitmap.
     */
    static int colour(ImageView view) {
        if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static int colour(String file) throws Exception {
        // A name starting with "tutor" is read from the app's assets, and any other name as a file
        // path relative to the working directory.
        try (InputStream in = file.startsWith("tutor") ? RuntimeEnvironment.getApplication().getAssets().open(file)
                : new FileInputStream(file)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        }
    }

    static void waitForPages(ViewDiafilmActivity viewer, String folder, int count) throws Exception {
        waitFor("the book", () -> viewer.dataBook != null);
        assertEquals(count, viewer.dataBook.pageList.size());
        // Checks at most the first six pages. Files are numbered from 1 with two digits, so i = 0
        // expects "stubs/archive/1001/01.jpg" or "tutor/Tutur01.jpg".
        for (int i = 0; i < Math.min(count, 6); i++) {
            int expected = colour(folder.startsWith("tutor") ? String.format("tutor/Tutur%02d.jpg", i + 1) : String.format("%s/%02d.jpg", folder, i + 1));
            // p is an effectively final copy of i for the lambda.
            int p = i;
            waitFor("page " + i, () -> colour(page(viewer, p, R.id.image)) == expected);
        }
    }

    /**
     * Sends both a down and an up event, so handlers on either one see the key.
     */
    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void catalogueBookShowsTheArchivePagesInOrderAndTurnsThem() throws Exception {
        server = AppTestSupport.startArchive();
        ViewDiafilmActivity viewer = open(list(), "1001");
        waitForPages(viewer, "stubs/archive/1001", 5);
        ViewPager pager = viewer.findViewById(R.id.container);

        View down = viewer.findViewById(R.id.pageDownButton);
        assertEquals(View.VISIBLE, down.getVisibility());
        down.performClick();
        assertEquals(1, pager.getCurrentItem());
        key(viewer, KeyEvent.KEYCODE_BACK); // closes the controls panel first
        assertFalse(viewer.isFinishing());
        // From page 1, down, down and up move to 2, 3 and then 2.
        key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
        key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
        key(viewer, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(2, pager.getCurrentItem());

        key(viewer, KeyEvent.KEYCODE_BACK);
        // The exit confirmation is a framework AlertDialog, read here through ShadowAlertDialog.
        // The last-page offer in the next test is a support-library AlertDialog instead.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выйти из просмотра?", shadowOf(exit).getTitle());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the viewer to close", viewer::isFinishing);
    }

    @Test
    public void reopeningOffersTheLastPage() throws Exception {
        server = AppTestSupport.startArchive();
        BookListActivityTabled list = list();
        ViewDiafilmActivity viewer = open(list, "1002");
        waitFor("the book", () -> viewer.dataBook != null);
        viewer.findViewById(R.id.pageDownButton).performClick();
        viewer.findViewById(R.id.pageDownButton).performClick();
        // Gives the viewer time to act on the two turns, which go from page 0 to page 2, before
        // the same book is opened again.
        settle(1000);

        ViewDiafilmActivity again = open(list, "1002");
        waitFor("the offer", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewPager pager = again.findViewById(R.id.container);
        // Accepting the offer must bring the reopened viewer back to page 2.
        waitFor("the last page", () -> pager.getCurrentItem() == 2);
    }

    @Test
    public void viewBookActivityShowsTheBookInItsVerticalPager() throws Exception {
        // With the flag off, the ad screen starts ViewBookActivity, which is checked below.
        AppConfig.isDiafimViewMode = false;
        server = AppTestSupport.startArchive();
        ViewDiafilmActivity viewer = open(list(), "1002");
        assertTrue(viewer instanceof ViewBookActivity);
        assertTrue(viewer.findViewById(R.id.container) instanceof VerticalViewPager);
        waitForPages(viewer, "stubs/archive/1002", 4);
    }

    @Test
    public void zoomScreenShowsThePageZoomsAndResets() throws Exception {
        server = AppTestSupport.startArchive();
        ViewDiafilmActivity viewer = open(list(), "1001");
        waitForPages(viewer, "stubs/archive/1001", 5);
        viewer.findViewById(R.id.zoomButton).performClick();
        // The viewer's zoom intent is taken from the application's shadow rather than from the
        // viewer's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SingleImageActivity zoom = Robolectric.buildActivity(SingleImageActivity.class, intent).setup().get();
        int expected = colour("stubs/archive/1001/01.jpg");
        waitFor("the page", () -> colour(zoom.imageZoom) == expected);

        // Centre zooms past a scale of 1.05. The first back only resets the scale to 1 and keeps
        // the screen open, and the second back finishes it.
        key(zoom, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("the zoom", () -> zoom.imageZoom.getScale() > 1.05f);
        key(zoom, KeyEvent.KEYCODE_BACK);
        waitFor("the reset", () -> zoom.imageZoom.getScale() == 1f);
        assertFalse(zoom.isFinishing());
        key(zoom, KeyEvent.KEYCODE_BACK);
        assertTrue(zoom.isFinishing());
    }

    @Test
    public void linkBookAndTutorialOpenFromTheirSources() throws Exception {
        server = AppTestSupport.startArchive();
        // startBookList is used instead of list so that the first intent, the tutorial's, stays
        // queued for viaAd. The tutorial has 11 pages taken from the assets.
        BookListActivityTabled list = AppTestSupport.startBookList();
        ViewDiafilmActivity tutorial = viaAd(list);
        waitForPages(tutorial, "tutor", 11);
        // url001 is a linked book with three pages in the archive folder.
        waitForPages(open(list, "url001"), "stubs/archive/url001", 3);
    }

    @Test
    public void withTheArchiveDownTheStoredBookOpensAndAnotherCloses() throws Exception {
        // No archive is started in this test, so only data already on disk can be shown.
        BookListActivityTabled list = list();
        ViewDiafilmActivity stored = open(list, "1001");
        waitFor("the stored book", () -> stored.dataBook != null);
        assertEquals(5, stored.dataBook.pageList.size());
        // The expected thumbnail is read from the storage copy before that folder is deleted
        // below.
        int thumbnail = colour(System.getProperty("diafilms.storage.dir") + "/photos/1001/0");
        waitFor("the stored thumbnail", () -> colour(page(stored, 0, R.id.imageViewThubnail)) == thumbnail);

        // After the storage folder is removed, 1001 must still open from its JSON file and
        // thumbnail kept elsewhere on disk.
        AppTestSupport.deleteTree(new File(System.getProperty("diafilms.storage.dir")));
        ViewDiafilmActivity cached = open(list, "1001");
        waitFor("the book from the JSON kept on disk", () -> cached.dataBook != null && cached.dataBook.pageList.size() == 5);
        waitFor("the thumbnail kept on disk", () -> colour(page(cached, 0, R.id.imageViewThubnail)) == thumbnail);

        // 1002 has nothing on disk, so the viewer must close and show the no-connection toast.
        ViewDiafilmActivity missing = open(list, "1002");
        waitFor("the viewer to close", missing::isFinishing);
        assertEquals("Не удалось загрузить книгу, проверте включен ли интернет", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTruncatedStoredBookClosesTheViewerAndIsNotKept() throws Exception {
        File meta = new File(System.getProperty("diafilms.storage.dir"), "metas/1001");
        // Cuts the stored metadata of 1001 down to its first 100 bytes.
        Files.write(meta.toPath(), Arrays.copyOf(Files.readAllBytes(meta.toPath()), 100));
        // Deletes the JSON file for 1001, so the viewer has to rely on the truncated metadata.
        new File(DownloadXmlTask.genFileNameByBookID(RuntimeEnvironment.getApplication(), "1001")).delete();
        ViewDiafilmActivity viewer = open(list(), "1001");
        waitFor("the viewer to close", viewer::isFinishing);
        // After the failure, no JSON file may be left for 1001.
        assertFalse(new File(DownloadXmlTask.genFileNameByBookID(viewer, "1001")).exists());
    }

    @Test
    public void viewerRestoredBeforeAnyCatalogueShowsTheBook() throws Exception {
        server = AppTestSupport.startArchive();
        // Starts the viewer straight from an intent carrying only the book ID, without opening the
        // list or the ad screen first.
        ViewDiafilmActivity viewer = Robolectric.buildActivity(ViewDiafilmActivity.class,
                new Intent().putExtra(ViewDiafilmActivity.ARG_BOOK_ID, "1001")).setup().get();
        waitForPages(viewer, "stubs/archive/1001", 5);
    }

    @Test
    public void bookOpenedBeforeReadsItsCachedMetsWhenTheArchiveGoesDown() throws Exception {
        server = AppTestSupport.startArchive();
        BookListActivityTabled list = list();
        // This first open, while the archive is up, has to leave data on disk that the offline
        // open below can read.
        ViewDiafilmActivity online = open(list, "1003");
        waitFor("the book", () -> online.dataBook != null);
        server.stop();
        // The field is set to null so that tearDown does not stop the server a second time.
        server = null;
        ViewDiafilmActivity offline = open(list, "1003");
        waitFor("the cached book", () -> offline.dataBook != null);
        assertEquals(6, offline.dataBook.pageList.size());
    }

    @Test
    public void presentationShowsTheCurrentPageAndFollowsTurns() throws Exception {
        server = AppTestSupport.startArchive();
        ViewDiafilmActivity viewer = open(list(), "1001");
        waitForPages(viewer, "stubs/archive/1001", 5);
        Bundle extras = new Bundle();
        // The route carries a CastDevice in its extras. Adding the route has to make the viewer's
        // media route button visible.
        new CastDevice().putInBundle(extras);
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo("TV", extras);
        MediaRouter.getInstance(viewer).addRoute(route);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.media_route_button_view).getVisibility());
        // The stubbed router passes this selection to the viewer's callbacks, and the viewer then
        // starts PresentationService.
        MediaRouter.getInstance(viewer).selectRoute(route);
        assertTrue(CastRemoteDisplayLocalService.getInstance() instanceof PresentationService);

        // The presentation is shown as a dialog whose content holds the page ImageView as its
        // first child.
        ImageView screen = (ImageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        int first = colour("stubs/archive/1001/01.jpg");
        waitFor("the first page on the screen", () -> colour(screen) == first);
        viewer.findViewById(R.id.pageDownButton).performClick();
        int second = colour("stubs/archive/1001/02.jpg");
        waitFor("the next page on the screen", () -> colour(screen) == second);
    }

    @Test
    public void hiResLoaderSendsTheUserAgentShowsThePageAndRetriesOnFailure() throws Exception {
        server = AppTestSupport.startArchive();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        ProgressBar bar = new ProgressBar(activity);
        frame.addView(image);
        frame.addView(bar);
        activity.setContentView(frame);
        // Alpha starts at 0 so the test can check that the loader raises it to 1 once the page is
        // shown.
        image.setAlpha(0f);
        // runs[0] counts calls of the retry runnable and runs[1] counts calls of the success
        // runnable.
        int[] runs = new int[2];
        String pages = "https://arch.rgdb.ru/xmlui/bitstream/handle/123456789/1003/";
        new GlideImageLoader(image, bar).load(pages + "03.jpg", new RequestOptions(), () -> runs[0]++, () -> runs[1]++);
        waitFor("the page", () -> runs[1] == 1);
        assertEquals(colour("stubs/archive/1003/03.jpg"), colour(image));
        assertEquals(1f, image.getAlpha(), 0);
        assertEquals(View.GONE, bar.getVisibility());
        // The local archive server records the User-Agent header of the request it answered.
        assertEquals(AppConfig.httpUserAgentCustomName, server.userAgent);

        // The archive has no page 99, so the retry runnable must run once and the success count
        // must stay at 1.
        new GlideImageLoader(image, bar).load(pages + "99.jpg", new RequestOptions(), () -> runs[0]++, () -> runs[1]++);
        waitFor("the retry runnable", () -> runs[0] == 1);
        assertEquals(1, runs[1]);
    }

    @Test
    public void pageInAJpgFolderIsNamedAndShown() throws Exception {
        File data = Files.createTempDirectory("archive").toFile();
        new File(data, "jpg").mkdir();
        Files.copy(new File("stubs/archive/url001/01.jpg").toPath(), new File(data, "jpg/01.jpg").toPath());
        // The test serves its own temporary folder, which holds only jpg/01.jpg.
        server = ArchiveServer.start(443, data);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        activity.setContentView(image);
        FileUtilities.runLoadImage(activity, image, image, "https://arch.rgdb.ru/newdiafilm/jpg/01.jpg", "jpg", null, null, 0);
        int expected = colour("stubs/archive/url001/01.jpg");
        waitFor("the page", () -> colour(image) == expected);
        AppTestSupport.deleteTree(data);
    }
}
