/*
 * Shows a book's pages full screen in a swipeable pager. The book is downloaded asynchronously,
 * then handed to a fragment adapter that builds one image page per entry in the book's page list.
 * A panel of share, favorites, zoom, translate and paging buttons fades out a few seconds after
 * the last interaction, and each click, tap or key press re-arms that timer through
 * planFadeAnimationDalayed. Page changes are saved as the last-read page after a short debounce,
 * and are mirrored to a Cast remote display while a presentation service is running.
 */
package com.renrolor.diafilms;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.castremotedisplay.MediaRouterButtonView;
import com.castremotedisplay.PresentationService;
import com.common.utility.CommonUtility;
import com.common.utility.FileUtilities;
import com.common.utility.PrefUtilities;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.TranlslateLayoutManager;
import com.renrolor.diafilms.data.TranslateProcessor;
import com.renrolor.diafilms.share.ShareActivity;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Status;

import common.GuiUtility;

import java.lang.reflect.Field;

/**
 * The activity is also the download's completion listener, and onCompleteDownload is the only
 * place the pager receives its book.
 */
public class ViewDiafilmActivity extends AppCompatActivity implements DownloadXmlTask.OnCompleteListener
{
    /**
     * Key for the book ID, used both as the intent extra read in onCreate and inside the bundles
     * given to page fragments and the zoom screen.
     */
    public static final String ARG_BOOK_ID = "ARG_BOOK_ID";
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * controls_panel is dereferenced without checks throughout, while controls_panel2 is looked up
     * inside a try and may stay null, so each use of it is null-checked.
     */
    View controls_panel, controls_panel2;
    ImageButton mShareButton, mFavoritesButtonON, mFavoritesButtonOFF;
    DownloadXmlTask downloadXmlTask;
    String bookID;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    private MediaRouterButtonView mMediaRouterButtonView;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Number of Cast routes currently reported by the router callback; the route button is shown
     * when this goes from 0 to 1 and hidden when it returns to 0.
     */
    private int mRouteCount = 0;
    public static final String INTENT_EXTRA_CAST_DEVICE = "CastDevice";
    private CastDevice mCastDevice;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    TranlslateLayoutManager tranlslateLayoutManager;
    ImageButton translatesButton;

    /**
     * Bundle key under which the pager position survives activity recreation.
     */
    private static final String SELECTED_ITEM_POSITION = "ItemPosition";
    /**
     * Debounce for saving the last page: each page change cancels the pending save and reposts it,
     * so only a page that stays selected for 700 ms is written.
     */
    long updateLastPageDelay = 700;
    Handler updateLastPageHandler = new Handler();
    /**
     * Reads the pager's current item when it runs, not the position that scheduled it, so the
     * stored page is whatever is showing once the delay ends.
     */
    Runnable updateLastPageRunable = new Runnable() {
        @Override
        public void run() {
            PrefUtilities.saveLastOpenedPageForBook(ViewDiafilmActivity.this, bookID, mViewPager.getCurrentItem());
        }
    };


    /**
     * Stays null until onCompleteDownload delivers a book; runZoomActivityForCurrentImage catches
     * the failure that a zoom request before then would cause.
     */
    Book dataBook = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // If the layout cannot be inflated, the activity closes at once and none of the later
        // setup runs.
        try {
            setContentView(getMainLayoutID());
        }catch (Throwable e){
            finish();
            return;
        }

        // Shared by every page fragment: tapping a page image shows the controls and restarts
        // their hide timer.
        PlaceholderFragment.ImageClickListener clickListener = new PlaceholderFragment.ImageClickListener() {
            @Override
            public void onImageClicked() {
                planFadeAnimationDalayed();
            }
        };

