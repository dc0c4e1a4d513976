/*
 * Exercises the book list screen under Robolectric. The tests cover tabs, search and clearing, the
 * category dialog and audience filter, and the details dialog with its links and tags. They also
 * cover favourites, history and the chosen category across a simulated restart, sharing, menu
 * items, icon sizes, the fast scroller, forced TV layouts and the once-only offline warning.
 * start() goes from splash to the list, waits until the All tab has items, then settles. restart()
 * destroys the activity and wipes the statics a new process would lack, so what survives it must
 * come from storage. tearDown undoes the static overrides that single tests set.
 */
package com.renrolor.diafilms;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.CenterLayoutManager;
import com.common.utility.CommonUtility;
import com.common.utility.Network;
import com.common.utility.PrefUtilities;
import com.renrolor.diafilms.ad.AdxActivity;
import com.renrolor.diafilms.dialogs.ChooseCategoryDialog;
import com.renrolor.diafilms.dialogs.ItemDetailsDialogDialog;
import com.renrolor.diafilms.share.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import stubs.server.ArchiveServer;

import static com.renrolor.diafilms.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Kept so restart() and offlineWarningShowsOnce can take the activity through pause, stop and
     * destroy.
     */
    ActivityController<BookListActivityTabled> controller;
    BookListActivityTabled list;
    /**
     * Started only by the test that opens books. Other tests leave it null, and tearDown skips it.
     */
    ArchiveServer server;

    @Before
    public void setUp() throws Exception {
        restartProcess();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        // forcedTvUsesTheTvLayouts can leave these statics set; they are cleared so later tests
        // use the phone layouts.
        CommonUtility.forceTV = false;
        CommonUtility.confirmedTVType = null;
        // Network keeps its once-only offline flag in a private static. It is set back to true so
        // a later test can see the warning again.
        java.lang.reflect.Field offline = Network.class.getDeclaredField("showOfflineMessage");
        offline.setAccessible(true);
        offline.set(null, true);
        Glide.tearDown();
    }

    /** Drops what a new process starts without: the statics the list screen keeps. */
    static void restartProcess() throws Exception {
        AppTestSupport.resetProcessState();
        // Besides the shared process state, the All tab's filters and the ApplicationState
        // singleton are static, so both are cleared to act like a fresh process.
        BooksItemsListFragment.All.filters = null;
        java.lang.reflect.Field state = StaticMemory.ApplicationState.class.getDeclaredField("instance");
        state.setAccessible(true);
        state.set(null, null);
    }

    void start() throws Exception {
        controller = Robolectric.buildActivity(BookListActivityTabled.class, AppTestSupport.runSplash()).setup();
        list = controller.get();
        AppTestSupport.waitFor("the All tab", () -> list.allItemsFragment.adapter.getItemCount() > 0);
        // The extra 900 ms lets posted work such as the tutorial launch and the first bindings
        // finish before any assertion.
        settle(900);
    }

    void restart() throws Exception {
        // Takes the activity through its whole lifecycle, as on a real exit, before the statics
        // are wiped.
        controller.pause().stop().destroy();
        restartProcess();
        start();
    }

    static List<String> titles(BooksItemsListFragment f) {
        List<String> r = new ArrayList<>();
        // Reads the adapter's section title at each position, so the list reflects the current
        // filter and sort.
        for (int i = 0; i < f.adapter.getItemCount(); i++) {
            r.add(f.adapter.getSectionTitle(i));
        }
        return r;
    }

    /**
     * Depth-first search for the first TextView whose text starts with the prefix. Returns null
     * when none does.
     */
    static TextView text(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Scans from the newest shown dialog backwards, because a progress dialog or other dialog may
     * have been shown after the one wanted.
     */
    static <T extends Dialog> T latest(Class<T> type) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i))) return type.cast(all.get(i));
        }
        return null;
    }

    /** The row the current tab binds for that book. */
    BookListViewAdapter.ViewHolder row(String id) {
        BooksItemsListFragment f = list.getCurrentFragment();
        // Binds a fresh holder at positions 0, 1, 2… until it carries that book. This works for
        // rows off screen, unlike shownRow.
        BookListViewAdapter.ViewHolder row = f.adapter.createViewHolder(f.recyclerView, 0);
        for (int pos = 0; row.mItem == null || !row.mItem.bookID.equals(id); pos++) {
            f.adapter.bindViewHolder(row, pos);
        }
        return row;
    }

    /** The row the current tab's list shows for that book. */
    BookListViewAdapter.ViewHolder shownRow(String id) {
        RecyclerView rv = list.getCurrentFragment().recyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            BookListViewAdapter.ViewHolder row = (BookListViewAdapter.ViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            if (row.mItem.bookID.equals(id)) return row;
        }
        throw new AssertionError("no row shown for " + id);
    }

    ItemDetailsDialogDialog details(String id) {
        row(id).itemView.performClick();
        return latest(ItemDetailsDialogDialog.class);
    }

    /**
     * Both tab switches and searches run their filtering later, so each one settles 700 ms before
     * the result is read.
     */
    void tab(int id) throws Exception {
        list.findViewById(id).performClick();
        settle(700);
    }

    void search(String s) throws Exception {
        list.tabViewSearchText.setText(s);
        settle(700);
    }

    String empty() {
        return list.getCurrentFragment().emptyMessage.getText().toString();
    }

    @Test
    public void tabsSearchAndClear() throws Exception {
        start();
        // The stub catalogue has eight books.
        assertEquals(8, titles(list.allItemsFragment).size());
        search("ска");
        // "ска" also matches books whose titles lack it, so the search reads more than titles.
        assertEquals(Arrays.asList("Сказка о рыбаке и рыбке", "Сказка о глупом мышонке", "Гуси-лебеди", "Колобок", "Лисичка со скалочкой"), titles(list.allItemsFragment));
        search("1003");
        assertEquals(Arrays.asList("Гуси-лебеди"), titles(list.allItemsFragment));
        search("zzz");
        // The empty message repeats the query in upper case.
        assertTrue(empty(), empty().startsWith("По запросу «ZZZ» ничего не найдено"));
        assertEquals(View.VISIBLE, list.clearButton.getVisibility());
        list.clearButton.performClick();
        settle(700);
        assertEquals(8, titles(list.allItemsFragment).size());
        assertEquals(View.GONE, list.clearButton.getVisibility());
        list.findViewById(R.id.tabHistory).performClick();
        // Right after the click, the history tab must show nothing, never the catalogue, even
        // before it settles.
        assertEquals("no flash of the catalogue", 0, list.historyItemsFragment.adapter.getItemCount());
        settle(700);
        assertTrue(empty(), empty().startsWith("История пуста."));
        tab(R.id.tabFavorites);
        assertTrue(empty(), empty().startsWith("В избранном ничего нет."));
    }

    @Test
    public void shortSearchIsNotAppliedAndAsksForThreeLetters() throws Exception {
        start();
        search("ск");
        // A two-letter query leaves all eight books. Pressing search instead shows a toast asking
        // for three letters.
        assertEquals(8, titles(list.allItemsFragment).size());
        list.tabViewSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Введите хотябы 3 символа", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryFromDialogAndAudienceFilter() throws Exception {
        start();
        StaticMemory memory = StaticMemory.getInstance(list);
        // The wrapped map parks the caller for half a second on the URL-based key. This keeps the
        // dialog loading while the test waits for the first tags and checks that the spinner still
        // goes away after a choice.
        memory.categoryCountMap = new HashMap<Integer, Integer>(memory.categoryCountMap) {
            @Override
            public boolean containsKey(Object key) {
                // the dialog's worker waits here, after posting its "Современные" section
                if (key.equals(BookListViewAdapter.FilterParams.CATEGORY_URL_BASED)) LockSupport.parkNanos(500_000_000L);
                return super.containsKey(key);
            }
        };
        shadowOf(list).clickMenuItem(R.id.action_categories);
        settle(300);
        ChooseCategoryDialog dialog = latest(ChooseCategoryDialog.class);
        View root = dialog.getWindow().getDecorView();
        // Tags are filled in off the main thread, so the test polls until the counted tag appears.
        AppTestSupport.waitFor("the tags", () -> text(root, "Сказки русские народные (2)") != null);
        assertTrue("the url-based tag", text(root, "Творческое объединение") != null);
        text(root, "Сказки русские народные (2)").performClick();
        settle(700);
        // After a tag is chosen, the loading spinner must be detached and not just hidden.
        assertFalse("the spinner is gone", latest(ProgressDialog.class).getWindow().getDecorView().isAttachedToWindow());
        assertEquals(Arrays.asList("Гуси-лебеди", "Колобок"), titles(list.allItemsFragment));
        assertEquals("Сказки русские народные", list.categoryLabel.getText().toString());
        assertEquals(View.VISIBLE, list.categoryLabel.getVisibility());
        list.clearButton.performClick();
        settle(700);
        assertEquals(8, titles(list.allItemsFragment).size());
        assertEquals(View.GONE, list.categoryLabel.getVisibility());

        list.categoryButton.performClick();
        settle(300);
        View newRoot = latest(ChooseCategoryDialog.class).getWindow().getDecorView();
        // "Новое(4)" counts four new books, and choosing it gives exactly those four titles, in
        // any order.
        AppTestSupport.waitFor("the new-books button", () -> text(newRoot, "Новое(4)") != null);
        text(newRoot, "Новое(4)").performClick();
        settle(700);
        assertEquals(new HashSet<>(Arrays.asList("Первый полёт человека в космос", "Как устроена Вселенная", "Лисичка со скалочкой", "Весёлый снеговик")),
                new HashSet<>(titles(list.allItemsFragment)));
        list.clearButton.performClick();
        settle(700);

        list.categoryButton.performClick();
        settle(300);
        ViewGroup targets = latest(ChooseCategoryDialog.class).findViewById(R.id.targetsContainer);
        ((CheckBox) targets.getChildAt(2)).performClick();
        settle(700);
        assertEquals(Arrays.asList("Первый полёт человека в космос", "Как устроена Вселенная"), titles(list.allItemsFragment));
        assertEquals(View.VISIBLE, list.clearButton.getVisibility());
        search("ска");
        // A search that finds nothing inside an audience filter adds a hint to change the keyword
        // or the audience.
        assertTrue(empty(), empty().contains(list.getString(R.string.try_to_change_keyword_and_auditory)));
        list.clearButton.performClick();
        settle(700);
        assertEquals(8, titles(list.allItemsFragment).size());
    }

    @Test
    public void detailsShowTextTagsAndAuthorsAndATagFilters() throws Exception {
        start();
        ItemDetailsDialogDialog dialog = details("1001");
        // The info text is the author line and the publication line joined by a newline.
        assertEquals("Пушкин А. С.\nМосква : Диафильм, 1965.- 1 дф. (5 кадров)", ((TextView) dialog.findViewById(R.id.additionalInfo)).getText().toString());
        ViewGroup links = dialog.findViewById(R.id.additionalLinksSection);
        assertEquals(View.VISIBLE, links.getVisibility());
        assertEquals("Александр Сергеевич Пушкин", ((TextView) links.getChildAt(0).findViewById(R.id.linkItemDesc)).getText().toString());
        links.getChildAt(0).performClick();
        // Tapping a link row starts an intent whose data is that link.
        assertEquals("https://example.org/pushkin", shadowOf(list).getNextStartedActivity().getDataString());
        ViewGroup tags = dialog.findViewById(R.id.tags_container);
        // Tags show their book count in parentheses. Tapping one filters the All tab and shows the
        // tag's name as the category label.
        assertEquals("Сказки писателей(2)", ((TextView) tags.getChildAt(0)).getText().toString());
        text(tags, "Стихи для детей(2)").performClick();
        settle(700);
        assertEquals(Arrays.asList("Сказка о рыбаке и рыбке", "Сказка о глупом мышонке"), titles(list.allItemsFragment));
        assertEquals("Стихи для детей", list.categoryLabel.getText().toString());
    }

    /**
     * The view button starts AdxActivity first. Setting it up starts the viewer, which is then
     * built and polled until its book is loaded.
     */
    ViewDiafilmActivity view(String id) throws Exception {
        details(id).findViewById(R.id.goViewButton).performClick();
        Robolectric.buildActivity(AdxActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        ViewDiafilmActivity viewer = Robolectric.buildActivity(ViewDiafilmActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        AppTestSupport.waitFor("the book", () -> viewer.dataBook != null);
        return viewer;
    }

    @Test
    public void favouritesHistoryAndListStateOutliveARestart() throws Exception {
        server = AppTestSupport.startArchive();
        start();
        // The tutorial book opens on the very first start.
        assertEquals(StaticMemory.BookIDTutor, shadowOf(list).getNextStartedActivity().getStringExtra(ViewDiafilmActivity.ARG_BOOK_ID));
        // Makes 1002, 1001 and 1003 favourites through the row, the details dialog and the viewer
        // in turn. Viewing 1001 and then 1003 fills the history.
        row("1002").mFavoritesButtonOFF.performClick();
        details("1001").findViewById(R.id.favoritesButtonOff).performClick();
        settle(100);
        // A favourite set in the details dialog must also show on the row the list displays.
        assertEquals("the list's row shows the star", View.VISIBLE, shownRow("1001").mFavoritesButtonON.getVisibility());
        view("1001").finish();
        view("1003").findViewById(R.id.favoritesButtonOff).performClick();
        // Chooses category 3, whose two books and label must come back after the restart.
        list.setCurrentCategory(3);
        settle(700);

        restart();
        // The tutorial is not started again after the restart.
        assertNull("the tutorial opens only once", shadowOf(list).getNextStartedActivity());
        assertEquals(Arrays.asList("Гуси-лебеди", "Колобок"), titles(list.allItemsFragment));
        assertEquals("Сказки русские народные", list.categoryLabel.getText().toString());
        tab(R.id.tabFavorites);
        assertEquals(Arrays.asList("Сказка о рыбаке и рыбке", "Сказка о глупом мышонке", "Гуси-лебеди"), titles(list.favoritesItemsFragment));
        tab(R.id.tabHistory);
        // History lists the last book viewed first.
        assertEquals(Arrays.asList("Гуси-лебеди", "Сказка о рыбаке и рыбке"), titles(list.historyItemsFragment));
    }

    @Test
    public void shareFromARowAndFromTheShareScreen() throws Exception {
        // Before any catalogue is loaded, the share button starts nothing.
        ShareActivity early = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra(ViewDiafilmActivity.ARG_BOOK_ID, "1004")).setup().get();
        early.findViewById(R.id.share).performClick();
        assertNull("no catalogue is held yet", shadowOf(early).getNextStartedActivity());
        start();
        row("1002").mShareButton.performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text carries the title in quotes and a link built from the book id.
        assertEquals("Диафильм «Сказка о глупом мышонке»: http://com.renrolor.diafilms/1002",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra(ViewDiafilmActivity.ARG_BOOK_ID, "1004")).setup().get();
        share.findViewById(R.id.share).performClick();
        chooser = shadowOf(share).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("«Колобок»: http://com.renrolor.diafilms/1004"));
    }

    @Test
    public void menuIconSizesAndFastScroller() throws Exception {
        start();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.action_promo);
        assertEquals(PromoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.action_small_icons);
        // Small icons lay a row's content out horizontally, and big icons vertically.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row("1001").mContent).getOrientation());
        shadowOf(list).clickMenuItem(R.id.action_big_icons);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row("1001").mContent).getOrientation());

        View scroller = list.allItemsFragment.fastScroller;
        // A touch at the bottom of the scroller's right edge jumps to the end and shows the last
        // title in its bubble.
        float x = scroller.getWidth() - 1;
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, scroller.getHeight(), 0));
        assertTrue(text(scroller, "Весёлый снеговик").isShown());

        // Re-runs the search sorted by name. The assertion holds only if the row's item is the
        // same object the adapter's section titles read.
        list.allItemsFragment.currentSortMode = BookListViewAdapter.FilterParams.Sort.sort_name_up;
        list.allItemsFragment.performSearch(null);
        row("1001").mItem.title = "Я";
        assertTrue(titles(list.allItemsFragment).contains("Я"));
    }

    @Test
    public void forcedTvUsesTheTvLayouts() throws Exception {
        // The stored preference forces the TV interface. tearDown clears the statics this sets.
        PrefUtilities.setForceAndroidTVInterface(RuntimeEnvironment.getApplication(), true);
        start();
        LinearLayoutManager manager = (LinearLayoutManager) list.allItemsFragment.recyclerView.getLayoutManager();
        assertTrue(manager instanceof CenterLayoutManager);
        assertEquals(LinearLayoutManager.HORIZONTAL, manager.getOrientation());
        BookListViewAdapter.ViewHolder row = row("1001");
        // TV cards are 220 dp wide in a horizontal CenterLayoutManager list.
        assertEquals(CommonUtility.convertDpToPixels(220, list), row.itemView.getLayoutParams().width);
        // DPAD_UP from a card moves focus to the search field.
        row.mImageView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(list.tabViewSearchText.isFocused());
        ItemDetailsDialogDialog dialog = details("1001");
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // On TV, the details dialog's content is laid out horizontally.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) content).getOrientation());
    }

    @Test
    public void offlineWarningShowsOnce() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline, so start() shows the warning dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(list.getString(R.string.internet_warning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The second start happens in the same process without resetting the offline flag, so no
        // warning may appear.
        ShadowDialog.reset();
        controller.pause().stop().destroy();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
