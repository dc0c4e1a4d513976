/*
 * Shares a book as text plus an app link. The activity's button looks up the book whose ID came in
 * the launch intent and passes it to simpleShareLink. That method builds an email-typed
 * ACTION_SEND and opens a chooser for it. It also adds labeled entries for a fixed set of apps
 * found among text/plain share targets. shareAppLinkViaFacebook separately sends a fixed text
 * straight to the first matching activity.
 */
package com.renrolor.diafilms.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.renrolor.diafilms.AppConfig;
import com.renrolor.diafilms.R;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.ViewDiafilmActivity;
import com.renrolor.diafilms.data.Book;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Button button = (Button) findViewById(R.id.share);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The book ID comes from the launching intent's extra. If no book matches, the
                // click does nothing.
                Book.BookInfo info = StaticMemory.getInstance(ShareActivity.this).getBookInfoByID(getIntent().getStringExtra(ViewDiafilmActivity.ARG_BOOK_ID));
                if (info != null) {
                    simpleShareLink(ShareActivity.this, info);
                }
            }
        });

    }

    /**
     * Plain concatenation: the configured prefix followed by the ID, e.g. prefix + "42".
     */
    public static String createLinkForOpenApplication(String aBookID) {
        return AppConfig.shareLink+aBookID;
    }


    public static void simpleShareLink(Activity aActivity, Book.BookInfo aBookInfo) {
        // The share_text resource is formatted with the book title as the first argument and the
        // app link as the second.
        String shareText = String.format(aActivity.getString(R.string.share_text), aBookInfo.title, createLinkForOpenApplication(aBookInfo.bookID));
        String appname = aActivity.getString(R.string.share_title);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appname);
        // The base intent is typed message/rfc822, so the chooser's own list holds apps that
        // handle that type.
        sharingIntent.setType("message/rfc822");
        PackageManager pm = aActivity.getPackageManager();
        // Used only to query installed text/plain share targets; it is never started itself.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        Intent openInChooser = Intent.createChooser(sharingIntent, "Выбор приложения");
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        // Each text/plain target is sorted by package name. An email package pins the base intent
        // to itself. The listed social, MMS and Gmail packages get their own labeled entry. Any
        // other package is skipped.
        for (int i = 0; i < resInfo.size(); i++) {
            // Wrap the matching app's share intent in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("android.email")) {
                // With several matching email packages, the one visited last is kept.
                sharingIntent.setPackage(packageName);
            } else if(packageName.contains("twitter") || packageName.contains("ru.ok.android") || packageName.contains("vkontakte") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (packageName.contains("twitter")) {
                    // Twitter gets only the app title as its text, not the full share text.
                    intent.putExtra(Intent.EXTRA_TEXT, appname);
                } else if(packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if(packageName.contains("vkontakte")) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.putExtra(Intent.EXTRA_SUBJECT, appname);
                    intent.setType("text/plain");
                } else if(packageName.contains("ru.ok.android")) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.putExtra(Intent.EXTRA_SUBJECT, appname);
                    intent.setType("text/plain");
                }else if(packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if(packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.putExtra(Intent.EXTRA_SUBJECT, appname);
                    intent.setType("message/rfc822");
                }

                // Each entry carries the package, the app's label and the resolved icon, so the
                // chooser shows it like a native target.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

        // EXTRA_INITIAL_INTENTS adds these entries to the chooser in addition to the targets of
        // the base intent.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        aActivity.startActivity(openInChooser);
    }

    /**
     * Queries text/plain senders and starts the first whose activity class name contains
     * "facebook", with a fixed text. If none matches, nothing is started.
     */
    static void shareAppLinkViaFacebook(Activity aAppActivity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "text to be shared");
        PackageManager pm = aAppActivity.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains("facebook")) {
                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK launches it as a separate task, and RESET_TASK_IF_NEEDED resets that
                // task if it already exists.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                aAppActivity.startActivity(intent);
                break;
            }
        }
    }
}
