/*
 * Keeps per-user book state in memory: viewing history times, favorite flags, download times and a
 * queue of planned downloads. Each of these four collections is mirrored to its own
 * Java-serialized file in a private app directory. The constructor loads all four files, and each
 * method that changes one of them rewrites that collection's whole file straight away. A separate
 * in-memory id marks the download in progress; it is never written to disk. I/O and
 * deserialization errors are printed and otherwise ignored.
 */
package com.renrolor.diafilms.data;

import android.content.Context;

import com.renrolor.diafilms.StaticMemory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserDataManager {

    /**
     * Book id to the epoch-millisecond time it was last opened; ids never opened read back as 0.
     */
    volatile Map<String, Long> historyList = new HashMap<>();
    volatile Map<String, Boolean> favoritesList = new HashMap<>();
    volatile Map<String, Long> downloadedList = new HashMap<>();
    /**
     * A list rather than a set, so planning the same id twice stores it twice.
     */
    volatile ArrayList<String> planDownloadList = new ArrayList<>();
    /**
     * Not persisted, so it is null after every restart until setCurrentDownloadItemID is called
     * again.
     */
    String currentDownLoad;

    Context context;

    public UserDataManager(Context context) {
        this.context = context;
        // Runs before any getter can be called, so reads see the saved state from the start.
        load();
    }

    public void saveBookToHistory(String id) {
        historyList.put(id, System.currentTimeMillis());
        saveHistory();
    }

    public long getLastAppearInHistory(String id) {
        if (historyList.containsKey(id))
            return historyList.get(id);
        return 0;
    }

    public void saveBookFavorites(String id, boolean favorites) {
        favoritesList.put(id, favorites);
        saveFavorites();
    }

    public boolean getBookIsFavorites(String id) {
        if (favoritesList.containsKey(id))
            return favoritesList.get(id);
        return false;
    }

    public void saveBookDownloaded(String id) {
        // Clears the in-progress marker only when it names this book, so finishing a different
        // book leaves it in place.
        if(currentDownLoad != null && currentDownLoad.equals(id))
            currentDownLoad = null;
        // The id is not taken out of planDownloadList here, so isBookPlannedToDownload keeps
        // returning true for it.
        downloadedList.put(id, System.currentTimeMillis());
        saveDownloaded();
    }

    public void removeBookFromDownloaded(String id) {
        downloadedList.remove(id);
        saveDownloaded();
    }

    public long getBookDownloaded(String id) {
        if (downloadedList.containsKey(id))
            return downloadedList.get(id);
        return 0;
    }

    public boolean isBookPlannedToDownload(String id){
        // True both for queued ids and for the one currently downloading.
        if(planDownloadList.contains(id) || (currentDownLoad != null && currentDownLoad.equals(id))){
            return  true;
        }
        return false;
    }

    public void planBookDownload(String id){
        planDownloadList.add(id);
        saveDownloadPlan();
    }

    public void saveHistory(){
        try {
            // getDir returns the private directory, creating it if needed; the fixed file name
            // "map" means each save replaces the previous snapshot.
            File file = new File(context.getDir("user_saved_history", Context.MODE_PRIVATE), "map");
            // Has no effect when the file already exists; the FileOutputStream below truncates it
            // either way.
            file.createNewFile();
            try (FileOutputStream out = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(historyList);
                oos.flush();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }


    public void saveFavorites(){
        try {
            File file = new File(context.getDir("user_saved_favorites", Context.MODE_PRIVATE), "map");
            file.createNewFile();
            try (FileOutputStream out = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(favoritesList);
                oos.flush();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    public void saveDownloaded(){
        try {
            File file = new File(context.getDir("user_saved_downloaded", Context.MODE_PRIVATE), "map");
            file.createNewFile();
            try (FileOutputStream out = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(downloadedList);
                oos.flush();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void saveDownloadPlan(){
        try {
            // The plan list uses its own directory and the file name "list", so it never collides
            // with the map files.
            File file = new File(context.getDir("user_saved_plan_download_list", Context.MODE_PRIVATE), "list");
            file.createNewFile();
            try (FileOutputStream out = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(planDownloadList);
                oos.flush();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Each file is read in its own try block, so one corrupt or unreadable file does not stop the
     * others from loading; a missing file keeps the empty default collection.
     */
    public void load(){
        try {
            File file = new File(context.getDir("user_saved_history", Context.MODE_PRIVATE), "map");
            if(file.exists()) {
                try (FileInputStream in = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
                    // Unchecked cast: whatever object the file holds is assigned, and a type
                    // mismatch would only surface later when a value is read.
                    historyList = (Map<String, Long>) ois.readObject();
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        try {
            File file = new File(context.getDir("user_saved_favorites", Context.MODE_PRIVATE), "map");
            if(file.exists()) {
                try (FileInputStream in = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
                    favoritesList = (Map<String, Boolean>) ois.readObject();
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        try {
            File file = new File(context.getDir("user_saved_downloaded", Context.MODE_PRIVATE), "map");
            if(file.exists()) {
                try (FileInputStream in = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
                    downloadedList = (Map<String, Long>) ois.readObject();
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        try {
            File file = new File(context.getDir("user_saved_plan_download_list", Context.MODE_PRIVATE), "list");
            if(file.exists()){
                try (FileInputStream in = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
                    planDownloadList = (ArrayList<String>) ois.readObject();
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void setCurrentDownloadItemID(String s) {
        currentDownLoad = s;
    }

    public boolean getBookIsNew(String id) {
        // A book counts as new when its id is absent from StaticMemory's set of old items.
        return !StaticMemory.getInstance(context).getOldItems().contains(id);

    }

}
