/*
 * Runs OneBookDataParser.loadHanldeFromNetwork on the first URL in the background, swallowing any
 * failure, then notifies the listener on the main thread. doInBackground returns null in every
 * case, so the listener always receives a null Book.
 */
package com.renrolor.diafilms;

import android.content.Context;
import android.os.AsyncTask;

import com.renrolor.diafilms.data.Book;
import com.renrolor.diafilms.data.OneBookDataParser;

public  class DownloadHanldeTask extends AsyncTask<String, Void, Book>  {
    public interface OnCompleteListener {
        public abstract void onCompleteDownload(Book book);
    };

    OneBookDataParser dataManager;

    Context context;
    OnCompleteListener listener;

    public DownloadHanldeTask(Context context,OnCompleteListener listener) {
        this.context = context;
        dataManager = new OneBookDataParser(this.context);
        this.listener = listener;
    }

    @Override
    protected Book doInBackground(String... urls)
    {
        try {
            dataManager.loadHanldeFromNetwork(urls[0]);
        }catch (Throwable e) {

        }
        return null;
    }

    @Override
    protected void onPostExecute(Book book)
    {
        // A null listener just means nobody is notified.
        if(listener!=null) {
            listener.onCompleteDownload(book);
        }
    }
}
