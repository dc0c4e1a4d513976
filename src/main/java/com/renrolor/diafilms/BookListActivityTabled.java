/*
 * Builds the main catalogue screen around a three-page pager of list fragments that share one
 * search field, one category label and button, and one clear button. onTabChanged keeps the tab
 * buttons and the pager in step; it rebinds the shared views to the fragment now showing and
 * refreshes the clear button. Each fragment's state is restored from StaticMemory.ApplicationState
 * in a runnable posted after setup, and written back in onPause. The screen also starts the
 * background shelter downloader when it is idle and refreshes the visible list as items finish.
 * Choosing a book opens the viewer directly or through a details dialog, as AppConfig decides.
 */
package com.renrolor.diafilms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.utility.Network;
import com.common.utility.PrefUtilities;
import com.common.utility.ViaAdActivityRunner;
import com.common.view.CustomViewPager;
import com.common.view.TextEditChangeListenerExt;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.BookShelter;
import com.renrolor.diafilms.dialogs.ChooseCategoryDialog;
import com.renrolor.diafilms.dialogs.ItemDetailsDialogDialog;
import com.renrolor.diafilms.share.ShareActivity;

/**
 * Main screen: the catalogue in three tabs (all, history, favorites) sharing one search field.
 */
public class BookListActivityTabled extends AppCompatActivity implements BooksItemsListFragment.OnListFragmentInteractionListener {
    /**
     * Created eagerly so the fields are never null, then replaced in instantiateItem by the
     * instances the fragment manager actually hosts.
     */
    public BooksItemsListFragment allItemsFragment = new BooksItemsListFragment.All();
    public BooksItemsListFragment historyItemsFragment = new BooksItemsListFragment.History();
    public BooksItemsListFragment favoritesItemsFragment = new BooksItemsListFragment.Favorites();
    public TextEditChangeListenerExt tabViewSearchText;
    TextView categoryLabel;
    ImageButton categoryButton;
    ImageButton clearButton;
    CustomViewPager pager;
    Button[] tabButtons;

    /**
     * Posts the refresh to the UI thread, where adapter changes must run, and refreshes only the
     * tab on screen.
     */
    BookShelter.BookShelterItemDownloadListener shelterListener = new BookShelter.BookShelterItemDownloadListener() {
        @Override
        public void onBookShelterItemDownloaded() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCurrentFragment().adapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list_tabled);
        tabViewSearchText = findViewById(R.id.searchText);
        categoryLabel = findViewById(R.id.currentCategory);
        categoryButton = findViewById(R.id.currentCategoryButton);
        clearButton = findViewById(R.id.clearButton);
        pager = findViewById(R.id.pager);
        tabButtons = new Button[]{findViewById(R.id.tabAll), findViewById(R.id.tabHistory), findViewById(R.id.tabFavorites)};

