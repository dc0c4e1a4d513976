/*
 * Builds a full-screen category picker over BookListActivityTabled with two tabs: category tags
 * grouped into collapsible sections, and age-target checkboxes that set filters on the activity's
 * current fragment. onCreate inflates the layout and builds the checkboxes and the "new" tag on
 * the main thread. After a short delay, runLongUpdateUI builds the sections on a worker thread,
 * which posts each addView to the main looper. Tags and sections from addUrlBasedContentButton and
 * addCategoryList are also stored in viewMapForFiltering under lowercase text keys, and a
 * debounced search shows or hides them by substring match. Picking a tag calls setCurrentCategory
 * on the activity and dismisses the dialog.
 */
package com.renrolor.diafilms.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.common.utility.CommonUtility;
import com.common.view.TextEditChangeListenerExt;
import com.renrolor.diafilms.AppConfig;
import com.renrolor.diafilms.BookListActivityTabled;
import com.renrolor.diafilms.BookListViewAdapter;
import com.renrolor.diafilms.R;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.data.UserDataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apmem.tools.layouts.FlowLayout;

public class ChooseCategoryDialog extends Dialog {

    public ChooseCategoryDialog(BookListActivityTabled context) {
        super(context);
        this.context = context;
    }

    /**
     * The owning activity, used for resources, category selection and access to the current
     * fragment's filters.
     */
    public BookListActivityTabled context;

