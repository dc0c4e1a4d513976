/*
 * Runs cloud text recognition over every page of each saved book and keeps the result for each
 * book as a pretty-printed JSON "original" translate, then offers two repair passes over those
 * saved results. The first pass goes from runTranscribitionForAll to performTranscribitionForAll
 * to runAutoRecogniseTextInAllPages and handles one book at a time: a worker thread loads each
 * page bitmap and sends it to the Firebase cloud recognizer with a Russian language hint. Once
 * every page has answered, it saves the file and relaunches the runner on the UI thread. The two
 * repair runners follow the same one-book-then-relaunch loop: one re-runs recognition for pages
 * that failed to load or lack a page size, and the other hands each page whose recognition failed
 * to a listener so the user can classify it. The saved file is the state that links the passes,
 * and the repair runners also share a static resume index.
 */
package com.renrolor.diafilms.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.common.utility.FileUtilities;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.TranslatesInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.google.gson.GsonBuilder;

import common.GuiUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class TranslateProcessor {

    /**
     * Resume index shared by fixPerformTranscribitionForAll and performFixTextForAll. Each pass
     * handles one book, sets this to the next index and returns. The completion callback then
     * relaunches the runner, which starts again from here. Both runners read and write the same
     * value, and a runner that finds no book left sets it back to 0.
     */
    static int lastIndexOfFixesBooks = 0;

    /**
     * Returns true when the whole string is one or more digits followed by one or more non-word
     * characters, or when it contains the literal "РГДБ" anywhere. matches() needs the full string
     * to fit: "15 " and "15 ." give true, "15" gives false because \W+ needs at least one
     * character, and "a15 " gives false. Java's \W without the Unicode flag counts Cyrillic
     * letters as non-word, so "15 абв" also gives true.
     */
    static boolean textContainOnlyNumbersAndSpace(String s){
        if( s.matches("[0-9]+\\W+")){
            return true;
        }
        if(s.contains("РГДБ")){
            return true;
        }
        return false;
    }

    /**
     * Takes a second look at one book whose saved translate has load failures or missing page
     * sizes. On a worker thread, each page is either counted as done, or downloaded so its size
     * can be recorded and, if it is listed in failsLoadPage, sent to cloud recognition again.
     * Every branch ends by raising completeCount and checking it against the page count, so
     * whichever page finishes last, in the loop or in an OCR callback, saves the translate,
     * optionally dismisses the dialog and runs lastFinishedRunable.
     */
    static void runFixTrahscribitionInAllPages(Activity activity, Book dataBook, TranslatesInfo.Translate translate, ProgressDialog dialog, boolean dismisDialogAfterFinish, Runnable lastFinishedRunable) {
        // One-element array so the anonymous callbacks can increment a counter they capture; a
        // plain local int would have to be effectively final.
        int[] completeCount = new int[]{0};

        String bookID = dataBook.info.bookID;

        dialog.setMax(dataBook.pageList.size());
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseVisionCloudTextRecognizerOptions options = new FirebaseVisionCloudTextRecognizerOptions.Builder()
                        .setLanguageHints(Arrays.asList("ru"))
                        .build();
                FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                        .getCloudTextRecognizer(options);
                // Taken from page 0 only, then set to true once any page in this loop gets a size.
                // While it is true, pages not in failsLoadPage are counted as done without a
                // download. Example with three unsized pages and failsLoadPage [2]: page 0 is
                // downloaded and sized, page 1 is skipped, and page 2 is downloaded and recognized
                // again.
                boolean haveResolution = translate.getPageRef(0).parentWidth != 0 && translate.getPageRef(0).parentHeight != 0;
                for (int i = 0; i < dataBook.pageList.size(); i++) {
                    // A page counts as finished here when it had no load failure and either some
                    // page already has a size or this page has its own.
                    if (!translate.failsLoadPage.contains(i) && (haveResolution || translate.getPageRef(i).parentWidth != 0 && translate.getPageRef(i).parentHeight != 0)) {
                        completeCount[0]++;
                        dialog.setProgress(completeCount[0]);
                        if (completeCount[0] == dataBook.pageList.size()) {
                            saveFixOriginalTextToFolder(translate, activity, bookID, "");
                            if (dismisDialogAfterFinish) {
                                dialog.dismiss();
                            }
                            if (lastFinishedRunable != null) {
                                lastFinishedRunable.run();
                            }
                        }
                        continue;
                    }
                    Bitmap finalBitmap;
                    int finalImageWidth;
                    int finalImageHeight;
                    try {
                        // Any failure while getting the bitmap, including a null result that makes
                        // getWidth throw, is caught below; the page is counted as done and stays
                        // in failsLoadPage.
                        finalBitmap = getBitmapAsPossible(null, i, true, activity, bookID, dataBook);
                        dialog.setSecondaryProgress(i);
                        finalImageWidth = finalBitmap.getWidth();
                        finalImageHeight = finalBitmap.getHeight();
                    } catch (Throwable e) {
                        completeCount[0]++;
                        dialog.setProgress(completeCount[0]);
                        if (completeCount[0] == dataBook.pageList.size()) {
                            saveFixOriginalTextToFolder(translate, activity, bookID, "");
                            if (dismisDialogAfterFinish) {
                                dialog.dismiss();
                            }
                            if (lastFinishedRunable != null) {
                                lastFinishedRunable.run();
                            }
                        }
                        continue;
                    }
                    // A decoded size is written into the page and saved at once, so it is kept
                    // even if later pages or the OCR call fail.
                    if( finalImageWidth != 0 && finalImageHeight != 0){
                        translate.getPageRef(i).parentWidth = finalImageWidth;
                        translate.getPageRef(i).parentHeight = finalImageHeight;
                        Log.e("TranscribitionFixProcess", "fix Resolution " + "(book:" + bookID + "; page:" + i + ")");
                        haveResolution = true;
                        saveFixOriginalTextToFolder(translate, activity, bookID, "");
                    }
                    int finalI = i;
                    if(!translate.failsLoadPage.contains(finalI)){//если уже фиксили и теперь нам нужны только размеры страниц
                        completeCount[0]++;
                        dialog.setProgress(completeCount[0]);
                        if (completeCount[0] == dataBook.pageList.size()) {
                            saveFixOriginalTextToFolder(translate, activity, bookID, "");
                            if (dismisDialogAfterFinish) {
                                dialog.dismiss();
                            }
                            if (lastFinishedRunable != null) {
                                lastFinishedRunable.run();
                            }
                        }
                        continue;
                    }
                    Log.e("TranscribitionFixProcess", "Run OCD" + "(book:" + bookID + "; page:" + finalI + ")");
                    // Recognition is asynchronous: the loop moves on to the next page without
                    // waiting, so several requests can be in flight and their callbacks can finish
                    // in any order.
                    detector.processImage(FirebaseVisionImage.fromBitmap(finalBitmap))
                            .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                                @Override
                                public void onSuccess(FirebaseVisionText texts) {
                                    translate.getPageRef(finalI).fillTextItemsByFirebaseVisionText(texts);
                                    completeCount[0]++;

                                    // A successful result clears the page from both failure lists,
                                    // and the translate is saved after each fixed page as well as
                                    // at the end.
                                    if(translate.failsRecognizePage.contains(finalI)){
                                        // The Integer cast makes the list call remove(Object) and
                                        // drop the page number; with a plain int it would remove
                                        // by position instead.
                                        translate.failsRecognizePage.remove((Integer)finalI);
                                    }
                                    if(translate.failsLoadPage.contains(finalI)){
                                        translate.failsLoadPage.remove((Integer)finalI);
                                    }

                                    Log.e("TranscribitionFixProcess", "OCR FIXED " + "(book:" + bookID + "; page:" + finalI + ")");
                                    saveFixOriginalTextToFolder(translate, activity, bookID, "");
                                    dialog.setProgress(completeCount[0]);
                                    if (completeCount[0] == dataBook.pageList.size()) {
                                        saveFixOriginalTextToFolder(translate, activity, bookID, "");
                                        if (dismisDialogAfterFinish) {
                                            dialog.dismiss();
                                        }
                                        if (lastFinishedRunable != null) {
                                            lastFinishedRunable.run();
                                        }
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    completeCount[0]++;
                                    Log.e("TranscribitionFixProcess", "failed page OCR" + "(book:" + bookID + "; page:" + finalI + ")" + " error : " + e.getMessage());
                                    dialog.setProgress(completeCount[0]);

                                    // The page leaves failsLoadPage and, as in the first pass, is
                                    // marked as a recognition failure for the text fix.
                                    if(translate.failsLoadPage.contains(finalI)){
                                        translate.failsLoadPage.remove((Integer)finalI);
                                    }
                                    // The contains check keeps failsRecognizePage free of
                                    // duplicates when a page fails more than once across runs.
                                    if(!translate.failsRecognizePage.contains(finalI)){
                                        translate.failsRecognizePage.add(finalI);
                                    }

                                    if (completeCount[0] == dataBook.pageList.size()) {
                                        saveFixOriginalTextToFolder(translate, activity, bookID, "");
                                        if (dismisDialogAfterFinish) {
                                            dialog.dismiss();
                                        }
                                        if (lastFinishedRunable != null) {
                                            lastFinishedRunable.run();
                                        }
                                    }
                                }
                            });
                }
            }
        }).start();
    }


    /**
     * Callback for the text fix pass. It is called from the worker thread of runFixTextInAllPages
     * with the book ID, the URL of the first page whose recognition failed, and askUserHandle,
     * which shows the question to the user. The pass goes on only after one of the two answers
     * runs. An implementation that touches views must move to the main thread.
     */
    public interface FixTextProcessorListener{
        void onFindBadTextInImage(String bookID, String pageURL, Runnable askUserHandle);
    }

    /**
     * Finds the first page of the book listed in failsRecognizePage, asks about that page only,
     * and returns without calling lastFinishedRunable; that call moves into the two answer
     * runnables. If no listed page lies within the page list, the dialog is dismissed and
     * lastFinishedRunable runs straight away. With failsRecognizePage [4, 9], only page 4 is asked
     * about in this call.
     */
    static void runFixTextInAllPages(Activity activity, Book dataBook, TranslatesInfo.Translate translate, ProgressDialog dialog, boolean dismisDialogAfterFinish, Runnable lastFinishedRunable,FixTextProcessorListener listener) {
        int[] completeCount = new int[]{0};


        String bookID = dataBook.info.bookID;

        dialog.setMax(dataBook.pageList.size());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < dataBook.pageList.size(); i++){
                    if(translate.failsRecognizePage.contains(i)){
                        String bgUrl = dataBook.pageList.get(i).url;
                        int finalI = i;
                        // Answer for a page with no meaningful text: the page just leaves
                        // failsRecognizePage, the translate is saved and the chain continues.
                        Runnable remove = new Runnable() {
                            @Override
                            public void run() {
                                if(translate.failsRecognizePage.contains(finalI)){
                                    translate.failsRecognizePage.remove((Integer)finalI);
                                }
                                Log.e("TextFixProcess", "Manual remove page from fails because in only image " + "(book:" + bookID + "; page:" + finalI + ")");
                                saveFixOriginalTextToFolder(translate, activity, bookID, "");
                                if(lastFinishedRunable!=null){
                                    lastFinishedRunable.run();
                                }
                            }
                        };
                        // Answer for a page whose text matters: the page moves from
                        // failsRecognizePage to needDetectTextManualyPage, then the translate is
                        // saved and the chain continues. needDetectTextManualyPage is added to
                        // without a duplicate check.
                        Runnable markForManualText = new Runnable() {
                            @Override
                            public void run() {
                                translate.needDetectTextManualyPage.add(finalI);
                                if(translate.failsRecognizePage.contains(finalI)){
                                    translate.failsRecognizePage.remove((Integer)finalI);
                                }
                                Log.e("TextFixProcess", "Move page to needManual detect " + "(book:" + bookID + "; page:" + finalI + ")");
                                saveFixOriginalTextToFolder(translate, activity, bookID, "");
                                if(lastFinishedRunable!=null){
                                    lastFinishedRunable.run();
                                }
                            }
                        };
                        // asks the user whether the page holds meaningful text
                        Runnable askUser = new Runnable() {
                            @Override
                            public void run() {
                                // remove and markForManualText are passed as the alert's two
                                // actions, next to the two button labels; whichever one runs also
                                // continues the chain.
                                GuiUtility.showSimpleAlertWithOkAndCancelButton(activity,
                                        "На картинке ОТСУТСВУЕТ значимый для смысла текст\n\n на картинке ЕСТЬ текст и он важен",
                                        remove, markForManualText, -1, true,
                                        "Только Картинка",
                                        "ЕСТЬ ТЕКСТ");
                            }
                        };
                        // The runner has nothing more to report for this book; the relaunch
                        // through runFixTextForAll opens a new dialog.
                        dialog.dismiss();
                        // askUser is handed over rather than run here, so the question appears
                        // only when the listener runs it.
                        listener.onFindBadTextInImage(bookID,bgUrl,askUser);
                        //return because of wait user interact
                        return;
                    }

                }
                dialog.dismiss();
                if (lastFinishedRunable != null) {
                    lastFinishedRunable.run();
                }
            }
        }).start();
    }


    /**
     * True when the original translate file for the book is on disk. The first pass uses this as
     * its only record of which books are done.
     */
    public static boolean isOriginalExist(Activity activity, String bookID) {
        String targetTranslateFullSrc = OneBookDataParser.fileNameForOriginalTextInSharedFolders(activity, bookID);
        File file = new File(targetTranslateFullSrc);
        return file.exists();
    }

    /**
     * Writes the translate as it stands, including its current fail lists and page sizes, to the
     * file named by the book ID and suffix. Unlike saveOriginalTextToFolder, it leaves the info
     * fields and fail lists untouched. An IOException is only printed, and the caller is not told.
     */
    private static void saveFixOriginalTextToFolder(TranslatesInfo.Translate translate, Activity activity, String targetBookID ,String filsSufics) {

        String dataStr = new GsonBuilder().setPrettyPrinting().create().toJson(translate);

        String targetTranslateFullSrc = OneBookDataParser.fileNameForOriginalTextInSharedFolders(activity, targetBookID, filsSufics);

        File file = new File(targetTranslateFullSrc);
        try {
            // The parent folder is the path up to the last '/', and it is created before the file
            // so the write has a folder to go into.
            String targetDir = targetTranslateFullSrc.substring(0, targetTranslateFullSrc.lastIndexOf("/"));
            File targetFile = new File(targetDir);
            targetFile.mkdirs();


            file.createNewFile();

            // FileOutputStream truncates an existing file, so each save fully replaces the
            // previous JSON.
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            try {
                myOutWriter.write(dataStr);
            } finally {
                myOutWriter.close();
            }

            Log.e("TranscribitionFixProcess", "Original layout fix saved " + file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a bitmap for one page. With an ImageView and forceDownload false, it reuses the
     * shown drawable and returns null if that is not a BitmapDrawable. Otherwise it looks for the
     * page file saved for the book, then for Glide's cached copy, and decodes whichever exists.
     * Only if neither exists does it download the image to that path and return null. The Glide
     * step blocks, so this must not run on the main thread; every caller here passes null and
     * true.
     */
    static Bitmap getBitmapAsPossible(ImageView img, int pageIndex, boolean forceDownload, Activity activity, String bookID, Book book) throws IOException {
        if (img != null && !forceDownload) {
            try {
                return ((BitmapDrawable) img.getDrawable()).getBitmap();
            } catch (Throwable e) {
                Log.e("TAG", e.toString());
            }
        } else {
            String imgUrl = book.pageList.get(pageIndex).url;
            String fileName = FileUtilities.genFileNameByBookPage(activity, bookID, imgUrl);

            File file = new File(fileName);
            if (!file.exists()) {
                fileName = TranslateProcessor.getImgCachePath(imgUrl, activity);
                file = new File(fileName);
            }

            if (file.exists()) {
                return BitmapFactory.decodeFile(fileName);
            } else {
                // URLs not starting with "http" are turned into full URLs by Book.Page.getFinalUrl
                // before download, the same way getImgCachePath does.
                FileUtilities.downloadUrl(imgUrl.startsWith("http") ? imgUrl : Book.Page.getFinalUrl(imgUrl), fileName);
            }
        }
        return null;
    }


    /**
     * Gets the image through Glide, downloading it or taking it from Glide's disk cache, and
     * returns the local file path, or null if the request fails or is interrupted.
     */
    private static String getImgCachePath(String imgName, Context context) {
        String imgUrl = imgName.startsWith("http") ? imgName : Book.Page.getFinalUrl(imgName);
        String imgPath = null;
        // SIZE_ORIGINAL fetches the file without resizing.
        // f.get() blocks and Glide rejects it on the main thread, so this must run on a worker
        // thread.
        FutureTarget<File> f = Glide.with(context).load(imgUrl).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        try {
            imgPath = f.get().getAbsolutePath();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return imgPath;
    }

    /**
     * First recognition pass for one book. A worker thread loads every page bitmap and sends each
     * one to the cloud recognizer; page text and size are stored only on success. Pages that fail
     * to load or to be recognized are gathered into local lists. The last page to finish, whether
     * its load failed or its OCR answered, hands those lists to saveOriginalTextToFolder and then
     * runs lastFinishedRunable. With an empty page list no page ever finishes, so nothing is saved
     * and lastFinishedRunable is not called.
     */
    static void runAutoRecogniseTextInAllPages(Activity activity, Book dataBook, TranslatesInfo.Translate translate, ProgressDialog dialog, boolean dismisDialogAfterFinish, Runnable lastFinishedRunable) {
        int[] completeCount = new int[]{0};

        // Kept local until the save, so the translate's own lists are replaced rather than added
        // to. failsRecognizePage gets page numbers in the order OCR answers come back, which need
        // not be page order.
        ArrayList<Integer> failsLoadPage = new ArrayList<>();
        ArrayList<Integer> failsRecognizePage = new ArrayList<>();
        String bookID = dataBook.info.bookID;

        dialog.setMax(dataBook.pageList.size());
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseVisionCloudTextRecognizerOptions options = new FirebaseVisionCloudTextRecognizerOptions.Builder()
                        .setLanguageHints(Arrays.asList("ru"))
                        .build();
                FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                        .getCloudTextRecognizer(options);
                // Every page is submitted without waiting for answers; completion is decided by
                // the counter, not by the end of the loop.
                for (int i = 0; i < dataBook.pageList.size(); i++) {
                    Bitmap finalBitmap;
                    int finalImageWidth;
                    int finalImageHeight;
                    try {
                        finalBitmap = getBitmapAsPossible(null, i, true, activity, bookID, dataBook);
                        dialog.setSecondaryProgress(i);
                        finalImageWidth = finalBitmap.getWidth();
                        finalImageHeight = finalBitmap.getHeight();
                    } catch (Throwable e) {
                        // A load failure counts toward completion but, unlike the OCR callbacks,
                        // does not move the dialog's progress.
                        completeCount[0]++;
                        failsLoadPage.add(i);
                        Log.e("TranscribitionProcess", "failed page load " + "(book:" + bookID + "; page:" + i + ")" + " error : " + e.getMessage());
                        if (completeCount[0] == dataBook.pageList.size()) {
                            saveOriginalTextToFolder(translate, activity, bookID, failsLoadPage, failsRecognizePage);
                            if (dismisDialogAfterFinish) {
                                dialog.dismiss();
                            }
                            if (lastFinishedRunable != null) {
                                lastFinishedRunable.run();
                            }
                        }
                        continue;
                    }
                    int finalI = i;
                    detector.processImage(FirebaseVisionImage.fromBitmap(finalBitmap))
                            .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                                @Override
                                public void onSuccess(FirebaseVisionText texts) {
                                    translate.getPageRef(finalI).fillTextItemsByFirebaseVisionText(texts);
                                    // Width and height are the decoded bitmap's pixels, captured
                                    // before the call, and they are stored only here, so a page
                                    // whose recognition failed gets no size in this pass.
                                    translate.getPageRef(finalI).parentWidth = finalImageWidth;
                                    translate.getPageRef(finalI).parentHeight = finalImageHeight;
                                    completeCount[0]++;
                                    dialog.setProgress(completeCount[0]);
                                    if (completeCount[0] == dataBook.pageList.size()) {
                                        saveOriginalTextToFolder(translate, activity, bookID, failsLoadPage, failsRecognizePage);
                                        if (dismisDialogAfterFinish) {
                                            dialog.dismiss();
                                        }
                                        if (lastFinishedRunable != null) {
                                            lastFinishedRunable.run();
                                        }
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            completeCount[0]++;
                            failsRecognizePage.add(finalI);
                            Log.e("TranscribitionProcess", "failed page OCR" + "(book:" + bookID + "; page:" + finalI + ")" + " error : " + e.getMessage());
                            dialog.setProgress(completeCount[0]);
                            if (completeCount[0] == dataBook.pageList.size()) {
                                saveOriginalTextToFolder(translate, activity, bookID, failsLoadPage, failsRecognizePage);
                                if (dismisDialogAfterFinish) {
                                    dialog.dismiss();
                                }
                                if (lastFinishedRunable != null) {
                                    lastFinishedRunable.run();
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Stamps the translate as the "original" of the given book, replaces both fail lists with the
     * ones gathered during the pass, and writes the whole object as pretty-printed JSON to the
     * book's original file. Only an IOException is caught, and it is only printed.
     */
    private static void saveOriginalTextToFolder(TranslatesInfo.Translate translate, Activity activity, String targetBookID, ArrayList<Integer> failsLoadPage, ArrayList<Integer> failsRecognizePage) {
        translate.info.targetBookID = targetBookID;
        translate.info.translateKind = "original";
        translate.failsLoadPage = failsLoadPage;
        translate.failsRecognizePage = failsRecognizePage;

        String dataStr = new GsonBuilder().setPrettyPrinting().create().toJson(translate);

        String targetTranslateFullSrc = OneBookDataParser.fileNameForOriginalTextInSharedFolders(activity, targetBookID);

        File file = new File(targetTranslateFullSrc);
        try {
            String targetDir = targetTranslateFullSrc.substring(0, targetTranslateFullSrc.lastIndexOf("/"));
            File targetFile = new File(targetDir);
            targetFile.mkdirs();


            file.createNewFile();

            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            try {
                myOutWriter.write(dataStr);
            } finally {
                myOutWriter.close();
            }

            Log.e("TranscribitionProcess", "Original layout saved " + file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True as soon as one page has both width and height non-zero. A null translate, or one with
     * no pages, gives false. Example: sizes (0,0) and (800,600) give true.
     */
    static boolean atLeastOnePageHaveInfoAboutResolution(TranslatesInfo.Translate translate) {
        if (translate == null) {
            return false;
        }
        for (TranslatesInfo.TranslatePage tp : translate.getAllPages()) {
            if (tp.parentHeight == 0 || tp.parentWidth == 0) {

            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when no page has a zero width or height. Null gives false, while a translate with
     * no pages gives true because the loop finds nothing to reject. Example: sizes (800,600) and
     * (0,600) give false.
     */
    private static boolean allPagesHaveInfoAboutResolution(TranslatesInfo.Translate translate) {
        if (translate == null) {
            return false;
        }
        for (TranslatesInfo.TranslatePage tp : translate.getAllPages()) {
            if (tp.parentHeight == 0 || tp.parentWidth == 0) {
                return false;
            } else {
            }
        }
        return true;
    }

    /**
     * Reads every saved original and logs the error counts for each book and in total, without
     * changing anything. A book counts as having errors when it has a load failure, a recognition
     * failure or any page without a size.
     */
    public static void chekTranscribitionForAll(Activity activity) {
        OneBookDataParser parser = new OneBookDataParser(activity);

        ArrayList<Book.BookInfo> infoList = StaticMemory.getInstance(activity).getBookInfoListSavedSource();
        int booksHaveError = 0;
        int errorCountOCR = 0;
        int errorCountLoad = 0;
        int emptyResolutionCount = 0;
        int anyEmptyResolutionCount = 0;



        for (int i = 0; i < infoList.size(); i++) {
            Book.BookInfo info = infoList.get(i);

            String bookID = info.bookID;
            if (TranslateProcessor.isOriginalExist(activity, bookID)) {
                TranslatesInfo.Translate translate = loadOriginalTranslate(activity, bookID);
                if (translate == null) {
                    continue;
                }
                // True means every page has a size.
                boolean noResolutionFail = allPagesHaveInfoAboutResolution(translate);
                if (!translate.failsLoadPage.isEmpty() ||
                        !translate.failsRecognizePage.isEmpty() ||
                        !noResolutionFail){
                    errorCountOCR += translate.failsRecognizePage.size();
                    errorCountLoad += translate.failsLoadPage.size();
                    booksHaveError++;
                    // anyEmptyResolutionCount counts books where no page has a size at all, while
                    // emptyResolutionCount counts books where at least one page lacks one.
                    // Example: a book sized on 9 of 10 pages adds 1 to emptyResolutionCount and 0
                    // to anyEmptyResolutionCount.
                    anyEmptyResolutionCount += (!atLeastOnePageHaveInfoAboutResolution(translate))?1:0;
                    emptyResolutionCount += (noResolutionFail)?0:1;

                    Log.e("CheckTranscribition","ERRORS" + "(book:" + info.bookID + ")" + " LOAD:" + translate.failsLoadPage + "  OCR:" + translate.failsRecognizePage);
                }
            }
        }
        Log.e("CheckTranscribition","BOOKS " + + booksHaveError + ": " + "TOTAL_ERRORS" + " LOAD:" + errorCountLoad + "  OCR:" + errorCountOCR);
        Log.e("CheckTranscribition","RESOLUTIONS_EMPTY " + + emptyResolutionCount + "  RESOLUTIONS_ANY_EMPTY" + anyEmptyResolutionCount);
    }

    /**
     * Reads and parses the book's original JSON file. Any exception while opening, reading or
     * parsing is caught and logged, leaving the result null; callers skip the book when it is
     * null. The stream is closed in finally when it was opened.
     */
    static TranslatesInfo.Translate loadOriginalTranslate(Activity activity, String bookID) {
        String targetTranslateFullSrc = OneBookDataParser.fileNameForOriginalTextInSharedFolders(activity, bookID);

        File file = new File(targetTranslateFullSrc);

        InputStream in_s = null;

        TranslatesInfo.Translate translateResult = null;
        try {
            in_s = file.exists() ? new FileInputStream(file) : null;

            String contentStr = BookListDataParser.convertStreamToString(in_s);

            translateResult = new GsonBuilder().setPrettyPrinting().create().fromJson(contentStr, TranslatesInfo.Translate.class);
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        } finally {
            if (in_s != null) {
                try {
                    in_s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return translateResult;
    }


    /**
     * Entry point of the page fix pass. It must be called on the UI thread because it creates and
     * shows a dialog. The completion runnable calls it again through runOnUiThread for the next
     * book, so each book gets a new dialog.
     */
    public static void runFixTranscribitionForAll(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("");
        progressDialog.setMessage("Исправление текста на кадрах в облаке");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);

        // The book selection runs on a new thread, so loading the saved files and book data stays
        // off the main thread.
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                fixPerformTranscribitionForAll(activity, progressDialog);
            }
        });
        t1.start();
    }


    /**
     * Finds the next book, starting at lastIndexOfFixesBooks, whose saved translate lists load
     * failures or has no page with a size. It loads that book's data, starts
     * runFixTrahscribitionInAllPages on it and returns; the completion runnable relaunches the
     * whole runner for the following book. When no book remains, the index goes back to 0 and the
     * dialog is closed. Anything thrown is only printed.
     */
    public static void fixPerformTranscribitionForAll(Activity activity, ProgressDialog progressDialog) {
        try {

            OneBookDataParser parser = new OneBookDataParser(activity);
            ArrayList<Book.BookInfo> infoList = StaticMemory.getInstance(activity).getBookInfoListSavedSource();

            for (int i = lastIndexOfFixesBooks; i < infoList.size(); i++) {
                Book.BookInfo info = infoList.get(i);

                String bookID = info.bookID;
                TranslatesInfo.Translate translate = null;
                if (TranslateProcessor.isOriginalExist(activity, bookID)) {
                    translate = loadOriginalTranslate(activity, bookID);

                    // && binds tighter than ||, so a book is skipped when its translate is null,
                    // or when it has no load failures and at least one page has a size. A book
                    // with only recognition failures is skipped here; performFixTextForAll is the
                    // runner that picks such books.
                    if (translate == null || translate.failsLoadPage.isEmpty() && atLeastOnePageHaveInfoAboutResolution(translate)) {
                        continue;
                    }
                } else {
                    continue;
                }

                Log.e("TranscribitionFixProcess", "Begin working " + "(book:" + info.bookID + ")" + "  --total_indext is " + i);

                //Loaded Book data
                Book dataBook;
                // If the book data cannot be loaded, the dialog is dismissed and the loop goes on
                // to the next book without advancing the shared index.
                try {
                    dataBook = parser.loadXmlFromNetwork(info.bookID);
                    dataBook.info = info;
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("TranscribitionProcess", "Fail To load BookData " + "(book:" + info.bookID + ")");
                    progressDialog.dismiss();
                    continue;
                }

                // Advanced before the asynchronous work starts, so the relaunch begins at the next
                // book even if this one still has pages left to fix; a later run that starts from
                // 0 reaches it again.
                lastIndexOfFixesBooks = i+1;

                runFixTrahscribitionInAllPages(activity, dataBook, translate, progressDialog, true, new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(() -> runFixTranscribitionForAll(activity));
                    }
                });

                return;
            }
            // Reached only when no book from the index onward needs work. The reset lets the next
            // run of either fix pass start from the first book.
            lastIndexOfFixesBooks = 0;
            progressDialog.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Entry point of the text fix pass. Like runFixTranscribitionForAll, it must be called on the
     * UI thread, and it is called again after each answered page.
     */
    public static void runFixTextForAll(Activity activity, FixTextProcessorListener listener) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("");
        progressDialog.setMessage("Поиск поврежденного текста");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);

        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                performFixTextForAll(activity, progressDialog,listener);
            }
        });
        t1.start();
    }


    /**
     * Walks the books the same way as fixPerformTranscribitionForAll, but picks the next book
     * whose translate has recognition failures and hands it to runFixTextInAllPages with the
     * listener. The index moves past the book before the question is asked, so each run settles
     * one page per book. The book's other failed pages come up again after the index has gone back
     * to 0 and the pass is started again.
     */
    public static void performFixTextForAll(Activity activity, ProgressDialog progressDialog,FixTextProcessorListener listener) {
        try {

            OneBookDataParser parser = new OneBookDataParser(activity);
            ArrayList<Book.BookInfo> infoList = StaticMemory.getInstance(activity).getBookInfoListSavedSource();

            for (int i = lastIndexOfFixesBooks; i < infoList.size(); i++) {
                Book.BookInfo info = infoList.get(i);

                String bookID = info.bookID;
                TranslatesInfo.Translate translate = null;
                if (isOriginalExist(activity, bookID)) {
                    translate = loadOriginalTranslate(activity, bookID);

                    if (translate != null && !translate.failsRecognizePage.isEmpty() ) {
                        Log.e("TextFixProcess", "Begin working " + "(book:" + info.bookID + ")" + "  --total_indext is " + i);
                    }else{
                        Log.e("TextFixProcess", "Skip because failsRecognizePage.isEmpty() " + "(book:" + info.bookID + ")" + "  --total_indext is " + i);
                        continue;
                    }
                }else{
                    Log.e("TextFixProcess", "Cant find translate file " + "(book:" + info.bookID + ")" + "  --total_indext is " + i);
                    continue;
                }

                //Loaded Book data
                Book dataBook;
                try {
                    dataBook = parser.loadXmlFromNetwork(info.bookID);
                    dataBook.info = info;
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("TextFixProcess", "Fail To load BookData " + "(book:" + info.bookID + ")");
                    progressDialog.dismiss();
                    continue;
                }

                lastIndexOfFixesBooks = i+1;

                runFixTextInAllPages(activity, dataBook, translate, progressDialog, true, new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(() -> runFixTextForAll(activity, listener));
                    }
                },listener);

                return;
            }
            lastIndexOfFixesBooks = 0;
            progressDialog.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Entry point of the first recognition pass; call it on the UI thread. Each finished book
     * relaunches it through runOnUiThread, and the scan starts again from the first book each
     * time.
     */
    public static void runTranscribitionForAll(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("");
        progressDialog.setMessage("Распознавание текста на кадрах в облаке");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);

        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                performTranscribitionForAll(activity,progressDialog);
            }
        });
        t1.start();
    }

    /**
     * Walks the book list from the start and stops at the first book that has no original file
     * yet. It loads the book data, runs runAutoRecogniseTextInAllPages with a new, empty translate
     * and returns. Saving that book's file is what makes the next relaunch skip it, so no index is
     * kept. When every book already has a file, the dialog is closed and the chain stops.
     */
    public static void performTranscribitionForAll(Activity activity, ProgressDialog progressDialog) {
        OneBookDataParser parser = new OneBookDataParser(activity);
        ArrayList<Book.BookInfo> infoList = StaticMemory.getInstance(activity).getBookInfoListSavedSource();

        for (int i = 0; i < infoList.size(); i++) {

            Book.BookInfo info = infoList.get(i);
            Log.e("Transcribition_Process", "Begin working " + "(book:" + info.bookID + ")");

            String bookID = info.bookID;

            TranslatesInfo.Translate translate = new TranslatesInfo.Translate();

            if (!TranslateProcessor.isOriginalExist(activity, bookID)) {
            } else {
                Log.e("Transcribition_Process", "Original layout already exist " + "(book:" + bookID + ")");
                continue;
            }

            //Loaded Book data
            Book dataBook;
            try {
                dataBook = parser.loadXmlFromNetwork(info.bookID);
                dataBook.info = info;
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e("TranscribitionProcess", "Fail To load BookData " + "(book:" + info.bookID + ")");
                progressDialog.dismiss();
                continue;
            }

            // i counts every earlier book, including those whose book data failed to load, not
            // only the ones that already had a file.
            Log.e("TranscribitionProcess", "Skipped " + i + " items already exist");
            Log.e("TranscribitionProcess", "Running recognise " + "(book:" + info.bookID + ")");
            runAutoRecogniseTextInAllPages(activity, dataBook, translate, progressDialog, true, new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(() -> runTranscribitionForAll(activity));
                }
            });


            // Only one book is started per call; its completion runnable makes the next call.
            return;
        }
        progressDialog.dismiss();
    }
}
