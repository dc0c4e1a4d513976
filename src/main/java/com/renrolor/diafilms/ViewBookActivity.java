/*
 * Reuses the diafilm viewer and swaps in the book layout through getMainLayoutID.
 */
package com.renrolor.diafilms;

public class ViewBookActivity extends ViewDiafilmActivity {

    @Override
    int getMainLayoutID() {
        return R.layout.activity_view_book;
    }


}
