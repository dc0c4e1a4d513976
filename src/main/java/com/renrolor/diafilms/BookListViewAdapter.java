/*
 * Adapts a list of book records to a RecyclerView, where each row shows a title, a thumbnail and
 * favorite, share and download controls, and the whole list can be narrowed and ordered by a
 * FilterParams. setFilter copies the passing items from the source list into the displayed list
 * and then calls updateSort, so the source list itself is never reordered. After setFilter the
 * caller must notify the adapter, as favoritesUpdated does. onBindViewHolder hands each row to
 * ViewHolder.applyItemToView, which loads the image through Glide and wires the buttons to the
 * fragment listener and the user data manager. On TV devices the rows get extra key handling so
 * D-pad focus stays inside the list.
 */
package com.renrolor.diafilms;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.common.utility.CommonUtility;
import com.common.utility.FileUtilities;
import com.common.utility.PrefUtilities;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.BookShelter;
import com.renrolor.diafilms.data.UserDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Book.BookInfo} and makes a call to the
 * specified {@link BooksItemsListFragment.OnListFragmentInteractionListener}.
 */
public class BookListViewAdapter extends RecyclerView.Adapter<BookListViewAdapter.ViewHolder> implements SectionTitleProvider {

    /**
     * Current filter, or null when every source item is shown in its original order;
     * reUpdateFilter rebuilds it from its own fields.
     */
    FilterParams filterParams = null;

    public FilterParams getFilter() {
        return filterParams;
    }

    public RecyclerView recyclerView;

    /**
     * Full list given to the constructor; the adapter never adds to, removes from or sorts it.
     */
    private final ArrayList<Book.BookInfo> mValuesSources;
    /**
     * Displayed rows: the source list itself when there is no filter, otherwise a new list of the
     * items that pass, which updateSort may reorder in place. Every position-based method reads
     * this list.
     */
    private ArrayList<Book.BookInfo> mValues;
    private final BooksItemsListFragment.OnListFragmentInteractionListener mListener;

    /**
     * The items list is kept by reference, not copied; the user data manager comes from the
     * application-wide StaticMemory instance.
     */
    public BookListViewAdapter(Context context, ArrayList<Book.BookInfo> items, BooksItemsListFragment.OnListFragmentInteractionListener listener) {
        this.context = context;
        mValuesSources = items;
        mValues = items;
        mListener = listener;
        userDataManager = StaticMemory.getInstance(context.getApplicationContext()).getUserDataManager();
    }

    /**
     * Rebuilds mValues from the source list. Example: with three books of which only the second
     * passes, mValues becomes a one-item list and the source keeps all three. With null, mValues
     * points back to the source list and no sorting is done. isPassed caches its answer on each
     * book, so passing the same FilterParams object again reuses the earlier answers.
     */
    public void setFilter(FilterParams params) {
        filterParams = params;
        if (filterParams == null) {
            mValues = mValuesSources;
            return;
        }
        mValues = new ArrayList<>();
        for (Book.BookInfo bi : mValuesSources) {
            if (filterParams.isPassed(bi)) {
                mValues.add(bi);
            }
        }

        updateSort();
    }

