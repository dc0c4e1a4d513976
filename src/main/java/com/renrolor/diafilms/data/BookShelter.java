/*
 * Manages a queue of books to download for offline reading, and the progress views that show that
 * queue. runThreadShelterDirector takes the first id from the user data manager's planDownloadList
 * and starts a DownloadBookTask for it. When that task completes, it calls itself again, so queued
 * books are fetched one after another until the list is empty. Each task fetches the book
 * description and checks already saved page files against their checksums. It then downloads the
 * missing pages, either on its own thread pool or one by one, and records the book as downloaded
 * only when every page succeeded. Status text, progress and visibility are pushed to views held
 * through static weak references set by setGuiForShelterDirector.
 */
package com.renrolor.diafilms.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.utility.CommonUtility;
import com.common.utility.FileUtilities;
import com.renrolor.diafilms.AppConfig;
import com.renrolor.diafilms.StaticMemory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BookShelter {
    /**
     * Non-null from the moment runThreadShelterDirector assigns it until
     * updateShelterCountAndVisible finds the queue empty; isShelterDirectorRunned reads only this
     * field.
     */
    static volatile Thread shelterDirectorThread;
    /**
     * The views are held weakly so the shelter does not keep a closed screen alive; each setter
     * below does nothing when its view is gone or was never set.
     */
    static WeakReference<TextView> shelterDirectorText;
    static WeakReference<ProgressBar> shelterDirectorProgress;
    static WeakReference<View> shelterDirectorView;

    /**
     * Posts the change to the view's own thread, so it can be called from background threads; the
     * reference is checked again inside the runnable because the view may be collected between
     * posting and running.
     */
    static void tryToSetShelterText(String s) {
        if (shelterDirectorText == null || shelterDirectorText.get() == null) return;
        shelterDirectorText.get().post(new Runnable() {
            @Override
            public void run() {
                if (shelterDirectorText.get() != null) {
                    shelterDirectorText.get().setText(s);
                }
            }
        });
    }

    /**
     * Same pattern as tryToSetShelterText; the value is a percentage from 0 to 100, coming from
     * DownloadBookTask progress updates.
     */
    static void tryToSetShelterProgress(int s) {
        if (shelterDirectorProgress == null || shelterDirectorProgress.get() == null) return;
        shelterDirectorProgress.get().post(new Runnable() {
            @Override
            public void run() {
                if (shelterDirectorProgress.get() != null) {
                    shelterDirectorProgress.get().setProgress(s);
                }
            }
        });
    }

    /**
     * Takes a View visibility constant such as View.GONE or View.VISIBLE.
     */
    static void tryToSetShelterVisible(int s) {
        if (shelterDirectorView == null || shelterDirectorView.get() == null) return;
        shelterDirectorView.get().post(new Runnable() {
            @Override
            public void run() {
                if (shelterDirectorView.get() != null) {
                    shelterDirectorView.get().setVisibility(s);
                }
            }
        });
    }

    /**
     * Replaces all three references at once; call it again whenever a new screen shows the
     * shelter, otherwise updates go to the old views or nowhere.
     */
    public static void setGuiForShelterDirector(View view, ProgressBar pb, TextView status) {
        shelterDirectorView = new WeakReference<View>(view);
        shelterDirectorProgress = new WeakReference<ProgressBar>(pb);
        shelterDirectorText = new WeakReference<TextView>(status);
    }

    public static boolean isShelterDirectorRunned() {
        return shelterDirectorThread != null;
    }

    public static void runThreadShelterDirector(final Context appicationContext, final BookShelterItemDownloadListener listener) {
        // Queued downloads are served only in the paid version; otherwise the shelter panel is
        // hidden and nothing is taken from the queue.
        final boolean isPay = StaticMemory.getInstance(appicationContext.getApplicationContext()).isPayVersion();
        if (!isPay) {
            tryToSetShelterVisible(View.GONE);
            return;
        }
        shelterDirectorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateShelterCountAndVisible(appicationContext);

                UserDataManager manager = StaticMemory.getInstance(appicationContext.getApplicationContext()).getUserDataManager();

                // With an empty queue no task is started, and updateShelterCountAndVisible above
                // has already cleared shelterDirectorThread, which ends the chain.
                if (manager.planDownloadList.size() > 0) {
                    final String bookID = manager.planDownloadList.get(0);
                    // The id is marked current and removed before the task starts, so the count
                    // shown on the next pass excludes the book being downloaded.
                    manager.setCurrentDownloadItemID(bookID);
                    manager.planDownloadList.remove(0);

                    tryToSetShelterProgress(0);
                    BookShelter.DownloadBookTask futureShelterLoader = BookShelter.runLoadBook( bookID, appicationContext,  new BookShelter.DownloadBookTask.OnCompleteDownloadBookListener() {
                        @Override
                        public void onCompleteBookDownload(BookShelter.DownloadBookTask.DownloadResult res) {
                            if (listener != null) {
                                listener.onBookShelterItemDownloaded();
                            }
                            // Calling itself from the completion callback processes the next
                            // queued id; a failed or cancelled book is not put back in the queue.
                            runThreadShelterDirector(appicationContext, listener);
                        }

                        @Override
                        public void onProgressUpdated(Integer progress) {
                            tryToSetShelterProgress(progress);
                        }
                    });
                }
            }
        });

        shelterDirectorThread.run();
    }


    /**
     * Example: with three ids queued the panel becomes visible with a message ending in 3; with
     * zero the panel is hidden and the running flag is reset.
     */
    public static void updateShelterCountAndVisible(Context context) {
        UserDataManager manager = StaticMemory.getInstance(context.getApplicationContext()).getUserDataManager();
        int count = manager.planDownloadList.size();
        if (count == 0) {
            tryToSetShelterVisible(View.GONE);
            shelterDirectorThread = null;
        } else {
            tryToSetShelterVisible(View.VISIBLE);
            tryToSetShelterText(String.format("Идет загрузка, в очереди еще %d", count));
        }
    }

    public static DownloadBookTask runLoadBook(String id, Context context, DownloadBookTask.OnCompleteDownloadBookListener listener) {
        DownloadBookTask task = new DownloadBookTask(context, listener);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);//отключаем последовательное выполнение
        return task;
    }

    public interface BookShelterItemDownloadListener {
        public void onBookShelterItemDownloaded();
    }

    /**
     * Deletes every file inside the book folder first, because File.delete removes only empty
     * directories, then drops the book from the downloaded list; any error is logged and
     * swallowed, so the record stays if an earlier step throws.
     */
    public static void deleteFilesInSavedBook(Context context, String bookID) {
        try {
            String folderName = FileUtilities.genFolderNameByBookId(context, bookID);
            if (folderName == null) return;
            File imagesDir = new File(folderName);
            if (imagesDir.isDirectory()) {
                String[] children = imagesDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(imagesDir, children[i]).delete();
                }
            }
            imagesDir.delete();

            UserDataManager manager = StaticMemory.getInstance(context.getApplicationContext()).getUserDataManager();
            manager.removeBookFromDownloaded(bookID);
        } catch (Throwable t) {
            Log.e("TAG", t.toString());
        }
    }

    /**
     * Returns true when the caller may count the page as present: there is no local path, the file
     * already exists and skipping is enabled, or the download succeeded; false means the page is
     * missing. The download goes to the local path with the suffix new and is renamed onto the
     * real path only after the checks.
     */
    static boolean downloadSingleImage(String pageURL, Context context, String book_id,
                                       String CHECKSUM, int tryes, long sizeByte) throws IOException {//when return value - we can go next iter
        String finalUrl = Book.Page.getFinalUrl(pageURL);
        String localPath = FileUtilities.genFileNameByBookPage(context, book_id, pageURL);
        // A null path means no file name could be made for this page; the page is treated as done
        // rather than as a failure.
        if (localPath == null) return true;
        File originFile = new File(localPath);
        if (originFile.exists() && AppConfig.skipAlreadyDownloaded) {
            return true;
        }

        File newFile = FileUtilities.downloadUrl( finalUrl,  localPath + "new"  );
        if ( (newFile == null || !newFile.exists()) ) {
            return false; //some error
        } else {
            // When this is enabled, the old file is removed before the checksum check, so a page
            // whose new copy then fails ends up with no file at all.
            if (AppConfig.removeOldImageOnDownloadToShelter) {
                //крушим прежний (потенциально битый) файл
                if (originFile.exists()) originFile.delete();
            }

            //check that NEW file is good!
            if ((CHECKSUM != null) && (AppConfig.checkFileChecksumAfterDownload)) {
                if (!FileUtilities.checkMD5(CHECKSUM,newFile)){
                    //delete and call recursia again for retry tryes
                    long gotSize = 0;
                    if (newFile.exists()) {
                        gotSize = newFile.length();
                    }
                    // When ignoreCheckSumIfSizeOk is set, a file whose length equals the expected
                    // byte count is accepted despite the checksum mismatch.
                    if ((AppConfig.ignoreCheckSumIfSizeOk) && (gotSize == sizeByte)) {
                        //ну, если размер корректный, то пусть его
                        newFile.renameTo(originFile);
                        return true;
                    }
                    newFile.delete();
                    // tryes counts the remaining attempts: callers pass 2, so a mismatch retries
                    // once with tryes 1, and a second mismatch returns false.
                    if (tryes > 1) {
                        return downloadSingleImage(pageURL, context, book_id, CHECKSUM, tryes - 1, sizeByte); //recursia mode :(
                    } else {
                        return false;//qatastrofa
                    }
                }
            }

            //if all good - move new file to curr
            newFile.renameTo(originFile);
            return true;
        }
    }

    /**
     * Downloads one book off the UI thread; the book id is the first execute argument, and results
     * reach the listener on the UI thread through onProgressUpdate and onPostExecute.
     */
    public static class DownloadBookTask extends AsyncTask<String, Integer, DownloadBookTask.DownloadResult> {

        Context context;

        OnCompleteDownloadBookListener listener;

        OneBookDataParser dataManager;

        public DownloadBookTask(Context context, OnCompleteDownloadBookListener listener) {
            this.context = context;
            dataManager = new OneBookDataParser(this.context);
            this.listener = listener;
        }

        @Override
        protected DownloadResult doInBackground(String... bookIDs) {
            // When useTPEInImagesDownloads is set, ret is shared with the pool threads, so there
            // its counter is changed only under synchronized(ret).
            DownloadResult ret = new DownloadResult(0,0, false);
            boolean canceled = false;

            final ThreadPoolExecutor imageDownloadExecutor;
            // Example: 4 cores give 8 core threads and a queue of 32 tasks; once the queue is
            // full, further pages start extra threads, up to 1000.
            final int imageDownloadThreadCount = CommonUtility.getNumberOfCPUCores() * 2;
            imageDownloadExecutor = new ThreadPoolExecutor(
                    imageDownloadThreadCount, 1000, 200, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(4 * imageDownloadThreadCount));
            try {
                final String book_id = bookIDs[0];
                Book book = dataManager.loadXmlFromNetwork(book_id);
                if (book == null) {
                    ret.error = "Не удалось скачать информацию об издании, проверте подключение к интернету";
                    return ret;
                }

                ret.size = book.pageList.size();

                // When every saved page passes the check, nothing is downloaded and the book
                // counts as fully complete.
                if (checkFilesInSavedBook(book, book_id)) {
                    ret.completed = ret.size;
                    //for safety call once again saveBookDownloaded
                    UserDataManager manager = StaticMemory.getInstance(context.getApplicationContext()).getUserDataManager();
                    manager.saveBookDownloaded(book_id);
                    return ret;
                }

                //качаем картинки
                for (int i = 0; i < book.pageList.size(); i++) {
                    try {
                        final Book.Page page = book.pageList.get(i);
                        if (AppConfig.useTPEInImagesDownloads) {
                            imageDownloadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Once the task is cancelled, queued page jobs return at
                                        // once without downloading.
                                        if (isCancelled()) return;
                                        boolean loaded = downloadSingleImage(page.url,
                                                context, book_id, page.CHECKSUM, 2, page.size);
                                        synchronized (ret) {
                                            ret.completed += loaded ? 1 : 0;
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            ret.completed += downloadSingleImage(page.url,
                                    context, book_id, page.CHECKSUM, 2, page.size) ? 1 : 0;
                            // Progress is the share of pages already attempted: page index 4 of 10
                            // publishes 40.
                            publishProgress((int) (i / (float) ret.size * 100));
                        }
                    } catch (Throwable t) {
                        Log.e("TAG", t.toString());
                        continue;
                    }
                    if (isCancelled()) {
                        canceled = true;
                        break;
                    }
                }

                if (AppConfig.useTPEInImagesDownloads) {
                    for (; ; ) {
                        // Waits in 100 ms steps while any pool thread is busy, publishing
                        // completed pages as a percentage of size; for example, 7 of 10 done gives
                        // 70.
                        if (imageDownloadExecutor.getActiveCount() <= 0) {
                            break;
                        }
                        if (isCancelled()) {
                            break;
                        }
                        try {
                            publishProgress((int) (ret.completed / (float) ret.size * 100));
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    imageDownloadExecutor.shutdown();
                }

                //if success - remember it
                if (ret.completed == ret.size) {
                    // Only a complete set of pages marks the book as downloaded; a partial result
                    // is returned without being recorded.
                    UserDataManager manager = StaticMemory.getInstance(context.getApplicationContext()).getUserDataManager();
                    manager.saveBookDownloaded(book_id);
                }
                return ret;
            } catch (Throwable t) {
                // Any unexpected error reports zero completed pages, keeping the page count if the
                // book description was already parsed.
                return new DownloadResult(ret.size, 0, canceled);
            }
        }


        /**
         * Returns true when no saved page had to be deleted. A file that fails its checksum is
         * deleted and marks the book for download, unless ignoreCheckSumIfSizeOk is set and the
         * file's length equals page.size. Cancellation stops the scan early and returns the answer
         * so far.
         */
        private boolean checkFilesInSavedBook(Book book, String book_id) {
            boolean needDownload = false;
            for (int i = 0; i < book.pageList.size(); i++) {
                try {
                    final Book.Page page = book.pageList.get(i);
                    page.getFinalUrl();
                    String localPath = FileUtilities.genFileNameByBookPage(context, book_id, page.url);
                    if (localPath == null) continue;
                    File originFile = new File(localPath);

                    //check MD5 - ivalidate invalida
                    if (!FileUtilities.checkMD5(page.CHECKSUM,originFile)) {
                        long gotSize = 0;
                        if (originFile.exists()) {
                            gotSize = originFile.length();
                        }
                        if ((AppConfig.ignoreCheckSumIfSizeOk) && (gotSize == page.size)) {
                            //ну, если размер корректный, то пусть его
                        } else {
                            originFile.delete();
                            needDownload = true;
                        }

                    }
                } catch (Throwable t) {
                    Log.e("TAG", t.toString());
                    continue;
                }
                if (isCancelled()) {
                    break;
                }
            }
            return !needDownload;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (listener != null) {
                listener.onProgressUpdated(values[0]);
            }
        }

        @Override
        protected void onPostExecute(DownloadResult res) {
            if (listener != null) {
                listener.onCompleteBookDownload(res);
            }
        }

        /**
         * size is the number of pages in the book, completed is the number present or downloaded,
         * and error is a user-facing message set when the book description could not be loaded.
         */
        public static class DownloadResult {
            public DownloadResult(int size, int completed){
                this.size = size;
                this.completed = completed;
            }

            public DownloadResult(int size, int completed, boolean cancel){
                this.size = size;
                this.completed = completed;
                this.canceled = cancel;
            }
            public int size;
            public int completed;
            public String error;
            public boolean canceled = false;
        }

        /**
         * Both methods run on the UI thread, since they are invoked from AsyncTask's
         * onProgressUpdate and onPostExecute.
         */
        public interface OnCompleteDownloadBookListener {
            public void onCompleteBookDownload(DownloadResult res);

            public void onProgressUpdated(Integer progress);
        }
    }
}
