/*
 * Loads one book's page list off the main thread and hands the Book to a listener, falling back to
 * a cached JSON copy fetched from Firebase Storage. doInBackground picks the source by book ID:
 * the built-in tutor, a "url"-prefixed plain image list, or the XML feed. It then loads
 * translation text and starts preloading images for the first pages. onPostExecute delivers a
 * non-null Book directly. Otherwise, when tryToLoadFromStorage is set, runLoadBookFromStorage
 * reads the local .txt copy, or downloads it to a .tmp file, renames it and parses it. Thumbnail
 * preloads use the same temp-then-rename pattern.
 */
package com.renrolor.diafilms;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.common.utility.FileUtilities;
import com.common.utility.Network;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.BookListDataParser;
import com.renrolor.diafilms.data.OneBookDataParser;
import com.renrolor.diafilms.data.StorageProcessor;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public  class DownloadXmlTask extends AsyncTask<String, Void, Book>  {
    public interface OnCompleteListener {
        public abstract void onCompleteDownload(Book book);
    };

    OneBookDataParser dataManager;
    /**
     * Set in doInBackground and read in onPostExecute for the storage fallback; AsyncTask runs
     * these in that order.
     */
    String bookID;
    Context context;
    OnCompleteListener listener;
    /**
     * Only when true does a null result fall back to runLoadBookFromStorage; the two-argument
     * constructor leaves it false.
     */
    boolean tryToLoadFromStorage = false;
    /**
     * Becomes true once the book itself is loaded, just before translation text and preloading
     * start; volatile so other threads see the worker thread's write.
     */
    public volatile boolean canInteruptThread = false;

    public DownloadXmlTask(Context context,OnCompleteListener listener) {
        this.context = context;
        dataManager = new OneBookDataParser(this.context);
        this.listener = listener;
    }

    public DownloadXmlTask(Context context,OnCompleteListener listener, boolean tryToLoadFromStorage) {
        this.tryToLoadFromStorage = tryToLoadFromStorage;
        this.context = context;
        dataManager = new OneBookDataParser(this.context);
        this.listener = listener;
    }

    @Override
    protected Book doInBackground(String... bookIDs)
    {
        this.bookID = bookIDs[0];
        Book book = null;
        // Any failure below is swallowed, including a call with no ID; whatever book was assigned
        // before the failure is still returned.
        try {
            // catch the SplashScreenTutorFromAssets
            if(bookIDs[0].equals("SplashScreenTutor")){
                book =  StaticMemory.createTutorBook(this.context);
            }else {
                // Если prefix книги = url, получаем список страниц просто так
                if(!bookIDs[0].startsWith("url")) {
                    book = dataManager.loadXmlFromNetwork(bookIDs[0]);
                } else {
                    book = dataManager.loadPlainImageListFromNetwork(bookIDs[0]);
                }
            }
            // этим методом загружается текст для переводов для заданной книги
            canInteruptThread = true;
            // Translation text and preloading run after book is assigned, so an exception here
            // still leaves the loaded book to be returned.
            dataManager.loadPlainTranslateFromNetwork(bookIDs[0]);
            runPreloadingBook(this.context,book, bookIDs[0]);
        }catch (Throwable e) {

        }
        return book;
    }

    @Override
    protected void onPostExecute(Book book)
    {
        // If the listener itself throws, the catch calls it a second time with null.
        try {
            if(book !=null) {
                listener.onCompleteDownload(book);
            } else if(tryToLoadFromStorage){
                runLoadBookFromStorage(bookID, listener);
            }
            else {
                listener.onCompleteDownload(null);
            }
        }catch (Throwable e) {
            e.printStackTrace();
            listener.onCompleteDownload(null);
        }
    }

    /**
     * Final path of the cached book JSON: the context path, then the books data folder, then the
     * ID plus ".txt".
     */
    public static String genFileNameByBookID(Context context, String bookID) {
        return FileUtilities.getContextPath(context) + FileUtilities.diskPathToBooksData + bookID + ".txt";
    }
    /**
     * Downloads land under this ".tmp" name and are renamed to the ".txt" path only on success, so
     * a partial download is never parsed as a book.
     */
    public static String genFileNameByBookIDTemp(Context context, String bookID) {
        return FileUtilities.getContextPath(context) + FileUtilities.diskPathToBooksData + bookID + ".tmp";
    }
    /**
     * Delivers the cached copy when it exists. Otherwise it checks connectivity, asks Storage for
     * the object's metadata, downloads to the temp file, renames it and parses it. Each failure
     * branch shown reports null to the listener.
     */
    private void runLoadBookFromStorage(final String bookID, final OnCompleteListener listener) {
        final StorageReference dataRef = StorageProcessor.getStorageRefForBook(bookID);
        final String filePath = genFileNameByBookID(context, bookID);
        final File file = new File(filePath);
        // The folder is everything before the last "/"; creating it gives the temp download a
        // place to land.
        String folderToCreate = filePath.substring(0, filePath.lastIndexOf("/"));
        new File(folderToCreate).mkdirs();

        // Parses the cached file as Gson JSON into a Book. A missing file, or one that does not
        // parse, is reported here as a null result.
        Runnable loadBookfromDist = new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is = new FileInputStream(file);
                    String json = BookListDataParser.convertStreamToString(is);
                    Gson gson = new GsonBuilder()
                            .setPrettyPrinting()
                            .create();
                    Book result = gson.fromJson(json, Book.class);
                    // The Book is delivered on whichever thread runs this Runnable: the caller's
                    // thread for an existing file, or the Storage success callback after a
                    // download.
                    listener.onCompleteDownload(result);
                } catch (FileNotFoundException e) {
                    listener.onCompleteDownload(null);
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    // A corrupt or truncated copy is removed, so the next attempt downloads it again.
                    file.delete();
                    listener.onCompleteDownload(null);
                    e.printStackTrace();
                }
            }
        };

        // check if exist before run download
        if(file.exists()){
            // run load from disc
            loadBookfromDist.run();
        } else {
            // check if internet is alive
            if(!Network.isOnline(context)){
                // catch no internet when is need to download book metadata
                listener.onCompleteDownload(null);
                return;
            }

            // Metadata is fetched first; if that lookup fails, null is reported and no temp file
            // is created.
            dataRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    // double check for network
                    if(!Network.isOnline(context)) {
                        listener.onCompleteDownload(null);
                        return;
                    }

                    // download book metadata
                    final String filePathTemp = genFileNameByBookIDTemp(context, bookID);
                    final File fileTemp = new File(filePathTemp);

                    dataRef.getFile(fileTemp).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // The rename comes before parsing because loadBookfromDist reads only
                            // the .txt path; a renamed file that then fails to parse is deleted
                            // there.
                            fileTemp.renameTo(file);
                            loadBookfromDist.run();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // The partial temp file is removed so nothing stale remains for the
                            // next attempt.
                            fileTemp.delete();
                            listener.onCompleteDownload(null);
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    listener.onCompleteDownload(null);
                }
            });
        }
    }

    /**
     * Starts background fetches for the first pages' images without waiting for them. With the
     * defaults 3 and 2, pages 0 to 2 get a thumbnail and a hi-res fetch, page 3 gets only hi-res,
     * and the loop stops at page 4.
     */
    static void runPreloadingBook(Context context, Book book, String bookID) {
        if(book==null)
            return;

        try {
            for (int i = 0; i < book.pageList.size(); i++) {
                Book.Page curr = book.pageList.get(i);
                // The loop stops once the index is past both limits, because no later page can
                // qualify.
                if(i> AppConfig.firstPreloadCountForHiRes &&
                        i>AppConfig.firstPreloadCountForThumbnail)
                    break;
                // preload first thumnail
                if(i<=AppConfig.firstPreloadCountForThumbnail) {
                    try {
                        // Each preload has its own try, so one failure skips neither the other
                        // kind of image nor later pages.
                        runPreloadThumbnail(context, bookID, i);
                    } catch (Throwable e) {
                        if(AppConfig.logImageProcessing)
                        Log.e("runPreloadingBook", "PreloadThumbnail fail" + e.getMessage());
                    }
                }

                // preload first hi res image
                if(i<=AppConfig.firstPreloadCountForHiRes) {
                    try {
                        // The page's final URL is wrapped with the custom User-Agent header from
                        // AppConfig.
                        String link = curr.getFinalUrl();
                        GlideUrl glideUrl = new GlideUrl(link, new LazyHeaders.Builder()
                                .addHeader("User-Agent", AppConfig.httpUserAgentCustomName)
                                .build());
                        // submit() starts the download through Glide and returns a future that is
                        // not waited on.
                        Glide.with(context)
                                .download(glideUrl)
                                .submit();
                    } catch (Throwable e) {
                        if(AppConfig.logImageProcessing)
                        Log.e("runPreloadingBook", "PreloadHiRes fail" + e.getMessage());
                    }
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Fetches one page's thumbnail from Storage into a temp file and renames it into place;
     * nothing is done when the final thumbnail file already exists.
     */
    static void runPreloadThumbnail(Context context, String bookID, int pageIndex) {
        final StorageReference imageRef = StorageProcessor.getStorageRefForPage(bookID, pageIndex);
        String thumbnailPath = StorageProcessor.fileThumbnailFileName(context, bookID, pageIndex ,false);
        final File thumbnailFile = new File(thumbnailPath);
        if(!thumbnailFile.exists()) {
            String thumbnailTempPath = StorageProcessor.fileThumbnailFileName(context, bookID, pageIndex ,true);
            final File thumbnailFileTemp = new File(thumbnailTempPath);
            // An empty temp file is written before any request is made. A successful download
            // replaces it by rename, and a failed download deletes it.
            FileUtilities.saveByteToFile(thumbnailTempPath, new byte[]{});
            // Without braces, this check guards only the metadata request. The request is skipped
            // while a download for the same reference is active, so repeated calls do not start
            // parallel downloads.
            if(imageRef.getActiveDownloadTasks().isEmpty())
            imageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    if (AppConfig.logImageProcessing)
                        Log.e("GlideImageLoader", "run getFile in prepare");
                    imageRef.getFile(thumbnailFileTemp).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            if (AppConfig.logImageProcessing)
                                Log.e("GlideImageLoader", "success getFile in prepare rename");
                            thumbnailFileTemp.renameTo(thumbnailFile);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (AppConfig.logImageProcessing)
                                Log.e("GlideImageLoader", "failure getFile in prepare delete");
                            thumbnailFileTemp.delete();
                        }
                    });;
                }
            });
        }
    }
}