        for (int i = 0; i < tabButtons.length; i++) {
            // A final copy made on each pass, so each button's listener keeps its own index
            // instead of the loop variable.
            final int tab = i;
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(tab);
                }
            });
        }
        // A limit of 2 around any of the three pages keeps all of them alive, so switching tabs
        // never destroys a fragment whose state or shared views were already set.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Called only for positions the fragment manager has no fragment for yet; the
                // mapping of 0 to all, 1 to history and 2 to favorites must match tabButtons and
                // getCurrentFragment.
                return position == 0 ? allItemsFragment : position == 1 ? historyItemsFragment : favoritesItemsFragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After recreation the manager hands back its restored fragment rather than the
                // one from getItem, so the field is pointed at it and later calls reach the
                // visible list.
                BooksItemsListFragment fragment = (BooksItemsListFragment) super.instantiateItem(container, position);
                if (position == 0) {
                    allItemsFragment = fragment;
                } else if (position == 1) {
                    historyItemsFragment = fragment;
                } else {
                    favoritesItemsFragment = fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabChanged();
            }
        });

        View.OnClickListener chooseCategory = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseCategoryDialog.showChooseCategoryDialog(BookListActivityTabled.this);
            }
        };
        categoryButton.setOnClickListener(chooseCategory);
        categoryLabel.setOnClickListener(chooseCategory);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentFragment().clearFilter();
                updateClearButton();
            }
        });

        // The panel, bar and status text are handed to BookShelter before the director may be
        // started below.
        BookShelter.setGuiForShelterDirector(findViewById(R.id.shelterPanel),
                (ProgressBar) findViewById(R.id.shelterProgress), (TextView) findViewById(R.id.shelterStatus));
        if (!BookShelter.isShelterDirectorRunned()) {
            BookShelter.runThreadShelterDirector(getApplicationContext(), shelterListener);
        }

        // Posted so the restore runs after onCreate returns and the pager has set up its pages.
        pager.post(new Runnable() {
            @Override
            public void run() {
                StaticMemory.ApplicationState state = StaticMemory.ApplicationState.getInstance(BookListActivityTabled.this);
                allItemsFragment.setState(state.allItemsFragment);
                historyItemsFragment.setState(state.historyItemsFragment);
                favoritesItemsFragment.setState(state.favoritesItemsFragment);
                for (BooksItemsListFragment fragment : new BooksItemsListFragment[]{allItemsFragment, historyItemsFragment, favoritesItemsFragment}) {
                    // The current fragment is skipped here and bound last by onTabChanged, so it
                    // is the final one to receive the shared views.
                    if (fragment != getCurrentFragment()) {
                        fragment.applySearchTextView(tabViewSearchText, categoryLabel, categoryButton);
                    }
                }
                onTabChanged();
            }
        });

        Network.checkNetwork(this);

        // The flag is stored before the tutorial opens, so the tutorial appears only on the first
        // launch, even if opening it fails.
        if (!PrefUtilities.hadTutorOpened(this)) {
            PrefUtilities.setHadTutorOpened(this);
            startViewBook(StaticMemory.createTutorBookInfo(this));
        }
    }

    void onTabChanged() {
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setSelected(i == pager.getCurrentItem());
        }
        // Rebinds the shared search field and category views to the fragment now showing, then
        // lets that fragment refresh and recomputes the clear button for its filters.
        getCurrentFragment().applySearchTextView(tabViewSearchText, categoryLabel, categoryButton);
        getCurrentFragment().updateByChangedTab();
        updateClearButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Copies each tab's current state into the shared ApplicationState and saves it; this is
        // the same object the posted runnable in onCreate reads back.
        StaticMemory.ApplicationState state = StaticMemory.ApplicationState.getInstance(this);
        state.allItemsFragment = allItemsFragment.getState();
        state.historyItemsFragment = historyItemsFragment.getState();
        state.favoritesItemsFragment = favoritesItemsFragment.getState();
        StaticMemory.ApplicationState.save(this);
    }

    public BooksItemsListFragment getCurrentFragment() {
        int position = pager.getCurrentItem();
        // Any position other than 0 or 1 falls through to favorites.
        return position == 0 ? allItemsFragment : position == 1 ? historyItemsFragment : favoritesItemsFragment;
    }

    public void setCurrentCategory(Integer categoryId) {
        getCurrentFragment().setCurrentCategory(categoryId);
        updateClearButton();
    }

    public void updateClearButton() {
        BooksItemsListFragment fragment = getCurrentFragment();
        // The button is visible when any filter is active: typed text, a chosen category or a
        // non-empty filter list. Empty text, no category and null filters hide it.
        boolean filtered = tabViewSearchText.getText().length() > 0 || !fragment.categorySet.isEmpty()
                || (fragment.getFilters() != null && !fragment.getFilters().isEmpty());
        clearButton.setVisibility(filtered ? View.VISIBLE : View.GONE);
    }

    /**
     * The parser keeps the category row of the description as a line starting with "--".
     */
    public String infoWithOutCategories(String text) {
        // For "Title", "  -- Cats", "Text" only the middle line is dropped, leaving "Title\nText".
        // Leading spaces before -- still count, and the final trim removes the last newline.
        StringBuilder result = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.trim().startsWith("--")) {
                result.append(line).append("\n");
            }
        }
        return result.toString().trim();
    }

    public void startViewBook(Book.BookInfo info) {
        // The viewer class follows AppConfig.isDiafimViewMode, but the book ID always travels
        // under ViewDiafilmActivity.ARG_BOOK_ID, and the launch goes through ViaAdActivityRunner.
        Intent intent = new Intent(this, AppConfig.isDiafimViewMode ? ViewDiafilmActivity.class : ViewBookActivity.class);
        intent.putExtra(ViewDiafilmActivity.ARG_BOOK_ID, info.bookID);
        ViaAdActivityRunner.runViewDiafilmActivityViaAD(this, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book_list, menu);
        menu.findItem(R.id.action_promo).setVisible(AppConfig.showPromoInMainMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_categories) {
            ChooseCategoryDialog.showChooseCategoryDialog(this);
        } else if (id == R.id.action_big_icons) {
            getCurrentFragment().onSelectBigIcons();
        } else if (id == R.id.action_small_icons) {
            getCurrentFragment().onSelectSmallIcons();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_promo) {
            startActivity(new Intent(this, PromoActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onListFragmentInteraction(Book.BookInfo item) {
        if (AppConfig.showItemDetailsBeforeShow) {
            new ItemDetailsDialogDialog(this, item).show();
        } else {
            startViewBook(item);
        }
    }

    @Override
    public void onListFragmentFavoritesClicked(Book.BookInfo item, boolean is_up) {
        // A favorite toggle changes which books belong to the favorites tab, so its filter is run
        // again; this step is skipped while that tab's adapter is null.
        if (favoritesItemsFragment.adapter != null) {
            favoritesItemsFragment.adapter.reUpdateFilter();
            favoritesItemsFragment.adapter.notifyDataSetChanged();
        }
        // The visible tab is redrawn too, so the toggled item updates in the list on screen.
        if (getCurrentFragment().adapter != null) {
            getCurrentFragment().adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListFragmentDownloadClicked(Book.BookInfo item) {
        // The click only makes sure the downloader thread is running; it is started with the same
        // listener as in onCreate.
        if (!BookShelter.isShelterDirectorRunned()) {
            BookShelter.runThreadShelterDirector(getApplicationContext(), shelterListener);
        }
    }

    @Override
    public void onListFragmentLooseFocusUp() {
        // When the list reports focus leaving its top, focus goes to the shared search field.
        tabViewSearchText.requestFocus();
    }

    @Override
    public void onListFragmentShareClicked(Book.BookInfo item) {
        ShareActivity.simpleShareLink(this, item);
    }
}
