/*
 * Shows the book catalogue in a RecyclerView and narrows it by search text, category, age filters,
 * sort order and list mode (all, favorites, history). The full list is loaded once on a background
 * AsyncTask, either parsed from assets or reused from StaticMemory, and then wrapped in a fresh
 * BookListViewAdapter. Every filter change goes through updateContentByFilter, which debounces a
 * single performSearch. performSearch builds a FilterParams from the current state, refreshes the
 * list and its empty-state message, and updates the host's clear button. The search field,
 * category label and button are handed in by the host through applySearchTextView. The host must
 * be a BookListActivityTabled that implements OnListFragmentInteractionListener.
 */
package com.renrolor.diafilms;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.CenterLayoutManager;
import com.common.utility.CommonUtility;
import com.common.utility.PrefUtilities;
import com.common.view.TextEditChangeListenerExt;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.futuremind.recyclerviewfastscroll.viewprovider.DefaultScrollerViewProvider;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.BookListDataParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class BooksItemsListFragment extends Fragment {
    /**
     * Replaced by createAdapterBySourceList: first with an empty list in onCreateView, then with
     * the loaded list when a load task finishes.
     */
    public BookListViewAdapter adapter;
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A query shorter than this reaches the filter as null, so "ab" gives no search term and "abc"
     * does. On the keyboard action, a short query shows a toast instead.
     */
    static final int minimalSearchLengh = 3;
    /**
     * Set in onCreate from the orientation: 1 in portrait, 2 otherwise. It picks grid versus list
     * and the spacing flag on the adapter.
     */
    private int mColumnCount = 1;
    ImageButton currentCategoryButton;
    TextView currentCategoryTextView;

    RecyclerView recyclerView;
    FastScroller fastScroller;
    RelativeLayout listProgress;
    View emptyView;
    TextView emptyMessage;



    /**
     * Current filtering format
     */

    BookListViewAdapter.FilterParams.Sort currentSortMode = BookListViewAdapter.FilterParams.Sort.sort_id_up ;

    /**
     * Debounce delay in milliseconds. Each updateContentByFilter call restarts it, so five
     * keystrokes 100 ms apart give one search about 500 ms after the last one.
     */
    long updateFilteringDelay = 500;

    Handler updateFilerHandler = new Handler();

    /**
     * Reads the edit field's text when it runs, not when it was posted. Any Throwable, such as a
     * missing field or activity, is swallowed so the posted callback cannot crash the main thread.
     */
    Runnable updateFilterRunable = new Runnable() {
        @Override
        public void run() {
            try {
               performSearch(searchEditText.getText().toString());
            } catch (Throwable ex){
            }
            }
    };

    void performSearch(String query)
    {
        // The search term becomes null when it is null or shorter than three characters. The
        // filter also carries the mode's kind, the subclass's age filters, the sort mode and the
        // categorySet object itself.
        adapter.setFilter(new BookListViewAdapter.FilterParams(getActivity().getApplicationContext(),getCurrentFilterKind(),query == null || query.length()<minimalSearchLengh?null:query,getFilters(),currentSortMode,categorySet));
        adapter.notifyDataSetChanged();

        // Reads the adapter's item count and current filter, so it must run after setFilter and
        // the notify above.
        updateVisibleEmptyLayout();

        // The cast assumes the host activity is a BookListActivityTabled.
        if (getActivity()!=null) {
            ((BookListActivityTabled) getActivity()).updateClearButton();
        }
    }

    /**
     * Mirrors the last text seen by the watcher. It is written into a newly attached field by
     * applySearchTextView and saved by getState.
     */
    String currentSearchText;
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Every change restarts the debounce, so only the text present when typing pauses is
            // searched.
            currentSearchText = charSequence.toString();
            updateContentByFilter();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextEditChangeListenerExt searchEditText;
    /**
     * Searching itself is driven by the text watcher. This listener only checks the length and
     * closes the keyboard.
     */
    TextView.OnEditorActionListener searchEditEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // With fewer than three characters it shows a centred long toast and consumes the
            // action, so the keyboard stays open.
            if (textView.getText().length() < minimalSearchLengh) {
                Toast toast = Toast.makeText(
                        getContext(),  "Введите хотябы 3 символа", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return  true;
            }
            if (i== EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
            }
            // Always returns true, so the editor's default action never runs after this listener.
            return true;
        }
    };


    /**
     * Uses the window token of the focused view. Does nothing when the fragment is detached or no
     * view has focus.
     */
    void hideKeyboard()
    {
        if (getActivity()==null){
            return;
        }
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Текущие выбранные категории
     */
    Set<Integer> categorySet= new HashSet<Integer>();

    /**
     * Replaces any earlier selection, so the set holds exactly this one id. The list refresh is
     * debounced, but the label and hint update at once.
     */
    public void setCurrentCategory(Integer categoryId) {
        categorySet.clear();
        categorySet.add(categoryId);
        this.updateContentByFilter();
        this.updateCategoryControls();
    }

    /**
     * Acts only while the host reports this fragment as current, so a fragment that is not current
     * leaves the shared hint and label alone.
     */
    public void updateCategoryControls() {

        try {
            if (getActivity() == null || ((BookListActivityTabled) getActivity()).getCurrentFragment() != this) {
                return;
            }

            // Without a category label, only the generic hint is set, whatever the mode or
            // category.
            if (currentCategoryTextView == null && searchEditText != null) {
                searchEditText.setHint(R.string.search_averythere);
                return;
            }
            if (currentCategoryTextView == null) {
                return;
            }
            if (searchEditText == null) {
                return;
            }

            // Only the first element of the set is looked at. The "only new" pseudo-category gets
            // the new-items label and a hint built as the search_in text plus a space plus in_new.
            if (!categorySet.isEmpty() && categorySet.iterator().next().equals(BookListViewAdapter.FilterParams.CATEGORY_ONLY_NEW)) {
                searchEditText.setHint(getResources().getString(R.string.search_in) + " " + getString(R.string.in_new));
                currentCategoryTextView.setText(getResources().getString(R.string.new_category));
                currentCategoryTextView.setVisibility(View.VISIBLE);

            } else if (categorySet.isEmpty()) {
                if (currentCategoryTextView != null) {
                    currentCategoryTextView.setVisibility(View.GONE);
                }

                // With no category, the hint depends on the mode. For MODE_FAVORITES it is
                // search_in_favorites.
                if (getActivity() != null && ((BookListActivityTabled) getActivity()).getCurrentFragment() == this) {
                    if (currentMode == Mode.MODE_All) {
                        searchEditText.setHint(R.string.search_averythere);
                    } else if (currentMode == Mode.MODE_FAVORITES) {
                        searchEditText.setHint(R.string.search_in_favorites);
                    } else if (currentMode == Mode.MODE_HISTORY) {
                        searchEditText.setHint(R.string.search_in_history);
                    }

                }
            } else {

                // Any other category shows its name from StaticMemory in the label and in the
                // hint, for example the search_in text followed by a space and that name.
                String categoriName = StaticMemory.getInstance(getContext()).getCategoryName(categorySet.iterator().next());
                currentCategoryTextView.setVisibility(View.VISIBLE);
                currentCategoryTextView.setText(categoriName);
                searchEditText.setHint(getResources().getString(R.string.search_in) + " " + categoriName);
            }
        } catch (Throwable ex){
            // Any failure here is only printed, so the controls can stay as they were.
            ex.printStackTrace();
        }

    }

    long duration = 500;
    boolean lastStateCollapsed = true;

    /**
     * Copy content of internal state list fragment widget
     * @return
     */
    public StaticMemory.ApplicationState.ListFragmentState getState()
    {
        // Captures the visible position, category set, sort value and search text, so setState can
        // restore them later.
        StaticMemory.ApplicationState.ListFragmentState fragmentState = new StaticMemory.ApplicationState.ListFragmentState();

        // GridLayoutManager extends LinearLayoutManager, so this cast also holds in grid mode.
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        // Saves the middle of the visible range. With items 10 to 16 visible it saves 13; with
        // nothing visible, both ends are -1 and it saves -1.
        fragmentState.currentItem = (layoutManager.findFirstVisibleItemPosition()+layoutManager.findLastVisibleItemPosition())/2;

        // Shares the fragment's own set object rather than a copy, so later clear or add calls on
        // categorySet are seen through the saved state.
        fragmentState.currentCategorySet = categorySet;

        fragmentState.currentSortMode = currentSortMode.getValue();

        // The search text is saved only when an edit field is attached; otherwise the state's
        // default value is kept.
        if (searchEditText!=null) {
            fragmentState.searchString = currentSearchText;
        }

        return fragmentState;
    }

    /**
     * Restores the sort, categories and search text, then refilters and scrolls to the saved item
     * after a delay.
     */
    public void setState(final StaticMemory.ApplicationState.ListFragmentState state) {

        // The delay before the controls update and the scroll is 300 ms. It becomes 800 ms when
        // categories are restored, which is later than the 500 ms debounced filter.
        int timeout = 300;

        // A null or empty set in the state keeps the current selection.
        if (!(state.currentCategorySet==null || state.currentCategorySet.isEmpty())) {
            categorySet = state.currentCategorySet;
            timeout+=500;
        }

        if (state.currentSortMode!=null){
            // The sort mode is restored through fromInteger only when the state has one.
            currentSortMode = BookListViewAdapter.FilterParams.Sort.fromInteger(state.currentSortMode);
        }

        // Assigned even when null. It updates only this field, not the widget, so the restored
        // text reaches the widget through applySearchTextView.
        currentSearchText = state.searchString;

        updateContentByFilter();


        // Posted on a new main-thread Handler. It redraws the category controls and scrolls to the
        // saved middle item.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCategoryControls();
               ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(state.currentItem);
            }
        }, timeout);

    }

    /**
     * Shows the placeholder text in the empty view at once. The real message is set by
     * updateVisibleEmptyLayout after the delayed search.
     */
    public void updateContentByFilter() {

        //emphasize that text fill be sarched (now fiil be replaced to nothig found text)
        if (emptyMessage!=null) {
            emptyMessage.setText("Поиск");
        }
        // Removes the previous request from the queue
        updateFilerHandler.removeCallbacks(updateFilterRunable);

        // Sets the handler to delay the request by updateFilteringDelay
        updateFilerHandler.postDelayed(updateFilterRunable, updateFilteringDelay);
    }

    /**
     * Setting the adapter to null and back makes the RecyclerView drop and rebind all item views.
     * The fast scroller is attached again afterwards, and the editor listeners are reinstalled.
     */
    public void updateByChangedTab() {
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);

        fastScroller.setRecyclerView(recyclerView);

        updateContentByFilter();
        updateLayoutManagerForColumn(getContext());

        activateSearchTextView();
    }

    /**
     * Only redraws with the current filter; it does not rebuild it. It also reinstalls the editor
     * listeners.
     */
    public void lightUpdateList() {
        adapter.notifyDataSetChanged();
        activateSearchTextView();
    }

    /**
     * On TV, it uses a horizontal CenterLayoutManager that caches 10 item views. Elsewhere, it
     * uses a grid only with more than one column and the big-icons preference on; for example,
     * landscape with big icons off gives a single-column list.
     */
    void updateLayoutManagerForColumn(Context context){
        if (CommonUtility.isDirectToTV(context)) {
            recyclerView.setLayoutManager(new CenterLayoutManager(recyclerView.getContext(),  LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setItemViewCacheSize(10);
        } else {
            if (mColumnCount > 1

                    && PrefUtilities.getShowBigIconsInList(getContext())) {

                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
            // The spacing flag is passed only as true in this code, so switching back to one
            // column does not turn it off.
            if (mColumnCount==2 && adapter !=null) {
                adapter.setFirstAndSecondMustBeHaveSpace(true);
            }
    }

    /**
     * Builds the adapter with mListener from onAttach. It attaches the adapter and fast scroller,
     * schedules a filter run and hides the progress spinner.
     */
    void createAdapterBySourceList(ArrayList<Book.BookInfo> list)
    {
        adapter = new BookListViewAdapter(getContext(), list, mListener);
        adapter.setRecyclerView(recyclerView);

        if (mColumnCount==2) {
            adapter.setFirstAndSecondMustBeHaveSpace(true);
        }

        recyclerView.setAdapter(adapter);
        fastScroller.setRecyclerView(recyclerView);

        updateContentByFilter();

        if (listProgress !=null) listProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Class initialization
     * @param columnCount
     * @return a new instance
     */
    public static BooksItemsListFragment newInstance(int columnCount) {
        // Stores the column count in the fragment's arguments.
        BooksItemsListFragment fragment = new BooksItemsListFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses the JSON asset only when StaticMemory holds no list yet, otherwise reuses that list;
     * the result is stored back so later fragments reuse it. Any Throwable yields null, and the
     * saved source then stays null.
     */
    private class LoadBookJSONListTask extends AsyncTask<String, Integer, List<Book.BookInfo>> {
        protected ArrayList<Book.BookInfo> doInBackground(String... assets_names) {

            try {
                ArrayList<Book.BookInfo> bookInfoArrayList = null;

                if (StaticMemory.getInstance(getContext().getApplicationContext()).getBookInfoListSavedSource() == null) {
                    bookInfoArrayList = bookListDataParser.loadJsonFromAsset(assets_names[0],assets_names[1]
                            ,new BookListDataParser.LoadXmlFromAssetListener() {
                        @Override
                        public void onProgressUpdated(Integer progress) {
                            // Progress from the parser is published, but onProgressUpdate only
                            // calls super, so only the spinner shows that loading is under way.
                            LoadBookJSONListTask.this.publishProgress(progress);
                        }
                    }
                    );
                } else {
                    bookInfoArrayList = StaticMemory.getInstance(getContext().getApplicationContext()).getBookInfoListSavedSource();
                }

                StaticMemory.getInstance(getContext().getApplicationContext()).setBookInfoListSavedSource(bookInfoArrayList);
                return bookInfoArrayList;
            } catch (Throwable ex) {
                return null;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            if (listProgress != null) {
                listProgress.setVisibility(View.VISIBLE);
            }
        }

        protected void onPostExecute(List<Book.BookInfo> items) {
            try {
                // If the fragment is detached, the result is dropped, but the list saved in
                // StaticMemory stays for the next fragment.
                if (getActivity() == null) return;
                // Uses the list saved in StaticMemory, not the items argument.
                ArrayList<Book.BookInfo> bookInfoArrayList = StaticMemory.getInstance(getContext().getApplicationContext()).getBookInfoListSavedSource();

                // Null here means the parse failed, so the user is offered a restart through
                // SplashActivity instead of an empty list.
                if (bookInfoArrayList==null){
                    CommonUtility.showRestartApplicationAlert(getActivity(), SplashActivity.class, null);
                    return;
                }
                createAdapterBySourceList(bookInfoArrayList);

            } catch (Throwable ex) {
                CommonUtility.showRestartApplicationAlert(getActivity(), SplashActivity.class, ex.getMessage());
            }
        }
    }

    /**
     * Same flow as the JSON task, but it parses the XML asset with loadXmlFromAsset.
     */
    private class LoadBookXMLListTask extends AsyncTask<String, Integer, List<Book.BookInfo>> {
        protected List<Book.BookInfo> doInBackground(String... assets_names) {

            try {
                ArrayList<Book.BookInfo> bookInfoArrayList;

                if (StaticMemory.getInstance(getContext().getApplicationContext()).getBookInfoListSavedSource() == null) {
                    bookInfoArrayList = bookListDataParser.loadXmlFromAsset(assets_names[0], assets_names[1]
                            , new BookListDataParser.LoadXmlFromAssetListener() {
                                @Override
                                public void onProgressUpdated(Integer progress) {
                                    LoadBookXMLListTask.this.publishProgress(progress);
                                }
                            }
                    );
                } else {
                    bookInfoArrayList = StaticMemory.getInstance(getContext().getApplicationContext()).getBookInfoListSavedSource();
                }

                StaticMemory.getInstance(getContext().getApplicationContext()).setBookInfoListSavedSource(bookInfoArrayList);
                return bookInfoArrayList;
            } catch (Throwable ex) {
                return null;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            if (listProgress != null) {
                listProgress.setVisibility(View.VISIBLE);
            }
        }

        protected void onPostExecute(List<Book.BookInfo> items) {
            try {
                if (getActivity() == null) return;
                ArrayList<Book.BookInfo> bookInfoArrayList = StaticMemory.getInstance(getContext().getApplicationContext()).getBookInfoListSavedSource();

                if (bookInfoArrayList==null){
                    CommonUtility.showRestartApplicationAlert(getActivity(), SplashActivity.class, null);
                    return;
                }
                createAdapterBySourceList(bookInfoArrayList);

            } catch (Throwable ex) {
                CommonUtility.showRestartApplicationAlert(getActivity(),SplashActivity.class,ex.getMessage());
            }
        }
    }


    /**
     * Created in onCreate before loadList, and used by the load tasks on their background thread.
     */
    BookListDataParser bookListDataParser;

    /**
     * AppConfig.useXMLParsing picks the parser. The second argument, "books_targets", is passed to
     * the parser along with the asset name.
     */
    public void loadList() {
        if (AppConfig.useXMLParsing)  {
            new LoadBookXMLListTask().execute("books.xml", "books_targets" );
        } else {
            new LoadBookJSONListTask().execute("books.json", "books_targets" );
        }
    }


    /**
     * Child classes
     */

    /**
     * All Book list fragment class
     */
    public static class All extends BooksItemsListFragment {
        /**
         * The mode is set in the no-argument constructor, so a fragment recreated by the system
         * keeps its mode.
         */
        public All() {
            currentMode = Mode.MODE_All;
        }
        /**
         * Static, so every All instance shares one age-filter set and it outlives fragment
         * recreation in the same process.
         */
        static Set<Integer> filters;
        @Override
        public  Set<Integer> getFilters() {
            return filters;
        }
        /**
         * Ignored until onResume has run once, so calls before the first resume leave the set
         * unchanged.
         */
        @Override
        public void setFilters(Set<Integer> filters) {if (onResumed) All.filters = filters;};
    }

    /**
     * History Book list fragment class
     */
    public static class History extends BooksItemsListFragment {
        /**
         * Same pattern as All, with its own static set for history.
         */
        public History() {
            currentMode = Mode.MODE_HISTORY;
        }
        static Set<Integer> filters;
        @Override
        public  Set<Integer> getFilters() {
            return filters;
        }
        @Override
        public void setFilters(Set<Integer> filters) {if (onResumed)History.filters = filters;};
    }

    /**
     * Favorite Book list fragment class
     */
    public static class Favorites extends BooksItemsListFragment {
        /**
         * Same pattern as All, with its own static set for favorites.
         */
        public Favorites() {
            currentMode = Mode.MODE_FAVORITES;
        }
        static Set<Integer> filters;
        @Override
        public  Set<Integer> getFilters() {
            return filters;
        }
        @Override
        public void setFilters(Set<Integer> filters) {if (onResumed) Favorites.filters = filters;};
    }

    //Current opened books list mode (all, favorites, history)
    public enum Mode
    {
        MODE_All,
        MODE_HISTORY,
        MODE_FAVORITES
    }

    /**
     * Defaults to all books; subclasses overwrite it in their constructors. It picks the filter
     * kind and the search hint.
     */
    Mode currentMode = Mode.MODE_All;

    public void setCurrentMode(Mode currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * History and favorites map to their kinds; any other mode maps to ALL.
     */
    private BookListViewAdapter.FilterParams.Kind getCurrentFilterKind(){
        if (currentMode == Mode.MODE_HISTORY) {
            return  BookListViewAdapter.FilterParams.Kind.HISTORY;
        }
        else if (currentMode == Mode.MODE_FAVORITES) {
            return  BookListViewAdapter.FilterParams.Kind.FAVORITES;
        }
        else {
            return  BookListViewAdapter.FilterParams.Kind.ALL;
        }
    }


    /**
     * Set to true in onResume. It gates the subclasses' setFilters.
     */
    boolean onResumed = false;
    /**
     * The base class has no age filters: null means unfiltered and the setter does nothing.
     */
    public Set<Integer> getFilters(){ return null; };
    public void setFilters(Set<Integer> filters){ };


    /**
     * In the base class setFilters does nothing, so this only refreshes the list and controls.
     */
    public void clearAges() {
        setFilters(null);
        updateContentByFilter();
        updateCategoryControls();
    }

    /**
     * setText fires the watcher, which already schedules a search. The extra call only restarts
     * the same debounce, so one search still runs.
     */
    public void clearSearchString() {
        searchEditText.setText("");
        updateContentByFilter();
        updateCategoryControls();
    }

    public void clearCategory() {
        categorySet.clear();
        updateContentByFilter();
        updateCategoryControls();
    }

    /**
     * Clears the search text, the categories and the age filters, then runs one debounced refresh.
     */
    public void clearFilter() {
        searchEditText.setText("");
        categorySet.clear();
        setFilters(null);
        updateContentByFilter();
        updateCategoryControls();
    }


    /**
     * View mode
     */

    public void onSelectSmallIcons() {

        // Remembers the first completely visible item before the switch; this is -1 if none is.
        // Any failure from the later scroll is ignored.
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Stores the preference first, because updateLayoutManagerForColumn reads it to pick list
        // or grid.
        PrefUtilities.setShowBigIconsInList(getContext(),false);
        updateLayoutManagerForColumn(getContext());

        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);


        fastScroller.setRecyclerView(recyclerView);
        try {
            recyclerView.smoothScrollToPosition(firstPosition);
        } catch (Throwable ex) {
        }
    }


    public void onSelectBigIcons() {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        // Same as onSelectSmallIcons, with the preference on. On TV it is also called at the end
        // of onCreateView.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        PrefUtilities.setShowBigIconsInList(getContext(),true);
        updateLayoutManagerForColumn(getContext());

        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);

        fastScroller.setRecyclerView(recyclerView);

        try {
            recyclerView.smoothScrollToPosition(firstPosition);
        } catch (Throwable ex) {
        }
    }


    /**
     * Removes every text listener first, so repeated calls never add the watcher twice. The saved
     * text is written before the watcher is added, so restoring it does not start a search.
     */
    public void applySearchTextView(TextEditChangeListenerExt searchTextView, TextView currentCategoryTextView, ImageButton currentCategoryButton) {
        this.searchEditText = searchTextView;
        this.searchEditText.clearTextChangedListeners();
        this.searchEditText.setText(currentSearchText);
        this.searchEditText.addTextChangedListener(searchTextWatcher);
        this.currentCategoryTextView = currentCategoryTextView;
        this.currentCategoryButton = currentCategoryButton;
        updateCategoryControls();
    }

    /**
     * Installs the keyboard-action check and replaces any focus listener with one that does
     * nothing.
     */
    public void activateSearchTextView() {
        searchEditText.setOnEditorActionListener(searchEditEditorActionListener);
        searchEditText.setOnFocusChangeListener( new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
            }});
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BooksItemsListFragment() {
    }


    /**
     * Runs before the view exists. It fixes the column count from the orientation and starts the
     * asynchronous list load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
           mColumnCount = 1;
        }  else {
            mColumnCount = 2;
        }

        bookListDataParser = new BookListDataParser(getContext());

        loadList();
    }

    /**
     * Joins the names of the selected age filters from the targets map with "; ", in set iteration
     * order. For example, ids 2 and 5 give "name2; name5"; a null or empty set gives "".
     */
    String getFilterTargetsString()
    {
        String result = "";
        if (getFilters() == null || getFilters().isEmpty()){
            return "";
        }
        for (Integer targetIndex : getFilters()) {
            result += result.isEmpty() ?"":"; ";

            result += StaticMemory.getInstance(getActivity().getApplicationContext()).getTagretsMap().get(targetIndex);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

       // Inflates the TV or the regular layout, then wires the list, scroll and key listeners.
       View view  ;

        if (CommonUtility.isDirectToTV(getContext())) {
            view = inflater.inflate(R.layout.book_list_fragment_tv, container, false);
        } else {
            view = inflater.inflate(R.layout.book_list_fragment, container, false);
        }


        recyclerView = view.findViewById(R.id.list);
        fastScroller = view.findViewById(R.id.fastscroll);
        listProgress = view.findViewById(R.id.listProgress);

        // instanceof is also false for null, so without a list view emptyView and emptyMessage
        // stay null.
        if (recyclerView instanceof RecyclerView) {
            updateLayoutManagerForColumn(view.getContext());

            // Starts with an empty adapter so the list can be shown; the loaded list replaces it
            // later.
            createAdapterBySourceList(new ArrayList<Book.BookInfo>()); // Вадаём пустой список, поскольку он ещё не загрузился. Мы будем считать настоящим, когда загрузка скончается
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    // Any state other than idle, such as dragging or settling, closes the
                    // keyboard.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        try {
                            hideKeyboard();
                        } catch (Throwable ex){
                        }
                    }
                }
            });

            emptyView = view.findViewById(R.id.emptyListLayout);
            emptyMessage = view.findViewById(R.id.emptyListText);
        }

        recyclerView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                long millis = System.currentTimeMillis();

                // Returns false for D-pad left and right, so those keys reach the default
                // handling.
                if (event.getKeyCode()==(KeyEvent.KEYCODE_DPAD_LEFT) || event.getKeyCode()==(KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    return false;
                }

                return millis-0  < 1000;

            }});

        //hide keyboard shortly after the view is created
        new Handler().postDelayed((new Runnable() {
        public void run() {
            // Runs 100 ms after the view is created and closes any keyboard that has opened.
            hideKeyboard();

            }
        }), 100);

        // On TV, big icons are forced, which also saves that preference.
        if (CommonUtility.isDirectToTV(getContext())) {
            onSelectBigIcons();
        }
       return view;
    }


    void updateVisibleEmptyLayout()
    {
        // When the list is empty, the message is built from the active filter.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (adapter.getFilter()==null) {
                emptyMessage.setText(getString(R.string.nothing_found));
            } else {
                String text = "";

                // Without a search term, the message depends on the kind: a nothing-found text,
                // plus a tip to change categories when age filters are set, or else a tip to add
                // favorites or history.
                if (adapter.getFilter().seachString ==null || adapter.getFilter().seachString.isEmpty()) {
                    if (adapter.getFilter().kind ==BookListViewAdapter.FilterParams.Kind.ALL){
                        text = getString(R.string.nothing_found);

                        if (adapter.getFilter().targets != null) {
                            text += "\n"+ getString(R.string.try_to_change_ca);
                        }

                    } else if (adapter.getFilter().kind ==BookListViewAdapter.FilterParams.Kind.FAVORITES) {
                        if (adapter.getFilter().targets != null) {
                            text = getString(R.string.nothing_found_in_favorites) + "\n" + getString(R.string.try_to_change_ca);
                        } else {
                            text = getString(R.string.nothing_found_in_favorites)   + getString(R.string.try_to_add_favorites);
                        }
                    } else if (adapter.getFilter().kind ==BookListViewAdapter.FilterParams.Kind.HISTORY) {

                        if (adapter.getFilter().targets != null) {
                            text = getString(R.string.nothing_found_in_history) + "\n" + getString(R.string.try_to_change_ca);
                        } else {
                            text = getString(R.string.nothing_found_in_history) + getString(R.string.try_to_add_history);
                        }
                    }
                }  else {


                    // With a search term, the kind's format string is given the term. For ALL with
                    // "abc" and filters set, the text is the formatted find_string_no_result, then
                    // try_to_change_keyword_and_auditory.
                    if (adapter.getFilter().kind ==BookListViewAdapter.FilterParams.Kind.ALL){
                        text+= String.format(getString( R.string.find_string_no_result ), adapter.getFilter().seachString );
                    } else if (adapter.getFilter().kind ==BookListViewAdapter.FilterParams.Kind.FAVORITES) {
                        text+= String.format(  getString( R.string.find_in_favorites_string_no_result ), adapter.getFilter().seachString );
                    } else if (adapter.getFilter().kind ==BookListViewAdapter.FilterParams.Kind.HISTORY) {
                        text+= String.format (  getString( R.string.find_in_history_string_no_result), adapter.getFilter().seachString);
                    }

                    if (adapter.getFilter().targets != null) {
                        text+= getString(R.string.try_to_change_keyword_and_auditory);
                        } else {
                            text+=getString(R.string.try_to_change_keyword);
                        }
                }

                // The search instructions are appended to every message built from a filter.
                text+= getString(R.string.instruction_search_part);


                emptyMessage.setText(text);
            }
        } else {
            // A list with items clears the message and hides the empty view.
            emptyMessage.setText("");
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Functions for keep state
     */

    @Override
    public void onResume() {
        super.onResume();

        // Sets the fast scroller's default view provider each time the fragment resumes.
        fastScroller.setViewProvider(new DefaultScrollerViewProvider());

        // Refilters, resorts and redraws on every resume.
        adapter.reUpdateFilter();
        adapter.updateSort();
        adapter.notifyDataSetChanged();
        // From here on, the subclasses' setFilters take effect.
        onResumed = true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves a one-element array holding the first completely visible item.
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        outState.putIntArray("ARTICLE_SCROLL_POSITION",
                new int[]{layoutManager.findFirstCompletelyVisibleItemPosition()});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the view exists, so recyclerView is set when the restore posts its scroll.
        onRestoreInstanceState(savedInstanceState);
    }

    void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState == null)
            return;

        // Restore saved scroll position
        final int position[] = savedInstanceState.getIntArray("ARTICLE_SCROLL_POSITION");
        // -1 means no item was fully visible, so nothing is restored. Otherwise it scrolls after
        // 400 ms, and any failure is ignored.
        if (position != null && position[0] != -1)
            recyclerView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        recyclerView.smoothScrollToPosition(position[0]);
                    } catch (Throwable ex) {
                    }
                }
            }, 400);
    }

    /**
     * Given to each adapter this fragment creates; null after onDetach.
     */
    private OnListFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Book.BookInfo item);
        void onListFragmentFavoritesClicked(Book.BookInfo item, boolean is_up);
        void onListFragmentDownloadClicked(Book.BookInfo item);
        void onListFragmentLooseFocusUp();
        void onListFragmentShareClicked(Book.BookInfo item);
    }
}
