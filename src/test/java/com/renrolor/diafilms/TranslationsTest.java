/*
 * Robolectric tests of the translation features against a local ArchiveServer. They check that
 * choosing a translation in the viewer shows page text with the served frame and colours, and that
 * text and layout files are read from shared folders. They check the translator editor (text,
 * frame, colours, auto-detected frame, export and save on back) and the universal layout built
 * from an original transcription. They also cover the batch TranslateProcessor tools,
 * FixTextActivity decisions and StorageProcessor uploads. Helpers open the viewer through the list
 * and the ad screen, find page fragments by page number, and read and write original-transcription
 * JSON. AppConfig flags, TranslateProcessor's private lastIndexOfFixesBooks and
 * StorageProcessor.lastIndexOfBooks are static, so setUp saves them and tearDown restores them,
 * stops the server and tears down Glide.
 */
package com.renrolor.diafilms;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.renrolor.diafilms.ad.AdxActivity;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.OneBookDataParser;
import com.renrolor.diafilms.data.StorageProcessor;
import com.renrolor.diafilms.data.TranslateProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import stubs.server.ArchiveServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TranslationsTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    ArchiveServer server;
    /**
     * Values of the AppConfig flags before the test, written back in tearDown.
     */
    boolean forceButton, editor, universal, inRelease;
    /**
     * JUnit builds a new test instance per test, so this captures the value before each test
     * changes it.
     */
    int storageIndex = StorageProcessor.lastIndexOfBooks;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetProcessState();
        forceButton = AppConfig.forceShowTranslatesButton;
        editor = AppConfig.showTranslaterEditor;
        universal = AppConfig.useUniversalTranslatesLayout;
        inRelease = AppConfig.enableTranslatesInRelease;
        // Without this grant, the tests' writes to the shared translation folders would be
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = AppTestSupport.startArchive();
        // The batch tools use lastIndexOfFixesBooks as their position in the book list, so every
        // test starts it at 0.
        fixIndex(0);
    }

    /**
     * The field is private and static, so reflection sets it on a null target.
     */
    static void fixIndex(int value) throws Exception {
        Field f = TranslateProcessor.class.getDeclaredField("lastIndexOfFixesBooks");
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /**
     * A batch run counts as done once the index is back at 0 and its progress dialog is closed.
     */
    static boolean fixChainEnded() throws Exception {
        Field f = TranslateProcessor.class.getDeclaredField("lastIndexOfFixesBooks");
        f.setAccessible(true);
        return f.getInt(null) == 0 && !ShadowDialog.getLatestDialog().isShowing();
    }

    @After
    public void tearDown() throws Exception {
        fixIndex(0);
        StorageProcessor.lastIndexOfBooks = storageIndex;
        System.clearProperty("diafilms.storage.dir");
        AppConfig.forceShowTranslatesButton = forceButton;
        AppConfig.showTranslaterEditor = editor;
        AppConfig.useUniversalTranslatesLayout = universal;
        AppConfig.enableTranslatesInRelease = inRelease;
        server.stop();
        Glide.tearDown();
    }

    /**
     * Follows the user's path: it drains the list's startup intents, starts the matching book,
     * runs AdxActivity so it starts the viewer, then builds the viewer. A non-null
     * tranlslateLayoutManager signals that the book data has loaded. An unknown bookID leaves no
     * started intent, and the test then fails.
     */
    static ViewDiafilmActivity openViewer(String bookID) throws Exception {
        BookListActivityTabled list = AppTestSupport.startBookList();
        while (shadowOf(list).getNextStartedActivity() != null) ;
        for (Book.BookInfo info : StaticMemory.getInstance(list).getBookInfoListSavedSource()) {
            if (info.bookID.equals(bookID)) list.startViewBook(info);
        }
        Robolectric.buildActivity(AdxActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ViewDiafilmActivity viewer = Robolectric.buildActivity(ViewDiafilmActivity.class, intent).setup().get();
        AppTestSupport.waitFor("the book to load", () -> viewer.tranlslateLayoutManager != null);
        return viewer;
    }

    /**
     * ViewPager only creates fragments near the current page, so this returns null for pages not
     * built yet. Fragments are matched by their ARG_PAGENUM argument.
     */
    static View page(ViewDiafilmActivity viewer, int n) {
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            if (f instanceof ViewDiafilmActivity.PlaceholderFragment && f.getArguments().getInt(ViewDiafilmActivity.PlaceholderFragment.ARG_PAGENUM) == n && f.getView() != null) return f.getView();
        }
        return null;
    }

    /**
     * Item 0 of the dialog list is "без перевода" and hides the panels, while later items pick a
     * translation. The settle gives the layouts time to apply.
     */
    static ListView chooseTranslate(ViewDiafilmActivity viewer, int item) throws Exception {
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.translatesButton).getVisibility());
        viewer.findViewById(R.id.translatesButton).performClick();
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.tranlsateListView);
        names.performItemClick(null, item, item);
        AppTestSupport.settle(300);
        return names;
    }

    /**
     * A frame is laid out as LinearLayout weights of spacer views and the text view, so each
     * weight is a fraction of the page. For example, top 0.7 means the top spacer takes 70% of the
     * height.
     */
    static float weight(View panel, int id) {
        return ((LinearLayout.LayoutParams) panel.findViewById(id).getLayoutParams()).weight;
    }

    /**
     * The save question is a support AlertDialog. Idling afterwards runs the chosen button's
     * handler.
     */
    static void answer(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the four fraction fields (top, left, width, height) and applies them as a frame to the
     * shown page.
     */
    static void setFrame(View page, String top, String left, String width, String height) {
        ((EditText) page.findViewById(R.id.fromTop)).setText(top);
        ((EditText) page.findViewById(R.id.fromLeft)).setText(left);
        ((EditText) page.findViewById(R.id.fromWidth)).setText(width);
        ((EditText) page.findViewById(R.id.fromHeight)).setText(height);
        page.findViewById(R.id.applyTranslateLayout).performClick();
    }

    /**
     * Weights are floats, so the comparison allows a tolerance of 1e-6.
     */
    static void assertFrame(View panel, float top, float left, float width, float height) {
        assertEquals(top, weight(panel, R.id.topEmptyFrame), 1e-6);
        assertEquals(left, weight(panel, R.id.leftEmptyFrame), 1e-6);
        assertEquals(width, weight(panel, R.id.translateTextView), 1e-6);
        assertEquals(height, weight(panel, R.id.contentSizeByVertical), 1e-6);
    }

    @Test
    public void chosenTranslateShowsPageTextWithTheLayout() throws Exception {
        AppConfig.forceShowTranslatesButton = true;
        ViewDiafilmActivity viewer = openViewer("1003");
        ListView names = chooseTranslate(viewer, 1);
        assertEquals("без перевода", names.getAdapter().getItem(0));
        assertEquals("English", names.getAdapter().getItem(1));
        View panel = page(viewer, 0).findViewById(R.id.translatePanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        TextView text = panel.findViewById(R.id.translateTextView);
        assertEquals("Geese-Swans. A Russian folk tale.", text.getText().toString());
        // Page 0's served layout puts the text in the lower quarter: top 0.7, left 0.05, width
        // 0.9, height 0.25.
        assertFrame(panel, 0.7f, 0.05f, 0.9f, 0.25f);
        // Colours differ per page: page 0 has a dark translucent background with white text, while
        // page 5 below has a light one with black text.
        assertEquals(Color.parseColor("#B0000000"), ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(Color.WHITE, text.getCurrentTextColor());

        ((ViewPager) viewer.findViewById(R.id.container)).setCurrentItem(5, false);
        AppTestSupport.settle(200);
        text = page(viewer, 5).findViewById(R.id.translateTextView);
        assertEquals("The End.", text.getText().toString());
        assertEquals(Color.parseColor("#B0FFFFFF"), ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(Color.BLACK, text.getCurrentTextColor());

        // Choosing item 0 turns the translation off, and the panel disappears from pages already
        // shown.
        chooseTranslate(viewer, 0);
        assertEquals(View.GONE, page(viewer, 5).findViewById(R.id.translatePanel).getVisibility());
    }

    @Test
    public void detailsDialogListsAuthorsOfBothExtraFiles() throws Exception {
        BookListActivityTabled list = AppTestSupport.startBookList();
        assertEquals(Arrays.asList("Мария Смирнова"), authors(list, "1003"));
        assertEquals(Arrays.asList("Александр Сергеевич Пушкин"), authors(list, "1001"));
    }

    static List<String> authors(BookListActivityTabled list, String bookID) {
        for (Book.BookInfo info : StaticMemory.getInstance(list).getBookInfoListSavedSource()) {
            // onListFragmentInteraction opens the book's details dialog as a tap on the list item
            // does. Each author appears as one linkItemDesc row in additionalLinksSection.
            if (info.bookID.equals(bookID)) list.onListFragmentInteraction(info);
        }
        ViewGroup links = ShadowDialog.getLatestDialog().findViewById(R.id.additionalLinksSection);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < links.getChildCount(); i++) names.add(((TextView) links.getChildAt(i).findViewById(R.id.linkItemDesc)).getText().toString());
        return names;
    }

    @Test
    public void viewerReadsServedTextPagesAndAnOldFormatLayoutFromTheSharedFolder() throws Exception {
        AppConfig.forceShowTranslatesButton = true;
        Context app = RuntimeEnvironment.getApplication();
        // "---PAGEn" markers split the text file into pages. The text before the first marker is
        // dropped, PAGE1 becomes page 0, and \r\n line ends come out as \n, giving "line one\nline
        // two".
        write(new File(OneBookDataParser.fileNameForTranslate(app, "1003", "en")), "intro\r\n---PAGE1\r\nline one\r\nline two\n---PAGE2\n---PAGE3\nc");
        // An old-format layout in the shared folder, written in single-quoted JSON. Its first
        // entry sets page 0's frame, while page 1 has an empty entry and empty text, and its panel
        // stays hidden.
        write(new File(OneBookDataParser.fileNameForTranslateLayoutInSharedFolders(app, "1003")),
                "{'pagesLayouts':[{'top':0.6,'height':0.3,'left':0.2,'width':0.6},{}]}");
        ViewDiafilmActivity viewer = openViewer("1003");
        chooseTranslate(viewer, 1);
        View panel = page(viewer, 0).findViewById(R.id.translatePanel);
        assertEquals("line one\nline two", ((TextView) panel.findViewById(R.id.translateTextView)).getText().toString());
        assertFrame(panel, 0.6f, 0.2f, 0.6f, 0.3f);
        assertEquals(View.GONE, page(viewer, 1).findViewById(R.id.translatePanel).getVisibility());
    }

    @Test
    public void backKeyAsksToSaveOnlyAChangedTranslateAndNoLeavesWithoutWriting() throws Exception {
        AppConfig.forceShowTranslatesButton = true;
        AppConfig.showTranslaterEditor = true;
        ViewDiafilmActivity viewer = openViewer("1003");
        chooseTranslate(viewer, 1);
        // With nothing changed, back shows a framework AlertDialog, not the support dialog that
        // asks whether to save.
        viewer.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();

        setFrame(page(viewer, 0), "0.1", "0.2", "0.3", "0.4");
        viewer.onBackPressed();
        // Declining leaves the viewer without writing the layout file, so the file must not exist
        // afterwards.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(viewer.isFinishing());
        assertFalse(new File(OneBookDataParser.fileNameForTranslateLayoutInSharedFolders(viewer, "1003")).exists());
    }

    @Test
    public void editorAppliesTextFrameColoursAndFoundFrame() throws Exception {
        AppConfig.forceShowTranslatesButton = true;
        AppConfig.showTranslaterEditor = true;
        ViewDiafilmActivity viewer = openViewer("1003");
        chooseTranslate(viewer, 1);
        View page = page(viewer, 0);
        View panel = page.findViewById(R.id.translatePanel);
        TextView shown = panel.findViewById(R.id.translateTextView);
        // This button opens the edit panel, whose text field starts with the current page text.
        page.findViewById(R.id.showTranslateEditorButton).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.translateEditPanel).getVisibility());

        EditText text = page.findViewById(R.id.translateEditText);
        assertEquals("Geese-Swans. A Russian folk tale.", text.getText().toString());
        text.setText("Swans");
        page.findViewById(R.id.applyTranslateText).performClick();
        assertEquals("Swans", shown.getText().toString());

        setFrame(page, "0.5", "0.1", "0.8", "0.4");
        assertFrame(panel, 0.5f, 0.1f, 0.8f, 0.4f);

        page.findViewById(R.id.frameTextColor).performClick();
        // The colour dialog's first content child holds rows of swatches. The first swatch of the
        // second row gives red text here, and resetColors brings back the default white.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) swatches.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(Color.RED, shown.getCurrentTextColor());
        page.findViewById(R.id.resetColors).performClick();
        assertEquals(Color.WHITE, shown.getCurrentTextColor());

        ((ImageView) page.findViewById(R.id.image)).setImageDrawable(null);
        page.findViewById(R.id.autoDetectTextFrame).performClick();
        assertFrame(panel, 0.5f, 0.1f, 0.8f, 0.4f);

        // A 40×100 white bitmap with black pixels at x=10 from y=70 to 99. Detection yields top
        // 70/100 = 0.7 and height 30/100 = 0.3, while the frame spans the full width (left 0,
        // width 1).
        Bitmap dark = Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.WHITE);
        for (int y = 70; y < 100; y++) dark.setPixel(10, y, Color.BLACK);
        ((ImageView) page.findViewById(R.id.image)).setImageBitmap(dark);
        page.findViewById(R.id.autoDetectTextFrame).performClick();
        assertFrame(panel, 0.7f, 0f, 1f, 0.3f);

        // Pointing page 3 at 40.jpg gives it an image the server does not have. The all-pages run
        // must still finish and close its dialog.
        Book.Page missing = viewer.dataBook.pageList.get(3);
        missing.url = missing.url.replace("04.jpg", "40.jpg");
        page.findViewById(R.id.runCreateLayoutForAllPages).performClick();
        AppTestSupport.waitFor("the frames of all pages", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editorExportsSendsAndReadsBackOnNextOpen() throws Exception {
        AppConfig.forceShowTranslatesButton = true;
        AppConfig.showTranslaterEditor = true;
        ViewDiafilmActivity viewer = openViewer("1003");
        chooseTranslate(viewer, 1);
        View page = page(viewer, 0);
        ((EditText) page.findViewById(R.id.translateEditText)).setText("Swans");
        page.findViewById(R.id.exportTranslateText).performClick();
        // Export starts a chooser, and the ACTION_SEND intent inside it carries the exported text
        // file as EXTRA_STREAM.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File textFile = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(textFile.exists());

        setFrame(page, "0.1", "0.2", "0.3", "0.4");
        viewer.onBackPressed();
        // Saving on back sends the layout with the subject "Tranlate Layout for 1003" and closes
        // the viewer.
        answer(DialogInterface.BUTTON_POSITIVE);
        send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tranlate Layout for 1003", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(viewer.isFinishing());

        // After the reset, reopening must read back both the edited text and the frame from the
        // saved files.
        AppTestSupport.resetProcessState();
        viewer = openViewer("1003");
        chooseTranslate(viewer, 1);
        View panel = page(viewer, 0).findViewById(R.id.translatePanel);
        assertEquals("Swans", ((TextView) panel.findViewById(R.id.translateTextView)).getText().toString());
        assertFrame(panel, 0.1f, 0.2f, 0.3f, 0.4f);
    }

    /**
     * Path of a book's original-transcription JSON in the shared folders.
     */
    static File original(String bookID) {
        return new File(OneBookDataParser.fileNameForOriginalTextInSharedFolders(RuntimeEnvironment.getApplication(), bookID));
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void writeOriginal(String bookID, String json) throws Exception {
        write(original(bookID), json);
    }

    static TranslatesInfo.Translate readOriginal(String bookID) throws Exception {
        return new Gson().fromJson(new String(Files.readAllBytes(original(bookID).toPath()), StandardCharsets.UTF_8), TranslatesInfo.Translate.class);
    }

    @Test
    public void universalLayoutShowsTheOriginalsTextItemsAtTheirRects() throws Exception {
        AppConfig.forceShowTranslatesButton = false;
        AppConfig.enableTranslatesInRelease = true;
        AppConfig.useUniversalTranslatesLayout = true;
        // Rects are in pixels of a 400×300 parent. The first item (40..360, 30..90) becomes left
        // 0.1, top 0.1, width 0.8 and height 0.2. The third (100..300, 240..285) becomes left
        // 0.25, top 0.8, width 0.5 and height 0.15. The item '12 ' with an empty rect gets no
        // view, so the panel has two children.
        writeOriginal("1003", "{'pages':[{'parentWidth':400,'parentHeight':300,'textItems':["
                + "{'text':'ГУСИ-ЛЕБЕДИ','rect':{'left':40,'top':30,'right':360,'bottom':90}},{'text':'12 ','rect':{}},"
                + "{'text':'Сказка','rect':{'left':100,'top':240,'right':300,'bottom':285}}]}],'info':{'translateKind':'original'}}");
        ViewDiafilmActivity viewer = openViewer("1003");
        // The original appears as item 2, labelled by its translateKind.
        assertEquals("original", chooseTranslate(viewer, 2).getAdapter().getItem(2));
        ViewGroup panel = page(viewer, 0).findViewById(R.id.translatePanel);
        assertEquals(2, panel.getChildCount());
        assertEquals("ГУСИ-ЛЕБЕДИ", ((TextView) panel.getChildAt(0).findViewById(R.id.translateTextView)).getText().toString());
        assertFrame(panel.getChildAt(0), 0.1f, 0.1f, 0.8f, 0.2f);
        assertEquals("Сказка", ((TextView) panel.getChildAt(1).findViewById(R.id.translateTextView)).getText().toString());
        assertFrame(panel.getChildAt(1), 0.8f, 0.25f, 0.5f, 0.15f);
    }

    /**
     * Polls until every listed book's original file parses and passes the predicate. A file that
     * is missing, does not parse, or reads as null counts as not done.
     */
    static void waitForOriginals(String what, final Predicate<TranslatesInfo.Translate> done, String... books) throws Exception {
        AppTestSupport.waitFor(what, () -> {
            for (String id : books) {
                try {
                    TranslatesInfo.Translate t = readOriginal(id);
                    if (t == null || !done.test(t)) return false;
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void transcriptionWritesOriginalsWithEveryPageFailedByOcr() throws Exception {
        BookListActivityTabled list = AppTestSupport.startBookList();
        // Transcribes every book in the catalogue. The test expects each page to end up in
        // failsRecognizePage: pages 0 to 5 for book 1003 and 0 to 3 for book 1006, with no load
        // failures.
        TranslateProcessor.runTranscribitionForAll(list);
        List<String> books = new ArrayList<>();
        for (Book.BookInfo info : StaticMemory.getInstance(list).getBookInfoListSavedSource()) books.add(info.bookID);
        waitForOriginals("an original for every book", t -> true, books.toArray(new String[0]));
        // Waits a little after all files appear, so writes still in progress end before the files
        // are read.
        AppTestSupport.settle(300);
        TranslatesInfo.Translate t = readOriginal("1003");
        assertEquals("original", t.info.translateKind);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), t.failsRecognizePage);
        assertEquals(Arrays.asList(), t.failsLoadPage);
        assertEquals(Arrays.asList(0, 1, 2, 3), readOriginal("1006").failsRecognizePage);
    }

    @Test
    public void fixTextShowsEachFlaggedPageAndTheDecisionMovesIt() throws Exception {
        // Books 1002 and 1003 get flagged pages. After a positive first decision and a negative
        // second one, 1002 keeps only page 2 flagged with nothing to detect manually, and 1003's
        // page 1 moves to needDetectTextManualyPage.
        writeOriginal("1002", "{'failsRecognizePage':[0,2]}");
        writeOriginal("1003", "{'failsRecognizePage':[1]}");
        AppTestSupport.startBookList();
        FixTextActivity fix = Robolectric.buildActivity(FixTextActivity.class).setup().get();
        AppTestSupport.waitFor("the first flagged page", () -> fix.imageView.getDrawable() != null);
        // A new click listener together with a new image marks that the activity moved on to the
        // next flagged page.
        View.OnClickListener first = shadowOf(fix.readyToDecision).getOnClickListener();
        Drawable firstImage = fix.imageView.getDrawable();
        fix.readyToDecision.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor("the next flagged page", () -> shadowOf(fix.readyToDecision).getOnClickListener() != first
                && fix.imageView.getDrawable() != null && fix.imageView.getDrawable() != firstImage);
        fix.readyToDecision.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        waitForOriginals("the decisions saved", t -> t.failsRecognizePage.size() == 1, "1002");
        waitForOriginals("the decisions saved", t -> t.failsRecognizePage.isEmpty(), "1003");
        assertEquals(Arrays.asList(2), readOriginal("1002").failsRecognizePage);
        assertEquals(Arrays.asList(), readOriginal("1002").needDetectTextManualyPage);
        assertEquals(Arrays.asList(1), readOriginal("1003").needDetectTextManualyPage);
    }

    @Test
    public void fixTranscriptionFillsSizesAndTheCheckCountsWhatIsLeft() throws Exception {
        writeOriginal("1002", "{'failsLoadPage':[0,2]}");
        BookListActivityTabled list = AppTestSupport.startBookList();
        // This first check logs the state before runFixTranscribitionForAll runs, and the second
        // check logs it after.
        TranslateProcessor.chekTranscribitionForAll(list);
        TranslateProcessor.runFixTranscribitionForAll(list);
        waitForOriginals("the load failures fixed", t -> t.failsLoadPage.isEmpty(), "1002");
        AppTestSupport.waitFor("the fix chain to end", TranslationsTest::fixChainEnded);
        TranslatesInfo.TranslatePage page = readOriginal("1002").getPageRef(2);
        // The served page is 64×48, and these sizes are filled in for the page that had failed to
        // load.
        assertEquals(64, page.parentWidth);
        assertEquals(48, page.parentHeight);
        TranslateProcessor.chekTranscribitionForAll(list);
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CheckTranscribition")) logs.add(item.msg);
        // The logs show pages 0 and 2 of book 1002 moving from LOAD errors to OCR errors, and the
        // resolution counts changing from one partly empty book to one empty book.
        assertEquals(Arrays.asList("ERRORS(book:1002) LOAD:[0, 2]  OCR:[]", "BOOKS 1: TOTAL_ERRORS LOAD:2  OCR:0",
                "RESOLUTIONS_EMPTY 0  RESOLUTIONS_ANY_EMPTY1", "ERRORS(book:1002) LOAD:[]  OCR:[0, 2]",
                "BOOKS 1: TOTAL_ERRORS LOAD:0  OCR:2", "RESOLUTIONS_EMPTY 1  RESOLUTIONS_ANY_EMPTY0"), logs);

        // A second run with a new failure checks that the tools start over once fixChainEnded is
        // true.
        writeOriginal("1002", "{'failsLoadPage':[1]}");
        TranslateProcessor.runFixTranscribitionForAll(list);
        waitForOriginals("the second run's fix", t -> t.failsLoadPage.isEmpty(), "1002");
        AppTestSupport.waitFor("the fix chain to end", TranslationsTest::fixChainEnded);
    }

    @Test
    public void storageToolsUploadResizedPagesAndBookJsonSkippingExistingObjects() throws Exception {
        // Works on a copy of the storage folder, which is deleted at the end.
        File storage = AppTestSupport.useStorageCopy();
        // Objects that already exist for book 1001 are saved here and must stay byte for byte the
        // same, because existing objects are skipped.
        byte[] kept = Files.readAllBytes(new File(storage, "photos/1001/0").toPath());
        byte[] keptMeta = Files.readAllBytes(new File(storage, "metas/1001").toPath());
        BookListActivityTabled list = AppTestSupport.startBookList();
        int books = StaticMemory.getInstance(list).getBookInfoListSavedSource().size();
        // lastIndexOfBooks is the batch position, so it starts at 0. A run is done when the
        // position equals the book count and the dialog is closed.
        StorageProcessor.lastIndexOfBooks = 0;
        StorageProcessor.putToStorageForAll(list);
        AppTestSupport.waitFor("every book's pages", () -> StorageProcessor.lastIndexOfBooks == books && !ShadowDialog.getLatestDialog().isShowing());
        StorageProcessor.lastIndexOfBooks = 0;
        StorageProcessor.putToStorageOnlyMettaAndIcon(list);
        AppTestSupport.waitFor("every book's JSON", () -> StorageProcessor.lastIndexOfBooks == books && !ShadowDialog.getLatestDialog().isShowing());

        assertArrayEquals(kept, Files.readAllBytes(new File(storage, "photos/1001/0").toPath()));
        assertArrayEquals(keptMeta, Files.readAllBytes(new File(storage, "metas/1001").toPath()));
        for (int i = 0; i < 6; i++) {
            Bitmap page = BitmapFactory.decodeFile(new File(storage, "photos/1003/" + i).getPath());
            // Each uploaded page of book 1003 is resized to 16×12.
            assertEquals(16, page.getWidth());
            assertEquals(12, page.getHeight());
        }
        // The uploaded book JSON must parse back into a Book with all six pages.
        Book book = new Gson().fromJson(new String(Files.readAllBytes(new File(storage, "metas/1003").toPath()), StandardCharsets.UTF_8), Book.class);
        assertEquals(6, book.pageList.size());
        AppTestSupport.deleteTree(storage);
    }
}