    /**
     * Entry point: creates the dialog, sets the fade animation and a transparent background, then
     * shows it stretched to the full window.
     */
    public static void showChooseCategoryDialog(BookListActivityTabled context){
        ChooseCategoryDialog dialog=new ChooseCategoryDialog(context);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFade;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        // Width and height go to MATCH_PARENT on a copy of the current attributes, so the
        // animation set above is kept when the copy is written back after show().
        dialog.getWindow().setAttributes(lp);
    }
    /**
     * Called straight from onCreate on the main thread, so the view is added directly. The label
     * puts the count right after the name with no space, e.g. 12 new items gives "name(12)". This
     * tag is not put in viewMapForFiltering, so searching never hides it.
     */
    protected void addNewContentButton(ViewGroup catalogLayout){
        final String text = context.getResources().getString(R.string.new_category);;
        final TextView tv = (TextView) View.inflate(context, R.layout.layout_tag_item_special, null);

        Integer newCount = StaticMemory.getInstance(context).getLastUpdateCatalogNewCount();
        final Integer categoryID = BookListViewAdapter.FilterParams.CATEGORY_ONLY_NEW;
        String newContentStr = text + "(" + newCount + ")";
        tv.setText(newContentStr);

        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Toast.makeText(context, "Показываю добавленные в последнем обновлении", Toast.LENGTH_LONG).show();
                context.setCurrentCategory(categoryID);
                ChooseCategoryDialog.this.dismiss();

            }
        });
        catalogLayout.addView(tv);

    }

    /**
     * Runs on the worker thread inside longUpdateUI and fills the single tag of the URL-based
     * section; it does nothing when AppConfig.additionalJsonUrl is null. Clicking selects
     * CATEGORY_URL_BASED and closes the dialog.
     */
    protected void addUrlBasedContentButton(final ViewGroup catalogLayout, final TextView caption, final View contentSection){
        if(AppConfig.additionalJsonUrl == null){
            return;
        }

        final TextView tv = (TextView) View.inflate(context, R.layout.layout_tag_item, null);

        final Integer categoryID = BookListViewAdapter.FilterParams.CATEGORY_URL_BASED;
        final String displayName = StaticMemory.getInstance(context).getCategoryName(categoryID);
        Integer categoryCount = StaticMemory.getInstance(context).getCategoryCount(categoryID);
        String newContentStr = displayName + " (" + categoryCount + ")";
        SpannableString content = new SpannableString(newContentStr);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, "Показываю контент от Т.О. \"Новый диафильм\"", Toast.LENGTH_LONG).show();

                context.setCurrentCategory(categoryID);
                ChooseCategoryDialog.this.dismiss();

            }
        });
        // Posted to the main looper like the tags in addCategoryList, since the section may already
        // be attached.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                catalogLayout.addView(tv);
            }
        });
        // DPAD_DOWN on the section caption moves focus to this tag, and DPAD_UP on the tag moves
        // it back, so a remote can step between them.
        caption.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN){
                    tv.requestFocus();
                    return true;
                }
                return false;
            }
        });
        tv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                    caption.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // The section is stored under a key that contains the lowercase display name, so a search
        // for that name keeps the section visible along with its tag.
        viewMapForFiltering.put(displayName.toLowerCase() + "asdfsd", contentSection);
        viewMapForFiltering.put(displayName.toLowerCase(), tv);
    }
    /**
     * Inflates one section and returns its FlowLayout for the caller to fill with tags. The
     * caption and the section root come back through the one-element arrays captionOut and
     * contentSectionOut.
     */
    protected FlowLayout addCategorySection(String sectionName, final ViewGroup containerCategoryItemsList,
                                              int itemCount, TextView[] captionOut, View[] contentSectionOut){
        final LinearLayout categorySection = (LinearLayout) View.inflate(context, R.layout.layout_category_section, null);
        contentSectionOut[0] = categorySection;

        final FlowLayout containerFlow = categorySection.findViewById(R.id.containerFlow);
        final TextView categoryName = categorySection.findViewById(R.id.categoryName);
        final TextView categoryNameColapsed = categorySection.findViewById(R.id.categoryNameColapsed);



        String text = "";
        text += sectionName;
        String nCount = "(" + itemCount + ")";
        // The count is dropped when itemCount is 1: "Name" with 1 stays "Name", with 5 it becomes
        // "Name(5)". The URL-based section passes 1, so it shows the bare name.
        if(text.isEmpty()){
            nCount = itemCount == 1? "":nCount;
        }else{
            nCount = itemCount == 1? "":nCount;
        }
        categoryName.setText(text + nCount);
        categoryNameColapsed.setText(text + nCount);

        captionOut[0] = categoryName;
        // A section with an empty name has no caption and its tags stay visible. A named section
        // starts collapsed, showing only the collapsed caption. Clicking either caption toggles
        // between the two states, and on TV focus moves to the caption that is now shown.
        if(sectionName.isEmpty()){
            categoryName.setVisibility(View.GONE);
            categoryNameColapsed.setVisibility(View.GONE);
        }else{
            categoryName.setVisibility(View.GONE);
            containerFlow.setVisibility(View.GONE);
            categoryNameColapsed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    containerFlow.setVisibility(View.VISIBLE);
                    categoryName.setVisibility(View.VISIBLE);
                    if(CommonUtility.isDirectToTV(context)){
                        categoryName.requestFocus();
                    }
                    categoryNameColapsed.setVisibility(View.GONE);
                }
            });
            categoryName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    containerFlow.setVisibility(View.GONE);
                    categoryName.setVisibility(View.GONE);
                    categoryNameColapsed.setVisibility(View.VISIBLE);
                    if(CommonUtility.isDirectToTV(context)){
                        categoryNameColapsed.requestFocus();
                    }
                }
            });
        }
        // The section is attached through the main looper. Tags added later by the caller are
        // posted after this, so the looper's FIFO order attaches the section first.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                containerCategoryItemsList.addView(categorySection);
            }
        };
        mainHandler.post(myRunnable);
        // Returned before the section is attached, so callers must also add to it through the main
        // looper.
        return containerFlow;
    }

    protected void addEmptyFrame(ViewGroup catalogLayout){

        final TextView space = (TextView) View.inflate(context, R.layout.layout_empty_frame, null);
        catalogLayout.addView(space);
    }

    protected void addCaptionFrame(ViewGroup catalogLayout, String text){
        final TextView catalogCaption = (TextView) View.inflate(context, R.layout.layout_frame_with_caption, null);
        // The caption text is padded with spaces on both sides.
        catalogCaption.setText("   "+text+"    ");
        catalogLayout.addView(catalogCaption);
    }

    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }


    TextEditChangeListenerExt searchEditText;
    LinearLayout targetsContainer;
    /**
     * Maps a lowercase search key to the tag or section it controls. It is filled from the worker
     * thread in longUpdateUI and iterated on the main thread in performSearch. Keys are unique, so
     * a repeated name keeps only the latest view.
     */
    ConcurrentHashMap<String, View> viewMapForFiltering = new ConcurrentHashMap<>();
    /**
     * The position of a checkbox in this list is the integer stored in the fragment's filter set.
     */
    List<CheckBox> targetsCheckBoxes = new ArrayList<>();
    CheckBox checkBoxTargetAll;

    /**
     * Listener shared by every target checkbox and the "all" box. It unhooks all listeners first,
     * so its own setChecked calls don't re-enter it, and rehooks them at the end.
     */
    CompoundButton.OnCheckedChangeListener targetCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            connectCheckboxListeners(false);
            // Checking "all" clears each target and makes "all" unclickable, so it can only be
            // unset by checking a target; a null filter means no filtering.
            if(compoundButton == checkBoxTargetAll && b == true){
                for (CheckBox checkBox : targetsCheckBoxes){
                    checkBox.setChecked(false);
                }
                checkBoxTargetAll.setClickable(false);
                context.getCurrentFragment().setFilters(null);
            }else {
                checkBoxTargetAll.setChecked(false);
                checkBoxTargetAll.setClickable(true);
                // "all" was just unchecked, so this returns the indices of the checked targets.
                // E.g. the 2nd and 3rd checked gives {1, 2}. If none are checked, "all" is checked
                // again and the filter is cleared.
                Set<Integer> targetFilter = getFilterTargets();
                if(targetFilter == null || targetFilter.size() == 0){
                    checkBoxTargetAll.setChecked(true);
                }

                if(targetFilter.isEmpty()){
                    context.getCurrentFragment().setFilters(null);
                }else {
                    context.getCurrentFragment().setFilters(targetFilter);
                }
            }
            // The fragment reloads its content once the new filter is set, in both branches.
            context.getCurrentFragment().updateContentByFilter();
            connectCheckboxListeners(true);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_category_dialog);

        // Each text change restarts the debounced search timer.
        searchEditText = findViewById(R.id.search_text);
        searchEditText.addTextChangedListener(searchTextWatcher);

        TabHost mTabHost = (TabHost)findViewById(R.id.tab_host);
        mTabHost.setup();

        TabHost.TabSpec spec1 = mTabHost.newTabSpec("Tab One");
        spec1.setContent(R.id.tab_one_container);
        spec1.setIndicator(createTabView(context, context.getString(R.string.categoryTab)));

        mTabHost.addTab(spec1);


        TabHost.TabSpec spec2 = mTabHost.newTabSpec("Tab Two");
        spec2.setContent(R.id.tab_two_container);
        spec2.setIndicator(createTabView(context, context.getString(R.string.ageTab)));

        mTabHost.addTab(spec2);

        targetsContainer = findViewById(R.id.targetsContainer);
        Button okButt = findViewById(R.id.okButton);
        okButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseCategoryDialog.this.dismiss();
            }
        });

        checkBoxTargetAll = findViewById(R.id.allTargetsCheckBox);
        checkBoxTargetAll.setOnCheckedChangeListener(targetCheckboxListener);
        // Starts unclickable; setSavedFilterTargets may check it to match the fragment's saved
        // filters.
        checkBoxTargetAll.setClickable(false);
        // Needs targetsContainer and checkBoxTargetAll found above, since it clears the container
        // and attaches listeners to the "all" box.
        createTargetsCheckBoxes();
        addNewContentButton((ViewGroup) findViewById(R.id.categoryContainer));



        Runnable run = new Runnable() {
            @Override
            public void run() {
                runLongUpdateUI();
            }
        };
        // The category build starts 100 ms later on this thread's looper, after onCreate returns.
        new Handler().postDelayed(run, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * The category build runs off the main thread. Any Throwable is printed, and the spinner is
     * dismissed on the main looper in every case.
     */
    void runLongUpdateUI(){
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle("");
        dialog.setMessage("Сбор информации о категориях");
        dialog.show();
        // The spinner can't be dismissed by tapping outside; only the worker's posted dismiss
        // closes it.
        dialog.setCanceledOnTouchOutside(false);
        Thread long_operation = new Thread(new Runnable() {

            public void run() {
                try{

                    longUpdateUI();
                }catch (Throwable e){
                    e.printStackTrace();
                }

                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                };
                mainHandler.post(myRunnable);
            }
        });

        long_operation.start();
    }
    /**
     * Runs on the worker thread. The URL-based section comes first; a Throwable while building it
     * is swallowed, so the parent categories are still built. A parent with a null or empty child
     * list gets no section.
     */
    void longUpdateUI(){
        UserDataManager userDataManager = StaticMemory.getInstance(context).userDataManager;
        LinearLayout catalogLayout = findViewById(R.id.categoryContainer);
        TextView caption = null;
        try{
            if(AppConfig.additionalJsonUrl != null){
                TextView[] tvCaption = new TextView[1];
                View[] contentSectionOut = new View[1];
                FlowLayout categoryLayoutUrlBased = addCategorySection(context.getString(R.string.modern), catalogLayout, 1, tvCaption, contentSectionOut);
                caption = tvCaption[0];
                addUrlBasedContentButton(categoryLayoutUrlBased, caption, contentSectionOut[0]);
            }
        }catch (Throwable throwable){

        }

        ArrayList<StaticMemory.ParentCategoryStruct> parentCategories = StaticMemory.getInstance(context).getCategoriesForChooseWithParent();

        for (StaticMemory.ParentCategoryStruct item : parentCategories){
            ArrayList<Integer> categoryChildren = item.categoryList;
            if(categoryChildren == null || categoryChildren.isEmpty()){
                continue;
            }
            TextView[] tvCaption = new TextView[1];
            View[] contentSectionOut = new View[1];
            // The section count is the number of child categories, including children later
            // skipped in addCategoryList for having one item or fewer.
            FlowLayout categoryLayout = addCategorySection(item.displayName, catalogLayout, categoryChildren.size(), tvCaption, contentSectionOut);
            caption = tvCaption[0];
            addCategoryList(categoryLayout, categoryChildren, item.displayName, caption, contentSectionOut[0]);
        }
    }
    /**
     * Adds one tag per child category holding more than one item, each posted to the main looper.
     * It also builds the DPAD focus links between the caption and the tags and records each tag
     * and the whole section in viewMapForFiltering.
     */
    void addCategoryList(FlowLayout categoryLayout, ArrayList<Integer> categories, String parentCategoryText, TextView caption, View contentSection){

        final ArrayList<Integer>  finCategoryList = categories;
        final FlowLayout finContainer =  categoryLayout;

        final TextView finCaption =  caption;
        boolean firstKeyListener = true;
        // the first two tags get a DPAD_UP listener back to the caption
        int upKeyListenerCount = 0;
        String allText = "";
        for (Integer categoryID : finCategoryList){
            Integer categoryCount = StaticMemory.getInstance(context).getCategoryCount(categoryID);
            String displayName = StaticMemory.getInstance(context).getCategoryName(categoryID);
            // Only the last character is removed, and only if it is a dot: "Tales." becomes
            // "Tales".
            if(displayName.endsWith(".")){
                StringBuilder stringBuilder = new StringBuilder(displayName);
                stringBuilder.replace(displayName.lastIndexOf("."), displayName.lastIndexOf(".")+1, "");
                displayName = stringBuilder.toString();
            }
            // Every child's name goes into the section's search key, even one skipped below. So a
            // search matching a hidden-count child still keeps the section visible.
            allText += displayName + " ";
            if(categoryCount <= 1){
                continue;
            }

            final TextView tv = (TextView) View.inflate(context, R.layout.layout_tag_item, null);

            final Integer resID = categoryID;

            String newContentStr = displayName + "";
            SpannableString content = new SpannableString(newContentStr + " (" + categoryCount + ")");
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tv.setText(content);


            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    context.setCurrentCategory(resID);
                    Toast.makeText(context, "Показываю все элементы из категории \"" + newContentStr + "\"", Toast.LENGTH_LONG).show();
                    ChooseCategoryDialog.this.dismiss();
                }
            });
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    finContainer.addView(tv);
                }
            };
            mainHandler.post(myRunnable);

            // Only the first tag actually added gets the caption's DPAD_DOWN link. If every child
            // is skipped, the caption gets no key listener.
            if(firstKeyListener == true){
                firstKeyListener = false;


                finCaption.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN){
                            tv.requestFocus();

                            return true;
                        }
                        return false;
                    }
                });
            }
            if(upKeyListenerCount < 2){
                upKeyListenerCount++;

                tv.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                            finCaption.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }
            viewMapForFiltering.put(displayName.toLowerCase(), tv);

        }
        // E.g. children "A." and "B" give the key "a b ". A search for "a b" keeps the section
        // shown even if the tags themselves are hidden.
        viewMapForFiltering.put(allText.toLowerCase(), contentSection);
    }
    /**
     * Passing false removes the listener from every checkbox and "all", so programmatic setChecked
     * calls don't trigger filtering.
     */
    void connectCheckboxListeners(boolean enable){


        for (CheckBox checkBox : targetsCheckBoxes){
            checkBox.setOnCheckedChangeListener(enable?targetCheckboxListener : null);
        }
        checkBoxTargetAll.setOnCheckedChangeListener(enable?targetCheckboxListener : null);

    }
    /**
     * Restores checkbox state from the fragment's filter set: null leaves every box as it is,
     * empty checks "all", and otherwise each stored index checks the box at that position.
     * Listeners are attached when this runs, so each setChecked re-applies the filters through
     * targetCheckboxListener.
     */
    void setSavedFilterTargets(){
        Set<Integer> currentFilters = context.getCurrentFragment().getFilters();
        if(currentFilters == null){
            return;
        }
        if(currentFilters == null || currentFilters.isEmpty()){
            checkBoxTargetAll.setChecked(true);
        }else{
            for (int i = 0; i < targetsCheckBoxes.size(); i++){
                if(currentFilters.contains(i)){
                    targetsCheckBoxes.get(i).setChecked(true);
                }
            }
        }

    }
    /**
     * Returns null while "all" is checked. Otherwise it returns the set of checked positions,
     * which may be empty.
     */
    Set<Integer> getFilterTargets(){
        Set<Integer> checkedTargets = new HashSet<>();
        if(checkBoxTargetAll.isChecked()){
            return null;
        }else{

            for (int i = 0; i < targetsCheckBoxes.size(); i++){
                if(targetsCheckBoxes.get(i).isChecked()){
                    checkedTargets.add(i);
                }
            }
            return checkedTargets;
        }

    }
    /**
     * Rebuilds one checkbox per entry of the targets collection in iteration order, so the indices
     * match getFilterTargets. It does nothing if that collection is null.
     */
    void createTargetsCheckBoxes(){
        if(  StaticMemory.getInstance(context.getApplicationContext()).getTagretsMap() == null){
            return;
        }

        // Clearing both the list and the container first keeps a second call from leaving
        // duplicate boxes.
        targetsCheckBoxes.clear();
        targetsContainer.removeAllViews();
        int paddingPx = CommonUtility.convertDpToPixels(10, context);
        for (String targetValue : StaticMemory.getInstance(context.getApplicationContext()).getTagretsMap() ){
            CheckBox checkBox = new CheckBox(context);
            checkBox.setButtonDrawable(R.drawable.age_checkbox_selector);
            checkBox.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            checkBox.setText(targetValue);
            // If setting the color throws, the checkbox keeps its default text color.
            try {
                checkBox.setTextColor(context.getColor(R.color.ageCheckBoxTextTile));
            }catch (Throwable e){
            }
            targetsContainer.addView(checkBox);
            targetsCheckBoxes.add(checkBox);
        }
        // Listeners must be attached before restoring saved state, so that restoring also pushes
        // the filters to the fragment.
        connectCheckboxListeners(true);
        setSavedFilterTargets();

    }



    /**
     * Debounce delay in milliseconds for the search. The handler is bound to the looper of the
     * thread that constructs the dialog.
     */
    long updateFilteringDelay = 500;
    Handler updateFilerHandler = new Handler();
    Runnable updateFilterRunable = new Runnable() {
        @Override
        public void run() {
            // Reads the field's current text when the timer fires, so only the last edit in a
            // burst is searched.
            try {
                performSearch(searchEditText.getText().toString());
            } catch (Throwable throwable) {
            }
        }
    };
    /**
     * A query shorter than 3 characters shows every registered view. A longer query shows a view
     * only if its key contains the lowercased query: "fairy" keeps a key "fairy tales" and hides
     * "animals".
     */
    private void performSearch(String text) {
        Iterator<Map.Entry<String, View>> iterator = viewMapForFiltering.entrySet().iterator();
        while(iterator.hasNext() ){
            Map.Entry<String, View> entry = iterator.next();
            if(text.length() < 3) {
                entry.getValue().setVisibility(View.VISIBLE);
            }else{
                if(entry.getKey().contains(text.toLowerCase())){
                    entry.getValue().setVisibility(View.VISIBLE);
                }else{
                    entry.getValue().setVisibility(View.GONE);
                }

            }

        }


    }

    /**
     * Cancels any pending search and schedules a new one, so typing five letters quickly runs a
     * single search 500 ms after the last one.
     */
    public void updateContentByFilter(){
        updateFilerHandler.removeCallbacks(updateFilterRunable);

        updateFilerHandler.postDelayed(updateFilterRunable, updateFilteringDelay);
    }


    TextWatcher searchTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s,
                                  int start, int before, int count){
            updateContentByFilter();

        }
    };
}
