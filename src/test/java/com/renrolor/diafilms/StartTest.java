package com.renrolor.diafilms;

import android.content.Intent;

import com.renrolor.diafilms.data.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
    }

    @Test
    public void splashLoadsTheCatalogueAndTheListShowsIt() throws Exception {
        Intent next = AppTestSupport.runSplash();
        assertEquals(BookListActivityTabled.class.getName(), next.getComponent().getClassName());

        ArrayList<Book.BookInfo> catalogue = StaticMemory.getInstance(RuntimeEnvironment.getApplication()).getBookInfoListSavedSource();
        ArrayList<String> ids = new ArrayList<>();
        for (Book.BookInfo info : catalogue) {
            ids.add(info.bookID);
        }
        assertTrue(ids.toString(), ids.size() > 2);
        assertTrue("books of url_books.json are appended", ids.get(ids.size() - 1).startsWith("url"));

        BookListActivityTabled list = AppTestSupport.startBookList();
        AppTestSupport.waitFor("the All tab to show every book", () -> list.allItemsFragment.adapter.getItemCount() == catalogue.size());
    }
}
