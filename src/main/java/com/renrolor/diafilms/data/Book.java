/*
 * Holds one book as its BookInfo metadata plus a list of Page entries, each with a url, checksum
 * and size. The type constants choose how BookInfo builds its thumbnail link, and Page always
 * builds full links by adding a fixed site prefix to its stored path.
 */
package com.renrolor.diafilms.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Book {
    /**
     * These codes are compared with BookInfo.type; RGDB is the default type and the only one for
     * which getThubnailLink adds the site prefix.
     */
    static int RGDB = 0;
    static int URL = 1;
    public static int TUTOR = 2;


    public BookInfo info;

    public List<Page> pageList = new ArrayList<Page>();

    public Book(){

    }

    public static class BookInfo extends FilterAble implements Serializable{
        public int type = RGDB;
        public String title;
        public String thubnail;
        public String url;
        public String bookID;
        public String year = "unknown";

        public String extendedDataForSearch = "";

        /**
         * Hold positions in BookListDataParser's category and target lists, so an id only has
         * meaning together with the list that produced it; the sets drop repeated ids.
         */
        public Set<Integer> categorySet = new HashSet<>();
        public Set<Integer> targetSet = new HashSet<>();


        public BookInfo(){

        }

        public void addCaterory(int id){
            categorySet.add(id);
        }

        public void addTarget(int id){
            targetSet.add(id);
        }

        /**
         * For any type other than RGDB the stored value is returned as is, so it must already be a
         * complete link.
         */
        public String getThubnailLink() {
            if(type == RGDB){
                return "https://arch.rgdb.ru" + thubnail ;
            }else{
                return thubnail;
            }
        }

        /**
         * Each value is followed by a newline, so the text is one line per value; the parser's
         * year regexes search this text.
         */
        public void addExtendedSearchString(String value) {
            extendedDataForSearch = extendedDataForSearch + value + "\n";
        }
    }

    public static class Page{
        public String url;
        public String CHECKSUM;
        public int size;

        public Page(String url, String CHECKSUM, int size){
            this.url = url;
            this.CHECKSUM = CHECKSUM;
            this.size = size;
        }

        public String getFinalUrl() {
            return "https://arch.rgdb.ru" + url;
        }
        public static String getFinalUrl(String url) {
            return "https://arch.rgdb.ru" + url;
        }
    }

}
