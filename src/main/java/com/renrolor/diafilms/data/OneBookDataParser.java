/*
 * Loads a book's page list and its translations, either by downloading them or by reading copies
 * cached under the app's files directory, and parses them into Book and TranslatesInfo.Translate
 * objects. Books come from a METS XML document, which the nested pull parser walks to collect the
 * CONTENT group's image links with checksum and size. They can also come from a plain text list
 * with one image name per line. Translations are plain text split into pages at marker lines. The
 * list URL and the expected translations for a book are looked up in StaticMemory. A cached file
 * that fails to parse is deleted, so a later call downloads it again.
 */
package com.renrolor.diafilms.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.common.utility.FileUtilities;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.TranslatesInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OneBookDataParser
{
    /**
     * Handle page address; loadHanldeFromNetwork appends the book id.
     */
    public final static String urlHadle = "https://arch.rgdb.ru/xmlui/handle/123456789/";
    /**
     * Metadata base; loadXmlFromNetwork appends the id and "/mets.xml".
     */
    public final static String urlBase = "https://arch.rgdb.ru/xmlui/metadata/handle/123456789/";

    //Пути внутри папки приложения для загруженных страниц книги и метаданных (mets.xml или список картинок)
    public final static String diskPathToHandle = "/books/handles/";
    /**
     * Both loadXmlFromNetwork and loadPlainImageListFromNetwork cache under this folder with the
     * bare id as the file name, so they share one local file per id.
     */
    public final static String diskPathToXMLS = "/books/metas/";

    //Пути для загруженных переводов: внутри папки приложения и во внешнем хранилище
    public final static String diskPathToTranslates = "/books/loadedTranslates/";
    public final static String externalDiskPathToTranslates = "/diafilmsEditorFiles/loadedTranslates/";

    /**
     * Original texts sit directly in this folder, named author+name+".json".
     */
    public final static String externalDiskPathToOriginals = "/diafilmsEditorFiles/originalsTexts/";

    /**
     * Any line containing this text anywhere starts a new translate page, and the rest of that
     * line is not kept as page text.
     */
    public final static String tranlsatePagePrefix = "---PAGE";

    /**
     * Supplies the files directory for every local path and the StaticMemory instance.
     */
    Context context;

    public OneBookDataParser(Context context) {
        this.context = context;
    }

    /**
     * Saves the handle page for id under /books/handles/ in the files directory, without parsing
     * it.
     */
    public void loadHanldeFromNetwork(String id) throws XmlPullParserException, IOException {
        String urlHanlde = urlHadle + id;
        String localPath = context.getFilesDir().getAbsolutePath() + diskPathToHandle + id;
        FileUtilities.downloadUrl(urlHanlde, localPath);
    }

    /**
     * Forces a fresh download and allows one retry, which reads the cached copy if one exists.
     */
    public Book loadXmlFromNetwork(String id) throws XmlPullParserException, IOException
    {
        return loadXmlFromNetwork(id, 1, true);
    }

    /**
     * Each attempt either downloads to the cache path (when forced or when nothing is cached) or
     * reads the cached file, then parses it as METS. Any throwable is logged and counts as a
     * failure, just like a null parse result. On failure with maxRetrys above 0 it recurses
     * unforced with one retry fewer; for example, (id, 1, true) downloads, and if that fails it
     * reads the cached file, or downloads again if none exists.
     */
    public Book loadXmlFromNetwork(String id, int maxRetrys, boolean downloadFromNetwork) throws XmlPullParserException, IOException {
        String urlXML = urlBase + id + "/mets.xml";

        Book book = null;
        FileInputStream inf = null;
        String localPath = context.getFilesDir().getAbsolutePath() + diskPathToXMLS + id;
        File inputXml = new File(localPath);

        StackOverflowXmlParser parser = new StackOverflowXmlParser();
        try {
            if(downloadFromNetwork || !inputXml.exists()) {
                File f = FileUtilities.downloadUrl(urlXML, localPath);
                inf = new FileInputStream(f);

            } else {
                inf = new FileInputStream(inputXml);
            }

            // parse closes the stream itself; the second close in finally has no effect on an
            // already closed FileInputStream.
            book = parser.parse(inf);
        } catch (Throwable e) {
            Log.e("TAG", e.toString());
        } finally {
            if (inf != null) {
                inf.close();
            }
        }

        if(book == null && maxRetrys > 0) {
            return loadXmlFromNetwork(id, maxRetrys - 1, false);
        }
        // Reached only once the last attempt has failed, so the next call does not reuse an
        // unparsable cache.
        if(book == null && inputXml.exists()) {
            inputXml.delete();
        }
        return book;
    }

    public Book loadPlainImageListFromNetwork(String id)
    {
        return loadPlainImageListFromNetwork(id, false);
    }
    /**
     * Returns null when StaticMemory has no BookInfo for id, since the list URL comes from it. Any
     * throwable leaves book null, and the cached file is then deleted.
     */
    public Book loadPlainImageListFromNetwork(String id, boolean downloadFromNetwork)
    {
        Book book = null;
        Book.BookInfo info = StaticMemory.getInstance(context).getBookInfoByID(id);
        if(info == null) {
            return null;
        }
        String urlXML = info.url;

        FileInputStream inf = null;
        String localPath = context.getFilesDir().getAbsolutePath() + diskPathToXMLS + id;
        File inputXml = new File(localPath);

        try {
            if(!inputXml.exists() || downloadFromNetwork) {


                File f = FileUtilities.downloadUrl(urlXML, localPath);
                inf = new FileInputStream(f);
                book = parsePlainJPGList(inf);
                book.info = info;

            } else {
                inf = new FileInputStream(inputXml);
                book = parsePlainJPGList(inf);
                // A cached list with no pages is treated as stale; the recursive call passes true,
                // so it downloads and cannot recurse again, and its result is kept even if empty.
                // The finally block still closes this stream.
                if(book.pageList.isEmpty()) {
                    return loadPlainImageListFromNetwork(id, true);
                }
                book.info = info;
            }
        } catch (Throwable e) {
            Log.e("TAG", e.toString());
        } finally {
            if (inf != null) {
                try {
                    inf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(book == null && inputXml.exists()) {
            inputXml.delete();
        }

        return book;
    }

    public static String fileNameForTranslate(Context context, String bookId, String translate)
    {
        // The translate argument is the meta id, giving /books/loadedTranslates/<bookId>/<id>.
        return  context.getFilesDir().getAbsolutePath() + diskPathToTranslates + bookId + "/" + translate;
    }

    public static String fileNameForTranslateLayoutInSharedFolders(Context context, String name)
    {
        return Environment.getExternalStorageDirectory().toString() + externalDiskPathToTranslates + name+"/tranlsateLayout.json";
    }
    public static String fileNameForTranslateTextInSharedFolders(Context context, String name, String lang)
    {
        return Environment.getExternalStorageDirectory().toString() + externalDiskPathToTranslates + name+"/tranlsateTo"+lang+".txt";
    }

    public static String fileNameForOriginalTextInSharedFolders(Context context, String name)
    {
        return fileNameForOriginalTextInSharedFolders(context, name, "");
    }

    /**
     * author is prepended to name with no separator, so name "N" and author "A" give
     * .../originalsTexts/AN.json, while the two-argument form yields N.json.
     */
    public static String fileNameForOriginalTextInSharedFolders(Context context, String name, String author)
    {
        return Environment.getExternalStorageDirectory().toString() + externalDiskPathToOriginals + author+name+".json";
    }

    /**
     * Reads only cached translates, one per meta from StaticMemory, and attaches each meta as its
     * info. Returns null when there are no metas or when any meta's file is missing, discarding
     * translates already read. A file that throws while parsing is deleted and left out of the
     * list.
     */
    public ArrayList<TranslatesInfo.Translate> getPlainTranslateFromDisk(String name)
    {
        ArrayList<TranslatesInfo.TranslateMeta> metas = StaticMemory.getInstance(context).getTranlateMeta(name);
        if(metas == null ) {
            return null;
        }
        ArrayList<TranslatesInfo.Translate> list = new ArrayList<>();
        for(TranslatesInfo.TranslateMeta meta : metas)
        {
            String localPath = fileNameForTranslate( context,  name, meta.id);
            File inputXml = new File(localPath);

            InputStream inf = null;

            TranslatesInfo.Translate translate = null;
            try {
                if(inputXml.exists()) {
                    inf = new FileInputStream(inputXml);
                } else {
                    return null;
                }
                translate = parsePlainTranslatesList(inf);
                if(translate != null) {
                    translate.info = meta;
                    list.add(translate);
                }
            } catch (Throwable e) {
                Log.e("TAG", e.toString());
            } finally {
                if (inf != null) {
                    try {
                        inf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(translate == null && inputXml.exists()) {
                inputXml.delete();
            }
        }
        return list;
    }

    /**
     * Like getPlainTranslateFromDisk, but downloads each missing translate from meta.url; an
     * existing cached file is always read rather than refreshed. Translates that fail are logged,
     * left out and their files deleted, so the returned list can be partial.
     */
    public ArrayList<TranslatesInfo.Translate> loadPlainTranslateFromNetwork(String name)
    {
        try{
            ArrayList<TranslatesInfo.TranslateMeta> metas = StaticMemory.getInstance(context).getTranlateMeta(name);
            ArrayList<TranslatesInfo.Translate> list = new ArrayList<>();
            for(TranslatesInfo.TranslateMeta meta : metas)
            {
                String urlXML = meta.url;

                String localPath = fileNameForTranslate( context,  name, meta.id);
                File inputXml = new File(localPath);

                InputStream inf = null;

                TranslatesInfo.Translate translate = null;
                try {
                    if(!inputXml.exists()) {
                        File f = FileUtilities.downloadUrl(urlXML, localPath);
                        inf = new FileInputStream(f);
                    } else {
                        inf = new FileInputStream(inputXml);
                    }
                    translate = parsePlainTranslatesList(inf);
                    if(translate != null) {
                        translate.info = meta;
                        list.add(translate);
                    }
                } catch (Throwable e) {
                    Log.e("TAG", e.toString());
                } finally {
                    if (inf != null) {
                        try {
                            inf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(translate == null && inputXml.exists()) {
                    inputXml.delete();
                }
            }
            return list;
        } catch (Throwable e)
        {
            // any failure (e.g. no translate metas) yields null
        }
        return null;
    }

    /**
     * Text before the first marker is dropped, and each marker starts a page holding the following
     * lines joined with "\n". For the lines intro, ---PAGE1, a, b, ---PAGE2, c the pages are
     * "a\nb" and "c". Blank lines at the start of a page vanish, because they add nothing to an
     * empty pageText. Text without any marker gives no pages.
     */
    private TranslatesInfo.Translate parsePlainTranslatesList(InputStream inf) {
        String text = BookListDataParser.convertStreamToString( inf );
        TranslatesInfo.Translate translate = new TranslatesInfo.Translate();
        String[] lines = text.split("\r\n|\r|\n");
        String pageMarker = "";
        String pageText = "";

        for(String line : lines) {
            if(line.contains(tranlsatePagePrefix)) {
                // pageMarker is empty only before the first marker, so the preamble is never
                // stored as a page.
                if(!pageMarker.isEmpty())
                {
                    translate.addPage(new TranslatesInfo.TranslatePage(pageText));
                }
                pageText = "";
                pageMarker = line;
                continue;
            }
            if(!pageText.isEmpty()) {
                pageText += "\n";
            }
            pageText += line;
        }
        // Flushes the last page, which has no following marker.
        if(!pageMarker.isEmpty()) {
            translate.addPage(new TranslatesInfo.TranslatePage(pageText));
        }
        return translate;
    }

    /**
     * Each line becomes a Page with no checksum and size 0. An empty text gives a book without
     * pages. String.split drops trailing empty strings, so a final newline adds no page, but blank
     * lines in between do.
     */
    private Book parsePlainJPGList(InputStream inf) {
        String text = BookListDataParser.convertStreamToString( inf );
        Book book = new Book();
        if(text.isEmpty()) {
            return book;
        }
        String[] lines = text.split("\r\n|\r|\n");
        for(String pageName : lines) {
            book.pageList.add(new Book.Page(pageName, null, 0));
        }
        return book;
    }

    // Parser for the book's mets.xml
    public static class StackOverflowXmlParser {
        // We don't use namespaces
        private static final String ns = null;

        /**
         * With namespace processing off, names keep their prefix, as in "mets:METS". A null
         * encoding lets the parser detect it, and nextTag moves to the root start tag.
         */
        public Book parse(InputStream in) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                return readFeed(parser);
            } finally {
                in.close();
            }
        }

        private Book readFeed(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            // With ns null, require checks only the event type and the name; any other root throws
            // XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, ns, "mets:METS");
            Book book = null;
            // Children are consumed whole, so the first END_TAG seen here is the root's. A missing
            // fileSec returns null, which loadXmlFromNetwork counts as a failure.
            while (parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("mets:dmdSec")) {
                    readDmdSec(parser);
                } else if (name.equals("mets:fileSec")) {
                    book = readFileSec(parser);
                    book.info = null;
                    return book;
                } else {
                    skip(parser);
                }
            }
            return null;
        }

        /**
         * Compared case-insensitively with MIMETYPE in readLink; a file of any other stated type
         * yields no page.
         */
        static String jpegMimeType = "image/jpeg";

        /**
         * Takes the title from dim:field elements by their element attribute. Other start tags are
         * not skipped, so the loop descends into them and stops at the first end tag at any depth.
         * The seven next calls then move a fixed number of events, so where readFeed resumes
         * depends on this section's exact layout.
         */
        private Book.BookInfo readDmdSec(XmlPullParser parser) throws XmlPullParserException, IOException {
            Book.BookInfo info = new Book.BookInfo();
            while (parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String key = parser.getName();
                if(key.equals("dim:field"))
                {
                    String name = parser.getAttributeValue(null, "element");
                    String text = parser.getText();
                    if(name.equals("title")) {
                        info.title = text;
                    }
                    skip(parser);
                }
            }
            parser.next();
            parser.next();
            parser.next();
            parser.next();
            parser.next();
            parser.next();
            parser.next();

            return null;
        }

        // Parses the file section and returns the pages of the CONTENT group.
        private Book readFileSec(XmlPullParser parser) throws XmlPullParserException, IOException {

            // Each child is chosen by its USE attribute; THUMBNAIL and other groups are skipped
            // whole. Returns null when no CONTENT group comes before the section ends.
            while (parser.next() != XmlPullParser.END_TAG) {
                int eventType = parser.getEventType();
                if(eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                String key = parser.getAttributeValue(null, "USE");
                if(key.equals("THUMBNAIL"))
                {
                    skip(parser);
                } else if (key.equals("CONTENT")){
                    return readContent(parser);
                } else {
                    skip(parser);
                }
            }
            return null;
        }
        /**
         * Collects one page per mets:file with its href, CHECKSUM and SIZE. insideFile is true
         * right after readLink returned a link, so the file's own END_TAG that follows does not
         * end the loop. Instead readLink is entered there and walks on to the next file's FLocat,
         * or returns null at the group's end, which clears the flag so the next END_TAG ends the
         * loop. Throwables are logged and rethrown.
         */
        private Book readContent(XmlPullParser parser) throws  XmlPullParserException, IOException {
            Book book = new Book();
            boolean insideFile = false;
            try {
                while (true) {
                    if(parser.next() == XmlPullParser.END_TAG && insideFile == false)
                    {
                        break;
                    }

                    String name = parser.getName();
                    // Text events have no name.
                    if(name == null) {
                        continue;
                    }
                    if(name == null || !name.equals("mets:file")) {
                        skip(parser);
                        insideFile = false;
                        continue;
                    }
                    int size = 0;
                    String[] checksumAndSize = {null, null};
                    String link = readLink(parser, checksumAndSize);
                    if(link != null) {
                        // An empty link marks a non-jpeg file: no page is added, but the file
                        // still counts as consumed.
                        if(!link.equals("")) {
                            try
                            {
                                // A missing or non-numeric SIZE leaves size at 0.
                                size = Integer.parseInt(checksumAndSize[1]);
                            } catch (Throwable e)
                            {
                                // size stays 0
                            }
                            book.pageList.add(new Book.Page(link, checksumAndSize[0], size));
                        }
                        insideFile = true;
                    } else {
                        insideFile = false;
                    }
                }
            }catch (Throwable ee){
                Log.e("TAG", ee.toString());
                throw ee;
            }

            return book;
        }

        /**
         * Fills checksumAndSize[0] with CHECKSUM and checksumAndSize[1] with SIZE, then returns the
         * first FLocat href, "" when MIMETYPE is present and not image/jpeg, or null if an END_TAG
         * comes first.
         */
        private String readLink(XmlPullParser parser, String[] checksumAndSize) throws XmlPullParserException, IOException {
            boolean isNoimage = false;
            while (true) {
                // The current event is examined before the first next, so the mets:file start tag
                // that readContent stopped on supplies the attributes.
                String name = parser.getName();
                if(name != null) {
                    if(name.equals("mets:file")) {
                        checksumAndSize[0] = parser.getAttributeValue(null, "CHECKSUM");
                        checksumAndSize[1] = parser.getAttributeValue(null, "SIZE");
                        String mimeType = parser.getAttributeValue(null, "MIMETYPE");
                        if(mimeType != null) {
                            if(!jpegMimeType.equalsIgnoreCase(mimeType)) {
                                isNoimage = true;
                            }
                        }
                    }
                    if(name.equals( "mets:FLocat" )) {
                        String link = parser.getAttributeValue(null, "xlink:href");
                        // Skipping leaves the parser on the FLocat end tag, where readContent
                        // resumes.
                        skip(parser);
                        if(isNoimage) {
                            return "";
                        }
                        return link;
                    }
                }
                if(parser.next() == XmlPullParser.END_TAG)
                {
                    break;
                }
            }
            return null;
        }

        /**
         * Walks forward to a mets:file start tag, returns its CHECKSUM and skips past the element.
         * Returns null at the first end tag reached at any depth, because other start tags are not
         * skipped.
         */
        private String readChecksum(XmlPullParser parser) throws XmlPullParserException, IOException {
            while (true) {
                if(parser.next() == XmlPullParser.END_TAG)
                {
                    return null;
                }
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if(name.equals( "mets:file" )) {
                    String checkSum = parser.getAttributeValue(null, "CHECKSUM");
                    skip(parser);
                    return checkSum;
                }
            }
        }

        /**
         * Consumes the current element and all its descendants, ending on the matching end tag;
         * for <a><b/></a> the depth goes 1, 2, 1, 0. Throws IllegalStateException when the parser
         * is not on a start tag.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }
}
