/*
 * Static helpers shared across screens: TV detection, dp-to-pixel conversion, core count and a
 * restart prompt. TV detection is cached in a static field on first use, so later calls cost
 * nothing and ignore any later change of mode.
 */
package com.common.utility;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;

public class CommonUtility {
    /**
     * When true, every isDirectToTV call reports TV without asking the system.
     */
    public static boolean forceTV = false;
    public static Boolean confirmedTVType = null;

    public static boolean isDirectToTV(Context context) {
        if (forceTV) {
            return true;
        }
        if (confirmedTVType == null) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // A missing UiModeManager counts as not TV, and that result is cached like any other.
            confirmedTVType = uiModeManager != null
                    && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }
        return confirmedTVType;
    }

    public static int convertDpToPixels(int dp, Context context) {
        // Scales by screen density and rounds: 40 dp at density 2.625 gives 105 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getNumberOfCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static void showRestartApplicationAlert(final Activity activity, final Class activityClass, String message) {
        String text = "Не удалось загрузить данные. Перезапустить приложение?";
        // The optional message follows the fixed text after a blank line; the dialog itself cannot
        // be cancelled.
        if (message != null) {
            text += "\n\n" + message;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Ошибка")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Перезапустить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, activityClass);
                        // CLEAR_TASK together with NEW_TASK drops the whole current task, so the
                        // chosen activity starts as its only screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
