/*
 * Builds the book catalog from asset files, either by reading packed JSON with Gson or by scanning
 * listing markup with indexOf. The JSON loaders hand their categories, targets, author infos and
 * old-id list to the StaticMemory singleton. The markup scan treats each "<img class" tag as the
 * start of one book. parseTitleImageID moves a shared cursor forward, and the detail parsers read
 * ahead from it without moving it. Category and target strings are stored in instance lists, and a
 * string's position in its list becomes its id in BookInfo. Those lists, the yearless text and
 * tagrentsString grow with every call, so reusing an instance keeps earlier entries and ids.
 */
package com.renrolor.diafilms.data;

import android.content.Context;
import android.util.Log;

import com.common.utility.FileUtilities;
import com.renrolor.diafilms.AppConfig;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.TranslatesInfo;
import com.renrolor.diafilms.data.Book.BookInfo;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class BookListDataParser {


    /**
     * Marks the start of a span value inside a description row; parseSpans ends each value at the
     * next "</dim:field>".
     */
    final static String spanBegin = "mdschema=\"dc\">";

    final static String titleSearch = "title=\"";
    final static String imageUrlSearch = "src=\"";
    /**
     * The book id is the path segment that follows this marker in the thumbnail src and ends at
     * the next slash.
     */
    final static String idSearch = "123456789/";

    final static String detailsBegin = "<div style=\"display:none\"";
    final static String detailsEnd = "</div>";

    /**
     * Differs from detailsRowCategoryBegin only by the trailing "--"; parseCategoryesDetails backs
     * up two characters so that "--" stays in the text passed to splitCategories.
     */
    final static String detailsCategoryBegin = "<p class=\"detail-date\">--";
    final static String detailsCategoryEnd = "</p>";

    final static String detailsRowCategoryBegin = "<p class=\"detail-date\">";

    /**
     * A category's id is its index in this list; entries are only appended, so ids stay stable for
     * the life of this instance.
     */
    ArrayList<String> categoriesMap = new ArrayList<>();

    ArrayList<String> tagrentsMap = new ArrayList<>();

    Context context;

    /**
     * Receives the extended search text of every book for which no year was found, with a blank
     * line after each one.
     */
    String yearlessBooksText = "";
    /**
     * Filled only by loadMetaFromBookXmlFromNetwork, with one line per book: the id and a tab,
     * then each target value followed by a tab.
     */
    String tagrentsString = "";

    public BookListDataParser(Context context){
        this.context = context;
    }


    /**
     * Reports progress from 20 to 100 in fixed steps and calls the listener without a null check.
     * Any exception is logged, and the method then returns an empty list if the failure came
     * before the book list was taken, otherwise the parsed list.
     */
    public ArrayList<BookInfo> loadJsonFromAsset(String filename,String filenameTargets, LoadXmlFromAssetListener progressListener) throws XmlPullParserException, IOException {
        ArrayList<BookInfo> bookList = new ArrayList<BookInfo>();
        InputStream stream = null;
        try {
            Gson gson = new Gson();
            stream  = getStreamFromAsset(filename);
            progressListener.onProgressUpdated(20);
            String jsonExtra = convertStreamToString(stream);
            progressListener.onProgressUpdated(30);
            StaticMemory.PackedBooksData packed = gson.fromJson(jsonExtra, StaticMemory.PackedBooksData.class);
            progressListener.onProgressUpdated(40);
            bookList = packed.bookInfoList;
            progressListener.onProgressUpdated(70);

            StaticMemory.getInstance(context.getApplicationContext()).setCategories(packed.categoriesMap);

            StaticMemory.getInstance(context.getApplicationContext()).setTargets(packed.tagretsMap);
            progressListener.onProgressUpdated(80);



            StaticMemory.getInstance(context.getApplicationContext()).setBookInfoListSavedSourceOLD_ID(packed.bookInfoListSavedSourceOLD_ID);
            progressListener.onProgressUpdated(100);
        }catch (Exception e){
            Log.e("TAG",e.toString());
        } finally {
            // convertStreamToString already closes the stream, so this close only matters when a
            // failure happens before that call.
            if (stream != null) {
                stream.close();
            }
        }
        return bookList;
    }

    /**
     * Closes the caller's stream. It takes only books and author infos from the JSON and leaves
     * categories and targets untouched. It returns an empty list if parsing fails.
     */
    public List<BookInfo> loadAdditinalJsonFromAsset(InputStream stream, LoadXmlFromAssetListener progressListener) throws XmlPullParserException, IOException {
        ArrayList<BookInfo> bookList = new ArrayList<BookInfo>();
        try {
            Gson gson = new Gson();
            String jsonExtra = convertStreamToString(stream);
            StaticMemory.PackedBooksData packed = gson.fromJson(jsonExtra, StaticMemory.PackedBooksData.class);
            bookList = packed.bookInfoList;

            if(packed.autorInfos != null) {
                StaticMemory.getInstance(context.getApplicationContext()).addAutorsInfos(packed.autorInfos);
            }
        }catch (Exception e){
            Log.e("TAG",e.toString());
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return bookList;
    }

    /**
     * Returns null if reading or parsing fails before the assignment. A failure after that, such
     * as a null layout list, is logged, and the already parsed object is still returned.
     */
    public TranslatesInfo loadTranslatesJsonFromAsset(InputStream stream, LoadXmlFromAssetListener progressListener) throws XmlPullParserException, IOException {
        TranslatesInfo translatesInfo = null;
        try {
            Gson gson = new Gson();
            String jsonExtra = convertStreamToString(stream);
            translatesInfo = gson.fromJson(jsonExtra, TranslatesInfo.class);


            if(translatesInfo.autorInfos != null) {
                StaticMemory.getInstance(context.getApplicationContext()).addAutorsInfos(translatesInfo.autorInfos);
            }

            for(TranslatesInfo.TranslateLayout translateLayout : translatesInfo.translateLayoutInfos){
                translateLayout.adaptToNew();
            }

        }catch (Exception e){
            Log.e("TAG",e.toString());
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return translatesInfo;
    }


    /**
     * The targets asset is read as tab-separated lines of the form "id<TAB>target<TAB>…", and its
     * line count is used as the expected number of books for progress. The loop ends when no "<img
     * class" tag remains after the cursor. An exception in the loop ends parsing, but the books
     * collected so far are still returned.
     */
    public  ArrayList<BookInfo> loadXmlFromAsset(String filename,String filenameTargets, LoadXmlFromAssetListener progressListener) throws XmlPullParserException, IOException {
        ArrayList<BookInfo> bookList = new ArrayList<BookInfo>();

        InputStream stream = null;
        try {
            stream  = getStreamFromAsset(filename);
            // This stream is closed inside convertStreamToString.
            InputStream streamTaggerts  = getStreamFromAsset(filenameTargets);
            String xmlExtra = convertStreamToString(stream);
            String xmlExtraTagrets = convertStreamToString(streamTaggerts);
            int searchStart = 0;
            // convertStreamToString ends every line with '\n', and split drops trailing empty
            // strings, so this is the real line count. Progress reaches 100 only when that count
            // equals the number of books.
            int booksCount = countLines(xmlExtraTagrets);
            int counter = 0;
            int lastProgress = 0;


            while (true) {
                BookInfo bookInfo = new BookInfo();
                searchStart = parseTitleImageID(searchStart, xmlExtra, bookInfo);
                if(searchStart == -1){
                    break;
                }
                // only the image tag position advances the search; the detail parsers read ahead from it
                parseDetails(searchStart, xmlExtra, bookInfo);
                parseCategoryesDetails(searchStart, xmlExtra, bookInfo);
                parseExtendedDataDetails(searchStart, xmlExtra, bookInfo);


                try {
                    // A failure here is logged and the book is still added, possibly with no
                    // targets.
                    parseTargets(xmlExtraTagrets, bookInfo);
                }catch (Exception e){
                    Log.e("TAG",e.toString());
                }

                // In catalog mode each book's metadata file is read, and downloaded if needed, to
                // append the book's line to tagrentsString.
                if(AppConfig.createCatalogMode) {
                    loadMetaFromBookXmlFromNetwork(bookInfo.bookID);
                }

                if(!prepareCreationYear(bookInfo)){
                    yearlessBooksText = yearlessBooksText + bookInfo.extendedDataForSearch;
                    yearlessBooksText = yearlessBooksText + "\n";
                }
                bookList.add(bookInfo);

                if(progressListener != null){
                    // The float division avoids integer truncation: the 5th book (counter 4) of
                    // 250 lines gives 100*0.02 = 2. Updates are sent only when the whole
                    // percentage changes.
                    int newProgress = (int)(100*((counter + 1)/(float)booksCount));

                    if(lastProgress != newProgress){
                        progressListener.onProgressUpdated(newProgress);
                        lastProgress = newProgress;
                    }
                }

                counter ++;
            }
        }catch (Exception e){
            Log.e("TAG",e.toString());
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        yearlessBooksText = yearlessBooksText + "\n";

        if(AppConfig.createCatalogMode) {
            tagrentsString = tagrentsString;
        }



        // Runs even when the loop stopped early, so StaticMemory receives whatever categories and
        // targets were collected up to that point.
        StaticMemory.getInstance(context.getApplicationContext()).setCategories(categoriesMap);

        StaticMemory.getInstance(context.getApplicationContext()).setTargets(tagrentsMap);

        return bookList;
    }

    /**
     * Tries the patterns from most specific to most general and stops at the first 4-character
     * match. For example, "Moscow, 1965.- 40" matches the first pattern and gives 1965. The last
     * pattern has no prefix or suffix and accepts any run of 4 digits, commas or question marks,
     * so "196?" also counts as a year.
     */
    private boolean prepareCreationYear(BookInfo bookInfo) {
        if(prepareCreationYear(", ", ".- ",bookInfo)){
            return true;
        }
        if(prepareCreationYear(" \\[", "\\]",bookInfo)){
            return true;
        }
        if(prepareCreationYear(", ", ".",bookInfo)){
            return true;
        }
        if(prepareCreationYear(" ", ".",bookInfo)){
            return true;
        }
        if(prepareCreationYear("", "",bookInfo)){
            return true;
        }
        return false;

    }

    /**
     * The prefix and suffix are regex fragments; an unescaped "." matches any character. Matches
     * whose group is not exactly 4 characters are skipped, so "1965,1966" (9 characters) is passed
     * over and the search goes on. A regex error is logged and treated as no match.
     */
    private boolean prepareCreationYear(String yearPrefixRegex, String yearSuffixRegex, BookInfo bookInfo) {
        try {
            String searchText = bookInfo.extendedDataForSearch;
            Pattern regularExpression = Pattern.compile(yearPrefixRegex + "([0-9,?]*)" + yearSuffixRegex);
            Matcher matcher = regularExpression.matcher(searchText);
            while(matcher.find()){
                String founded = matcher.group(1);
                founded = founded.replace(yearPrefixRegex, "");
                founded = founded.replace(yearSuffixRegex, "");
                if(founded.length() == 4){
                    bookInfo.year = founded;
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            Log.e("sdf", e.toString());
            return false;
        }

    }

    private static int countLines(String string) {
        String[] lines = string.split( "\r\n|\r|\n" );
        return  lines.length;
    }

    /**
     * Uses the first occurrence of the id anywhere in the text, skips one separator character
     * after it and reads to the end of that line. For example, "4321<TAB>kids<TAB>school" adds ids
     * for "kids" and "school", adding each to tagrentsMap if it is new.
     */
    private void parseTargets(String sourceForSearch, BookInfo bookInfo) {
        int start = sourceForSearch.indexOf(bookInfo.bookID);
        int end = sourceForSearch.indexOf("\n",start );
        String keywordsLine = sourceForSearch.substring(start + bookInfo.bookID.length() + 1, end);

        String[] keywords = keywordsLine.split("\t");
        for(String curKeyword : keywords){
            curKeyword = curKeyword.trim();
            if(!curKeyword.isEmpty()){
                int index = tagrentsMap.indexOf(curKeyword);
                if(index == -1){
                    index = tagrentsMap.size();
                    tagrentsMap.add(index, curKeyword);

                }
                bookInfo.addTarget(index);
            }
        }
    }

    private void addTarget(String bookID, String keyword) {

    }

    /**
     * Returns the index of the closing div, or -1 when no hidden block follows the cursor; the
     * book is not modified.
     */
    private int parseDetails(int searchStart, String sourceForSearch, BookInfo bookInfo) {
        int start = sourceForSearch.indexOf(detailsBegin, searchStart);
        if(start == -1){
            return -1;
        }
        int end = sourceForSearch.indexOf(detailsEnd, start);
        String part = sourceForSearch.substring(start, end);
        return end;
    }

    /**
     * Only a category row that comes before the next image tag is used, so a book without
     * categories does not take the next book's.
     */
    private  int parseCategoryesDetails(int searchStart, String sourceForSearch, BookInfo bookInfo) {
        int start = sourceForSearch.indexOf(detailsCategoryBegin, searchStart);
        int nextImageLine = sourceForSearch.indexOf("<img class", searchStart);
        if(start == -1 || (nextImageLine != -1 && nextImageLine < start)){
            return -1;
        }
        int end = sourceForSearch.indexOf(detailsCategoryEnd, start);
        String categories = sourceForSearch.substring(start + detailsCategoryBegin.length()-2, end);

        splitCategories(categories, bookInfo);
        return end;
    }

    /**
     * Collects every detail row between searchStart and the next "<img class" (or the end of the
     * text), that is, the rows of the current book.
     */
    private int parseExtendedDataDetails(int searchStart, String sourceForSearch, BookInfo bookInfo) {
        int end = 0;
        while(true) {
            // detailsRowCategoryBegin is a prefix of detailsCategoryBegin, so the category row is
            // also collected here into the search text.
            int startExtendedData = sourceForSearch.indexOf(detailsRowCategoryBegin, searchStart);
            int nextImageLine = sourceForSearch.indexOf("<img class", searchStart);
            if(startExtendedData == -1 || (nextImageLine != -1 && nextImageLine < startExtendedData)){
                break;
            }
            end = sourceForSearch.indexOf(detailsCategoryEnd, startExtendedData);
            String row = sourceForSearch.substring(startExtendedData + detailsRowCategoryBegin.length(), end);
            // For rows that contain description spans, only the span values are added, not the
            // whole row.
            if (row.contains("<span class=\"description\">")) {
                parseSpans(row, bookInfo);
            }else{
                bookInfo.addExtendedSearchString(row);
            }


            // Moving past the current row's closing tag lets the next search find the following
            // row.
            searchStart = end;
        }
        return end;
    }

    /**
     * Stops as soon as either the start marker or the closing "</dim:field>" is missing.
     */
    private void parseSpans(String row, BookInfo bookInfo){
        int searchSpanStart = 0;
        while(true) {
            int startSpan = row.indexOf(spanBegin, searchSpanStart);
            if (startSpan == -1) {
                break;
            }
            int endSpan = row.indexOf("</dim:field>", startSpan);
            if(endSpan == -1){
                break;
            }


            String span = row.substring(startSpan + spanBegin.length(), endSpan);

            bookInfo.addExtendedSearchString(span);
            searchSpanStart = endSpan;
        }
    }

    /**
     * The regex splits on "-- ", a digit and any one character. For example, "-- 1.Tales --
     * 2.Animals" splits into "", "Tales " and "Animals". After trimming, the empty piece is
     * dropped and the other two get ids.
     */
    private void splitCategories(String categoryString, BookInfo bookInfo) {
        String[] categorySplit = categoryString.split("-- [0-9].");
        for(String curCategory : categorySplit){
            curCategory = curCategory.trim();
            if(!curCategory.isEmpty()) {
                int index = categoriesMap.indexOf(curCategory);
                if(index == -1) {
                    index = categoriesMap.size();
                    categoriesMap.add(index, curCategory);
                }
                bookInfo.addCaterory(index);
            }
        }
    }

    /**
     * Reads the title and src attribute values from inside the img tag. A src of
     * ".../123456789/4321/thumb.jpg" gives the id "4321". Returns the index of the '>' that ends
     * the tag, which becomes the next cursor.
     */
    private int parseTitleImageID(int searchStart, String sourceForSearch, BookInfo bookInfo) {
        int currentStart = searchStart;

        int filmStart = sourceForSearch.indexOf("<img class", currentStart);
        if(filmStart == -1){
            return -1;
        }
        int imgEnd = sourceForSearch.indexOf(">",filmStart);
        String imgTag = sourceForSearch.substring(filmStart, imgEnd);

        int titleStart = imgTag.indexOf(titleSearch);
        int titleEnd = imgTag.indexOf("\"", titleStart + titleSearch.length());
        String title = imgTag.substring(titleStart + titleSearch.length(), titleEnd);

        int urlStart = imgTag.indexOf(imageUrlSearch);
        int urlEnd = imgTag.indexOf("\"", urlStart + imageUrlSearch.length());
        String url = imgTag.substring(urlStart + imageUrlSearch.length(), urlEnd);

        int startID = url.indexOf(idSearch);
        int endID = url.indexOf("/", startID + idSearch.length());
        String id = url.substring(startID + idSearch.length(), endID);

        bookInfo.title = repairTitle(title);
        bookInfo.thubnail = url;
        bookInfo.bookID = id;
        return imgEnd;
    }

    private String repairTitle(String title) {
        // Only "&quot;" is handled, and it is removed rather than turned into a quote.
        return title.replaceAll("&quot;", "");
    }

    /**
     * Reads with the platform default charset, turns every line ending into '\n' (including after
     * the last line) and always closes the stream. A read error is printed and the text read so
     * far is returned.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static InputStream getStreamFromAsset(Context context, String filename) throws IOException {
        return context.getAssets().open(filename);
    }

    private InputStream getStreamFromAsset(String filename) throws IOException {
        return context.getAssets().open(filename);
    }

    /**
     * The metadata file is cached under the app's files directory by book id and downloaded only
     * when it is missing. The id and a tab are written before any reading, and the newline at the
     * end is added even if reading fails, so each call adds exactly one line.
     */
    public void loadMetaFromBookXmlFromNetwork(String bookID) throws XmlPullParserException, IOException {
        String metaUrl = OneBookDataParser.urlBase + bookID + "/mets.xml";
        String localMetaFilePath = context.getFilesDir().getAbsolutePath() + OneBookDataParser.diskPathToXMLS + bookID;
        File loacalMetaFile = new File(localMetaFilePath);

            tagrentsString = tagrentsString + bookID;
            tagrentsString = tagrentsString + "\t";
        new OneBookDataParser.StackOverflowXmlParser();
        InputStream stream = null;
        try {
            // use the cached meta file if present, otherwise download it
            if(loacalMetaFile.exists()){
                stream = new FileInputStream(loacalMetaFile);
            } else {
                File bookFile = FileUtilities.downloadUrl(metaUrl, localMetaFilePath);
                stream = new FileInputStream(bookFile);
            }
            String xmlExtra = convertStreamToString(stream);
            int searchStart = 0;
            while(true) {
                int startTarget = xmlExtra.indexOf("<dim:field element=\"target\"", searchStart);
                if(startTarget == -1){
                    break;
                }
                // Skips past the element name and its attributes to the first character after '>',
                // where the target value begins.
                startTarget = startTarget +"<dim:field element=\"target\"".length();
                startTarget = xmlExtra.indexOf(">", startTarget);
                startTarget = startTarget +1;
                int endTarget = xmlExtra.indexOf("</dim:field>",startTarget);
                String targetAdded = xmlExtra.substring(startTarget, endTarget);
                    tagrentsString = tagrentsString + targetAdded;
                    tagrentsString = tagrentsString + "\t";

                searchStart = endTarget;
            }
        }catch (Exception e){
            Log.e("TAG",e.toString());
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        tagrentsString = tagrentsString + "\n";
    }

    /**
     * Receives progress as a percentage between 0 and 100.
     */
    public interface LoadXmlFromAssetListener{
        void onProgressUpdated(Integer progress);

    }
}
