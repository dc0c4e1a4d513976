/*
 * Static dialog and intent helpers for activities. The short alert overload fills in a cancelable
 * dialog with Russian yes and no labels and passes on to the full overload. The full overload
 * wraps each optional Runnable in a null-checking click listener. The mail helper offers a file as
 * an attachment through a chooser and shows a toast when no app can take it.
 */
package common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

public class GuiUtility {

    public static void showSimpleAlertWithOkAndCancelButton(Activity activity, String message,
                                                            Runnable onPositive, Runnable onNegative, int iconResId) {
        showSimpleAlertWithOkAndCancelButton(activity, message, onPositive, onNegative, iconResId, true, "Да", "Нет");
    }

    public static void showSimpleAlertWithOkAndCancelButton(Activity activity, String message,
                                                            Runnable onPositive, Runnable onNegative, int iconResId,
                                                            boolean cancelable, String positiveText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, runOnClick(onPositive))
                .setNegativeButton(negativeText, runOnClick(onNegative));
        // Only a positive resource ID sets an icon, so 0 means no icon.
        if (iconResId > 0) {
            builder.setIcon(iconResId);
        }
        builder.show();
    }

    /**
     * A null action yields a listener that just lets the button close the dialog.
     */
    private static DialogInterface.OnClickListener runOnClick(final Runnable action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        };
    }

    public static void tryToSendFileToEmail(Activity activity, String path, String to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        try {
            activity.startActivity(Intent.createChooser(intent, "Отправить письмо"));
        } catch (ActivityNotFoundException e) {
            // Reached when the chooser cannot be started; the user sees a toast instead of a
            // crash.
            Toast.makeText(activity, "Не найдено приложение для отправки почты", Toast.LENGTH_LONG).show();
        }
    }
}
