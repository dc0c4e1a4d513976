/*
 * Robolectric tests of the startup path. They check that the splash screen loads the book
 * catalogue and the list shows it, that a second start reuses the saved catalogue, that XML
 * parsing gives the same books as JSON, that one XML detail row is parsed, and that a splash
 * recreated mid-load opens the list exactly once. catalogueTitles flattens StaticMemory's saved
 * list into "id title" strings, so two runs can be compared with equals. AppConfig.useXMLParsing
 * is static and is cleared in tearDown.
 */
package com.renrolor.diafilms;

import android.content.Intent;
import android.os.Looper;

import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.BookListDataParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
    }

    @After
    public void tearDown() {
        AppConfig.useXMLParsing = false;
    }

    static ArrayList<String> catalogueTitles() {
        ArrayList<String> titles = new ArrayList<>();
        for (Book.BookInfo info : StaticMemory.getInstance(RuntimeEnvironment.getApplication()).getBookInfoListSavedSource()) {
            // Id plus title gives one comparable entry per book, e.g. "1001 Сказка о рыбаке и
            // рыбке".
            titles.add(info.bookID + " " + info.title);
        }
        return titles;
    }

    @Test
    public void splashLoadsTheCatalogueAndTheListShowsIt() throws Exception {
        Intent next = AppTestSupport.runSplash();
        assertEquals(BookListActivityTabled.class.getName(), next.getComponent().getClassName());

        ArrayList<String> titles = catalogueTitles();
        assertTrue(titles.toString(), titles.contains("1001 Сказка о рыбаке и рыбке"));
        // The last entry's id starts with "url", showing that books from url_books.json are
        // appended after the main catalogue.
        assertTrue("books of url_books.json are appended", titles.get(titles.size() - 1).startsWith("url"));

        BookListActivityTabled list = AppTestSupport.startBookList();
        // The list fills asynchronously, so the test polls until the All tab's adapter count
        // equals the catalogue size.
        AppTestSupport.waitFor("the All tab to show every book", () -> list.allItemsFragment.adapter.getItemCount() == titles.size());
    }

    @Test
    public void secondStartReusesTheSavedCatalogue() throws Exception {
        AppTestSupport.runSplash();
        ArrayList<String> first = catalogueTitles();

        AppTestSupport.resetProcessState();
        ShadowLog.clear();
        AppTestSupport.runSplash();

        assertTrue(ShadowLog.getLogsForTag("Splashscreen").stream().anyMatch(item -> item.msg.equals("catalog load2")));
        assertEquals(first, catalogueTitles());
    }

    @Test
    public void xmlCatalogueGivesTheSameBooks() throws Exception {
        AppTestSupport.runSplash();
        ArrayList<String> fromJson = catalogueTitles();

        AppTestSupport.resetProcessState();
        // Clearing the preferences stops the second run from reusing the catalogue saved by the
        // JSON run, so XML parsing actually runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_common_settings", 0).edit().clear().commit();
        AppConfig.useXMLParsing = true;
        AppTestSupport.runSplash();

        assertEquals(fromJson, catalogueTitles());
    }

    @Test
    public void lastXmlBookWithNoImageAfterItKeepsItsRows() throws Exception {
        // A detail fragment with no further img tag after it. Parsing starts just after the first
        // '>' and must still collect the detail-date row, keeping a trailing newline.
        String last = "<img class=\"img-responsive\" title=\"Колобок\" src=\"/xmlui/bitstream/handle/123456789/1004/01.jpg.jpg\">\n"
                + "<p class=\"detail-date\">Москва : Диафильм, 1968.- 1 дф.</p>\n</ul>\n";
        // parseExtendedDataDetails is private, so reflection calls it.
        Method rows = BookListDataParser.class.getDeclaredMethod("parseExtendedDataDetails", int.class, String.class, Book.BookInfo.class);
        rows.setAccessible(true);
        Book.BookInfo info = new Book.BookInfo();
        rows.invoke(new BookListDataParser(RuntimeEnvironment.getApplication()), last.indexOf('>'), last, info);
        assertEquals("Москва : Диафильм, 1968.- 1 дф.\n", info.extendedDataForSearch);
    }

    @Test
    public void splashTurnedWhileLoadingOpensTheListOnce() throws Exception {
        // PausedExecutorService holds back the AsyncTask loads, so the splash can be recreated
        // while they are pending. runAll then finishes the loads of both instances.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.recreate();
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the turned splash screen closes", splash.get().isFinishing());
        assertEquals(BookListActivityTabled.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean the list was opened twice.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void listStateSavedAfterAnUpdateLeavesTheCatalogueToReload() throws Exception {
        AppTestSupport.runSplash();
        AppTestSupport.resetProcessState();
        // Clearing the preferences and then saving ApplicationState leaves saved list state
        // without the stored catalogue. The next splash must load the catalogue again ("catalog
        // load1") instead of trusting that state.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_common_settings", 0).edit().clear().commit();
        StaticMemory.ApplicationState.save(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
        AppTestSupport.runSplash();

        assertTrue(ShadowLog.getLogsForTag("Splashscreen").stream().anyMatch(item -> item.msg.equals("catalog load1")));
    }
}
