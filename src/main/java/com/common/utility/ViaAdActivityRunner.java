/*
 * Opens a book viewer either directly or after an ad screen. In the pay version an
 * already-downloaded book opens at once; otherwise a progress dialog tracks a background download,
 * and the viewer opens when the download succeeds or when the dialog is cancelled. In the other
 * version the caller activity and the viewer intent are kept in static fields and AdxActivity is
 * started with a bundle. runActivityByBundle then starts the kept intent from the kept activity,
 * or, if none is kept, builds a viewer intent from the bundle. activityForRetrieveResult must be
 * set before runAdxWithParams runs, because that method reads it.
 */
package com.common.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.renrolor.diafilms.AppConfig;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.ViewBookActivity;
import com.renrolor.diafilms.ViewDiafilmActivity;
import com.renrolor.diafilms.ad.AdxActivity;
import com.renrolor.diafilms.data.BookShelter;

public class ViaAdActivityRunner
{
    static final String ACTIVITY_NAME_PARAM = "ACTIVITY_NAME_PARAM";
    static final String ACTIVITY_RESULT_ID_PARAM = "ACTIVITY_RESULT_ID_PARAM";
    static final String ACTIVITY_PARAM1 = "ACTIVITY_PARAM1";
    /**
     * Set on every run. runActivityByBundle starts the saved intent from this activity when it is
     * non-null, then clears it.
     */
    static Activity activityForRetrieveResult;
    private static volatile Intent savedIntent;

    public static void runViewDiafilmActivityViaAD(Activity activity, Intent intent)
    {
        String bookId = intent.getStringExtra(ViewDiafilmActivity.ARG_BOOK_ID);
        // Must be set before runAdxWithParams, which takes its activity from this field rather
        // than from a parameter.
        activityForRetrieveResult = activity;

        if (StaticMemory.getInstance(activity.getApplicationContext()).isPayVersion()) {
            // Any non-zero value from getBookDownloaded is treated as already downloaded.
            if (StaticMemory.getInstance(activity.getApplicationContext()).getUserDataManager()
                    .getBookDownloaded(bookId) != 0) {
                // The book is already downloaded. Simply open it!
                activity.startActivity(intent);
                return;
            }

            final ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Progress values are percentages, 0 to 100.
            dialog.setMax(100);
            dialog.setTitle("");
            dialog.setMessage("Сохраняем издание в памяти устройств, нажмите \"смотреть\" для просмотра немедленно");
            // The dialog can then be closed only by its button or by back, both of which go
            // through the cancel listener.
            dialog.setCanceledOnTouchOutside(false);
            final AsyncTask task = BookShelter.runLoadBook(
                    bookId,
                    activity.getApplicationContext(),
                    new BookShelter.DownloadBookTask.OnCompleteDownloadBookListener()
                    {
                        @Override
                        public void onCompleteBookDownload(BookShelter.DownloadBookTask.DownloadResult result) {
                            // The dialog may already have been cancelled by the user before the
                            // download finishes.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (result.error != null) {
                                Toast.makeText(activity, result.error, Toast.LENGTH_LONG).show();
                            } else {
                                // For example, completed 30 of size 120 gives 30 * 100 / 120 = 25.
                                String message = "Скачивание издания завершено на " + result.completed * 100 / result.size + "%";
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                                // The viewer opens only on success; on error the user just sees
                                // the message.
                                activity.startActivity(intent);
                            }
                        }

                        @Override
                        public void onProgressUpdated(Integer progress) {
                            if (dialog.isShowing()) {
                                dialog.setProgress(progress);
                            }
                        }
                    }
            );
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) asks the task to stop without interrupting a running thread;
                    // the message is shown only if the task had not already been cancelled.
                    if (task != null && !task.isCancelled()) {
                        Toast.makeText(activity, "Скачивание издания прервано", Toast.LENGTH_LONG).show();
                        task.cancel(false);
                    }
                    // The viewer opens on every cancel, whether or not a download was still
                    // running.
                    activity.startActivity(intent);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Смотреть", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The button cancels the dialog so that stopping the download and opening the
                    // viewer are handled in one place, the cancel listener.
                    dialog.cancel();
                }
            });

            dialog.show();

        }
        else
            runAdxWithParams(AppConfig.isDiafimViewMode ? ViewDiafilmActivity.class.getName() : ViewBookActivity.class.getName(), 0, intent, null);
    }

        /**
         * The request id and param1 travel only in the bundle; the one caller here passes 0 and
         * null.
         */
        private static void runAdxWithParams(final String activityName, final int activityRequestId, final Intent intent, final String param1)
    {
        Activity activity = activityForRetrieveResult;
        Intent adxIntent = new Intent(activity, AdxActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(ACTIVITY_NAME_PARAM, activityName);
        bundle.putInt(ACTIVITY_RESULT_ID_PARAM, activityRequestId);
        bundle.putString(ACTIVITY_PARAM1, param1);
        // The book id is copied into the bundle so it is enough on its own when
        // runActivityByBundle has to rebuild the viewer intent.
        bundle.putString(ViewDiafilmActivity.ARG_BOOK_ID, intent.getStringExtra(ViewDiafilmActivity.ARG_BOOK_ID));
        adxIntent.putExtras(bundle);
        // The original intent is kept so that its extras reach the viewer unchanged.
        savedIntent = intent;
        activity.startActivity(adxIntent);
    }

    public static void runActivityByBundle(Activity activity, Bundle bundle)
    {
        String aname = bundle.getString(ACTIVITY_NAME_PARAM);
        int aid = bundle.getInt(ACTIVITY_RESULT_ID_PARAM);
        String aparam = bundle.getString(ACTIVITY_PARAM1);

        // Non-null only after a run in this process; clearing it after one use makes any further
        // call take the fallback branch.
        if (activityForRetrieveResult != null)
        {
            // Started from the stored activity, not the one passed in.
            activityForRetrieveResult.startActivity(savedIntent);
            activityForRetrieveResult = null;
        }
        else
        {
            // Fallback viewer intent carrying every bundle extra, including the book id and the
            // three runner keys.
            Intent intent = AppConfig.isDiafimViewMode ? new Intent(activity, ViewDiafilmActivity.class) : new Intent(activity, ViewBookActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }
}
