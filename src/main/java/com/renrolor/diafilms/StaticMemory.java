/*
 * Keeps the app's book catalog in memory and stores it, with the category and target name lists
 * and the book IDs seen before the last catalog refresh, as Java-serialized files in private app
 * directories. One shared instance lives on DiafilmApplication and is created by getInstance. Its
 * constructor loads the cached files, then init merges extra books and translation data from a
 * bundled asset or a downloaded JSON file and counts books per category. When the cache needs a
 * refresh, load only records the previous catalog's IDs, and a later setBookInfoListSavedSource
 * stores the new catalog, saves it and repeats the merge and the count. A nested serializable
 * ApplicationState keeps the state of the book lists in its own file.
 */
package com.renrolor.diafilms;

import android.content.Context;

import com.common.utility.FileUtilities;
import com.common.utility.PrefUtilities;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.BookListDataParser;
import com.renrolor.diafilms.data.UserDataManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class StaticMemory {
    /**
     * Created in the constructor before load runs, so it is never null on an instance built
     * through that constructor.
     */
    public volatile UserDataManager userDataManager = null;
    /**
     * Set from outside this class; isPayVersion returns it unchanged.
     */
    public volatile boolean basePurchaseFeature = false;
    /**
     * Category names indexed by category number: getCategoryName reads by position, and
     * addAdditional finds the index of a name it appends, so an entry's position is its category
     * ID.
     */
    private volatile ArrayList<String> categoriesMap = null;
    private volatile ArrayList<String> tagretsMap = null;
    /**
     * Current catalog. It is null until read from the cache or passed to
     * setBookInfoListSavedSource, and most methods here treat null as having no catalog.
     */
    private volatile ArrayList<Book.BookInfo> bookInfoListSavedSource;
    /**
     * IDs of the catalog as it was cached before the last refresh; getLastUpdateCatalogNewCount
     * compares its size with the current catalog.
     */
    private volatile ArrayList<String> bookInfoListSavedSourceOLD_ID = new ArrayList<>();
    private TranslatesInfo translatesInfo;
    Context context;
    /**
     * Each of the four directory names holds one serialized file named "list". save and load must
     * use the same names, or a cache written earlier is not found.
     */
    final static String bookInfoListSavedSourceDir = "bookInfoListSavedSource17025";


    final static String bookInfoListSavedSourceOLD_IDDir = "bookInfoListSavedSourceOLD_ID17025";
    final static String tagretsMapDir = "tagretsMap17025";
    final static String categoriesMapDir = "categoriesMap17025";

    /**
     * Reserved book ID for the built-in tutorial; getBookInfoByID answers it without looking in
     * the catalog.
     */
    public static final String BookIDTutor = "SplashScreenTutor";

    /**
     * Null until the first addAutorsInfos call, and getAddtitionalLinksList returns null while it
     * is null rather than an empty list.
     */
    private volatile ArrayList<AutorInfo> autorsInfos = null;

    /**
     * One link row for a book, built from an author's role, full name and link.
     */
    public static class AdditionalLinkItem{
        AdditionalLinkItem(String linkCaption, String linkDescription, String linkUrl) {
            this.linkCaption = linkCaption;
            this.linkDescription = linkDescription;
            this.linkUrl = linkUrl;
        }

        public String linkCaption;
        public String linkDescription;
        public String linkUrl;
    }


    /**
     * Extra books are merged before counting so that books in the appended category are included
     * in the counts. Both steps return early when no catalog is held.
     */
    public void init() {
        addAdditional();

        collectCategoriesStat();
    }

    // Remembers the book IDs of the previously cached catalog so that new items can be detected.
    void saveCurrentDataAsOlds (
    ) {
        // Reads the catalog file still on disk from before this refresh and collects its book IDs;
        // a missing or unreadable file leaves the list empty.
        ArrayList<String> bookInfoListSavedSourceTemp = new ArrayList<>();
        try {
            File dir = context.getDir(bookInfoListSavedSourceDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            if (file.exists()){
                ObjectInputStream  objectInputStream = new ObjectInputStream (new
                        FileInputStream(file));
                List<Book.BookInfo> savedBookInfos = (List<Book.BookInfo>) objectInputStream.readObject();
                objectInputStream.close();
                for (Book.BookInfo bookInfo : savedBookInfos){
                    bookInfoListSavedSourceTemp.add(bookInfo.bookID);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Replaces the field's initial empty list with the stored old IDs if that file exists.
        try {
            File dir = context.getDir(bookInfoListSavedSourceOLD_IDDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            if (file.exists()){
                ObjectInputStream  objectInputStream = new ObjectInputStream (new
                        FileInputStream(file));
                bookInfoListSavedSourceOLD_ID = (ArrayList<String>) objectInputStream.readObject();
                objectInputStream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Equal counts are taken to mean the stored IDs already describe the cached catalog, so
        // nothing is written. For example, 120 cached books and 120 stored IDs return here, while
        // 130 cached books and 120 stored IDs replace the IDs with the 130 cached ones.
        if (bookInfoListSavedSourceTemp.size() == bookInfoListSavedSourceOLD_ID.size()){
            return;
        }
        bookInfoListSavedSourceOLD_ID = bookInfoListSavedSourceTemp;
        // An empty ID list is kept in memory but not written, so a non-empty file already on disk
        // stays as it is.
        if (bookInfoListSavedSourceOLD_ID.size() == 0){
            return;
        }
        try {
            File dir = context.getDir(bookInfoListSavedSourceOLD_IDDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            // createNewFile does nothing if the file exists; FileOutputStream then truncates it,
            // so the file holds only this one object.
            file.createNewFile();
            ObjectOutputStream  objectOutputStream = new ObjectOutputStream (new
                    FileOutputStream(file));
            objectOutputStream.writeObject(bookInfoListSavedSourceOLD_ID);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void load(
    ) {
        // When the cache needs a refresh, only the old IDs are recorded and the catalog stays
        // null. The steps in init then return early until setBookInfoListSavedSource supplies a
        // catalog.
        if (PrefUtilities.isNeedUpdateCache(context)) {
            saveCurrentDataAsOlds();
            return;
        }

        // Each file is read in its own try, so one missing or corrupt file does not stop the
        // others. A failed read leaves that field at its earlier value, null or an empty list.
        try {
            File dir = context.getDir(bookInfoListSavedSourceDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            if (file.exists()){
                ObjectInputStream  objectInputStream = new ObjectInputStream (new
                        FileInputStream(file));
                bookInfoListSavedSource = (ArrayList<Book.BookInfo>) objectInputStream.readObject();
                objectInputStream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            File dir = context.getDir(tagretsMapDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            if (file.exists()){
                ObjectInputStream  objectInputStream = new ObjectInputStream (new
                        FileInputStream(file));
                tagretsMap = (ArrayList<String>) objectInputStream.readObject();
                objectInputStream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            File dir = context.getDir(categoriesMapDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            if (file.exists()){
                ObjectInputStream  objectInputStream = new ObjectInputStream (new
                        FileInputStream(file));
                categoriesMap = (ArrayList<String>) objectInputStream.readObject();
                objectInputStream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            File dir = context.getDir(bookInfoListSavedSourceOLD_IDDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            if (file.exists()){
                ObjectInputStream  objectInputStream = new ObjectInputStream (new
                        FileInputStream(file));
                bookInfoListSavedSourceOLD_ID = (ArrayList<String>) objectInputStream.readObject();
                objectInputStream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void save() {
        // The cache marker in preferences is written first and does not depend on the file writes
        // below, whose failures are only printed.
        PrefUtilities.saveLastCacheUpdateVersionCode(context);
        try {
            File dir = context.getDir(bookInfoListSavedSourceDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            file.createNewFile();
            ObjectOutputStream  objectOutputStream = new ObjectOutputStream (new
                    FileOutputStream(file));
            // Whatever the field holds is written, including null, which a later load reads back
            // as null.
            objectOutputStream.writeObject(bookInfoListSavedSource);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            File dir = context.getDir(tagretsMapDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            file.createNewFile();
            ObjectOutputStream  objectOutputStream = new ObjectOutputStream (new
                    FileOutputStream(file));
            objectOutputStream.writeObject(tagretsMap);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            File dir = context.getDir(categoriesMapDir, Context.MODE_PRIVATE);
            File file = new File(dir, "list");
            file.createNewFile();
            ObjectOutputStream  objectOutputStream = new ObjectOutputStream (new
                    FileOutputStream(file));
            objectOutputStream.writeObject(categoriesMap);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Does work only in catalog-creation mode.
        saveToJson();
    }

    public static StaticMemory getInstance(Context context){
        // Creates the instance on first use; the context given on that call is kept for all later
        // file and asset access.
        if (DiafilmApplication.staticMemory == null){
            DiafilmApplication.staticMemory = new StaticMemory(context);
            DiafilmApplication.staticMemory.init();
        }

        return DiafilmApplication.staticMemory;
    }

    public StaticMemory(Context context ) {
        this.context = context;
        userDataManager = new UserDataManager(context);
        // Reads the caches right away; init is not called here but by getInstance after
        // construction.
        load();
    }

    public UserDataManager getUserDataManager() { return userDataManager;}

    public boolean isPayVersion() {
        return basePurchaseFeature;
    }

    public ArrayList<AdditionalLinkItem> getAddtitionalLinksList(String contentID) {
        // Null means no author data was added. Otherwise the result lists, in author order, one
        // link for each author whose content IDs include contentID, and it may be empty.
        if (autorsInfos == null) {
            return null;
        }
        ArrayList<AdditionalLinkItem> result = new ArrayList<>();
        if (autorsInfos != null) {
            for (AutorInfo autorInfo : autorsInfos) {
                if (autorInfo.contentIDs != null && autorInfo.contentIDs.contains(contentID)) {
                    result.add(new AdditionalLinkItem(autorInfo.autorRole, autorInfo.autorFullName, autorInfo.autorLink));
                }
            }
        }

        return result;
    }

    public void setCategories(ArrayList<String> categoriesMap) {
        this.categoriesMap = categoriesMap;
    }


    public String getCategoryName(Integer categoryIndex){
        // The only-new filter is checked first, so it gets a fixed label even when no names are
        // loaded. A missing list or an index past its end gives an empty string; with three names,
        // index 3 returns empty.
        if (categoryIndex.equals(BookListViewAdapter.FilterParams.CATEGORY_ONLY_NEW)){
            return "Новое";
        }
        if (categoriesMap == null)
            return "";
        if (categoriesMap.size() <= categoryIndex)
            return "";
        return categoriesMap.get(categoryIndex);
    }

    public void setTargets(ArrayList<String> tagretsMap) {
        this.tagretsMap = tagretsMap;
    }

    public ArrayList<String> getTagretsMap() {
        return tagretsMap;
    }

    public ArrayList<Book.BookInfo> getBookInfoListSavedSource() {
        return bookInfoListSavedSource;
    }

    public Book.BookInfo getBookInfoByID(String bookID) {
        // A new tutorial BookInfo is built on every call for this ID. Any other ID that is not
        // found, or any ID while no catalog is held, returns null.
        if (bookID.equals(BookIDTutor)){
            return createTutorBookInfo(context);
        }
        if (bookInfoListSavedSource == null){
            return null;
        }
        // Linear search by ID; if IDs repeat, the first match wins.
        for (Book.BookInfo bookInfo : bookInfoListSavedSource){
            if (bookInfo.bookID.equals(bookID)){
                return bookInfo;
            }
        }
        return null;
    }

    /**
     * Counts how many catalog books carry each category ID, then fills categoryCounts sorted by
     * count, largest first. A book with two categories adds one to each. Collections.sort is
     * stable, so equal counts keep HashMap iteration order. With no catalog, both earlier
     * collections stay as they are.
     */
    private void collectCategoriesStat() {
        if (bookInfoListSavedSource == null){
            return;
        }
        categoryCountMap = new HashMap<>();
        for (Book.BookInfo bookInfo : bookInfoListSavedSource){
            for (Integer category : bookInfo.categorySet){
                // A missing key is first set to zero so that the increment below has a value to
                // read.
                if (!categoryCountMap.containsKey(category)){
                    categoryCountMap.put(category, 0);
                }
                categoryCountMap.put(category, categoryCountMap.get(category) + 1);
            }
        }

        categoryCounts = new ArrayList<>();

        Iterator it = categoryCountMap.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<Integer, Integer> pair = (HashMap.Entry)it.next();
            categoryCounts.add(new CategoryCount(pair.getKey(), pair.getValue()));
        }
        Collections.sort(categoryCounts, new Comparator<CategoryCount>() {
            @Override
            public int compare(CategoryCount o1, CategoryCount o2) {
                return o2.count.compareTo(o1.count);
            }
        });
    }

    /**
     * Pairs a category ID with the number of catalog books that carry it.
     */
    public static class CategoryCount{
        Integer  category;
        Integer  count;

        CategoryCount(Integer  category, Integer  count) {
            this.category = category;
            this.count = count;
        }
    }



    /**
     * Starts empty and is replaced as a whole by collectCategoriesStat; getCategoryCount reads it.
     */
    HashMap<Integer, Integer> categoryCountMap = new HashMap<>();
    private volatile ArrayList<CategoryCount> categoryCounts = new ArrayList<>();

    /**
     * Builds the tutorial from eleven bundled image paths in slide order; each call returns a new
     * Book.
     */
    public static Book createTutorBook(Context context) {
        Book result;
        {
            String[] files = {
                    "tutor/Tutur01.jpg",
                    "tutor/Tutur02.jpg",
                    "tutor/Tutur03.jpg",
                    "tutor/Tutur04.jpg",
                    "tutor/Tutur05.jpg",
                    "tutor/Tutur06.jpg",
                    "tutor/Tutur07.jpg",
                    "tutor/Tutur08.jpg",
                    "tutor/Tutur09.jpg",
                    "tutor/Tutur10.jpg",
                    "tutor/Tutur11.jpg",
            };
            result = new Book();

            result.info = createTutorBookInfo(context);

            for (String file : files) {
                Book.Page newPage = new Book.Page(file, null, 0);
                result.pageList.add(newPage);
            }
        }

        return result;
    }

    /**
     * Only type, ID and title are set; other fields keep the defaults of BookInfo.
     */
    public static Book.BookInfo createTutorBookInfo(Context context) {
        Book.BookInfo result = new Book.BookInfo();

        result.type = Book.TUTOR;
        result.bookID = BookIDTutor;
        result.title = "Инструкция";

        return result;
    }

    /**
     * Appends extra books from a JSON source to the catalog under a newly appended category name
     * and stores that name's index in CATEGORY_URL_BASED, then loads translation data. AppConfig
     * chooses a bundled asset or a download for each. An exception in the first part is printed
     * and the translation part still runs, but a null catalog or a null URL returns from the whole
     * method.
     */
    public void addAdditional()  {
        try {
            if (bookInfoListSavedSource == null) {
                return;
            }
            if (AppConfig.useLocalAdditionalJson) {
                InputStream strm = BookListDataParser.getStreamFromAsset(context, "url_books.json");

                List<Book.BookInfo> jsonBooks = new BookListDataParser(context).loadAdditinalJsonFromAsset(strm, null);

                // The name is appended on every call. indexOf returns its first position, so
                // repeated calls keep the index of the first copy.
                categoriesMap.add("Творческое объединение \"Новый диафильм\"");
                BookListViewAdapter.FilterParams.CATEGORY_URL_BASED =
                        categoriesMap.indexOf("Творческое объединение \"Новый диафильм\"");
                // Tags each extra book with that index so category filters and counts include it.
                for (Book.BookInfo bookInfo : jsonBooks) {
                    bookInfo.categorySet.add(BookListViewAdapter.FilterParams.CATEGORY_URL_BASED);
                }

                if (jsonBooks != null) {
                    this.bookInfoListSavedSource.addAll(jsonBooks);
                }
            } else {
                String additionJsonUrl = AppConfig.additionalJsonUrl;
                if (additionJsonUrl == null) {
                    return;
                }
                // Downloads to a fixed temporary path under the app's files directory; the file is
                // deleted after a successful parse.
                File file = FileUtilities.downloadUrl(additionJsonUrl, context.getFilesDir().getAbsolutePath() + "/temp/jsonadditional/1");
                InputStream strm = new FileInputStream(file);
                List<Book.BookInfo> jsonBooks = new BookListDataParser(context).loadAdditinalJsonFromAsset(strm, null);

                categoriesMap.add("Творческое объединение \"Новый диафильм\"");
                BookListViewAdapter.FilterParams.CATEGORY_URL_BASED =
                        categoriesMap.indexOf("Творческое объединение \"Новый диафильм\"");
                for (Book.BookInfo bookInfo : jsonBooks) {
                    bookInfo.categorySet.add(BookListViewAdapter.FilterParams.CATEGORY_URL_BASED);
                }

                if (jsonBooks != null) {
                    this.bookInfoListSavedSource.addAll(jsonBooks);
                }
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (bookInfoListSavedSource == null) {
                return;
            }
            // Translation data replaces any held before; getTranlateMeta and getTranlsateLayout
            // read it.
            if (AppConfig.useLocalTranslatesJson) {
                InputStream strm = BookListDataParser.getStreamFromAsset(context, "url_translates.json");

                translatesInfo = new BookListDataParser(context).loadTranslatesJsonFromAsset(strm, null);
            } else {
                String tranlatesJsonUrl = AppConfig.tranlatesJsonUrl;
                if (tranlatesJsonUrl == null) {
                    return;
                }
                // Uses a separate temporary path from the extra-books download, and deletes it
                // after parsing in the same way.
                File file = FileUtilities.downloadUrl(tranlatesJsonUrl, context.getFilesDir().getAbsolutePath() + "/temp/jsontranlsates/1");
                InputStream strm = new FileInputStream(file);
                translatesInfo = new BookListDataParser(context).loadTranslatesJsonFromAsset(strm, null);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setBookInfoListSavedSource(ArrayList<Book.BookInfo> bookInfoListSavedSource) {
        // Outside catalog-creation mode, a catalog already held is not replaced, so only the first
        // set after a refresh takes effect.
        if (!AppConfig.createCatalogMode && this.bookInfoListSavedSource != null) {
            return;
        }
        this.bookInfoListSavedSource = bookInfoListSavedSource;

        // Saved before addAdditional runs, so the cached files hold only the given catalog, not
        // the extra books merged next.
        save();

        addAdditional();

        collectCategoriesStat();
    }

    public ArrayList<String> getOldItems(){
        return bookInfoListSavedSourceOLD_ID;
    }

    public void setBookInfoListSavedSourceOLD_ID (ArrayList<String>bookInfoListSavedSourceOLD_ID){
        this.bookInfoListSavedSourceOLD_ID = bookInfoListSavedSourceOLD_ID;
    }

    public Integer getLastUpdateCatalogNewCount(){
        // Compares list sizes only, not IDs. For example, 130 current books and 120 old IDs give
        // 10, and the result is negative if the current list is smaller.
        if (bookInfoListSavedSource == null || bookInfoListSavedSourceOLD_ID == null){
            return 0;
        }
        return bookInfoListSavedSource.size() - bookInfoListSavedSourceOLD_ID.size();
    }

    public Integer getCategoryCount (Integer category){
        // Unknown categories count as 0; an instance with no catalog keeps the initial empty map.
        if (categoryCountMap == null)
            return 0;
        if (!categoryCountMap.containsKey(category)){
            return 0;
        }
        return  categoryCountMap.get(category);
    }

    public ArrayList<Integer> getCategoriesForChoose(
    ) {
        ArrayList<Integer> categoriesForChoose = new ArrayList<>();
        ArrayList<Integer> categoriesForChooseObsolet = new ArrayList<>();
        // Counts are recomputed if none exist yet; with no catalog they stay empty and so does the
        // result.
        if (categoryCounts.isEmpty()){
            collectCategoriesStat();
        }
        for (CategoryCount categoryCount : categoryCounts) {
            // Only categories held by more than one book are returned, still in descending count
            // order.
            if (categoryCount.count > 1) {
                categoriesForChoose.add(categoryCount.category);
            } else {
                categoriesForChooseObsolet.add(categoryCount.category);
            }
        }
        return categoriesForChoose;
    }


    public static class ParentCategoryStruct{
        public ParentCategoryStruct(String displayName, ArrayList<Integer> categoryList) {
            this.displayName = displayName;
            this.categoryList = categoryList;
        }

        public String displayName;
        public ArrayList<Integer> categoryList;
    }

    /**
     * Static, so it is computed once per process; nothing here clears it, and later catalog
     * changes do not alter it.
     */
    static ArrayList<ParentCategoryStruct> savedParentCategoryStructList;
    public ArrayList<ParentCategoryStruct>  getCategoriesForChooseWithParent(

    ) {
        // Each parent name takes matching categories from the choosable list through
        // ContentCategoryUtility. The final catch-all group gets that list as it stands after
        // those calls.
        if (savedParentCategoryStructList == null) {
            ArrayList<ParentCategoryStruct> res = new ArrayList<>();

            ArrayList<Integer> categoriesForChoose = StaticMemory.getInstance(context).getCategoriesForChoose();

            for (String parentCategoryName : StaticMemoryCustom.parentCategories) {
                ArrayList<Integer> addCategories = ContentCategoryUtility.takeCategoryWithNameContain(
                            categoriesForChoose,
                            parentCategoryName,
                            StaticMemory.getInstance(context));
                ParentCategoryStruct addStruct = new ParentCategoryStruct(parentCategoryName, addCategories);

                res.add(addStruct);
            }

            res.add(new ParentCategoryStruct("Остальные", categoriesForChoose));

            savedParentCategoryStructList = res;
        }
        return savedParentCategoryStructList;
    }

    /**
     * contentIDs lists the books an author is linked to; a null set matches no book.
     */
    public static class AutorInfo  {
        public String id;
        public String autorRole;
        public String autorFullName;
        public String autorLink;
        public HashSet<String> contentIDs;
    }

    /**
     * Bundle of catalog lists that saveToJson converts with Gson.
     */
    public static class PackedBooksData{
        public ArrayList<Book.BookInfo> bookInfoList;
        public ArrayList<AutorInfo> autorInfos;

        public ArrayList<String> categoriesMap = null;
        public ArrayList<String> tagretsMap = null;

        public ArrayList<String> bookInfoListSavedSourceOLD_ID;
    }


    /**
     * State of three book lists, stored as one Java-serialized object. Changing these fields can
     * make an older saved file unreadable; load then prints the error and getInstance starts with
     * fresh state.
     */
    public static class ApplicationState implements Serializable {
        public static class ListFragmentState implements Serializable {
            public String searchString;
            public Set<Integer> currentCategorySet;
            public Integer currentSortMode;
            /**
             * Package-private with a default of 0, unlike the public fields above, which start as
             * null.
             */
            Integer currentItem = 0;
        }

        public ListFragmentState allItemsFragment = new ListFragmentState();
        public ListFragmentState historyItemsFragment = new ListFragmentState();
        public ListFragmentState favoritesItemsFragment = new ListFragmentState();

        /**
         * Shared state that save writes as it stands, null included.
         */
        private static ApplicationState instance = null;

        public static void save(Context context) {
            try {
                File dir = context.getDir("applicationState", Context.MODE_PRIVATE);
                File file = new File(dir, "struct");
                file.createNewFile();
                ObjectOutputStream  objectOutputStream = new ObjectOutputStream (new
                        FileOutputStream(file));
                objectOutputStream.writeObject(instance);
                objectOutputStream.flush();
                objectOutputStream.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public static void load(Context context) {
            try {
                File dir = context.getDir("applicationState", Context.MODE_PRIVATE);
                File file = new File(dir, "struct");
                if (file.exists()) {
                    ObjectInputStream objectInputStream = new ObjectInputStream(new
                            FileInputStream(file));
                    instance = (ApplicationState) objectInputStream.readObject();
                    objectInputStream.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * On first access, tries the saved file once and falls back to a new empty state.
         */
        public static ApplicationState getInstance(Context context) {

            if (instance == null) {
                ApplicationState.load(context);
                if (instance == null) {
                    instance = new ApplicationState();
                }
            }
            return instance;
        }

    }
    private void saveToJson(

    ) {

        // In catalog-creation mode, packs the catalog lists into PackedBooksData and converts them
        // to pretty-printed JSON and back with Gson.
        if (AppConfig.createCatalogMode) {
            PackedBooksData packed = new PackedBooksData();
            packed.bookInfoList = bookInfoListSavedSource;
            packed.tagretsMap = tagretsMap;
            packed.categoriesMap = categoriesMap;
            packed.bookInfoListSavedSourceOLD_ID = bookInfoListSavedSourceOLD_ID;


            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String jsString = gson.toJson(packed);
            PackedBooksData js1 = gson.fromJson(jsString, PackedBooksData.class);
        }
    }

    public ArrayList<TranslatesInfo.TranslateMeta> getTranlateMeta(String bookID) {
        // Null means no translation data was loaded. Otherwise the result holds every entry whose
        // target is bookID, and it may be empty.
        if (translatesInfo == null || translatesInfo.translateMetas == null) {
            return null;
        }
        ArrayList<TranslatesInfo.TranslateMeta> result = new ArrayList<>();
        for (TranslatesInfo.TranslateMeta meta : translatesInfo.translateMetas) {
            if (bookID.equals(meta.targetBookID)) {
                result.add(meta);
            }
        }
        return result;
    }

    public TranslatesInfo.TranslateLayout getTranlsateLayout(String bookID) {
        // Returns the first layout whose target is bookID, or null if none matches or no data was
        // loaded.
        if (translatesInfo == null || translatesInfo.translateLayoutInfos == null) {
            return null;
        }
        for (TranslatesInfo.TranslateLayout layout : translatesInfo.translateLayoutInfos) {
            if (bookID.equals(layout.targetBookID)) {
                return layout;
            }
        }
        return null;
    }

    public void addAutorsInfos(ArrayList<AutorInfo> autorsInfos) {
        // Appends rather than replaces, so repeated calls add up and duplicates are kept.
        if (this.autorsInfos == null) {
            this.autorsInfos = new ArrayList<>();
        }
        this.autorsInfos.addAll(autorsInfos);
    }

}
