/*
 * Holds translation data tied to a target book ID: metadata, per-page layout of the text overlay,
 * and the recognized text of each page. TranslateLayout answers per-page style queries and falls
 * back to its defaults when a page or property is unset. Its adaptToNew moves older
 * TranslatePageOld records into TranslatePageLayout. Page geometry is kept as fractions of the
 * page size. Translate keeps TranslatePage objects filled from Firebase text recognition, where
 * each text block becomes a TextItem holding its text and bounding box.
 */
package com.renrolor.diafilms;

import android.graphics.Rect;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayList;
import java.util.Arrays;

public class TranslatesInfo {
    public ArrayList<TranslateMeta> translateMetas;
    public ArrayList<TranslateLayout> translateLayoutInfos;
    public ArrayList<StaticMemory.AutorInfo> autorInfos;


    public static class TranslateMeta {
        /**
         * The id is the creation time in milliseconds as a string, so two metas created in the
         * same millisecond get equal ids.
         */
        public String id = "" + System.currentTimeMillis();
        public String targetBookID = "";
        public String translateKind = "newUnknown";
        public String url = "";

        public String autor = "";
    }

    public static class TranslateLayout{
        public String targetBookID;

        public String defaultBackGroundColor = "#000000";
        public String defaultTextColor = "#FFFFFF";
        public String defaultTextAligment = "center";

        /**
         * Old-format page layouts; adaptToNew moves them into pages and then sets this field to
         * null.
         */
        private ArrayList<TranslatePageOld> pagesLayouts = new ArrayList<>(); // for adapter to new
        public ArrayList<TranslatePageLayout> pages = new ArrayList<>();

        /**
         * Returns null for any index at or beyond the list size; the getters below treat that null
         * as "use the default".
         */
        public TranslatePageLayout getPage(int pageN) {
            if (pages.size() <= pageN) return null;
            return pages.get(pageN);
        }

        /**
         * An index equal to the current size appends the layout; a smaller index replaces the page
         * already stored there.
         */
        public void addPageLayout(TranslatePageLayout pageLayout, int index) {
            if (pages.size() <= index) {
                pages.add(index, pageLayout);
            } else {
                pages.set(index, pageLayout);
            }
        }

        /**
         * Converted pages are appended after any pages already present, and the old list is set to
         * null, so a second call finds nothing to migrate.
         */
        public void adaptToNew() {
            if (pagesLayouts != null && pagesLayouts.size() > 0) {
                for (TranslatePageOld pageOld : pagesLayouts) {
                    pages.add(pageOld.deepCopyToNew());
                }
                pagesLayouts.clear();
                pagesLayouts = null;
            }
        }

        /**
         * Falls back to defaultTextColor when the page is missing or has no color of its own; the
         * two getters below follow the same rule for alignment and background.
         */
        public String getTextColorForPage(int page) {
            TranslatePageLayout pageLayout = getPage(page);
            if (pageLayout == null || pageLayout.textColor == null)
                return this.defaultTextColor;
            else
                return pageLayout.textColor;
        }
        public String getTextAligmentForPage(int page) {
            TranslatePageLayout pageLayout = getPage(page);
            if (pageLayout == null || pageLayout.textAligment == null)
                return this.defaultTextAligment;
            else
                return pageLayout.textAligment;
        }
        public String getBackGroundColorForPage(int page) {
            TranslatePageLayout pageLayout = getPage(page);
            if (pageLayout == null || pageLayout.backgroundColor == null)
                return this.defaultBackGroundColor;
            else
                return pageLayout.backgroundColor;
        }

        /**
         * A color equal to the default returns early without being written, so the page keeps
         * whatever value it had before; pages not yet in the list are ignored.
         */
        public void setTextColorForPage(String textColor, int page) {
            if (this.defaultTextColor.equals(textColor)) return;
            TranslatePageLayout pageLayout = getPage(page);
            if (pageLayout != null)
                pageLayout.textColor = textColor;
        }
        public void setBackgroundColor(String backgroundColor, int page) {
            if (this.defaultBackGroundColor.equals(backgroundColor)) return;
            TranslatePageLayout pageLayout = getPage(page);
            if (pageLayout != null) {
                pageLayout.backgroundColor = backgroundColor;
            }
        }
    }

