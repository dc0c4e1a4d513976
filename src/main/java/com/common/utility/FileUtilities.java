/*
 * Keeps downloaded book page images on disk and loads them into image views. A page URL is cut
 * down to a file name ending in "jpg" and stored in a per-book folder under the app's files
 * directory; pages whose URL gives no such name are removed from a book. runLoadImage shows a
 * saved page file if one exists. Otherwise it can fetch a thumbnail from Firebase Storage into a
 * temp file, rename it, show it and then post a high-resolution load through GlideImageLoader,
 * calling itself again with a smaller attempt count after a failure. Other helpers save a URL or a
 * byte array to a file and compute or compare MD5 hex digests.
 */
package com.common.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.common.glide.GlideImageLoader;
import com.renrolor.diafilms.AppConfig;
import com.renrolor.diafilms.R;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.StorageProcessor;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class FileUtilities {
    /**
     * directory "books/data" stores the book image files.
     */
    public final static String diskPathToBooksData = File.separator+"books"+File.separator+"data"+File.separator;
    /**
     * Filled by getContextPath on its first call and reused after that, even if a later call
     * passes a different Context.
     */
    static String savedContextPath = null;
    /**
     * Searched for in the lowercased URL; the name is cut three characters past the match, so the
     * match ends the file name.
     */
    static final String JPG = "jpg";

    /**
     * Lets a caller stop a downloaded thumbnail from being shown: runLoadImage passes the
     * thumbnail view's tag stored under R.string.tagID, and a false result skips both the
     * thumbnail display and the high-res load that would follow it.
     */
    public interface IsRealyNeedToShowAftreGetImage{
        boolean realyNeedToShow(Object tagId);
    }

    /**
     * Sends a GET with a 15 s connect timeout and a 10 s read timeout, follows at most one 301,
     * 302 or 303 redirect and streams the body into toPath. Other status codes are only printed
     * here and get no special handling. The File is returned even when saveStreamToFile could not
     * open it and only printed the error.
     */
    public static File downloadUrl(final String pageUrl, String toPath) throws IOException {
        URL    url               = new URL(pageUrl);
        boolean           redirect          = false;

        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        // The redirected request below does not reuse this header; it sends its own User-Agent,
        // Accept-Language and Referer instead.
        connection.addRequestProperty("User-Agent", AppConfig.httpUserAgentCustomName);
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);

        // Reading the response code sends the request, so everything needed for the first request
        // must be set before this line.
        int status = connection.getResponseCode();

        if (status == HttpURLConnection.HTTP_OK)
        {
            redirect = false;
        }
        else if (status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_SEE_OTHER)
        {
            redirect = true;
        }
        System.out.println("Response Code ... " + status);

        // HttpURLConnection follows same-protocol redirects by itself by default, so this branch
        // mostly sees redirects it refused, such as http to https. A second redirect from the new
        // URL is not followed.
        if (redirect)
        {
            String newUrl = connection.getHeaderField("Location");
            String cookies = connection.getHeaderField("Set-Cookie");
            // The new connection gets the same timeouts but its own header set; only the cookie
            // from the first response is carried over.
            connection.disconnect();
            connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            // Set-Cookie may be null when the first response set no cookie; whatever value it has
            // is passed on as is.
            connection.setRequestProperty("Cookie", cookies);
            connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
            connection.addRequestProperty("User-Agent", "Mozilla");
            connection.addRequestProperty("Referer", "google.com");

            System.out.println("Redirect to URL : " + newUrl);
        }
        // Opens the redirected connection; on the first connection the request was already sent by
        // getResponseCode, so this call has no further effect there.
        connection.connect();

        File outFile = new File(toPath);
        // mkdirs creates every missing directory above the target file and has no effect if they
        // already exist.
        outFile.getParentFile().mkdirs();
        // A copy that stops partway throws, and its partial file is deleted.
        try {
            saveStreamToFile(connection.getInputStream(), outFile);
        } finally {
            if (connection!= null){
                connection.disconnect();
            }
        }

        return outFile;
    }

    /**
     * Copies in 4 KB chunks. An output file that cannot be opened is only printed; a read or write
     * error deletes the partial file and is thrown. The input stream is closed in every case.
     */
    static void saveStreamToFile(InputStream is, File toFile) throws IOException {
        OutputStream os = null;
        try{
            os = new FileOutputStream(toFile);
            byte [] buffer = new byte[4*1024];
            int bytesRead = 0;
            try {
                while ((bytesRead=is.read(buffer)) != -1){
                    os.write(buffer,0, bytesRead);
                }
                os.flush();
            } catch (Throwable e) {
                e.printStackTrace();
                throw e;
            }
            finally {
                os.close();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (Throwable e) {
            toFile.delete();
            throw e;
        }finally {
            // The input stream is closed here even when the output could not be opened, so the
            // caller must not reuse it.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static String getFileNameFromPageUrl(String pageUrl){
        if (pageUrl == null){
            return null;
        }
        int slashIndex = pageUrl.lastIndexOf("/", pageUrl.length());
        int jpgIndex = pageUrl.toLowerCase().indexOf(JPG, slashIndex);
        if (slashIndex!=-1 && jpgIndex != -1){
            return pageUrl.substring(slashIndex+1, jpgIndex+3);
        }
        return null;
    }

    /**
     * After the first call the cached path is returned without touching context.
     */
    public static String getContextPath(Context context){
        if (savedContextPath == null) {
            savedContextPath = context.getFilesDir().getAbsolutePath();
        }
        return savedContextPath;
    }

    /**
     * Builds "<filesDir>/books/data/<bookID>/<name>", where name is taken from the page URL;
     * returns null when the URL gives no jpg name. The URL is parsed twice, once for the check and
     * once for the result.
     */
    public static String genFileNameByBookPage(Context context, String bookID, String pageURL) {

        if (getFileNameFromPageUrl(pageURL) == null){
            return null;
        }
        return  getContextPath(context) + diskPathToBooksData + bookID + File.separator +
                getFileNameFromPageUrl(pageURL);
    }

    /**
     * The same folder that genFileNameByBookPage writes into, without a trailing separator.
     */
    public static String genFolderNameByBookId(Context context, String bookID) {
        return  getContextPath(context) + diskPathToBooksData + bookID;
    }

    /**
     * Removes, in place, every page whose URL gives no jpg file name, so only pages with a disk
     * path from genFileNameByBookPage remain. Matches are collected first and removed afterwards,
     * because removing from the list inside the for-each loop would break its iteration.
     */
    public static void clearBookForAllDownloadable(Book book){
        if (book==null || book.pageList == null){
            return;
        }
        ArrayList<Book.Page> toRemove = new ArrayList<>();
        for (Book.Page p : book.pageList) {
            if (FileUtilities.getFileNameFromPageUrl(p.url) == null) {
                toRemove.add(p);
            }
        }
        book.pageList.removeAll(toRemove);

    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * characters.
     */
    public static String getMD5EncryptedString(String encTarget){
        MessageDigest mdEnc = null;

        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mdEnc.update(encTarget.getBytes());
        // BigInteger drops leading zero digits, so the loop pads the result: a digest whose first
        // byte is 0x0a prints as 31 characters and gets one "0" in front.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0"+md5;
        }
        return md5;
    }

    public static boolean checkMD5(String md5, File updateFile) {
        // An empty expected hash counts as no match, so it never passes.
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            return false;
        }
        // Comparing ignoring case lets an uppercase hex string from elsewhere match the lowercase
        // output of calculateMD5.
        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            return false;
        }
        return calculatedDigest.equalsIgnoreCase(md5);
    }

    /**
     * Reads the file through MD5 in 8 KB chunks and returns the digest as 32 lowercase hex
     * characters, zero-padded with String.format. Returns null when MD5 is not available or the
     * file cannot be opened.
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        // Stays empty if reading fails before the digest is formatted; the finally block then
        // returns this empty string, which checkMD5 treats as a mismatch.
        String output="";
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');

        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
            } catch (IOException e) {
                return output;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Returning here discards any exception from the read, the current value is returned instead
            return output;
        }
    }

    /**
     * Shorthand for the full method: four attempts, the thumbnail path allowed, the high-res load
     * not skipped and no display check.
     */
    public static void runLoadImage(Context context, ImageView imageViewHiRes, ImageView imageViewThumbnail,
                                    String pageURL, String bookID,
                                    ProgressBar progressBar, ProgressBar progressBarSimple,
                                    Integer pageNum) {

        runLoadImage(context,
                    imageViewHiRes, imageViewThumbnail,
                    pageURL, bookID,
                    progressBar, progressBarSimple,
                    pageNum,
                    false,
                    4,
                    false,
                     null);
    }

    /**
     * Picks a source for one page image. The "SplashScreenTutor" book loads from app assets; a
     * page already saved under genFileNameByBookPage is shown directly; otherwise the image is
     * fetched over the network, either high-res only or a Firebase Storage thumbnail first. Every
     * network callback that fails calls this method again.
     */
    public static void runLoadImage(final Context context, final ImageView imageViewHiRes,
                                    final ImageView imageViewThumbnail,
                                    final String pageURL, final String bookID,
                                    final ProgressBar progressBar, final ProgressBar progressBarSimple,
                                    final Integer pageNum,
                                    final boolean tryOnlyBigImage,
                                    final int howMuchAttemsSIMPLE,
                                    final boolean onlyThumbnails,
                                    IsRealyNeedToShowAftreGetImage chekerForSet) {

        // Each call uses up one attempt, and this value is also the count passed to the next call.
        // Starting from 4, the retries of a failing high-res load run with 3, 2 and 1; the call
        // made with 1 has 0 left and does not retry.
        final int attempsRemain = howMuchAttemsSIMPLE - 1;
        if (AppConfig.logImageProcessing) {
            Log.e("GlideImageLoader", "runLoadImage att:" + attempsRemain);
        }

        // A one-element array, so the anonymous runnables can switch to high-res only and retries
        // read the new value; the parameter itself is final and cannot change.
        final boolean[] tryOnlyBigImageHolder = new boolean[]{tryOnlyBigImage};

        String diskPagePath = genFileNameByBookPage(context, bookID, pageURL);

        // For this book, pageURL is a path inside the app's assets. The image goes straight into
        // the high-res view, with no thumbnail and no retries.
        if (!onlyThumbnails && bookID.equals("SplashScreenTutor")){
            context.getAssets();
            if(progressBar!=null){progressBar.setVisibility(View.INVISIBLE);}
            // fitCenter
            Glide.with(context)
                    .load(Uri.parse("file:///android_asset/"+pageURL))
                    .apply(new RequestOptions().fitCenter())
                    .into(imageViewHiRes);
            return;
        }


        // A saved page file is used before any thumbnail or network load. Glide errors here are
        // only logged and not retried.
        if (new File(diskPagePath).exists()) {
            if(progressBar!=null){progressBar.setVisibility(View.GONE);}

            try {
                Glide.with(context)
                        .load(new File(diskPagePath))
                        .apply(new RequestOptions().fitCenter())
                        .into(imageViewHiRes);
            } catch (Throwable e) {
                if (AppConfig.logImageProcessing) {
                    Log.e("GlideImageLoader", "error: " + e.getMessage());
                }
            }

        }else {
            // If file not downloaded for readint yet
            final String finalPageURL;
            if (!pageURL.startsWith("http")){// Relative page url, resolve it to the full url
                finalPageURL = Book.Page.getFinalUrl(pageURL);
            }else {
                finalPageURL = pageURL;
            }

            try{
                        // DiskCacheStrategy.ALL keeps both the fetched source and the transformed
                        // result in Glide's disk cache, so a retry or a second visit to the page
                        // can be served without the network.
                        final RequestOptions options = new RequestOptions()
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .priority(Priority.HIGH);

                        final String thumbnailFileName;
                        thumbnailFileName = StorageProcessor.fileThumbnailFileName(context, bookID, pageNum, false);
                        // The folder of the final thumbnail path is created here, so the renamed
                        // temp file has a folder to land in.
                        String thumbnailExistDir = thumbnailFileName.substring(0, thumbnailFileName.lastIndexOf("/"));
                        File f = new File(thumbnailExistDir);
                        if (!f.exists()) {
                            f.mkdirs();
                        }

                        final File thumbnailFile = new File(thumbnailFileName);

                        // Failure callback for the high-res load. While attempts remain it posts a
                        // new runLoadImage to the main thread and passes the current mode from
                        // tryOnlyBigImageHolder, so an earlier switch to high-res only holds
                        // through later retries.
                        final Runnable simpleGetLibraryRunable = new Runnable() {
                            @Override
                            public void run() {
                                if (AppConfig.logImageProcessing) {
                                    Log.e("GlideImageLoader", "simpleGetLibraryRunable failed");
                                }

                                if (attempsRemain > 0) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            runLoadImage(context,
                                                    imageViewHiRes, imageViewThumbnail,
                                                    pageURL, bookID,
                                                    progressBar, progressBarSimple,
                                                    pageNum,
                                                    tryOnlyBigImageHolder[0],
                                                    attempsRemain, onlyThumbnails, chekerForSet);
                                        }
                                    });
                                }

                            }
                        };

                        final Runnable simpleGetLibraryRunableSucces = new Runnable() {
                            @Override
                            public void run() {
                                if (AppConfig.logImageProcessing) {
                                    Log.e("GlideImageLoader", "simpleGetLibraryRunable success");
                                }
                            }
                        };

                // Starts the progressive high-res load through GlideImageLoader with the shared
                // options and the two callbacks above. The view is made fully transparent first,
                // and nothing in this method sets its alpha back. When onlyThumbnails is true,
                // this does nothing.
                final Runnable getHiResPrograssableLibraryRunable =  new Runnable() {
                    @Override
                    public void run() {
                        if (onlyThumbnails){
                            return;
                        }
                        try {

                            if (AppConfig.logImageProcessing) {
                                Log.e("GlideImageLoader", "getHiResPrograssableLibraryRunable runed att:" + attempsRemain);
                            }
                            imageViewHiRes.setAlpha(0f);
                            GlideImageLoader imageLoader = new GlideImageLoader(imageViewHiRes, progressBar);

                            imageLoader.load(finalPageURL, options,
                                    simpleGetLibraryRunable,
                                    simpleGetLibraryRunableSucces);


                        }catch (Throwable e){
                            if (AppConfig.logImageProcessing) {
                                Log.e("GlideImageLoader", "getHiResPrograssableLibraryRunable failed: " + e.getMessage());
                            }
                        }
                    }
                };

                // Both high-res-only branches set the holder to true, so any retry posted by
                // simpleGetLibraryRunable stays high-res only.
                if (tryOnlyBigImage){
                    if (AppConfig.logImageProcessing) {
                        Log.e("GlideImageLoader", "restarted only big image");
                    }

                    tryOnlyBigImageHolder[0] = true;
                    getHiResPrograssableLibraryRunable.run();
                }else {
                    if (!AppConfig.useFirebaseStorageForCacheImages) {// if we need rather not using firebase storated thumbnail, but only big image
                        if (AppConfig.logImageProcessing) {
                            Log.e("GlideImageLoader", "only big");
                        }
                        tryOnlyBigImageHolder[0] = true;
                        getHiResPrograssableLibraryRunable.run();
                    }else {

                        // A null pageNum also takes this branch, so the storage lookup below,
                        // which needs a page number, is never reached with null.
                        if (thumbnailFile.exists() || pageNum == null) {

                            if (AppConfig.logImageProcessing) {
                                Log.e("GlideImageLoader", "File exist try to load from disk: " + thumbnailFileName);
                            }

                            runFirebasethumbnaiAsImage(imageViewThumbnail, thumbnailFileName, progressBarSimple);
                            // The thumbnail goes into its own view at once, and the high-res load
                            // into the other view is posted 100 ms later. The large progress bar
                            // is made transparent, not hidden.
                            new Handler(Looper.getMainLooper()).postDelayed(getHiResPrograssableLibraryRunable, 100L);
                            if (progressBar != null) {
                                progressBar.setAlpha(0.0f);
                            }
                        } else {
                            // Runs once the thumbnail file is on disk after a download. The
                            // optional checker can stop it, using the thumbnail view's tag under
                            // R.string.tagID. Otherwise it shows the thumbnail, fades the large
                            // progress bar and posts the high-res load 100 ms later.
                            final Runnable thumbnailGetSuccesRunable = new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        if (chekerForSet!=null && !chekerForSet.realyNeedToShow(imageViewThumbnail.getTag(R.string.tagID))){
                                            return;
                                        }

                                        runFirebasethumbnaiAsImage(imageViewThumbnail, thumbnailFileName, progressBarSimple);

                                        if (progressBar != null) {
                                            progressBar.setAlpha(0f);
                                        }
                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        mainHandler.postDelayed(getHiResPrograssableLibraryRunable, 100L);

                                    } catch (Throwable e) {
                                        // Handle any errors
                                        if (AppConfig.logImageProcessing) {
                                            Log.e("GlideImageLoader", "after getBytes error " + e.getMessage());
                                        }
                                        e.printStackTrace();
                                    }
                                }
                            };

                            // Swaps the small spinner for the large progress bar and tries again.
                            // While attempts remain, the retry keeps the current mode. When
                            // attempsRemain is 0, it makes one more call with tryOnlyBigImage set
                            // to true; inside that call attempsRemain becomes -1, so a failure of
                            // that last high-res load is not retried.
                            final Runnable thumbnailGetFailRunable = new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        if (progressBarSimple != null) {
                                            progressBarSimple.setVisibility(View.GONE);
                                        }

                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.VISIBLE);
                                        }

                                        if (attempsRemain == 0) {
                                            if (AppConfig.logImageProcessing) {
                                                Log.e("GlideImageLoader", "thumbnailGetFailRunable only big reset attemts to 3");
                                            }
                                            runLoadImage(context,
                                                    imageViewHiRes, imageViewThumbnail,
                                                    pageURL, bookID,
                                                    progressBar, progressBarSimple,
                                                    pageNum,
                                                    true,
                                                    attempsRemain, onlyThumbnails, chekerForSet);
                                        } else {
                                            if (AppConfig.logImageProcessing) {
                                                Log.e("GlideImageLoader", "thumbnailGetFailRunable try againt att:" + attempsRemain);
                                            }
                                            runLoadImage(context,
                                                    imageViewHiRes, imageViewThumbnail,
                                                    pageURL, bookID,
                                                    progressBar, progressBarSimple,
                                                    pageNum,
                                                    tryOnlyBigImageHolder[0],
                                                    attempsRemain, onlyThumbnails, chekerForSet);
                                        }

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            // The small spinner shows while the thumbnail is fetched; the large
                            // bar stays hidden until a failure path shows it again.
                            if (progressBarSimple != null) {
                                progressBarSimple.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            final StorageReference imageRef = StorageProcessor.getStorageRefForPage(bookID, pageNum);

                            // If a download for this page is already running, listeners are added
                            // to it instead of starting a second getFile on the same reference.
                            // Only the first active task gets the listeners.
                            if (!imageRef.getActiveDownloadTasks().isEmpty()) {

                                FileDownloadTask task = imageRef.getActiveDownloadTasks().get(0);
                                if (AppConfig.logImageProcessing) {
                                    Log.e("GlideImageLoader", "Have download task");
                                }
                                task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        if (AppConfig.logImageProcessing) {
                                            Log.e("GlideImageLoader", "existing FileTask success");
                                        }
                                        thumbnailGetSuccesRunable.run();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        if (AppConfig.logImageProcessing) {
                                            Log.e("GlideImageLoader", "existing FileTask error: " + exception.getMessage());
                                        }
                                        thumbnailGetFailRunable.run();
                                    }
                                });
                            } else {
                                if (AppConfig.logImageProcessing) {
                                    Log.e("GlideImageLoader", "run getMetadata");
                                }
                                // With no task running, metadata is fetched first. If the object
                                // is missing or cannot be reached, this fails before any thumbnail
                                // file is created and moves straight to the high-res-only load.
                                imageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                    @Override
                                    public void onSuccess(StorageMetadata storageMetadata) {
                                        String thumbnailFileNameTemp;
                                        // Add temp to file name
                                        thumbnailFileNameTemp = StorageProcessor.fileThumbnailFileName(context, bookID, pageNum, true);
                                        String thumbnailExistDirTemp = thumbnailFileNameTemp.substring(0, thumbnailFileName.lastIndexOf("/"));
                                        File d = new File(thumbnailExistDirTemp);
                                        if (!d.exists()) {
                                            d.mkdirs();
                                        }

                                        final File thumbnailFileTemp = new File(thumbnailFileNameTemp);

                                        if (AppConfig.logImageProcessing) {
                                            Log.e("GlideImageLoader", "getMetadata success");
                                        }

                                        // The download goes to a temp name, and the final
                                        // thumbnail file appears only through the rename after
                                        // success, so the exists() check at the top of this path
                                        // is reached by a completed download.
                                        imageRef.getFile(thumbnailFileTemp).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                            @Override
                                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                                if (AppConfig.logImageProcessing) {
                                                    Log.e("GlideImageLoader", "new FileTask success");
                                                }
                                                thumbnailFileTemp.renameTo(thumbnailFile);
                                                thumbnailGetSuccesRunable.run();
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {
                                                if (AppConfig.logImageProcessing) {
                                                    Log.e("GlideImageLoader", "new FileTask failure: " + exception.getMessage());
                                                }
                                                // The partial temp file is deleted so the next
                                                // attempt starts a fresh download.
                                                thumbnailFileTemp.delete();
                                                thumbnailGetFailRunable.run();
                                            }
                                        });
                                    }
                                })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {
                                                // A metadata failure does not go through the retry
                                                // chain. It switches this call to high-res only and
                                                // starts that load directly; if that load fails, its
                                                // retries run with the holder already true.
                                                if (AppConfig.logImageProcessing) {
                                                    Log.e("GlideImageLoader", "getMetadata failed: " + exception.getMessage());
                                                }
                                                try {
                                                    if (progressBarSimple != null) {
                                                        progressBarSimple.setVisibility(View.GONE);
                                                    }

                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.VISIBLE);
                                                    }

                                                    tryOnlyBigImageHolder[0] = true;// Just load big image
                                                    getHiResPrograssableLibraryRunable.run();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Cancels every active Firebase Storage download for page indices 0 to pageList.size() - 1,
     * each reference built with getStorageRefForPage. Any listeners that runLoadImage attached to
     * those tasks belong to the tasks being cancelled.
     */
    public static void stopAllThubnailtaskIfNeed(Book book, String bookID){
        for (int i = 0; i < book.pageList.size(); i++) {
            StorageReference storageRef = StorageProcessor.getStorageRefForPage(bookID, i);
            for (FileDownloadTask task : storageRef.getActiveDownloadTasks()) {
                if (AppConfig.logImageProcessing) {
                    Log.e("GlideImageLoader", "Stopped Task");
                }
                task.cancel();
            }

        }
    }

    /**
     * Glide's into() must be called on the main thread, and posting makes that hold for any
     * caller, including Firebase task callbacks. The file loads at IMMEDIATE priority, and the
     * given progress bar is hidden once the image is ready. Both listener methods return false, so
     * Glide still sets the image or its error drawable as usual, and on failure the bar is left as
     * it is.
     */
    static void runFirebasethumbnaiAsImage(final ImageView imageView, final String thumbnailFileName,
                                    final ProgressBar progressBar) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Glide.with(imageView.getContext())
                            .load(thumbnailFileName)
                            .apply(new RequestOptions()
                                    .fitCenter())
                            .priority(Priority.IMMEDIATE)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if(progressBar!=null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(imageView);

                } catch (Throwable e) {
                    if (AppConfig.logImageProcessing) {
                        Log.e("GlideImageLoader", "runFirebasethumbnaiAsImage error " + e.getMessage());
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes data to path, creating the parent folders first. The parent is cut at the last "/",
     * so a path without one throws inside the try. Any failure is caught here and not passed on,
     * so the caller gets no sign of it.
     */
    public static void saveByteToFile(String path, byte[] data){
        try {
            String parentDirPath = path.substring(0, path.lastIndexOf( "/"));
            // Create directories
            File f = new  File(parentDirPath);
            f.mkdirs();
            File downloadedFile = new File(path);

            if (!downloadedFile.exists())
            {
                downloadedFile.createNewFile();
            }
            // FileOutputStream opens in overwrite mode, so an existing file is cut to zero length
            // and replaced, not appended to.
            FileOutputStream fos = new FileOutputStream(downloadedFile);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }

        } catch (Throwable throwable) {
            throwable.fillInStackTrace();
        }
    }
}