    /**
     * Sorts mValues in place according to the filter. HISTORY lists ignore the sort field and
     * always come out most recently viewed first. For other kinds the matching comparator runs
     * once and the method returns, and a null sort leaves the filtered order as it is.
     */
    public void updateSort() {

        if (filterParams == null)
            return;

        if (filterParams.kind == FilterParams.Kind.HISTORY) {
            Collections.sort(mValues, new Comparator<Book.BookInfo>() {
                @Override
                public int compare(Book.BookInfo lhs, Book.BookInfo rhs) {
                    // Looks up the history time for both books on every comparison. Example: lhs
                    // seen at 200 and rhs at 100 gives -1, so lhs goes first; equal times return 0
                    // and keep their relative order, since Collections.sort is stable.
                    final StaticMemory staticMemory = StaticMemory.getInstance(context.getApplicationContext());
                    final UserDataManager userDataManager = staticMemory.getUserDataManager();
                    long lhsTime = userDataManager.getLastAppearInHistory(lhs.bookID);
                    long rhsTime = userDataManager.getLastAppearInHistory(rhs.bookID);
                    return (rhsTime < lhsTime) ? -1 : ((rhsTime > lhsTime) ? 1 : 0);
                }
            });
            return;
        }

        // sort_name_down orders titles A to Z ignoring case and sort_name_up the reverse; the same
        // pairing holds for year, while for id the _up variant is the ascending one.
        if (filterParams.sort == FilterParams.Sort.sort_name_down) {
            Collections.sort(mValues, new Comparator<Book.BookInfo>() {
                @Override
                public int compare(Book.BookInfo lhs, Book.BookInfo rhs) {
                    return lhs.title.compareToIgnoreCase(rhs.title);
                }
            });
            return;
        }

        if (filterParams.sort == FilterParams.Sort.sort_name_up) {
            Collections.sort(mValues, new Comparator<Book.BookInfo>() {
                @Override
                public int compare(Book.BookInfo lhs, Book.BookInfo rhs) {
                    return rhs.title.compareToIgnoreCase(lhs.title);
                }
            });
            return;
        }

        if (filterParams.sort == FilterParams.Sort.sort_year_down) {
            Collections.sort(mValues, new Comparator<Book.BookInfo>() {
                @Override
                public int compare(Book.BookInfo lhs, Book.BookInfo rhs) {
                    // Years are compared as text, so "1975" comes before "1980".
                    return lhs.year.compareToIgnoreCase(rhs.year);
                }
            });
            return;
        }

        if (filterParams.sort == FilterParams.Sort.sort_year_up) {
            Collections.sort(mValues, new Comparator<Book.BookInfo>() {
                @Override
                public int compare(Book.BookInfo lhs, Book.BookInfo rhs) {
                    return rhs.year.compareToIgnoreCase(lhs.year);
                }
            });
            return;
        }

        if (filterParams.sort == FilterParams.Sort.sort_id_up) {
            Collections.sort(mValues, new Comparator<Book.BookInfo>() {
                @Override
                public int compare(Book.BookInfo lhs, Book.BookInfo rhs) {
                    return lhs.bookID.compareToIgnoreCase(rhs.bookID);
                }
            });
            return;
        }

        if (filterParams.sort == FilterParams.Sort.sort_id_down) {
            Collections.sort(mValues, new Comparator<Book.BookInfo>() {
                @Override
                public int compare(Book.BookInfo lhs, Book.BookInfo rhs) {
                    return rhs.bookID.compareToIgnoreCase(lhs.bookID);
                }
            });
            return;
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Picks one of three row layouts: a big-icon layout when the user preference asks for it, with
     * a separate TV version, otherwise the compact row. blockFocusIfTV runs once per created
     * holder, so binding does not repeat it.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (PrefUtilities.getShowBigIconsInList(parent.getContext())) {
            if (CommonUtility.isDirectToTV(parent.getContext())) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.book_list_item_big_icon_tv, parent, false);
                // On TV the root of the big-icon row is made unfocusable so D-pad focus goes to
                // the image views, which blockFocusIfTV leaves untouched.
                view.setFocusable(false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.book_list_item_big_icon, parent, false);
            }
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.book_list_item, parent, false);

        }
        ViewHolder holder = new ViewHolder(view);
        holder.blockFocusIfTV();
        return holder;
    }

    /**
     * Label for the fast-scroll bubble at position. Under a name sort it is at most the first two
     * title characters, for example "Ci" for "Cinderella" and "A" for a one-letter title; under a
     * year sort it is the year text; otherwise the full title.
     */
    @Override
    public String getSectionTitle(final int position) {
        Book.BookInfo item = mValues.get(position);

        if (filterParams != null && (filterParams.sort == FilterParams.Sort.sort_name_down || filterParams.sort == FilterParams.Sort.sort_name_up)) {
            return item.title.substring(0, Math.min(2, item.title.length()));
        }
        if (filterParams != null && (filterParams.sort == FilterParams.Sort.sort_year_down || filterParams.sort == FilterParams.Sort.sort_year_up)) {
            return item.year;
        }

        return item.title;
    }

    UserDataManager userDataManager;
    Context context;

    /**
     * Given to the row buttons on TV: it consumes DPAD_DOWN on both press and release so focus
     * cannot step down out of a button, and lets every other key through.
     */
    private View.OnKeyListener blockKeyDownListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {

            return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
        }
    };
    boolean firstAndSecondMustBeHaveSpace = false;

    public void setFirstAndSecondMustBeHaveSpace(boolean firstAndSecondMustBeHaveSpace) {
        this.firstAndSecondMustBeHaveSpace = firstAndSecondMustBeHaveSpace;
    }

    /**
     * Binds the book at this position. An item failing the current filter has its content hidden
     * and gets no further binding, and the spacer view is always hidden. For an item that passes,
     * the handlers set here replace those left by the book this recycled holder showed before.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Book.BookInfo bookInfo = mValues.get(position);
        holder.mItem = bookInfo;

        if (filterParams != null) {
            if (!filterParams.isPassed(bookInfo)) {
                holder.mContent.setVisibility(View.GONE);
                return;
            } else {
                holder.mContent.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mContent.setVisibility(View.VISIBLE);
        }

        holder.spaceForFirst.setVisibility(View.GONE);

        if (holder.imageLayout != null) {
            // Shared by the row's image container, root, content and image. DPAD_UP on press or
            // release asks the listener to move focus out of the list, and DPAD_CENTER on release
            // opens the book. On press, DPAD_LEFT at the first row or DPAD_RIGHT at the last row
            // is consumed so focus does not leave the list. The position used is the one captured
            // at bind time.
            View.OnKeyListener keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        mListener.onListFragmentLooseFocusUp();
                        return true;
                    }

                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                            if (mListener != null) {
                                mListener.onListFragmentInteraction(holder.mItem);
                            }
                            return true;
                        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {

                        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {

                        }
                    } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // Keep focus inside the list at its first and last items
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && position == 0) {
                            return true;
                        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && position == mValues.size() - 1) {
                            return true;
                        }
                    }
                    return false;
                }
            };

            holder.imageLayout.setOnKeyListener(keyListener);
            holder.mView.setOnKeyListener(keyListener);
            holder.mContent.setOnKeyListener(keyListener);
            holder.mImageView.setOnKeyListener(keyListener);
        }

        // Exceptions while filling the row are caught here, so the TV key handling and the
        // favorite handlers below are still attached.
        try {
            holder.applyItemToView(context, bookInfo, mListener, userDataManager);
        } catch (Throwable ex) {
        }

        // Only on TV do the buttons block DPAD_DOWN; on other devices their key events are not
        // intercepted.
        if (CommonUtility.isDirectToTV(context)) {
            holder.mFavoritesButtonOFF.setOnKeyListener(blockKeyDownListener);
            holder.mFavoritesButtonON.setOnKeyListener(blockKeyDownListener);
            holder.mShareButton.setOnKeyListener(blockKeyDownListener);
            holder.mStartDownloadButton.setOnKeyListener(blockKeyDownListener);
            holder.mDownloadedButton.setOnKeyListener(blockKeyDownListener);
            holder.mPlanToDownLoad.setOnKeyListener(blockKeyDownListener);
        }


        // Marks the book as a favorite, tells the listener and refreshes the row or list. On TV it
        // then moves focus to the ON button, which updateFavorites now shows in place of this one.
        holder.mFavoritesButtonOFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDataManager.saveBookFavorites(bookInfo.bookID, true);
                if (mListener != null) {
                    mListener.onListFragmentFavoritesClicked(holder.mItem, true);
                }
                favoritesUpdated(holder, bookInfo, userDataManager);
                if (CommonUtility.isDirectToTV(context)) {
                    holder.mFavoritesButtonON.requestFocus();
                }
            }
        });

        // Mirror of the OFF handler: clears the favorite and moves TV focus back to the OFF
        // button.
        holder.mFavoritesButtonON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDataManager.saveBookFavorites(bookInfo.bookID, false);
                if (mListener != null) {
                    mListener.onListFragmentFavoritesClicked(holder.mItem, false);
                }
                favoritesUpdated(holder, bookInfo, userDataManager);
                if (CommonUtility.isDirectToTV(context)) {
                    holder.mFavoritesButtonOFF.requestFocus();
                }
            }
        });
    }

    /**
     * In a FAVORITES list a toggled book may stop passing, so the filter is rebuilt and every row
     * rebound; elsewhere only this row's two buttons are swapped.
     */
    private void favoritesUpdated(ViewHolder holder, Book.BookInfo bookInfo, UserDataManager userDataManager) {
        if (filterParams != null && filterParams.kind == FilterParams.Kind.FAVORITES) {
            reUpdateFilter();
            notifyDataSetChanged();
        } else {
            updateFavorites(holder, bookInfo, userDataManager);
        }
    }

    /**
     * Exactly one of the two favorite buttons is visible, chosen by the stored favorite flag.
     */
    public static void updateFavorites(ViewHolder holder, Book.BookInfo bookInfo, UserDataManager userDataManager) {
        if (userDataManager.getBookIsFavorites(bookInfo.bookID)) {
            holder.mFavoritesButtonON.setVisibility(View.VISIBLE);
            holder.mFavoritesButtonOFF.setVisibility(View.GONE);
        } else {
            holder.mFavoritesButtonON.setVisibility(View.GONE);
            holder.mFavoritesButtonOFF.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the three download controls. Without the pay version all are hidden. Otherwise a
     * planned download wins and shows the start button plus the progress bar; a nonzero downloaded
     * value shows only the downloaded icon; any other book shows only the start button.
     */
    private static void updateDownloaded(Context context, ViewHolder holder, Book.BookInfo bookInfo, UserDataManager userDataManager) {
        if (!StaticMemory.getInstance(context.getApplicationContext()).isPayVersion()) {
            holder.mDownloadedButton.setVisibility(View.GONE);
            holder.mStartDownloadButton.setVisibility(View.GONE);
            holder.mPlanToDownLoad.setVisibility(View.GONE);
        } else {
            if (userDataManager.isBookPlannedToDownload(bookInfo.bookID)) {
                holder.mDownloadedButton.setVisibility(View.GONE);
                holder.mStartDownloadButton.setVisibility(View.VISIBLE);
                holder.mPlanToDownLoad.setVisibility(View.VISIBLE);
            } else if (userDataManager.getBookDownloaded(bookInfo.bookID) != 0) {
                holder.mDownloadedButton.setVisibility(View.VISIBLE);
                holder.mStartDownloadButton.setVisibility(View.GONE);
                holder.mPlanToDownLoad.setVisibility(View.GONE);
            } else {
                holder.mDownloadedButton.setVisibility(View.GONE);
                holder.mStartDownloadButton.setVisibility(View.VISIBLE);
                holder.mPlanToDownLoad.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new FilterParams with the same kind, search text, targets, sort and categories. A
     * new object is needed because isPassed caches its answer on each book against the
     * FilterParams instance, so reusing the old one would return the answers from before the
     * change. The stored search text is already upper case, and upper-casing it again leaves it
     * unchanged.
     */
    public void reUpdateFilter() {
        if (filterParams == null)
            return;
        if (context == null)
            return;
        setFilter(new FilterParams(context.getApplicationContext(), filterParams.kind, filterParams.seachString, filterParams.targets, filterParams.sort, filterParams.categorySet));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the views of one row and fills them for a book. A view missing from the inflated
     * layout is null here; blockFocusIfTV checks each one, and binding checks imageLayout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View spaceForFirst;
        public final TextView mTitleView;
        public final ImageView mImageView;
        public final ImageButton mShareButton;
        public final ImageButton mFavoritesButtonON;
        public final ImageButton mFavoritesButtonOFF;
        public final ImageButton mStartDownloadButton;
        public final ImageButton mDownloadedButton;
        public final ProgressBar mPlanToDownLoad;
        public final View imageLayout;

        public final View mContent;
        /**
         * Book currently bound; click handlers read it at click time rather than capturing it.
         */
        public Book.BookInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            spaceForFirst = mView.findViewById(R.id.spaceForFirst);
            mContent = view.findViewById(R.id.item_content);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mImageView = (ImageView) view.findViewById(R.id.image);
            mShareButton = (ImageButton) view.findViewById(R.id.shareButton);
            mFavoritesButtonON = (ImageButton) view.findViewById(R.id.favoritesButtonOn);
            mFavoritesButtonOFF = (ImageButton) view.findViewById(R.id.favoritesButtonOff);
            mStartDownloadButton = (ImageButton) view.findViewById(R.id.downloadIcon);
            mDownloadedButton = (ImageButton) view.findViewById(R.id.downloadedIcon);
            mPlanToDownLoad = (ProgressBar) view.findViewById(R.id.plan_to_download);
            imageLayout = view.findViewById(R.id.imageLayout);
        }

        /**
         * On TV it makes the root, content, title and every button in the row unfocusable and
         * disabled, leaving only the image views able to take focus; on other devices it does
         * nothing.
         */
        void blockFocusIfTV() {
            if (CommonUtility.isDirectToTV(mContent.getContext())) {

                if (mView != null) {
                    mView.setFocusable(false);
                    mView.setEnabled(false);
                }

                if (spaceForFirst != null) {
                    spaceForFirst.setFocusable(false);
                    spaceForFirst.setEnabled(false);
                }

                if (mContent != null) {
                    mContent.setFocusable(false);
                    mContent.setEnabled(false);
                }

                if (mTitleView != null) {
                    mTitleView.setFocusable(false);
                    mTitleView.setEnabled(false);
                }

                if (mShareButton != null) {
                    mShareButton.setFocusable(false);
                    mShareButton.setEnabled(false);
                }

                if (mFavoritesButtonON != null) {
                    mFavoritesButtonON.setFocusable(false);
                    mFavoritesButtonON.setEnabled(false);
                }

                if (mFavoritesButtonOFF != null) {
                    mFavoritesButtonOFF.setFocusable(false);
                    mFavoritesButtonOFF.setEnabled(false);
                }

                if (mStartDownloadButton != null) {
                    mStartDownloadButton.setFocusable(false);
                    mStartDownloadButton.setEnabled(false);
                }

                if (mDownloadedButton != null) {
                    mDownloadedButton.setFocusable(false);
                    mDownloadedButton.setEnabled(false);
                }

                if (mPlanToDownLoad != null) {
                    mPlanToDownLoad.setFocusable(false);
                    mPlanToDownLoad.setEnabled(false);
                }

            }
        }

        @Override
        public String toString() {
            return super.toString() + " '";
        }

        /**
         * Fills the row in order: title, favorite and download states, thumbnail, then click
         * handlers. It runs on every bind, so each call replaces the listeners set by the previous
         * one.
         */
        public void applyItemToView(final Context context, final Book.BookInfo bookInfo,
                                    final BooksItemsListFragment.OnListFragmentInteractionListener mListener,
                                    final UserDataManager userDataManager) {
            mTitleView.setText(bookInfo.title);
            String thubnailLinkStr = bookInfo.getThubnailLink();
            updateFavorites(this, bookInfo, userDataManager);
            updateDownloaded(context, this, bookInfo, userDataManager);

            // Answers true only for the same BookInfo object this call was made for. The runnable
            // below stores that object as the image view's tag, so a holder later rebound to
            // another book carries a different tag.
            final FileUtilities.IsRealyNeedToShowAftreGetImage checker = new FileUtilities.IsRealyNeedToShowAftreGetImage() {
                Object tagForShow = bookInfo;

                @Override
                public boolean realyNeedToShow(Object tag) {
                    return (tagForShow == tag);
                }
            };
            final ViewHolder holder = this;
            // Tags the image view with the book, then starts an image load for that book through
            // FileUtilities with the checker attached.
            final Runnable getIconFromStorage = new Runnable() {
                @Override
                public void run() {
                    holder.mImageView.setTag(R.string.tagID, bookInfo);
                    FileUtilities.runLoadImage(context, null, holder.mImageView, "sd/00004.jpg?sequence=1", bookInfo.bookID, null, null, 0, false, 1, true, checker);
                }
            };

            // The thumbnail request sends the app's own User-Agent header.
            GlideUrl glideUrl = new GlideUrl(thubnailLinkStr, new LazyHeaders.Builder()
                    .addHeader("User-Agent", AppConfig.httpUserAgentCustomName)
                    .build());

            // Glide caches both the original and the transformed image on disk. The listener runs
            // the storage load after Glide finishes, whether it succeeded or failed, and returns
            // false so Glide still updates the target itself.
            Glide
                    .with(context)
                    .load(glideUrl)
                    .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            getIconFromStorage.run();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            getIconFromStorage.run();
                            return false;
                        }
                    })
                    .into(mImageView);

            // One handler serves the image, the row and the image container; it reports
            // holder.mItem, the book bound at the moment of the click.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            };

            mImageView.setOnClickListener(clickListener);
            mView.setOnClickListener(clickListener);
            if (imageLayout != null) {
                imageLayout.setOnClickListener(clickListener);
            }

            mShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onListFragmentShareClicked(holder.mItem);
                    }
                }
            });

            // Marks the download as planned and redraws the controls, which now show the start
            // button with the progress bar, before telling the listener.
            mStartDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userDataManager.planBookDownload(bookInfo.bookID);
                    updateDownloaded(context, holder, bookInfo, userDataManager);

                    if (mListener != null) {
                        mListener.onListFragmentDownloadClicked(holder.mItem);
                    }
                }
            });

            // Deletes the saved files only after the user confirms in a dialog; cancel leaves
            // everything unchanged. After deletion the controls are redrawn from the stored state.
            mDownloadedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ask for confirmation before deleting the saved book files
                    new AlertDialog.Builder(context)
                            .setTitle("Удаление")
                            .setMessage(String.format(context.getString(R.string.removeBookConfirm), bookInfo.title))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    BookShelter.deleteFilesInSavedBook(context, bookInfo.bookID);
                                    updateDownloaded(context, holder, bookInfo, userDataManager);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });

        }
    }

    /**
     * Describes one filter: kind, upper-cased search text, target and category sets, and sort.
     * Books cache their last result against the identity of this object.
     */
    public static class FilterParams {
        public static Integer CATEGORY_URL_BASED = -88;
        /**
         * When this value is the first element the category set's iterator returns, category
         * filtering uses only the book's new flag.
         */
        public static Integer CATEGORY_ONLY_NEW = -2;

        /**
         * ALL and ALL_YEAR filter the same way in isPassed, by target, category and search text;
         * FAVORITES and HISTORY add their own test.
         */
        enum Kind {
            ALL,
            FAVORITES,
            HISTORY,
            ALL_YEAR
        }

        /**
         * Each constant carries a stored integer, and fromInteger and getValue convert both ways;
         * for example 3 maps to sort_name_down and back, while any value outside 0 to 5 gives
         * null.
         */
        enum Sort {
            sort_id_up(0),
            sort_id_down(1),
            sort_name_up(2),
            sort_name_down(3),
            sort_year_up(4),
            sort_year_down(5);
            private final int value;

            private Sort(int value) {
                this.value = value;
            }

            public static Sort fromInteger(int n) {
                switch (n) {
                    case 0:
                        return sort_id_up;
                    case 1:
                        return sort_id_down;
                    case 2:
                        return sort_name_up;
                    case 3:
                        return sort_name_down;
                    case 4:
                        return sort_year_up;
                    case 5:
                        return sort_year_down;
                    default:
                        return null;
                }
            }

            public int getValue() {
                return this.value;
            }
        }

        Kind kind;
        String seachString;
        Set<Integer> targets;
        Set<Integer> categorySet;
        Sort sort;
        Context applicationContext;
        UserDataManager userDataManager;
        boolean showDownloadItems = false;

        /**
         * The search text is upper-cased once here so isPassedByTitle can compare it with
         * upper-cased fields. Download items join the favorites only in the pay version.
         */
        FilterParams(Context context, Kind kindIn, String seachStringIn, Set<Integer> targetSetIn, Sort sortIn, Set<Integer> categorySetIn) {
            applicationContext = context;
            userDataManager = StaticMemory.getInstance(applicationContext).userDataManager;
            kind = kindIn;
            seachString = seachStringIn;
            if (seachString != null)
                seachString = seachString.toUpperCase();
            targets = targetSetIn;
            showDownloadItems = StaticMemory.getInstance(context).isPayVersion();

            sort = sortIn;
            categorySet = categorySetIn;
        }

        /**
         * Checks target and category first, then by kind: FAVORITES also needs a title match and a
         * favorite or, in the pay version, a download state; HISTORY needs a history entry and a
         * title match; other kinds need only a title match. The result and this filter are stored
         * on the book so later checks against the same object skip the work.
         */
        boolean isPassed(Book.BookInfo bi) {
            // The result is cached on the item for the last filter it was checked against
            if (bi.lastFilter == this) {
                return bi.passed;
            }
            boolean result = isPassedByTarget(bi) && isPassedByCategory(bi);

            if (kind == Kind.FAVORITES) {
                result = result && isPassedByTitle(bi) && isPassedByFavorites(bi);
            } else if (kind == Kind.HISTORY) {
                result = result && isPassedByHistory(bi) && isPassedByTitle(bi);
            } else {
                result = result && isPassedByTitle(bi);
            }

            bi.lastFilter = this;
            bi.passed = result;
            return result;
        }

        /**
         * A null or empty category set passes every book. If the set's first element is
         * CATEGORY_ONLY_NEW, only the new flag decides. Otherwise a book passes when its
         * categories share at least one value with the set; for example {3, 7} against a book in
         * {7} passes.
         */
        boolean isPassedByCategory(Book.BookInfo bi) {

            if (categorySet != null && !categorySet.isEmpty()) {

                if (categorySet.iterator().next().equals(CATEGORY_ONLY_NEW)) {
                    return StaticMemory.getInstance(applicationContext).getUserDataManager().getBookIsNew(bi.bookID);
                }

                for (Integer i : categorySet) {
                    if (bi.categorySet.contains(i)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * A null target set passes every book, but an empty one passes none, since the loop finds
         * no match and returns false.
         */
        boolean isPassedByTarget(Book.BookInfo bi) {

            if (targets == null)
                return true;

            for (Integer i : targets) {
                if (bi.targetSet.contains(i)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Zero means no history time is recorded for the book.
         */
        boolean isPassedByHistory(Book.BookInfo bi) {
            return userDataManager.getLastAppearInHistory(bi.bookID) != 0;
        }

        /**
         * In the pay version a downloaded or planned book counts as a favorite for this list.
         */
        boolean isPassedByFavorites(Book.BookInfo bi) {
            return showDownloadItems
                    ? isPassedByDownload(bi) || userDataManager.getBookIsFavorites(bi.bookID)
                    : userDataManager.getBookIsFavorites(bi.bookID);
        }

        /**
         * True for a nonzero downloaded value or a planned download.
         */
        boolean isPassedByDownload(Book.BookInfo bi) {
            return userDataManager.getBookDownloaded(bi.bookID) != 0 ||
                    userDataManager.isBookPlannedToDownload(bi.bookID);
        }

        /**
         * Case-insensitive substring search over the title, the extra search data and the id, in
         * that order. Example: the search "cat", stored as "CAT", matches the title "Black Cat". A
         * null search passes everything, a book with a null title never passes a search, and empty
         * extra data or an empty id is skipped.
         */
        boolean isPassedByTitle(Book.BookInfo bi) {
            if (seachString == null)
                return true;
            if (bi.title == null)
                return false;

            if (bi.title.toUpperCase().contains(seachString))
                return true;

            if (!bi.extendedDataForSearch.isEmpty())
                if (bi.extendedDataForSearch.toUpperCase().contains(seachString))
                    return true;

            if (!bi.bookID.isEmpty())
                if (bi.bookID.toUpperCase().contains(seachString))
                    return true;

            return false;
        }
    }
}