    public static class TranslatePageLayout {
        private String backgroundColor = null;
        private String textColor = null;
        private String textAligment = null;
        /**
         * Geometry stored in the order top, height, left, width, matching the accessors and
         * setters below.
         */
        float[] values = new float[4];

        /**
         * Converts a pixel rectangle into fractions of the scaled image: vertical values are
         * divided by scaledHeight and horizontal values by scaledWidth. For a rect with top 100
         * and bottom 300 in a 1000-pixel-high image, top becomes 0.1 and height becomes 0.2.
         */
        public static TranslatePageLayout byRectAndSizes(Rect rect, int scaledWidth, int scaledHeight) {
            TranslatePageLayout pageLayout = new TranslatePageLayout();
            pageLayout.backgroundColor = "#FFFF0000";
            pageLayout.textColor = "#FF00FF00";
            pageLayout.settop(((float)rect.top)/((float)scaledHeight));
            pageLayout.setheight(((float)rect.bottom - rect.top)/((float)scaledHeight));
            pageLayout.setleft(((float) rect.left)/((float) scaledWidth));
            pageLayout.setwidth(((float) rect.right - rect.left)/((float) scaledWidth));
            return pageLayout;
        }


        public float top() {
            return values[0];
        }

        public float height() {
            return values[1];
        }

        public float left() {
            return values[2];
        }

        public float width() {
            return values[3];
        }

        public TranslatePageLayout deepCopy() {
            TranslatePageLayout copyPlace = new TranslatePageLayout();
            copyPlace.backgroundColor = this.backgroundColor != null ? "" + this.backgroundColor : null;
            copyPlace.textColor = this.textColor != null ? "" + this.textColor : null;
            copyPlace.textAligment = this.textAligment != null ? "" + this.textAligment : null;
            // The values array is copied, so changing the copy's geometry does not affect this
            // layout.
            copyPlace.values = Arrays.copyOf(this.values, this.values.length);
            return copyPlace;
        }


        public void settop(float top) {
            this.values[0] = top;
        }

        public void setheight(float height) {
            this.values[1] = height;
        }

        public void setleft(float left) {
            this.values[2] = left;
        }

        public void setwidth(float width) {
            this.values[3] = width;
        }

    }

    public static class TranslatePageOld {
        public String backgroundColor = null;
        public String textColor = null;
        public String textAligment = null;

        /**
         * With the default values the box covers the lower half of the page and is inset 0.1 from
         * each side.
         */
        private float top = 0.5f; // 0 - 1; 0.5
        private float height = 0.5f; // 0 - 1; 0.5
        private float left = 0.1f; // 0 - 1; 0.1
        private float width = 0.8f; // 0 - 1; 0.8

        public float top() {
            return top;
        }

        public float height() {
            return height;
        }

        public float left() {
            return left;
        }

        public float width() {
            return width;
        }

        public TranslatePageOld deepCopy() {
            TranslatePageOld copyPlace = new TranslatePageOld();
            copyPlace.backgroundColor = this.backgroundColor != null ? "" + this.backgroundColor : null;
            copyPlace.textColor = this.textColor != null ? "" + this.textColor : null;
            copyPlace.textAligment = this.textAligment != null ? "" + this.textAligment : null;
            copyPlace.top = this.top;
            copyPlace.height = this.height;
            copyPlace.left = this.left;
            copyPlace.width = this.width;
            return copyPlace;
        }

        /**
         * Moves the four separate fields into the array through its setters, so the index order
         * matches what TranslatePageLayout's accessors read.
         */
        public TranslatePageLayout deepCopyToNew() {
            TranslatePageLayout copyPlace = new TranslatePageLayout();
            copyPlace.backgroundColor = this.backgroundColor != null ? "" + this.backgroundColor : null;
            copyPlace.textColor = this.textColor != null ? "" + this.textColor : null;
            copyPlace.textAligment = this.textAligment != null ? "" + this.textAligment : null;
            copyPlace.settop(this.top);
            copyPlace.setheight(this.height);
            copyPlace.setleft(this.left);
            copyPlace.setwidth(this.width);
            return copyPlace;
        }


