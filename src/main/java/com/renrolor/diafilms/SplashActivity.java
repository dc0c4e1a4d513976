/*
 * Shows a splash screen while the book catalog loads on a background thread, then opens the book
 * list and closes itself. When either translator flag in AppConfig is set, loading waits for write
 * access to external storage; otherwise onCreate starts it at once. AppConfig.useXMLParsing picks
 * the XML or the JSON task, which differ mainly in the parser call. Both tasks keep the parsed
 * list in StaticMemory, so a later load reuses it instead of parsing again. Progress reaches the
 * screen through the static progressBar reference that both task classes share.
 */
package com.renrolor.diafilms;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.common.utility.CommonUtility;
import com.common.utility.PermissionCheckService;
import com.common.utility.PrefUtilities;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.BookListDataParser;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class SplashActivity extends AppCompatActivity {
	/**
	 * Static so the static nested tasks can reach the bar without holding the activity. Each
	 * onCreate replaces it, so a task started by a destroyed instance updates the newest bar, and
	 * a cleared reference makes onProgressUpdate skip the update.
	 */
	static WeakReference<ProgressBar> progressBar;
	/**
	 * Overlay shown from onPreExecute until onPostExecute of a non-silent load.
	 */
	RelativeLayout listProgress;
	private static final int  RETURN_FROM_TUTOR_RESULT = 1212;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		FirebaseApp.initializeApp(this);
		progressBar = new WeakReference<>((ProgressBar) findViewById(R.id.progressBar));
		// Progress starts at 1; later values come only from the parser, through onProgressUpdate.
		progressBar.get().setProgress(1);
		listProgress = (RelativeLayout) findViewById(R.id.listProgress);
		if (AppConfig.showTranslaterEditor || AppConfig.forceShowTranslatesButton) {
			permissionCheckService = new PermissionCheckService(this,
					new String[]{
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					});
			// Runs once the service reports the permission granted after the request. performRun
			// ignores its argument, so the bundle passed here has no effect.
			permissionCheckService.afterAllowAction =
					new Runnable() {
						@Override
						public void run() {
							performRun(savedInstanceState_);
						}
					};
			// If the permission is already held, loading starts now; otherwise it waits for the
			// request's outcome in onRequestPermissionsResult.
			if (permissionCheckService.checkIfAlreadyhavePermissions()) {
				performRun(savedInstanceState);
			}else {
				permissionCheckService.requestForSpecificPermission();
			}
		}else{
			performRun(savedInstanceState);
		}
	}
	PermissionCheckService permissionCheckService;
	private Bundle savedInstanceState_;
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The service handles the result first; the base implementation also gets the call only
		// when the service returns false.
		final boolean allowed = permissionCheckService.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (!allowed) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	void performRun(Bundle savedInstanceState) {
		// A recreated activity loads too: the task of the one destroyed by a configuration change
		// does not navigate, and the second load reuses the catalog the first one holds.
		loadList();
	}

	/**
	 * Background refresh with no views and no activity. Silent mode makes onProgressUpdate and
	 * onPostExecute skip every view and the navigation, which keeps the null parentActivity from
	 * being dereferenced. The thread pool executor runs it in parallel with tasks on the default
	 * serial executor.
	 */
	public void loadListSilent() {
		if (AppConfig.useXMLParsing) {
			new LoadBookListXMLTask(getApplicationContext(), null, null).setSilent(true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "books.xml", "books_targets");
		}else{
			new LoadBookJSONListTask(getApplicationContext(), null, null).setSilent(true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "books.json", "books_targets");
		}
	}

	/**
	 * params[0] is the catalog asset file and params[1] is a second name passed on to the parser.
	 * execute() uses the serial executor, so this load queues behind other AsyncTasks started the
	 * same way.
	 */
	public void loadList(){
		if (AppConfig.useXMLParsing) {
			new LoadBookListXMLTask(getApplicationContext(), listProgress, this)
					.execute("books.xml", "books_targets");
		}else{
			new LoadBookJSONListTask(getApplicationContext(), listProgress, this)
					.execute("books.json", "books_targets");
		}
	}

	private static class LoadBookListXMLTask extends AsyncTask<String, Integer, List<Book.BookInfo>> {
		boolean silent = false;
		Context context;
		private final SplashActivity parentActivity;
		private final RelativeLayout listProgress;
		BookListDataParser bookListDataParser;

		LoadBookListXMLTask(Context context, RelativeLayout listProgress, SplashActivity parentActivity) {
			this.context = context;
			this.parentActivity = parentActivity;
			this.listProgress= listProgress;
			this.bookListDataParser = new BookListDataParser(this.context);
		}

		public LoadBookListXMLTask setSilent(boolean silent) {
			this.silent = silent;
			return this;
		}
		@Override
		protected List<Book.BookInfo> doInBackground(String... params) {
			try {
				// The application-wide memory is created and initialized here if it is missing,
				// before StaticMemory.getInstance is used below.
				if (DiafilmApplication.staticMemory == null) {
					DiafilmApplication.staticMemory = new StaticMemory(context);
					DiafilmApplication.staticMemory.init();
				}
				ArrayList<Book.BookInfo> bookInfoListSavedSource;
				// Catalog mode re-parses the asset even when a list is cached; otherwise parsing
				// happens only while nothing is cached.
				if (AppConfig.createCatalogMode || StaticMemory.getInstance(context).getBookInfoListSavedSource() == null) {
					bookInfoListSavedSource = bookListDataParser.loadXmlFromAsset(params[0], params[1], new BookListDataParser.LoadXmlFromAssetListener() {
						@Override
						public void onProgressUpdated(Integer integer) {
							if (!silent) {
								// publishProgress hands the value to onProgressUpdate on the UI
								// thread, so a parser report of 40 sets the bar to 40.
								publishProgress(integer);
							}
						}
					});
				}else {
					bookInfoListSavedSource = StaticMemory.getInstance(context).getBookInfoListSavedSource();
				}
				// On the cached path this stores the same list again; after parsing, it caches the
				// new list for later loads.
				StaticMemory.getInstance(context).setBookInfoListSavedSource(bookInfoListSavedSource);
				Log.e("Splashscreen", "catalog loaded");
				return bookInfoListSavedSource;
			} catch (IOException e) {
				Log.e("Splashscreen", e.toString());
				return null;
			} catch (XmlPullParserException e) {
				Log.e("Splashscreen", e.toString());
				return null;
			} catch (Throwable e) {
				Log.e("Splashscreen", e.toString());
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			if (!silent && listProgress != null) {
				listProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... integers) {
			if (!silent && progressBar.get() != null) {
				progressBar.get().setProgress(integers[0]);
			}
		}

		@Override
		protected void onPostExecute(List<Book.BookInfo> bookInfoList) {
			if (!silent && listProgress != null) {
				listProgress.setVisibility(View.INVISIBLE);
			}
			// A task that finishes while the activity is being recreated does not navigate; the
			// recreated instance runs its own load, and that load opens the list.
			if (!silent && !parentActivity.isChangingConfigurations()) {
				parentActivity.runDefaultActivity();
			}
		}
	}


	/**
	 * Follows the same flow as the XML task but parses the JSON asset and has no catalog-mode
	 * branch, so a cached list is always reused.
	 */
	private static class LoadBookJSONListTask extends AsyncTask<String, Integer, List<Book.BookInfo>> {
		boolean silent = false;
		Context context;
		private final SplashActivity parentActivity;
		private final RelativeLayout listProgress;
		BookListDataParser bookListDataParser;

		LoadBookJSONListTask(Context context, RelativeLayout listProgress, SplashActivity parentActivity) {
			this.context = context;
			this.parentActivity = parentActivity;
			this.listProgress= listProgress;
			this.bookListDataParser = new BookListDataParser(this.context);
		}

		public LoadBookJSONListTask setSilent(boolean silent) {
			this.silent = silent;
			return this;
		}
		@Override
		protected List<Book.BookInfo> doInBackground(String... params) {
			try {
				if (DiafilmApplication.staticMemory == null) {
					DiafilmApplication.staticMemory = new StaticMemory(context);
					DiafilmApplication.staticMemory.init();
				}
				ArrayList<Book.BookInfo> bookInfoListSavedSource;

				// The two log lines show which path was taken: parse or cache.
				if (StaticMemory.getInstance(context).getBookInfoListSavedSource() == null) {
					Log.e("Splashscreen", "catalog load1");
					bookInfoListSavedSource = bookListDataParser.loadJsonFromAsset(params[0], params[1], new BookListDataParser.LoadXmlFromAssetListener() {
						@Override
						public void onProgressUpdated(Integer integer) {
							if (!silent) {
								publishProgress(integer);
							}
						}
					});
				}else {
					Log.e("Splashscreen", "catalog load2");
					bookInfoListSavedSource = StaticMemory.getInstance(context).getBookInfoListSavedSource();
				}

				StaticMemory.getInstance(context).setBookInfoListSavedSource(bookInfoListSavedSource);
				Log.e("Splashscreen", "catalog loaded");
				return bookInfoListSavedSource;
			} catch (IOException e) {
				Log.e("Splashscreen", e.toString());
				return null;
			} catch (XmlPullParserException e) {
				Log.e("Splashscreen", e.toString());
				return null;
			} catch (Throwable e) {
				Log.e("Splashscreen", e.toString());
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			if (!silent && listProgress != null) {
				listProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... integers) {
			if (!silent && progressBar.get() != null) {
				progressBar.get().setProgress(integers[0]);
			}
		}

		@Override
		protected void onPostExecute(List<Book.BookInfo> bookInfoList) {
			if (!silent && listProgress != null) {
				listProgress.setVisibility(View.INVISIBLE);
			}
			if (!silent && !parentActivity.isChangingConfigurations()) {
				parentActivity.runDefaultActivity();
			}
		}
	}




	/**
	 * Called from a non-silent task's onPostExecute, on the UI thread.
	 */
	void runDefaultActivity(){
		// The static TV flags are set before startActivity, so they are already in place when the
		// book list starts.
		if (PrefUtilities.getForceAndroidTVInterface(this)) {
			CommonUtility.forceTV = true;
			CommonUtility.confirmedTVType = true;
		}
		// run Activity
		Intent goToNextActivity = new Intent(SplashActivity.this, BookListActivityTabled.class);
		startActivity(goToNextActivity);
		// finish removes the splash screen from the back stack, so Back from the book list does
		// not return here.
		finish();
	}
}