        // The adapter starts without a book or ID, so getCount returns 0 and no page is built
        // until onCompleteDownload fills both in.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), null, null, clickListener);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps up to five pages on each side of the current one alive, so their images stay
        // loaded while the user pages back and forth.
        mViewPager.setOffscreenPageLimit(5);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageSelected(int position) { onPageChanged(position); }
        });


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        ImageButton zoomButton = (ImageButton)findViewById(R.id.zoomButton);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while the panel is not VISIBLE (it is GONE after a fade), so
                // the first tap only brings the panel back; the share and favorites buttons use
                // the same guard.
                if(controls_panel.getVisibility()!=View.VISIBLE)
                    return;
                runZoomActivityForCurrentImage();
            }
        });

        mShareButton = (ImageButton)findViewById(R.id.shareButton);
        mFavoritesButtonON = (ImageButton)findViewById(R.id.favoritesButtonOn);
        mFavoritesButtonOFF = (ImageButton)findViewById(R.id.favoritesButtonOff);

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(controls_panel.getVisibility()!=View.VISIBLE)
                    return;

                planFadeAnimationDalayed();

                // Book info comes from the shared cache; when it is not found, the click only
                // restarts the fade timer.
                Book.BookInfo info = StaticMemory.getInstance(ViewDiafilmActivity.this).getBookInfoByID(bookID);
                if(info!=null)
                ShareActivity.simpleShareLink(ViewDiafilmActivity.this, info);

            }
        });

        mFavoritesButtonOFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(controls_panel.getVisibility()!=View.VISIBLE)
                    return;

                planFadeAnimationDalayed();

                // Stores the new favorite state, then swaps which of the two buttons is shown; on
                // TV, focus moves to the newly visible button because the clicked one becomes
                // GONE.
                StaticMemory.getInstance(ViewDiafilmActivity.this).getUserDataManager().saveBookFavorites(bookID, true);
                updateFavoriteButton();
                if(CommonUtility.isDirectToTV(ViewDiafilmActivity.this))
                    mFavoritesButtonON.requestFocus();
            }
        });

        mFavoritesButtonON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(controls_panel.getVisibility() != View.VISIBLE)
                    return;

                planFadeAnimationDalayed();

                StaticMemory.getInstance(ViewDiafilmActivity.this).getUserDataManager().saveBookFavorites(bookID, false);
                updateFavoriteButton();
                if(CommonUtility.isDirectToTV(ViewDiafilmActivity.this))
                    mFavoritesButtonOFF.requestFocus();
            }
        });

        translatesButton = (ImageButton)findViewById(R.id.translatesButton);
        // When forced on, the button is shown with its own handler; updateTranlsateButtonVisible,
        // called later in onCreate, may still hide it or replace the handler if release
        // translations are enabled.
        if(AppConfig.forceShowTranslatesButton)
        {
            translatesButton.setVisibility(View.VISIBLE);
            translatesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(tranlslateLayoutManager!=null)
                        tranlslateLayoutManager.showSelectTranslateDialog(ViewDiafilmActivity.this, new TranlslateLayoutManager.TranslateSelectedListener() {
                            @Override
                            public void onTranlsateSelected(int which) {
                                tranlslateLayoutManager.setCurrentTranslateIndex(which);
                                // Reassigning the same adapter makes the pager rebuild its pages,
                                // so they pick up the newly selected translation index.
                                mViewPager.setAdapter(mSectionsPagerAdapter);
                            }
                        });
                }
            });
        } else {
            translatesButton.setVisibility(View.GONE);
        }

        controls_panel = findViewById(R.id.controls_panel);
        // Any failure in this block, such as a layout without these views, is logged and skipped
        // so the rest of onCreate still runs.
        try{
            controls_panel2 = findViewById(R.id.controls_panel2);

            ImageButton pageUPButton = (ImageButton)findViewById(R.id.pageUPButton);
            ImageButton pageDownButton = (ImageButton)findViewById(R.id.pageDownButton);
            if(PrefUtilities.showScrollingButtonsInBookView(ViewDiafilmActivity.this))
            {
                pageUPButton.setVisibility(View.VISIBLE);
                pageDownButton.setVisibility(View.VISIBLE);
            } else {
                pageUPButton.setVisibility(View.GONE);
                pageDownButton.setVisibility(View.GONE);
            }

            pageUPButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageUP();
                }
            });

            pageDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageDOWN();
                }
            });

            // Optionally swaps the pager's scroller for a fixed-duration one, so that page flips
            // take a set time.
            if(PrefUtilities.betterScrollingInBookView(ViewDiafilmActivity.this))
                configScroller();
        } catch (Throwable e){e.printStackTrace();}


        // Every later lookup (favorites, last page, translation, download) keys on this ID, so it
        // must be set before updateFavoriteButton and loadPage run.
        bookID = getIntent().getStringExtra(ViewDiafilmActivity.ARG_BOOK_ID);

        updateFavoriteButton();
        // Starts the asynchronous book download; the result arrives in onCompleteDownload.
        loadPage(bookID);


        initGoogleCast();

        // The storage permission is requested only when the translation editor is enabled and on
        // API 23 or later, where runtime permissions exist.
        if(AppConfig.showTranslaterEditor)
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // Runs after bookID is known because it checks whether an original exists for that book.
        updateTranlsateButtonVisible();


        // On TV the Cast button is hidden and the page opens with the control panel already
        // hidden.
        if (CommonUtility.isDirectToTV(ViewDiafilmActivity.this)) {
            mMediaRouterButtonView.setVisibility(View.GONE);
            hideControlPanel();
        }
    }

    /**
     * While the panel is visible, back hides it and any other key restarts the fade timer and then
     * goes through normal dispatch, so focus can move among the buttons. While it is hidden, D-pad
     * up and down flip pages, left and center bring the panel back and focus it, right is
     * consumed, and back gets default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key-down events are interpreted; key-up and other actions always go to default
        // handling.
        if(event.getAction()==KeyEvent.ACTION_DOWN)
        {
            if(controls_panel.getVisibility()==View.VISIBLE)
            {
                if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
                {
                    hideControlPanel();
                    return true;
                }


                planFadeAnimationDalayed();
                return super.dispatchKeyEvent(event);
            }




            if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP )
            {
                pageUP();
                return true;
            } // 19

            if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN )
            {
                pageDOWN();
                return true;
            } // 20

            if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT )
            {
                planFadeAnimationDalayed();
                controls_panel.requestFocus();
                return true;
            } // 21

            // Consumed with no effect, so right neither moves focus nor changes page while the
            // panel is hidden.
            if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT )
            {
                return true;
            } // 22


            if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER )
            { // 23
                planFadeAnimationDalayed();
                controls_panel.requestFocus();
                return true;
            }//23


            if(event.getKeyCode()==KeyEvent.KEYCODE_BACK )
                return super.dispatchKeyEvent(event);


        } else
        return super.dispatchKeyEvent(event);


        // Any other key-down code that arrives while the panel is hidden is reported as not
        // handled and skips the default dispatch.
        return false;
    }

    /**
     * Exactly one of the two favorites buttons is visible, chosen from the stored favorite state
     * for bookID.
     */
    private void updateFavoriteButton() {

        boolean favoriteMode = StaticMemory.getInstance(this).getUserDataManager().getBookIsFavorites(bookID);

        mFavoritesButtonOFF.setVisibility( (favoriteMode)?View.GONE: View.VISIBLE);
        mFavoritesButtonON.setVisibility( (favoriteMode)?View.VISIBLE: View.GONE);
    }

    /**
     * Acts only when translations are enabled for release, and otherwise leaves the button as
     * onCreate set it. If an original exists for the book, it shows the button and installs the
     * same translation-selection handler as onCreate; if not, it hides the button.
     */
    void updateTranlsateButtonVisible()
    {
        if(AppConfig.enableTranslatesInRelease)
        {
            if(TranslateProcessor.isOriginalExist(this, bookID))
            {
                translatesButton.setVisibility(View.VISIBLE);
                translatesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(tranlslateLayoutManager!=null)
                        tranlslateLayoutManager.showSelectTranslateDialog(ViewDiafilmActivity.this, new TranlslateLayoutManager.TranslateSelectedListener() {
                            @Override
                            public void onTranlsateSelected(int which) {
                                tranlslateLayoutManager.setCurrentTranslateIndex(which);
                                mViewPager.setAdapter(mSectionsPagerAdapter);
                            }
                        });
                    }
                });
            } else {
                translatesButton.setVisibility(View.GONE);
            }
        }
    }

    private void initGoogleCast()
    {
        // Limits discovered routes to Cast receivers for the app ID held in resources; onStart
        // registers the route callback with this selector.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.
                        categoryForCast(getString(R.string.google_cast_app_id)))
                .build();
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());

        mMediaRouterButtonView  = (MediaRouterButtonView)findViewById(R.id.media_route_button_view);
        // The route button view is optional; without it the selector is never attached to a
        // button, and route additions and removals only adjust the counter.
        if(mMediaRouterButtonView!=null)
        {
            mMediaRouteButton = mMediaRouterButtonView.getMediaRouteButton();
            mMediaRouteButton.setRouteSelector(mMediaRouteSelector);
            mMediaRouteButton.setBackgroundColor(Color.TRANSPARENT);
        }

        // Arms the first hide timer, so the controls fade out shortly after launch unless the user
        // interacts.
        planFadeAnimationDalayed();
    }


    private void onPageChanged( int position)
    {
        // This is the value saved by onSaveInstanceState and restored after recreation.
        mPosition = position;

        // Removing the pending save before reposting it is what makes this a debounce. For
        // example, flipping from page 3 to 4 to 5 within 700 ms stores only page 5.
        updateLastPageHandler.removeCallbacks(updateLastPageRunable);
        updateLastPageHandler.postDelayed(updateLastPageRunable, updateLastPageDelay);

        // Keeps any running Cast presentation on the same page.
        onChangeCurrentPage();

    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Route discovery runs only between onStart and onStop; CALLBACK_FLAG_REQUEST_DISCOVERY
        // asks the router to scan actively while the callback is registered.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }


    @Override
    protected void onStop() {
        super.onStop();
        mMediaRouter.removeCallback(mMediaRouterCallback);

        // The download is cancelled only when the task reports that it can be interrupted; false
        // is passed to cancel.
        if(downloadXmlTask!=null)
        if(downloadXmlTask.canInteruptThread)
            downloadXmlTask.cancel(false);
    }


    public void loadPage( String pageID)
    {
            // A fresh task is made on each call, and the reference is kept so onStop can cancel
            // it; the activity receives its result as the listener.
            downloadXmlTask = new DownloadXmlTask(getApplicationContext(), this, true);

                downloadXmlTask.execute(pageID);


    }


    @Override
    public void onCompleteDownload(Book dataBook)
    {
        // A null book means the download failed: a toast is shown and the activity closes.
        if(dataBook == null)
        {
            Toast.makeText(this, "Не удалось загрузить книгу, проверте включен ли интернет", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A second task is started for the same book with no listener, so its result is not used
        // here.
        DownloadHanldeTask downloadHanldeTask = new DownloadHanldeTask(getApplicationContext(), null);
        downloadHanldeTask.execute(bookID);



        this.dataBook = dataBook;
        // The info comes from the shared cache rather than the download, and may be null.
        this.dataBook.info = StaticMemory.getInstance(this).getBookInfoByID(bookID);
        // The translation manager is built for the loaded book and given to the adapter, so every
        // page fragment created from now on can set up its translation.
        tranlslateLayoutManager = new TranlslateLayoutManager(this, bookID,this.dataBook);

        mSectionsPagerAdapter.setDataBook(this.dataBook, tranlslateLayoutManager);

        mSectionsPagerAdapter.setBookID(bookID);

        // The tutorial book ID is excluded; for every other book, clearBookForAllDownloadable is
        // run on the loaded data.
        if(!bookID.equals("SplashScreenTutor"))
        FileUtilities.clearBookForAllDownloadable(this.dataBook);

        // The adapter's count changes here from 0 to the number of pages, so the pager must be
        // notified.
        mSectionsPagerAdapter.notifyDataSetChanged();

        StaticMemory.getInstance(getApplicationContext()).getUserDataManager().saveBookToHistory(bookID);

        // On a fresh start the user may be offered the last-read page; after recreation the saved
        // position is restored without animation. For example, rotating on page 7 saves mPosition
        // 7, which leads to setCurrentItem(7, false).
        if(fistTime)
            tryToLoadLastPage();
        else
            mViewPager.setCurrentItem(mPosition, false);
        onChangeCurrentPage();

    }

    ///////////////////////////////////////////////////////////
    //////////////////// support for last page ///////////////
    /////////////////////////////////////////////////
    void tryToLoadLastPage()
    {
        // A stored page of 0 means there is nothing to resume, so no dialog is shown. The negative
        // button has no listener, so choosing it only dismisses the dialog and the pager stays on
        // the first page.
        if( PrefUtilities.getLastOpenedPageForBook(this, bookID) ==0)
            return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.try_last_page_alert_text);
        dialog.setCancelable(true);
        dialog.setPositiveButton(
                R.string.continue_reading,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        performLoadLastPage();
                    }
                });

        dialog.setNegativeButton(
                R.string.start_from_begin,
                null);

        AlertDialog alert = dialog.create();
        alert.show();
    }

    void performLoadLastPage()
    {
        // The jump is posted 100 ms later and is animated. It reads the stored page when it runs,
        // and the resulting page change re-arms the last-page save.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                int loadPageNumber = PrefUtilities.getLastOpenedPageForBook(ViewDiafilmActivity.this, bookID);
                mViewPager.setCurrentItem(loadPageNumber, true);

            }
        }, 100);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Book, ID and translation manager are filled in after the download through the setters
         * below, and each getItem call passes them to the fragment it builds.
         */
        TranlslateLayoutManager tranlslateLayoutManager;
        Book dataBook = null;
        String bookID;
        PlaceholderFragment.ImageClickListener clickListener;
        public SectionsPagerAdapter(FragmentManager fm, Book dataBook, String bookID, PlaceholderFragment.ImageClickListener clickListener) {
            super(fm);
            this.dataBook = dataBook;
            this.bookID = bookID;
            this.clickListener = clickListener;
        }

        public void setBookID(String bookID) {
            this.bookID = bookID;
        }

        public void  setDataBook(Book dataBook, TranlslateLayoutManager tranlslateLayoutManager) {
            this.dataBook = dataBook;
            this.tranlslateLayoutManager = tranlslateLayoutManager;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for a position. It
         * relies on dataBook being set, which holds because getCount is 0 until then.
         */
        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).



            return  PlaceholderFragment.newInstance(position, dataBook, bookID, clickListener, tranlslateLayoutManager);

        }

        /**
         * Fragments that the framework recreates do not pass through getItem and come back without
         * their listener, so it is reattached here for every page that is shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PlaceholderFragment fragment = (PlaceholderFragment)super.instantiateItem(container, position);
            fragment.setParentClickListener(clickListener);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // No pages until a book is set.
            if(dataBook==null)
                return 0;

            return dataBook.pageList.size();
        }
    }



    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment
    {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        public static final String ARG_SECTION_NUMBER = "section_number";
        public static final  String ARG_URL = "section_urlS";
        public static final  String ARG_PAGENUM = "arg_pagenum";
        /**
         * Callback from a page's image taps up to the activity.
         */
        interface  ImageClickListener { void onImageClicked(); }
        /**
         * Both fields are set directly, not through the arguments bundle, so a recreated fragment
         * has them only if something reattaches them. The listener is reattached by
         * instantiateItem; when the translation manager is null, initPage fails inside
         * onCreateView's try and translation setup is skipped.
         */
        ImageClickListener parentClickListener;
        TranlslateLayoutManager tranlslateLayoutManager = null;


        public void setParentClickListener(ImageClickListener clickListener)
        {
            this.parentClickListener = clickListener;
        }

        /**
         * Reads the page URL from the book at sectionNumber, so the index must lie within
         * pageList. The same index is stored under both ARG_SECTION_NUMBER and ARG_PAGENUM.
         */
        public static PlaceholderFragment newInstance(
                int sectionNumber,
                Book dataBook,
                String bookID,
                ImageClickListener clickListener,
                TranlslateLayoutManager tranlslateLayoutManager)
        {
            String url = dataBook.pageList.get(sectionNumber).url;
            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.setParentClickListener(clickListener);
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(ARG_URL, url);
            args.putString(ARG_BOOK_ID, bookID);
            args.putInt(ARG_PAGENUM, sectionNumber);
            fragment.setArguments(args);
            fragment.tranlslateLayoutManager = tranlslateLayoutManager;
            return  fragment;
        }

        /**
         * The framework needs this empty public constructor to recreate the fragment.
         */
        public PlaceholderFragment() {  }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {

            // Everything the view needs comes from the arguments bundle, so it is still available
            // after the fragment is recreated.
            String url = getArguments().getString(ARG_URL);
            String bookID = getArguments().getString(ARG_BOOK_ID);
            int pageNUM = getArguments().getInt(ARG_PAGENUM);

            View rootView = PlaceholderFragment.createView(getContext(), inflater, container,  url, bookID,  pageNUM);

            ImageView currentImageView = (ImageView) rootView.findViewById(R.id.image);
            ImageView currentImageViewTHUBNAIL = (ImageView) rootView.findViewById(R.id.imageViewThubnail);

            currentImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(parentClickListener!=null) parentClickListener.onImageClicked();
                }
            });

            currentImageViewTHUBNAIL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(parentClickListener!=null) parentClickListener.onImageClicked();
                }
            });


            // Any failure in translation setup is swallowed so the image page still shows.
            try
            {
                RelativeLayout translatePanel = (RelativeLayout) rootView.findViewById(R.id.translatePanel);
                RelativeLayout translateEditorRoot = (RelativeLayout) rootView.findViewById(R.id.translateEditorRoot);
                tranlslateLayoutManager.initPage(translatePanel, translateEditorRoot, getArguments().getInt(ARG_PAGENUM), currentImageView);
            } catch (Throwable e){}


            return rootView;
        }


        /**
         * Static, so it can build a page view without a fragment instance. It inflates the page
         * layout without attaching it (the caller adds it) and passes both image views and both
         * progress bars to runLoadImage with the page's URL, book and number.
         */
        public static View createView(
                Context context,
                LayoutInflater inflater,
                ViewGroup container,
                String url,
                String bookID,
                Integer pageNUMBER)
        {
            View rootView  = inflater.inflate(R.layout.fragment_view_diafilm, container, false);
            ImageView currentImageView = (ImageView) rootView.findViewById(R.id.image);
            ImageView currentImageViewTHUBNAIL = (ImageView) rootView.findViewById(R.id.imageViewThubnail);
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            ProgressBar progressBar2 = (ProgressBar) rootView.findViewById(R.id.progressBarSimple);
            // The main progress bar is made fully opaque on every new page view, before loading
            // starts.
            progressBar.setAlpha(1);

            FileUtilities.runLoadImage(
                    context,
                currentImageView,
                currentImageViewTHUBNAIL,
                url,
                bookID,
                progressBar,
                progressBar2,
                pageNUMBER);


            return  rootView;
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_diafilm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens SingleImageActivity for the current page, using the same bundle keys as the page
     * fragments. Because it starts from the application context, FLAG_ACTIVITY_NEW_TASK is needed.
     * Any failure, such as no book loaded yet, shows a toast instead.
     */
    void runZoomActivityForCurrentImage()
    {
        try {
            String url = dataBook.pageList.get(mViewPager.getCurrentItem()).url;
            Intent intent = new Intent(this, SingleImageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt(PlaceholderFragment.ARG_SECTION_NUMBER,   mViewPager.getCurrentItem());
            bundle.putString(PlaceholderFragment.ARG_URL, url);
            bundle.putString(ARG_BOOK_ID, bookID);
            intent.putExtras(bundle);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

            getApplicationContext().startActivity(intent);
        } catch (Throwable e){
            Toast.makeText(getApplicationContext(), "Не удалось запустить zoom окно", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Either choice in the save dialog leaves the screen by calling the superclass directly, which
     * bypasses the exit confirmation. The positive choice leaves only after the export's
     * completion callback, and the negative choice first stops thumbnail tasks. Without changes,
     * the user gets the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        // An edited translation is offered for export before leaving
        if (AppConfig.showTranslaterEditor)
            if(tranlslateLayoutManager!=null)
                if(tranlslateLayoutManager.isChanged())
                {
                    GuiUtility.showSimpleAlertWithOkAndCancelButton(
                            this,
                            "Translate was changed do you want to save it, and send it to developer email?",
                            new Runnable() {
                                @Override
                                public void run() {
                                    tranlslateLayoutManager.runExportAndSendEmail(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewDiafilmActivity.super.onBackPressed();
                                        }
                                    });
                                }
                            },//onPositive
                            new Runnable() {
                                @Override
                                public void run() {
                                    FileUtilities.stopAllThubnailtaskIfNeed(dataBook, bookID);
                                    ViewDiafilmActivity.super.onBackPressed();
                                }
                            },//onNegative
                            -1
                    );

                    // Returns here so the exit confirmation does not open on top of the save
                    // dialog.
                    return;
                }

        showExitComfirmation();
    }





        /**
         * Not cancelable, so the user must choose: the positive button finishes the activity and
         * the negative button only dismisses the dialog.
         */
        private void showExitComfirmation()
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Выйти из просмотра?")
                    .setCancelable(false)
                    .setPositiveButton("Выход", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            ViewDiafilmActivity.this.finish();
                        }
                    })
                    .setNegativeButton("Продолжить", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }



    //////////////////// CAST RELATED ///////////////////////
    /**
     * Return true if Google Play Services is installed on this device.
     */
    private boolean checkGooglePlayServices()
    {
        // Any result other than SUCCESS shows the Play Services error dialog and returns false;
        // cancelling that dialog finishes the activity.
        int googlePlayServicesCheck =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (googlePlayServicesCheck)
        {
            case ConnectionResult.SUCCESS:
                return true;
            default:
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCheck, this, 0);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();
        }
        return false;
    }

    /**
     * Starts the Cast presentation when a device route is chosen and keeps the route button's
     * visibility in step with the number of known routes.
     */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback()
    {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route)
        {
            planFadeAnimationDalayed();
            // A route whose extras hold no Cast device only restarts the fade timer and does not
            // start casting.
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (device != null)
            {
                mCastDevice = device;

                startCastService(mCastDevice);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route)
        {
            planFadeAnimationDalayed();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route)
        {
            // Pre-increment and pre-decrement mean only the edges matter. For example, adding
            // routes A and B gives counts 1 and 2 and shows the button once; removing both gives 1
            // and then 0, which hides it.
            if (++mRouteCount == 1)
                if(mMediaRouterButtonView!=null)
                    mMediaRouterButtonView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route)
        {
            if (--mRouteCount == 0)
            {

                if(mMediaRouterButtonView!=null)
                    mMediaRouterButtonView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The notification's pending intent reopens this activity, and CLEAR_TOP with SINGLE_TOP
     * brings back an existing instance instead of stacking a new one. PresentationService is then
     * started for the chosen device.
     */
    private void startCastService(CastDevice castDevice)
    {

        Intent intent = new Intent(this, ViewDiafilmActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        CastRemoteDisplayLocalService.NotificationSettings settings =
                new CastRemoteDisplayLocalService.NotificationSettings.Builder()
                        .setNotificationPendingIntent(pendingIntent).build();

        CastRemoteDisplayLocalService.startService(this, PresentationService.class, getString(R.string.google_cast_app_id),
                castDevice, settings, new CastRemoteDisplayLocalService.Callbacks()
        {
            @Override
            public void onServiceCreated(final CastRemoteDisplayLocalService service)
            {
                Log.d("TAG", "onServiceCreated");
            }

            @Override
            public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service)
            {
                // Once the remote session starts, the current book and page are sent so the remote
                // display matches the phone.
                onChangeCurrentPage();

                Log.d("TAG", "onServiceStarted");
            }

            @Override
            public void onRemoteDisplaySessionError(Status errorReason)
            {
                errorReason.getStatusCode();

                Log.d("TAG", "onServiceError: " + errorReason.getStatusCode());

                // On a session error, a toast is shown, the default route is reselected and the
                // device reference is cleared.
                initError();

                mCastDevice = null;
            }

            @Override
            public void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service)
            {

            }
        });
    }


    private void initError()
    {
        Toast.makeText(getApplicationContext(), R.string.init_error, Toast.LENGTH_SHORT).show();
        // Selecting the default route moves the router off the Cast route.
        mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
    }

    /**
     * Starts at -1 and changes on the first page change or on restore; fistTime is true until
     * onRestoreInstanceState runs.
     */
    private int mPosition = -1;
    public boolean fistTime = true;


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the pager position is saved. Restore also clears fistTime, so onCompleteDownload
        // jumps to this position instead of offering the last-read page.
        outState.putInt(SELECTED_ITEM_POSITION, mPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        fistTime = false;
        mPosition = savedInstanceState.getInt(SELECTED_ITEM_POSITION);
    }




    /**
     * Layout that onCreate inflates; any replacement must still contain the views onCreate looks
     * up without checks.
     */
    int getMainLayoutID()
    {
        return R.layout.activity_view_diafilm;
    }


    void onChangeCurrentPage()
    {
        // getInstance returns null when no remote display service is running, and then nothing is
        // sent. Otherwise the whole book and ID are set before the page is chosen.
        PresentationService presentationService = (PresentationService)CastRemoteDisplayLocalService.getInstance();
        if (presentationService != null)
        {
            presentationService.setData(dataBook, bookID);
            presentationService.goToPage(mViewPager.getCurrentItem());
        }
    }


    void hideControlPanel()
    {
        // The panel is hidden and also shrunk to near-zero width, and the second panel is scaled
        // to zero without a visibility change. stopFading undoes both.
        controls_panel.setVisibility(View.GONE);
        controls_panel.setScaleX(0.01f);
        if(controls_panel2!=null)
            controls_panel2.setScaleX(0f);
    }


    /**
     * The panel waits 3 s of inactivity before the fade begins, then fades over 2 s, so it is gone
     * about 5 s after the last interaction.
     */
    long fadeAnimationDalay = 3000;
    Handler hidePanelHanlder = new Handler(Looper.getMainLooper());
    /**
     * setFillAfter keeps the panels at alpha 0 once the fade ends. One animation object drives
     * both panels, and its listener hides them fully at the end.
     */
    Runnable hidePanelRunable = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0); //to change visibility from visible to invisible
            fadeOutAnimation.setDuration(2000);
            fadeOutAnimation.setFillAfter(true);

            controls_panel.startAnimation(fadeOutAnimation); //to start animation
            if(controls_panel2!=null)
                controls_panel2.startAnimation(fadeOutAnimation); //to start animation

            fadeOutAnimation.setAnimationListener(fadeAnimationListener);
        }
    };

    /**
     * Cancels a running fade and any pending hide, and puts both panels back to visible, full
     * width and full alpha. This reverses both hideControlPanel and the fade's filled-after alpha.
     */
    void stopFading()
    {
        controls_panel.setVisibility(View.VISIBLE);
        controls_panel.setScaleX(1f);
        controls_panel.clearAnimation();
        controls_panel.setAlpha(1);

        if(controls_panel2!=null)
        {
            controls_panel2.setVisibility(View.VISIBLE);
            controls_panel2.setScaleX(1f);
            controls_panel2.clearAnimation();
            controls_panel2.setAlpha(1);
        }

        hidePanelHanlder.removeCallbacks(hidePanelRunable);
    }

    /**
     * Every interaction routes through here, so the timer restarts from the latest one. For
     * example, taps at t=0 and t=2 s start the fade at t=5 s, not t=3 s.
     */
    public void planFadeAnimationDalayed()
    {
        stopFading();
        hidePanelHanlder.postDelayed(hidePanelRunable, fadeAnimationDalay);
    }

    Animation.AnimationListener fadeAnimationListener =  new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animated) {
            // The panel may still be GONE or shrunk from an earlier hide, so it is restored at the
            // start for the fade to be visible.
            controls_panel.setVisibility(View.VISIBLE);
            controls_panel.setScaleX(1f);

            if(controls_panel2!=null)
            {
                controls_panel2.setVisibility(View.VISIBLE);
                controls_panel2.setScaleX(1f);
            }
        }

        @Override public void onAnimationRepeat(Animation animated) { }

        @Override
        public void onAnimationEnd(Animation animated) {
            // After the fade, the panel is made GONE so it stops taking clicks and focus, and the
            // VISIBLE guards on the buttons then ignore input.
            hideControlPanel();
        }
    };



    //////////////////////////////////////////////////
    //////////////////////////////////////////////////
    void pageUP(){
        // ViewPager clamps the index to the valid range, so paging up on the first page or down on
        // the last leaves the page unchanged.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1, true);
    }

    void pageDOWN(){
        mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);

    }


    /**
     * Uses reflection to replace ViewPager's private mScroller field with a linear scroller fixed
     * at 1000 ms per flip. Any failure, such as the field not being found, is swallowed and the
     * default scroller stays in place.
     */
    void configScroller(){
        try {
            Field scrollerField;
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), new LinearInterpolator());
            scroller.setFixedDuration(1000);

            scrollerField.set(mViewPager, scroller);
        } catch (Throwable e) {}
    }


    /**
     * Ignores the duration the pager asks for and always scrolls for mDuration: 2000 ms by
     * default, or 1000 ms as set by configScroller.
     */
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = 2000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is replaced by mDuration, so every page flip takes the same
            // time whatever the swipe speed.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setFixedDuration(int duration){
            mDuration = duration;
        }


    }
}