        public void settop(float top) {
            this.top = top;
        }

        public void setheight(float height) {
            this.height = height;
        }

        public void setleft(float left) {
            this.left = left;
        }

        public void setwidth(float width) {
            this.width = width;
        }
    }

    public static class Translate {
        public TranslateMeta info = new TranslateMeta();

        private ArrayList<TranslatePage> pages = new ArrayList<>();
        public ArrayList<Integer> failsLoadPage = new ArrayList<>();
        public ArrayList<Integer> failsRecognizePage = new ArrayList<>();
        public ArrayList<Integer> needDetectTextManualyPage = new ArrayList<>();

        public ArrayList<TranslatePage> getAllPages() {
            return this.pages;
        }

        /**
         * Returns null for an index past the end, but an empty string for an existing page that
         * has no text items.
         */
        public String getPageText(int pageIndex) {
            if (pages.size() <= pageIndex) {
                return null;
            }
            return pages.get(pageIndex).getText();
        }

        public void addPage(TranslatePage translatePage) {
            pages.add(translatePage);
        }

        // pads the list with empty pages so that the requested index exists
        public TranslatePage getPageRef(int index) {
            if (pages.size() <= index) {
                // With an empty list and index 2, the loop adds pages at 0 and 1, then the add
                // below puts a new page at 2, giving size 3; pages that already exist are left
                // untouched.
                for (int i = 0; i<index; i++) {
                    if (pages.size() <= i) {
                        pages.add(new TranslatePage());
                    }
                }
                pages.add(index, new TranslatePage());
                return pages.get(index);
            } else {
                return pages.get(index);
            }
        }

        public void setPageText(int currentPage, String text) {
            TranslatePage page = getPageRef(currentPage);
            // Only the first text item holds the editable text; a page without items gets one with
            // an empty Rect.
            if (page.textItems.isEmpty()) page.textItems.add(new TextItem(text, new Rect()));
            else page.textItems.get(0).text = text;
        }
    }

    public static class TranslatePage {
        public ArrayList<TextItem> textItems = new ArrayList<>();
        public int parentWidth = 0;
        public int parentHeight = 0;

        public TranslatePage() {

        }

        public TranslatePage(String simpleText) {
            this.textItems.add(new TextItem(simpleText, new Rect()));
        }

        public void fillTextItemsByFirebaseVisionText(FirebaseVisionText firebaseVisionText) {
            // Earlier items are cleared, so each call replaces the page's content with one
            // TextItem per recognized block, in the order the blocks are returned.
            this.textItems.clear();
            for (FirebaseVisionText.TextBlock textBlock : firebaseVisionText.getTextBlocks()) {
                Rect boundingBox = textBlock.getBoundingBox();
                String text = textBlock.getText();
                text = removeArtifactsFromText(text);
                this.textItems.add(new TextItem(text, boundingBox));
            }
        }

        /**
         * Joins words split by a hyphen at a line end, then turns the remaining line breaks into
         * spaces. The order matters, because reversing it would leave "exam- ple". For example
         * "exam-\nple\nword" becomes "example word".
         */
        private String removeArtifactsFromText(String text) {
            text = text.replace("-\n", "");
            text = text.replace("\n", " ");

            return text;
        }

        /**
         * Returns the first item's text only; text from the other blocks is left out.
         */
        public String getText() {
            if (this.textItems.size() != 0) {
                return this.textItems.get(0).text;
            } else {
                return "";
            }
        }
    }

    public static class TextItem {
        public String text;
        /**
         * Bounding box from the recognizer; text set by hand through setPageText or the String
         * constructor gets an empty Rect.
         */
        public Rect rect;

        TextItem(String text, Rect rect) {
            this.text = text;
            this.rect = rect;
        }

    }



}
