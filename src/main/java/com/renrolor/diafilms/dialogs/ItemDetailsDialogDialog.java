/*
 * Shows one book's details in a dialog on top of the book list activity, and lets the user act on
 * that book from there. It renders the book through the list's own ViewHolder. Favorite toggles
 * save to UserDataManager and refresh the host's favorites tab. Category tags switch the host to
 * that category, and optional rows open external links. On TV, D-pad focus is routed between the
 * top buttons, the links, the tags and the view button. The links are built before the tags exist,
 * so their focus-down callback reads a holder that is filled in only after the tag loop.
 */
package com.renrolor.diafilms.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.utility.CommonUtility;
import com.renrolor.diafilms.BookListActivityTabled;
import com.renrolor.diafilms.BookListViewAdapter;
import com.renrolor.diafilms.R;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.UserDataManager;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Keeps the concrete host activity rather than a plain Context, because the handlers need its
 * fragments, category switching and book viewing.
 */
public class ItemDetailsDialogDialog extends Dialog implements android.view.View.OnClickListener {

    public BookListActivityTabled context;
    public Dialog dialog;
    public Button yes;
    public Book.BookInfo item;

    public ItemDetailsDialogDialog(BookListActivityTabled context, Book.BookInfo item) {
        super(context);
        this.context = context;
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // TV devices get their own layout, and every later isDirectToTV branch adds D-pad handling
        // on top of it.
        if(CommonUtility.isDirectToTV(context)) {
            setContentView(R.layout.item_details_dialog_tv);
        } else {
            setContentView(R.layout.item_details_dialog);
        }

        final UserDataManager userDataManager = StaticMemory.getInstance(context).userDataManager;
        // Wraps the included itemView so the header looks and behaves like a row of the book list.
        final BookListViewAdapter.ViewHolder viewHolder = new BookListViewAdapter.ViewHolder(findViewById(R.id.itemView));
        viewHolder.mItem = item;
        // A failure while filling the row is only printed, so the dialog still opens with the rest
        // of its content.
        try {
            viewHolder.applyItemToView(context, item, context, userDataManager);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // The OFF button adds the book to favorites. It saves the flag, tells the host, and
        // redraws both toggle buttons. If the favorites tab is showing, its filter is rebuilt so
        // the book appears at once. On TV, focus moves to the ON button so the D-pad stays on the
        // toggle.
        viewHolder.mFavoritesButtonOFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDataManager.saveBookFavorites(item.bookID, true);

                if(context!=null) {
                    context.onListFragmentFavoritesClicked(item, true);
                }

                BookListViewAdapter.updateFavorites(viewHolder, item, userDataManager);
                if(context.getCurrentFragment() == context.favoritesItemsFragment) {
                    context.getCurrentFragment().adapter.reUpdateFilter();
                    context.getCurrentFragment().adapter.notifyDataSetChanged();
                }
                if(CommonUtility.isDirectToTV(context)) {
                    viewHolder.mFavoritesButtonON.requestFocus();
                }
            }
        });
        // Mirror of the OFF handler. It removes the favorite and, on TV, moves focus back to the
        // OFF button.
        viewHolder.mFavoritesButtonON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDataManager.saveBookFavorites(item.bookID, false);
                if(context!=null) {
                    context.onListFragmentFavoritesClicked(item, false);
                }

                BookListViewAdapter.updateFavorites(viewHolder, item, userDataManager);
                if(context.getCurrentFragment() == context.favoritesItemsFragment) {
                    context.getCurrentFragment().adapter.reUpdateFilter();
                    context.getCurrentFragment().adapter.notifyDataSetChanged();
                }
                if(CommonUtility.isDirectToTV(context)) {
                    viewHolder.mFavoritesButtonOFF.requestFocus();
                }
            }
        });
        // A one-element array, because the anonymous Runnable cannot see a local that is assigned
        // later. It is filled after the tag loop, and the Runnable only runs on a key press after
        // onCreate has finished.
        final TextView[] firstCategoryLink = {null};
        addAdditionalLinksForBook(context, this, StaticMemory.getInstance(context), item.bookID, new Runnable() {
            @Override
            public void run() {
                if(firstCategoryLink[0] != null) {
                    firstCategoryLink[0].requestFocus();
                }
            }
        });
        ((TextView)findViewById(R.id.additionalInfo)).setText(context.infoWithOutCategories(item.extendedDataForSearch));

        FlowLayout tagsContainer = (FlowLayout)findViewById(R.id.tags_container);
        TextView firstTagView = null;
        // firstTagView keeps the first tag created. It is the focus target
        // for the links section and the view button.
        for (final Integer categoryID : item.categorySet) {
            // Each category in the book's categorySet gets its own inflated tag view, added in
            // iteration order.
            TextView tv = (TextView)View.inflate(context, R.layout.layout_tag_item_frame, null);
            if (firstTagView == null) firstTagView = tv;
            final Integer categoryCount = StaticMemory.getInstance(context).getCategoryCount(categoryID);
            String categoryName = StaticMemory.getInstance(context).getCategoryName(categoryID);
            // Drops only a trailing dot: "Tales." becomes "Tales", while "A.B" is left unchanged.
            if(categoryName.endsWith(".")) {
                StringBuilder builder = new StringBuilder(categoryName);
                builder.replace(categoryName.lastIndexOf("."), categoryName.lastIndexOf(".")+1, "");
                categoryName = builder.toString();
            }
            // A category with more than one book shows its count, e.g. "Tales(5)". Clicking it
            // filters the host list to that category and closes the dialog. A category with a
            // single book only shows a toast.
            if (categoryCount > 1) {
                tv.setText(categoryName + "(" + categoryCount + ")");
                final String finalCategoryName = categoryName;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tagView) {
                        context.setCurrentCategory(categoryID);
                        Toast.makeText(context, "Элементы из категории \"" + finalCategoryName + "\"", Toast.LENGTH_LONG).show();
                        if (CommonUtility.isDirectToTV(context)) {
                            // On TV the search field takes focus after the dialog closes, so the
                            // remote has a target in the filtered list.
                            context.tabViewSearchText.requestFocus();
                        }
                        ItemDetailsDialogDialog.this.dismiss();
                    }
                });
            } else {
                tv.setText(categoryName);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, "В категори всего один элемент", Toast.LENGTH_LONG).show();
                    }
                });
            }
            tagsContainer.addView(tv);
        }
        // The view button takes initial focus on TV, so pressing OK right away opens the book.
        yes = (Button) findViewById(R.id.goViewButton);
        yes.setOnClickListener(this);
        if(CommonUtility.isDirectToTV(getContext())) {
            yes.requestFocus();
        }
        // Null when categorySet is empty; in that case the links' focus-down callback does
        // nothing.
        firstCategoryLink[0] = firstTagView;

        final LinearLayout additionalLinksSection = (LinearLayout)findViewById(R.id.additionalLinksSection);
        final TextView finalFirstTagView = firstTagView;
        // Moves focus down from the top buttons. It goes to the first link row if links are shown,
        // otherwise to the first tag. The link branch returns false, so the event also reaches
        // default handling. The check is on the key code only, so both key down and key up trigger
        // it.
        View.OnKeyListener downKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (additionalLinksSection.getVisibility() == View.VISIBLE) {
                        additionalLinksSection.getChildAt(0).requestFocus();
                    } else if (finalFirstTagView != null){
                        finalFirstTagView.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        };
        if(CommonUtility.isDirectToTV(context)) {
            viewHolder.mFavoritesButtonOFF.setOnKeyListener(downKeyListener);
            viewHolder.mFavoritesButtonON.setOnKeyListener(downKeyListener);

            viewHolder.mShareButton.setOnKeyListener(downKeyListener);
            viewHolder.mStartDownloadButton.setOnKeyListener(downKeyListener);
            viewHolder.mDownloadedButton.setOnKeyListener(downKeyListener);
            viewHolder.mPlanToDownLoad.setOnKeyListener(downKeyListener);

            // Moves focus up from the view button. It tries the first tag first, then the first
            // link row. Otherwise the event is left to default focus search.
            yes.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        if (finalFirstTagView != null){
                            finalFirstTagView.requestFocus();
                            return true;
                        } else if (additionalLinksSection.getVisibility() == View.VISIBLE) {
                            additionalLinksSection.getChildAt(0).requestFocus();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Does nothing if the book has no link list. Otherwise it hides the section and inflates one
     * row per link with its caption and description. The section becomes visible once a row is
     * added, so an empty list keeps it hidden. Only the last row gets a DPAD_DOWN handler, which
     * runs aOnFocusDown and consumes the key.
     */
    private void addAdditionalLinksForBook(final Activity activity, final ItemDetailsDialogDialog aItemDetailsDialog, final StaticMemory aStaticMemory, String aBookID, final Runnable aOnFocusDown) {
        if(aStaticMemory.getAddtitionalLinksList(aBookID)==null) {
            return;
        }
        LinearLayout additionalLinksSection = (LinearLayout)aItemDetailsDialog.findViewById(R.id.additionalLinksSection);
        additionalLinksSection.setVisibility(View.GONE);
        int linkIndex=0;
        LinearLayout linLastLayout = null;
        for (final StaticMemory.AdditionalLinkItem itemLink : aStaticMemory.getAddtitionalLinksList(aBookID)) {
            linLastLayout = (LinearLayout) View.inflate(activity, R.layout.additional_link_item, null);
            // Rows are plain layouts, so on TV they must be made focusable for the D-pad to reach
            // them.
            if(CommonUtility.isDirectToTV(context)) {
                linLastLayout.setFocusable(true);
            }
            TextView tvCaption =(TextView)linLastLayout.findViewById(R.id.linkItemCaption);
            TextView tvDescr =(TextView)linLastLayout.findViewById(R.id.linkItemDesc);
            tvCaption.setText(itemLink.linkCaption);
            tvDescr.setText(itemLink.linkDescription);
            linLastLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the link with ACTION_VIEW, so whatever app handles the URI scheme
                    // shows it, usually a browser.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemLink.linkUrl));
                    activity.startActivity(browserIntent);
                }
            });
            // The growing index keeps the rows in the same order as the link list.
            additionalLinksSection.addView(linLastLayout, linkIndex++);
            additionalLinksSection.setVisibility(View.VISIBLE);

        }
        if(linLastLayout!=null) {
            linLastLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        aOnFocusDown.run();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The view button hands the book to the host's viewer before the dialog closes.
        if(v.getId()==R.id.goViewButton) {
            context.startViewBook(item);
            dismiss();
        }
        dismiss();
    }

}
