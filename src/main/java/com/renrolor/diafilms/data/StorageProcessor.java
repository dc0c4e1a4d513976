/*
 * Copies a list of books into Firebase Storage one book at a time: either only each book's JSON
 * meta under metas/<bookID>, or every page as a downscaled JPEG under photos/<bookID>/<page>. The
 * static cursor lastIndexOfBooks picks the next book from the saved book list. Each pass shows a
 * ProgressDialog, parses that book on a worker thread, advances the cursor and starts an async
 * upload chain; that chain's completion callback posts a fresh pass to the main looper, so books
 * are handled in sequence until the list runs out. Each item first asks Storage for its metadata:
 * stored items are skipped, and missing ones are built as local files on external storage, or
 * reused if already there, and then uploaded. The shared root reference mStorageRef is created
 * lazily by initStorageRef, which every reference getter calls first.
 */
package com.renrolor.diafilms.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrolor.diafilms.AppConfig;
import com.renrolor.diafilms.StaticMemory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class StorageProcessor {


    /**
     * Index into the saved book list of the next book a pass will handle. Both pass loops start
     * from it and bump it before leaving, whether or not the book parsed, so it carries over from
     * pass to pass and between the two upload modes.
     */
    public static int lastIndexOfBooks = 3179;
    /**
     * Running totals of page uploads that succeeded or failed. They are bumped in the upload
     * listeners of runPutToStorageAllPages and shown in the dialog message when putToStorageForAll
     * starts a pass. Pages found already stored count toward neither total.
     */
    public static int uploadedPagesCount = 0;
    public static int uploadedFailedPagesCount = 0;


    /**
     * Entry for one meta-only pass. It builds a new dialog, so it has to run where dialogs can be
     * shown, which is why the chain re-enters it through the main looper. The work then moves to a
     * new thread, with the dialog passed along so the chain can dismiss it.
     */
    public static void putToStorageOnlyMettaAndIcon(final Activity activity) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle("");
        progress.setMessage("To Storage num: " + lastIndexOfBooks);
        progress.show();
        progress.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                performPutToStorageOnlyMettaAndIcon(activity, progress);
            }
        }).start();
    }

    /**
     * Walks from lastIndexOfBooks, skipping books whose parse throws, and hands the first parsed
     * book to runPutToStorageMeta. Example: a cursor of 10 with 12 books means book 10 parses, the
     * cursor becomes 11 and its upload starts. The callback then runs a pass at 11. After book 11
     * the cursor is 12, the loop body does not run, and the dialog is dismissed.
     */
    public static void performPutToStorageOnlyMettaAndIcon(Activity activity, final ProgressDialog progress) {

        OneBookDataParser parser = new OneBookDataParser(activity);

        // The ordered list that lastIndexOfBooks indexes into; a cursor at or past its size only
        // dismisses the dialog.
        ArrayList<Book.BookInfo> bookInfoList = StaticMemory.getInstance(activity).getBookInfoListSavedSource();

        for (int i = lastIndexOfBooks; i < bookInfoList.size(); i++) {


            Book.BookInfo info = bookInfoList.get(i);
            Log.e("PutToStorage_Process", "Begin working (book:" + info.bookID + ")");

            final Book finalDataBook;

            try {
                finalDataBook = parser.loadXmlFromNetwork(info.bookID);
            } catch (Throwable e) {
                // A book that fails to parse is skipped, and the cursor still advances so this
                // pass and later passes move past it.
                e.printStackTrace();

                Log.e("PutToStorage_Process", "Fail To load BookData (book:" + info.bookID + ")");
                progress.dismiss();
                lastIndexOfBooks++;

                continue;
            }

            Log.e("PutToStorage_Process", "Running processing (book:" + info.bookID + ")" + "count: " + i);

            // Advanced before the async chain starts, so the pass started by the callback reads
            // the following index rather than this one again.
            lastIndexOfBooks++;

            // one book per pass; the next pass is started from the main thread when this one finishes
            runPutToStorageMeta(activity, finalDataBook, info.bookID, progress, true, new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            putToStorageOnlyMettaAndIcon(activity);
                        }
                    });
                }
            });

            // Leaving the loop here makes the callback the only way to reach the next book;
            // carrying on would start several chains sharing one dialog.
            return;
        }

        // Reached only when no book from the cursor onward could be parsed, which ends the chain.
        progress.dismiss();
    }


    /**
     * Makes sure the meta JSON for bookID is in Storage at metas/<bookID>. Remote metadata is
     * checked first, and if it is found nothing is written. If not, a worker thread writes
     * dataBook as pretty-printed JSON to the local meta file unless that file exists. It then
     * checks remote metadata a second time and uploads the local file only if that check fails
     * too. The listeners dismiss the dialog when dismisDialogAfterFinish is set and then run
     * lastFinishedRunable.
     */
    static void runPutToStorageMeta(final Activity activity, final Book dataBook, final String bookID, final ProgressDialog progress, final boolean dismisDialogAfterFinish, final Runnable lastFinishedRunable) {


        initStorageRef();

        final StorageReference dataRef = getStorageRefForBook(bookID);

        // Same path the worker thread writes to; the upload sends whatever file is there when the
        // upload runs.
        final File fileData = new File(fileBookMettaFileName(bookID));

        // Uploads the local meta file. Success and failure both finish the book the same way, so a
        // failed meta upload is only logged and the chain moves on.
        final Runnable runUploadTask = new Runnable() {
            @Override
            public void run() {
                dataRef.putFile(Uri.fromFile(fileData)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Log.e("PutToStorage_Process", "Uploaded metta success(book:" + bookID + ")");

                        if (dismisDialogAfterFinish) {
                            progress.dismiss();
                        }

                        lastFinishedRunable.run();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.e("PutToStorage_Process", "Failed upload metta (book:" + bookID + ") error: " + exception.getMessage());

                        if (dismisDialogAfterFinish) {
                            progress.dismiss();
                        }
                        lastFinishedRunable.run();

                    }
                });
            }
        };

        // Second existence check, made after the local file is ready: an object present now counts
        // as done, otherwise runUploadTask uploads it.
        final Runnable checkExistByMettaRunable = new Runnable() {
            @Override
            public void run() {

                dataRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata metadata) {
                        Log.e("PutToStorage_Process", "uploaded early (book:" + bookID + ") name: " + metadata.getName());

                        if (dismisDialogAfterFinish) {
                            progress.dismiss();
                        }
                        lastFinishedRunable.run();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.e("PutToStorage_Process", "Have no url, Begin Meta upload (book:" + bookID + ")");
                        runUploadTask.run();
                    }
                });
            }
        };

        // missing metadata means the book meta is not in storage yet
        dataRef.getMetadata().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e("PutToStorage_Process", "Get metainfo failed start create meta thread(book:" + bookID + ") ");


                // File writing runs on its own thread instead of inside the listener, since
                // Storage task listeners are delivered on the main thread by default.
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        {

                            String metaFileName = fileBookMettaFileName(bookID);
                            final File file = new File(metaFileName);

                            // An existing local meta file is reused as it is and not rewritten
                            // from dataBook.
                            if (!file.exists()) {

                                Log.e("PutToStorage_Process", "Begin download and save (book:" + bookID + ")");

                                try {

                                    // Serialises the whole parsed Book with the shared
                                    // pretty-printing Gson instance.
                                    String metta = gson.toJson(dataBook);


                                    // Folder part of the path, everything before the last slash,
                                    // e.g. <external>/diafilmsTemps4 for
                                    // <external>/diafilmsTemps4/<bookID>.txt; mkdirs creates it
                                    // when missing.
                                    String folder = metaFileName.substring(0, metaFileName.lastIndexOf("/"));
                                    new File(folder).mkdirs();

                                    file.createNewFile();
                                    try (FileOutputStream os = new FileOutputStream(file)) {
                                        // getBytes uses the platform default charset for the JSON
                                        // text.
                                        os.write(metta.getBytes());
                                        os.flush();
                                    }


                                } catch (Throwable e) {
                                    // A partly written file is removed so a later pass does not
                                    // reuse it as a complete meta file; the flow still goes on to
                                    // the check and upload below.
                                    file.delete();
                                    Log.e("PutToStorage_Process", "Download and resize failed (book:" + bookID + ") " + e.getMessage());
                                }
                            } else {
                                Log.e("PutToStorage_Process", "Resized meta exist (book:" + bookID + ")");
                            }

                            try {
                                Log.e("PutToStorage_Process", "Begin check meta in storage (book:" + bookID + ")");
                                // Runs whether or not the write succeeded, so the book always
                                // reaches the remote check.
                                checkExistByMettaRunable.run();
                            } catch (Throwable e) {
                                if (dismisDialogAfterFinish) {
                                    progress.dismiss();
                                }
                                if (lastFinishedRunable != null) {
                                    lastFinishedRunable.run();
                                }
                                Log.e("PutToStorage_Process", "Meta upload failed (book:" + bookID + ") " + e.getMessage());
                            }
                        }
                    }
                }).start();
            }
        }).addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata metadata) {
                // Meta already in Storage: the book ends without building or uploading anything.
                if (dismisDialogAfterFinish) {
                    progress.dismiss();
                }
                if (lastFinishedRunable != null) {
                    lastFinishedRunable.run();
                }
                Log.e("PutToStorage_Process", "Metta uploaded early (book:" + bookID + ") ");
            }
        });
    }


    /**
     * Entry for one all-pages pass, re-entered through the main looper because it builds and shows
     * a dialog. The message reports the cursor and both page totals as they stood when this pass
     * started.
     */
    public static void putToStorageForAll(final Activity activity) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle("");
        progress.setMessage("To Storage num: " + lastIndexOfBooks + " Uploaded: " + uploadedPagesCount + " Failed: " + uploadedFailedPagesCount);
        progress.show();
        progress.setCanceledOnTouchOutside(false);


        new Thread(new Runnable() {
            @Override
            public void run() {
                performPutToStorageForAll(activity, progress);
            }
        }).start();
    }

    /**
     * Same one-book-per-pass loop as performPutToStorageOnlyMettaAndIcon, but the parsed book goes
     * to runPutToStorageAllPages, which ends only after all of its pages have been counted.
     */
    public static void performPutToStorageForAll(Activity activity, final ProgressDialog progress) {

        OneBookDataParser parser = new OneBookDataParser(activity);

        ArrayList<Book.BookInfo> bookInfoList = StaticMemory.getInstance(activity).getBookInfoListSavedSource();

        for (int i = lastIndexOfBooks; i < bookInfoList.size(); i++) {


            Book.BookInfo info = bookInfoList.get(i);
            Log.e("PutToStorage_Process", "Begin working (book:" + info.bookID + ")");

            final Book finalDataBook;

            try {
                finalDataBook = parser.loadXmlFromNetwork(info.bookID);
                // runPutToStorageAllPages takes the book ID from dataBook.info, so info has to be
                // set before the call.
                finalDataBook.info = info;
            } catch (Throwable e) {
                e.printStackTrace();

                Log.e("PutToStorage_Process", "Fail To load BookData (book:" + info.bookID + ")");
                progress.dismiss();
                lastIndexOfBooks++;

                continue;
            }

            Log.e("PutToStorage_Process", "Running processing (book:" + info.bookID + ")" + "count: " + i);

            // Advanced before the page work starts, so the next pass, posted from the last page's
            // callback, reads the following book.
            lastIndexOfBooks++;

            runPutToStorageAllPages(activity, finalDataBook, progress, true, new Runnable() {
                @Override
                public void run() {
                    // Posting matters because the callback can run on a worker thread, for example
                    // on the empty-book path or the upload catch, and the next pass builds a new
                    // ProgressDialog.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            putToStorageForAll(activity);
                        }
                    });
                }
            });

            return;
        }

        // Reached when no book from the cursor onward could be parsed; the chain stops here.
        progress.dismiss();
    }


    /**
     * Downscale divisor and JPEG quality for page images. Both are part of the resized file name,
     * so changing either makes passes ignore files cached under the old values and build new ones.
     */
    static final int devider = 4;
    static final int quality = 30;

    /**
     * Scales bm to exactly newWidth by newHeight with one Matrix and no filtering, then recycles
     * bm, so callers must not use the source afterwards. The two factors are separate. Example: a
     * 1200x800 page with 300x200 gives 0.25 and 0.25, while 300x300 would stretch it.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;


        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }


    /**
     * Local cache path for a resized page. Example: book abc, page 5 gives
     * <external>/diafilmsTemps3/abc_p5_d4qw30.jpg. Page numbers are 0-based list indexes, the same
     * ones getStorageRefForPage uses.
     */
    static String fileImageResizedFileName(String bookID, int page) {
        return Environment.getExternalStorageDirectory().toString() + "/diafilmsTemps3/" + bookID + "_p" + page
                + "_d" + devider
                + "qw" + quality
                + ".jpg";
    }


    /**
     * Local path of a book's meta JSON, <external>/diafilmsTemps4/<bookID>.txt; the writer and the
     * uploader in runPutToStorageMeta both rebuild it from bookID.
     */
    static String fileBookMettaFileName(String bookID) {
        return Environment.getExternalStorageDirectory().toString() + "/diafilmsTemps4/" + bookID
                + ".txt";
    }

    /**
     * Path inside the app-private Thumbnails directory, one folder per book. Example: book b1,
     * page 3, temp true gives <dir>/b1/3_temp.jpg. A null page turns into the text null through
     * string concatenation.
     */
    public static String fileThumbnailFileName(Context context, String bookID, Integer page, boolean temp) {
        return context.getDir("Thumbnails", Context.MODE_PRIVATE).getAbsolutePath() + "/" + bookID + "/" + page + (temp ? "_temp" : "") + ".jpg";
    }


    /**
     * Remote object for one page, photos/<bookID>/<page>, a child of the folder that
     * getStorageRefs returns.
     */
    public static StorageReference getStorageRefForPage(String bookID, int page) {

        initStorageRef();

        return mStorageRef.child("photos").child(bookID).child("" + page);
    }

    /**
     * Remote object for a book's meta JSON, metas/<bookID>, which runPutToStorageMeta checks and
     * writes.
     */
    public static StorageReference getStorageRefForBook(String bookID) {

        initStorageRef();

        return mStorageRef.child("metas").child(bookID);

    }

    /**
     * Remote object under icons/, named by iconName exactly as given.
     */
    public static StorageReference getStorageRefForIcon(String iconName) {

        initStorageRef();

        return mStorageRef.child("icons").child(iconName);

    }

    /**
     * Starts one async chain per page and ends the book when completeCount reaches the page count.
     * Every path a page can take must add exactly one to completeCount, or lastFinishedRunable
     * never runs and the pass chain stops. An empty pageList ends the book at once.
     */
    static void runPutToStorageAllPages(final Activity activity, final Book dataBook, final ProgressDialog progress, final boolean dismisDialogAfterFinish, final Runnable lastFinishedRunable) {


        // shared counter of finished pages, mutated from the listeners
        final int[] completeCount = new int[]{0};


        // A null dataBook.info throws here, before the dialog maximum is set or any thread starts.
        final String bookID = dataBook.info.bookID;

        // The maximum is the page count and setProgress receives completeCount, so the bar shows
        // finished pages out of all pages.
        progress.setMax(dataBook.pageList.size());
        if (dataBook.pageList.isEmpty()) {
            if (dismisDialogAfterFinish) {
                progress.dismiss();
            }
            if (lastFinishedRunable != null) {
                lastFinishedRunable.run();
            }
            return;
        }

        // One worker thread issues the requests for every page in turn without waiting, so the
        // checks and uploads of all pages run at once and finish in any order; finalI ties each
        // listener to its own page.
        new Thread(new Runnable() {
            @Override
            public void run() {


                for (int i = 0; i < dataBook.pageList.size(); i++) {


                    initStorageRef();


                    final StorageReference imageRef = getStorageRefForPage(bookID, i);


                    // Resolved once per page and shared by the upload and check runnables below.
                    final File fileResized = new File(fileImageResizedFileName(bookID, i));


                    final int finalI = i;
                    // Uploads the cached resized file. Success and failure both count the page and
                    // differ only in which total they bump, so a failed page does not hold up the
                    // book.
                    final Runnable runUploadTask = new Runnable() {
                        @Override
                        public void run() {
                            imageRef.putFile(Uri.fromFile(fileResized)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    // Progress is set before the completion check, so the last
                                    // page fills the bar before the dialog is dismissed.
                                    completeCount[0]++;
                                    progress.setProgress(completeCount[0]);

                                    if (completeCount[0] == dataBook.pageList.size()) {
                                        if (dismisDialogAfterFinish) {
                                            progress.dismiss();
                                        }
                                        if (lastFinishedRunable != null) {
                                            lastFinishedRunable.run();
                                        }
                                    }
                                    Log.e("PutToStorage_Process", "Uploaded success(book:" + bookID + "; page:" + finalI + ")");
                                    uploadedPagesCount++;
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    completeCount[0]++;

                                    progress.setProgress(completeCount[0]);

                                    if (completeCount[0] == dataBook.pageList.size()) {
                                        if (dismisDialogAfterFinish) {
                                            progress.dismiss();
                                        }
                                        if (lastFinishedRunable != null) {
                                            lastFinishedRunable.run();
                                        }
                                    }
                                    Log.e("PutToStorage_Process", "Failed upload (book:" + bookID + "; page:" + finalI + ") error: " + exception.getMessage());
                                    uploadedFailedPagesCount++;
                                }
                            });
                        }
                    };

                    // Used only in fast mode: a page already in Storage counts as done, otherwise
                    // its local file is uploaded.
                    final Runnable runCheckUploadedEarly = new Runnable() {
                        @Override
                        public void run() {

                            imageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                @Override
                                public void onSuccess(StorageMetadata metadata) {
                                    Log.e("PutToStorage_Process", "uploaded early (book:" + bookID + "; page:" + finalI + ") name: " + metadata.getName());


                                    completeCount[0]++;
                                    progress.setProgress(completeCount[0]);

                                    if (completeCount[0] == dataBook.pageList.size()) {
                                        if (dismisDialogAfterFinish) {
                                            progress.dismiss();
                                        }
                                        if (lastFinishedRunable != null) {
                                            lastFinishedRunable.run();
                                        }
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    Log.e("PutToStorage_Process", "Have no url, Begin image upload (book:" + bookID + "; page:" + finalI + ")");
                                    runUploadTask.run();
                                }
                            });
                        }
                    };


                    // The flag chooses the strategy. Fast mode works only from local resized files
                    // and has no download step. The default mode checks Storage first and builds
                    // whatever is missing.
                    if (AppConfig.useFastUploadStorageAlgoSkipNotExistResised) {
                        // pages without a local resized file are counted as done and skipped
                        if (fileResized.exists()) {
                            runCheckUploadedEarly.run();
                        } else {
                            // Example: with four pages and only page 2 cached, three pages count
                            // here at once, and the book finishes when page 2's check or upload
                            // reports back.
                            completeCount[0]++;
                            progress.setProgress(completeCount[0]);
                            if (completeCount[0] == dataBook.pageList.size()) {
                                if (dismisDialogAfterFinish) {
                                    progress.dismiss();
                                }
                                if (lastFinishedRunable != null) {
                                    lastFinishedRunable.run();
                                }
                            }
                        }
                    } else {


                        // Default mode: remote metadata decides. Success means the page is already
                        // stored; failure starts a thread that builds the resized file and uploads
                        // it.
                        imageRef.getMetadata().addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                Log.e("PutToStorage_Process", "Get metainfo failed start download fullimage thread(book:" + bookID + "; page:" + finalI + ") ");


                                // One thread per missing page, so bitmap work is not done inside
                                // the Storage listener.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {


                                        final String resizedFileName = fileImageResizedFileName(bookID, finalI);
                                        final File file = new File(resizedFileName);

                                        if (!file.exists()) {

                                            Log.e("PutToStorage_Process", "Begin download and resize (book:" + bookID + "; page:" + finalI + ")");

                                            try {

                                                Bitmap bitmap = TranslateProcessor.getBitmapAsPossible(null, finalI, true, activity, bookID, dataBook);
                                                // The target size uses integer division by devider,
                                                // e.g. 1203x803 becomes 300x200.
                                                int width = bitmap.getWidth();
                                                int height = bitmap.getHeight();

                                                Bitmap bitmapResized = getResizedBitmap(bitmap, width / devider, height / devider);

                                                String folder = resizedFileName.substring(0, resizedFileName.lastIndexOf("/"));
                                                new File(folder).mkdirs();

                                                file.createNewFile();
                                                try (FileOutputStream os = new FileOutputStream(file)) {
                                                    bitmapResized.compress(Bitmap.CompressFormat.JPEG, quality, os);
                                                }
                                                // Secondary progress is the index of the last page
                                                // resized, not a count, and since threads finish in
                                                // any order it can move backwards.
                                                progress.setSecondaryProgress(finalI);

                                            } catch (Throwable e) {
                                                // The partial file is deleted so a later pass does
                                                // not take it for a finished one; the upload below
                                                // still runs.
                                                file.delete();
                                                Log.e("PutToStorage_Process", "Download and resize failed (book:" + bookID + "; page:" + finalI + ") " + e.getMessage());
                                            }
                                        } else {
                                            Log.e("PutToStorage_Process", "Resized image exist (book:" + bookID + "; page:" + finalI + ")");
                                        }

                                        try {
                                            Log.e("PutToStorage_Process", "Begin image upload in storage (book:" + bookID + "; page:" + finalI + ")");
                                            // Runs even when the file could not be built, so the
                                            // page is still settled through the upload's listeners
                                            // or, if issuing the upload throws, through the catch
                                            // below.
                                            runUploadTask.run();
                                        } catch (Throwable e) {
                                            completeCount[0]++;
                                            progress.setProgress(completeCount[0]);
                                            if (completeCount[0] == dataBook.pageList.size()) {
                                                if (dismisDialogAfterFinish) {
                                                    progress.dismiss();
                                                }
                                                if (lastFinishedRunable != null) {
                                                    lastFinishedRunable.run();
                                                }
                                            }

                                            Log.e("PutToStorage_Process", "Image upload failed (book:" + bookID + "; page:" + finalI + ") " + e.getMessage());
                                        }
                                    }
                                }).start();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                            @Override
                            public void onSuccess(StorageMetadata metadata) {


                                // Page already stored: it counts as done with no download or
                                // upload and adds to neither page total.
                                completeCount[0]++;
                                progress.setProgress(completeCount[0]);
                                if (completeCount[0] == dataBook.pageList.size()) {
                                    if (dismisDialogAfterFinish) {
                                        progress.dismiss();
                                    }
                                    if (lastFinishedRunable != null) {
                                        lastFinishedRunable.run();
                                    }
                                }

                                Log.e("PutToStorage_Process", "Image uploaded early (book:" + bookID + "; page:" + finalI + ") ");
                            }
                        });
                    }

                }
            }
        }).start();
    }


    /**
     * Root Storage reference shared by all the getters, created on first use by initStorageRef.
     */
    static StorageReference mStorageRef;

    static void initStorageRef() {
        if (mStorageRef == null) {
            mStorageRef = FirebaseStorage.getInstance().getReference();
        }
    }

    /**
     * Folder holding every page object of one book, photos/<bookID>; the refs from
     * getStorageRefForPage are its children.
     */
    public static StorageReference getStorageRefs(String bookID) {

        initStorageRef();

        return mStorageRef.child("photos").child(bookID);

    }


    /**
     * Pretty-printing Gson used to serialise Book objects into the meta files, so the uploaded
     * JSON is indented.
     */
    static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    static FirebaseAuth mAuth;
}
