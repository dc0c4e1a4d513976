/*
 * Loads, shows and edits per-page translation overlays for a book of slide images. The constructor
 * picks a translate layout and a list of translate texts, preferring files in a shared edit
 * folder, then stored data, then new empty objects, and appends an original-text translate when
 * enabled. Callers set an index with setCurrentTranslateIndex and then call initPage for each
 * displayed page; it hides the overlay, draws it read-only, or, in editor mode, wires an editor.
 * The editor's buttons change the shared translateLayout and loadedTranslates, detect a dark frame
 * in the page bitmap, run cloud text recognition and export JSON back to the edit folder, while
 * changedOrCreatedNew records that something was created or edited.
 */
package com.renrolor.diafilms.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.common.AutoResizeTextView;
import com.renrolor.diafilms.AppConfig;
import com.renrolor.diafilms.R;
import com.renrolor.diafilms.StaticMemory;
import com.renrolor.diafilms.TranslatesInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.gson.GsonBuilder;

import common.ColorPickerDialog;
import common.GuiUtility;
import common.VerticalTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one layout and one list of translates for the book given to the constructor; every
 * initPage call reads and edits these same objects.
 */
public class TranlslateLayoutManager {


    /**
     * Index value meaning no translate: initPage hides both panels for it, and the selection
     * dialog reports it when its first row is tapped.
     */
    public static final int SHOW_ORIGINLAL = -1;
    /**
     * Translates to choose from, addressed by currentTranlsateIndex. The constructor may append an
     * original-text entry after the loaded ones, so that entry is always last.
     */
    ArrayList<TranslatesInfo.Translate> loadedTranslates = new ArrayList<>();

    /**
     * Set when the constructor creates a new layout or text, when initPage registers a missing
     * page layout, or when the apply button commits edits; read through isChanged.
     */
    boolean changedOrCreatedNew = false;
    /**
     * Language key used to build the shared-folder file name for texts; loading and export use the
     * same key, so an exported file is found again on the next construction.
     */
    private String currentTranslateLang = "DEFAULT";
    /**
     * Starts at SHOW_ORIGINLAL, so initPage hides the overlay until setCurrentTranslateIndex
     * selects an entry of loadedTranslates.
     */
    int currentTranlsateIndex = -1;
    /**
     * Per-page frame positions and colors; never null once the constructor returns, and edited in
     * place by the editor and by the all-pages detection thread.
     */
    TranslatesInfo.TranslateLayout translateLayout;
    final Activity activity;
    String bookID;
    Book dataBook;

    /**
     * Chooses the layout and the texts once, in a fixed order of preference; initPage later reuses
     * and edits these objects rather than reloading them.
     */
    public TranlslateLayoutManager(Activity activity, String bookID, Book dataBook) {
        this.activity = activity;
        this.bookID = bookID;
        this.dataBook = dataBook;


        // Stored layout for the book; it may be null, in which case the edit-folder file or a new
        // layout takes over below.
        translateLayout = StaticMemory.getInstance(activity).getTranlsateLayout(bookID);


        TranslatesInfo.TranslateLayout tranlsateFromEdit = tryToLoadTranlsateLaytouFromEditFolder();
        // a layout from the shared edit folder takes priority over the server one
        if (tranlsateFromEdit != null) {
            if (AppConfig.showTranslaterEditor) {
                Toast.makeText(activity, "Translate layout loaded from FLASH", Toast.LENGTH_LONG).show();
            }
            translateLayout = tranlsateFromEdit;
        } else if (translateLayout != null) {
            if (AppConfig.showTranslaterEditor) {
                Toast.makeText(activity, "Translate layout loaded from SERVER", Toast.LENGTH_LONG).show();
            }
        }
        // Neither source gave a layout, so a blank one is made and marked as changed so that it
        // can be exported.
        if (translateLayout == null) {
            if (AppConfig.showTranslaterEditor) {
                Toast.makeText(activity, "Created absolutely NEW Translate layout", Toast.LENGTH_LONG).show();
            }
            translateLayout = new TranslatesInfo.TranslateLayout();//create new and could save
            changedOrCreatedNew = true;
        }


        // Texts follow the same order of preference as the layout: edit-folder file first, then
        // the plain translate stored on disk; an empty list from either source counts as missing.
        ArrayList<TranslatesInfo.Translate> translatesFromServed = new OneBookDataParser(activity).getPlainTranslateFromDisk(bookID);
        ArrayList<TranslatesInfo.Translate> translatesFromEdit = tryToLoadTranlsateTextsFromEditFolder();
        if (translatesFromEdit != null && !translatesFromEdit.isEmpty()) {
            if (AppConfig.showTranslaterEditor) {
                Toast.makeText(activity, "Translate text loaded from FLASH", Toast.LENGTH_LONG).show();
            }
            loadedTranslates = translatesFromEdit;
        } else if (translatesFromServed != null && !translatesFromServed.isEmpty()) {
            if (AppConfig.showTranslaterEditor) {
                Toast.makeText(activity, "Translate text loaded from SERVER", Toast.LENGTH_LONG).show();
            }
            loadedTranslates = translatesFromServed;
        }
        // A blank translate is added only in editor mode, so outside it the list can stay empty
        // and initPage then finds no page text.
        if (loadedTranslates.isEmpty() && AppConfig.showTranslaterEditor) {
            if (AppConfig.showTranslaterEditor) {
                Toast.makeText(activity, "Created absolutely NEW translate text", Toast.LENGTH_LONG).show();
            }
            loadedTranslates.add(new TranslatesInfo.Translate());//create new and could save
            changedOrCreatedNew = true;
        }

        // The original text is appended after the other entries, so its index equals the list size
        // before the add; a null load adds nothing.
        if (AppConfig.enableTranslatesInRelease && TranslateProcessor.isOriginalExist(activity, bookID)) {
            TranslatesInfo.Translate original = TranslateProcessor.loadOriginalTranslate(activity, bookID);
            if (original != null) {
                loadedTranslates.add(original);
            }
        }
    }

    /**
     * Only stores the index; it takes effect at the next initPage. Any value other than
     * SHOW_ORIGINLAL must be a valid index of loadedTranslates, since initPage calls get with it.
     */
    public void setCurrentTranslateIndex(int tranlsateIndex) {
        this.currentTranlsateIndex = tranlsateIndex;
    }

    /**
     * Row 0 of the list is the no-translate entry and row k is loadedTranslates entry k - 1, so
     * the listener receives -1 (SHOW_ORIGINLAL) or a list index. With two loaded translates,
     * tapping row 2 reports 1.
     */
    public void showSelectTranslateDialog(final Activity activity, final TranslateSelectedListener listener) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.select_tranlsate);
        LayoutInflater factory = LayoutInflater.from(activity);
        final View view = factory.inflate(R.layout.translate_select_dialog, null);
        alert.setView(view);
        ArrayList<String> tranlsateInfosNames = new ArrayList<String>();
        tranlsateInfosNames.add(activity.getString(R.string.without_translate));
        for (TranslatesInfo.Translate t : loadedTranslates) {
            // Each translate is listed by the kind string in its info; equal kinds give identical
            // rows, told apart only by their position.
            tranlsateInfosNames.add(t.info.translateKind);
        }

        ArrayAdapter<String> translateNamesAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, tranlsateInfosNames);
        final ListView tranlsateListView = (ListView) view.findViewById(R.id.tranlsateListView);
        tranlsateListView.setAdapter(translateNamesAdapter);
        translateNamesAdapter.notifyDataSetChanged();
        // The dialog is shown before the click listener is attached because the listener needs the
        // dialog object in order to dismiss it.
        final AlertDialog alertDialog = alert.show();
        tranlsateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listener.onTranlsateSelected(i - 1);// -1 because item 0 is "without translate"
                alertDialog.dismiss();
            }
        });

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
    }

    public boolean isChanged() {
        return changedOrCreatedNew;
    }

    /**
     * Prepares the overlay views for one page. For SHOW_ORIGINLAL it hides both panels; otherwise
     * it reads the current translate's page text and takes one of three paths. In editor mode it
     * shows the text panel and the editor and attaches every editor listener, each capturing
     * displayedPageNum and the views; outside editor mode it either builds up to sixteen
     * positioned text items from recognized rectangles or shows the single page text in the stored
     * frame. Listeners are set again on each call, replacing those from the previous page.
     */
    public void initPage(final RelativeLayout translatePanel, RelativeLayout editorLayout, final int displayedPageNum, final ImageView imageView) {
        if (currentTranlsateIndex == SHOW_ORIGINLAL) {
            translatePanel.setVisibility(View.GONE);
            editorLayout.setVisibility(View.GONE);
            return;
        }

        String translateTextForPage = null;
        // An empty list leaves the page text null; the later paths that call get on
        // loadedTranslates rely on the list being non-empty and the index valid.
        if (loadedTranslates != null && !loadedTranslates.isEmpty()) {
            translateTextForPage = loadedTranslates.get(currentTranlsateIndex).getPageText(displayedPageNum);
        }

        if (AppConfig.showTranslaterEditor) {
            editorLayout.setVisibility(View.VISIBLE);
            translatePanel.setVisibility(View.VISIBLE);

            final AutoResizeTextView translateTextView = (AutoResizeTextView) translatePanel.findViewById(R.id.translateTextView);
            if (translateTextForPage != null && !translateTextForPage.isEmpty()) {
                translateTextView.setText(translateTextForPage);
            } else {
                translateTextView.setText("");
            }


            // A page without a stored layout gets a default one registered under its number, so
            // the lookups below and in applyLayoutParamsToTranslate find it; registering counts as
            // a change.
            TranslatesInfo.TranslatePageLayout currentPageLayout = translateLayout.getPage(displayedPageNum);
            if (currentPageLayout == null) {
                currentPageLayout = new TranslatesInfo.TranslatePageLayout();
                translateLayout.addPageLayout(currentPageLayout, displayedPageNum);
                changedOrCreatedNew = true;
            }
            // Runs only after the page layout exists, because it reads translateLayout.getPage for
            // the same page without a null check.
            applyLayoutParamsToTranslate(translatePanel, translateLayout, displayedPageNum);


            final ImageButton showEditorButton = (ImageButton) editorLayout.findViewById(R.id.showTranslateEditorButton);
            final ImageButton hideEditorButton = (ImageButton) editorLayout.findViewById(R.id.hideTranslateButton);

            final View translateEditPanel = editorLayout.findViewById(R.id.translateEditPanel);
            final EditText editTop = (EditText) translateEditPanel.findViewById(R.id.fromTop);
            final EditText editLeft = (EditText) translateEditPanel.findViewById(R.id.fromLeft);
            final EditText editWidth = (EditText) translateEditPanel.findViewById(R.id.fromWidth);
            final EditText editHeight = (EditText) translateEditPanel.findViewById(R.id.fromHeight);
            TextView pageCaption = (TextView) translateEditPanel.findViewById(R.id.pageCaption);
            pageCaption.setText("Page" + displayedPageNum);
            final EditText translateEditText = (EditText) translateEditPanel.findViewById(R.id.translateEditText);
            // The edit box holds a working copy of the page text; the export and apply buttons
            // copy it back into the translate before doing anything else.
            translateEditText.setText(loadedTranslates.get(currentTranlsateIndex).getPageText(displayedPageNum));
            translateEditText.invalidate();


            ((Button) translateEditPanel.findViewById(R.id.exportTranslateText)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = translateEditText.getText().toString();
                    loadedTranslates.get(currentTranlsateIndex).setPageText(displayedPageNum, text);
                    runExportTranlsateTextToFile(true);
                }
            });


            ((Button) translateEditPanel.findViewById(R.id.applyTranslateText)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = translateEditText.getText().toString();
                    loadedTranslates.get(currentTranlsateIndex).setPageText(displayedPageNum, text);
                    translateTextView.setText(text);
                }
            });

            Button runRecognize = (Button) translateEditPanel.findViewById(R.id.runRecognize);
            runRecognize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Recognition runs on a new thread because runRecognize loads the page bitmap
                    // before submitting it. Its result lands in translateEditText only, not in the
                    // translate, until apply or export copies it.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            runRecognize(activity.getApplicationContext(), translateLayout, displayedPageNum, imageView, translateEditText);
                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            });


            ((ImageButton) editorLayout.findViewById(R.id.showTranslateFrameButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int visibility = translatePanel.getVisibility();
                    if (visibility == View.VISIBLE) {
                        translatePanel.setVisibility(View.GONE);
                    } else {
                        translatePanel.setVisibility(View.VISIBLE);
                    }
                }
            });

            ((Button) editorLayout.findViewById(R.id.exportTranslateLayout)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runExportTranlsateLayoutToFile(false);
                }
            });


            // Shared by the show and hide buttons, so either one flips the edit panel between
            // visible and gone.
            View.OnClickListener toggleEdit = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int visibility = translateEditPanel.getVisibility();
                    if (visibility == View.VISIBLE) {
                        translateEditPanel.setVisibility(View.GONE);
                    } else {
                        translateEditPanel.setVisibility(View.VISIBLE);
                    }
                }
            };
            showEditorButton.setOnClickListener(toggleEdit);
            hideEditorButton.setOnClickListener(toggleEdit);


            //region colors
            final FrameLayout frameTextColor = (FrameLayout) editorLayout.findViewById(R.id.frameTextColor);
            final FrameLayout frameBackGroundColor = (FrameLayout) editorLayout.findViewById(R.id.frameBackGroundColor);

            // Each swatch's tag stores its current color as an Integer, and the apply button reads
            // the tags rather than the swatch backgrounds. A stored color string that fails to
            // parse is only logged, and the tags are then not set here.
            try {
                frameTextColor.setBackgroundColor(Color.parseColor(translateLayout.getTextColorForPage(displayedPageNum)));
                frameBackGroundColor.setBackgroundColor(Color.parseColor(translateLayout.getBackGroundColorForPage(displayedPageNum)));
                frameTextColor.setTag(Color.parseColor(translateLayout.getTextColorForPage(displayedPageNum)));
                frameBackGroundColor.setTag(Color.parseColor(translateLayout.getBackGroundColorForPage(displayedPageNum)));
            } catch (Throwable ex) {
                Log.e("", ex.toString());
            }

            // Restores both swatches and the preview from the page's stored colors; the tags keep
            // the last picked values, and apply saves from the tags.
            VerticalTextView resetColors = (VerticalTextView) editorLayout.findViewById(R.id.resetColors);
            resetColors.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frameTextColor.setBackgroundColor(Color.parseColor(translateLayout.getTextColorForPage(displayedPageNum)));
                    frameBackGroundColor.setBackgroundColor(Color.parseColor(translateLayout.getBackGroundColorForPage(displayedPageNum)));
                    translateTextView.setBackgroundColor(Color.parseColor(translateLayout.getBackGroundColorForPage(displayedPageNum)));
                    translateTextView.setTextColor(Color.parseColor(translateLayout.getTextColorForPage(displayedPageNum)));
                }
            });

            // The picker opens at the page's stored text color, not at an unsaved pick. A picked
            // color updates swatch, preview and tag at once, but it is stored in the layout only
            // when apply is pressed.
            frameTextColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ColorPickerDialog(activity, new ColorPickerDialog.OnColorChangedListener() {
                        @Override
                        public void colorChanged(int color) {
                            frameTextColor.setBackgroundColor(color);
                            translateTextView.setTextColor(color);
                            frameTextColor.setTag(color);
                        }
                    }, Color.parseColor(translateLayout.getTextColorForPage(displayedPageNum))).show();
                }
            });
            // Same flow for the background color, which apply later stores through
            // setBackgroundColor.
            frameBackGroundColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ColorPickerDialog(activity, new ColorPickerDialog.OnColorChangedListener() {
                        @Override
                        public void colorChanged(int color) {
                            frameBackGroundColor.setBackgroundColor(color);
                            translateTextView.setBackgroundColor(color);
                            frameBackGroundColor.setTag(color);
                        }
                    }, Color.parseColor(translateLayout.getBackGroundColorForPage(displayedPageNum))).show();
                }
            });


            //endregion

            if (displayedPageNum > 1) {
                // Offers pages 0 to displayedPageNum - 1 as copy sources, so a spinner position
                // equals a page number; on page 3 the entries are 0, 1 and 2.
                final Spinner copyLayoutSpinner = (Spinner) editorLayout.findViewById(R.id.copyLayoutSpinner);
                ArrayList<Integer> pageNums = new ArrayList<>();
                for (int i = 0; i < displayedPageNum; i++) {
                    pageNums.add(i);
                }

                Button clearCopy = (Button) editorLayout.findViewById(R.id.clearCopy);
                View.OnClickListener clearCopyListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reloads the edit fields and the preview from this page's own stored
                        // layout, undoing a copied layout that was not yet applied.
                        TranslatesInfo.TranslatePageLayout pageLayout = translateLayout.pages.get(displayedPageNum);
                        editTop.setText("" + pageLayout.top());
                        editLeft.setText("" + pageLayout.left());
                        editHeight.setText("" + pageLayout.height());
                        editWidth.setText("" + pageLayout.width());
                        applyLayoutParamsToTranslate(translatePanel, translateLayout, displayedPageNum);
                    }
                };
                clearCopy.setOnClickListener(clearCopyListener);
                ArrayAdapter<Integer> pageNumsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, pageNums);
                copyLayoutSpinner.setAdapter(pageNumsAdapter);

                copyLayoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position 0 returns early, so page 0 can never be a copy source and
                        // selecting it leaves the fields as they are.
                        if (i == 0) return;

                        // The copied values only fill the edit fields and the preview, which also
                        // takes the source page's colors; the current page keeps its own layout
                        // until apply parses the fields.
                        TranslatesInfo.TranslatePageLayout pageLayout = translateLayout.pages.get(i).deepCopy();
                        editTop.setText("" + pageLayout.top());
                        editLeft.setText("" + pageLayout.left());
                        editHeight.setText("" + pageLayout.height());
                        editWidth.setText("" + pageLayout.width());
                        applyLayoutParamsToTranslate(translatePanel, translateLayout, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });


            } else {
                // Page 0 has no earlier page and page 1 has only page 0, which the selection
                // handler skips, so copying is turned off.
                Spinner spinner = (Spinner) editorLayout.findViewById(R.id.copyLayoutSpinner);
                spinner.setEnabled(false);
            }


            // The apply listener writes into this object, the layout registered for this page, so
            // its edits change translateLayout directly.
            final TranslatesInfo.TranslatePageLayout finalCurrentPageLayout = currentPageLayout;
            // Keeps the keyboard out of full-screen extract mode and shows a Done action, so the
            // preview stays visible while numbers are typed.
            editTop.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            editLeft.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            editHeight.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            editWidth.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            editTop.setText("" + finalCurrentPageLayout.top());
            editLeft.setText("" + finalCurrentPageLayout.left());
            editHeight.setText("" + finalCurrentPageLayout.height());
            editWidth.setText("" + finalCurrentPageLayout.width());

            Button applyTranslateLayout = ((Button) translateEditPanel.findViewById(R.id.applyTranslateLayout));
            // Commits the four fields as floats and the swatch tags as colors for this page. Tags
            // hold Integer ARGB values printed as eight hex digits, so opaque black, -16777216,
            // becomes #FF000000. A parse error in any field stops the rest silently: setters that
            // already ran keep their values, but colors, preview refresh and the change flag are
            // skipped.
            View.OnClickListener applyTranslateLayoutListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        finalCurrentPageLayout.settop(Float.parseFloat(editTop.getText().toString()));
                        finalCurrentPageLayout.setleft(Float.parseFloat(editLeft.getText().toString()));
                        finalCurrentPageLayout.setheight(Float.parseFloat(editHeight.getText().toString()));
                        finalCurrentPageLayout.setwidth(Float.parseFloat(editWidth.getText().toString()));
                        translateLayout.setTextColorForPage(String.format("#%08X", ((Integer) frameTextColor.getTag()).intValue()), displayedPageNum);
                        translateLayout.setBackgroundColor(String.format("#%08X", ((Integer) frameBackGroundColor.getTag()).intValue()), displayedPageNum);
                        applyLayoutParamsToTranslate(translatePanel, translateLayout, displayedPageNum);
                        // Reached only when every earlier step in the block succeeded.
                        changedOrCreatedNew = true;
                    } catch (Throwable ex) {

                    }
                }
            };
            applyTranslateLayout.setOnClickListener(applyTranslateLayoutListener);

            // Detects the dark frame in this page's bitmap, fills the fields with it, resets both
            // swatches and the preview to the layout defaults, then presses apply so that
            // everything is stored together. If no bitmap loads, a toast is shown and nothing is
            // applied.
            final Button autoDetectFrameButton = (Button) editorLayout.findViewById(R.id.autoDetectTextFrame);
            final EditText treshholdEditText = (EditText) editorLayout.findViewById(R.id.treshholdEditText);
            treshholdEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            autoDetectFrameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bitmap bitmapAsPossible = null;

                    // The threshold is compared with each RGB channel in isMatch, so 40 accepts
                    // only pixels whose red, green and blue are all 39 or less.
                    final int treshhold = Integer.parseInt(treshholdEditText.getText().toString());
                    try {
                        bitmapAsPossible = getBitmapAsPossible(imageView, displayedPageNum);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    if (bitmapAsPossible == null) {
                        Toast.makeText(activity, "Не удалось загрузить кадр", Toast.LENGTH_LONG).show();
                        return;
                    }
                    TranslatesInfo.TranslatePageLayout pageLayout = runAutoDetectFrameInImage(translateLayout, bitmapAsPossible, treshhold);
                    if (pageLayout != null) {
                        editTop.setText("" + pageLayout.top());
                        editLeft.setText("" + pageLayout.left());
                        editHeight.setText("" + pageLayout.height());
                        editWidth.setText("" + pageLayout.width());

                        // Detection switches this page's colors to the layout defaults; after an
                        // all-pages run the default background is the translucent red set there.
                        final int textColor = Color.parseColor(translateLayout.defaultTextColor);
                        frameTextColor.setBackgroundColor(textColor);
                        translateTextView.setTextColor(textColor);
                        frameTextColor.setTag(textColor);
                        final int backGroundColor = Color.parseColor(translateLayout.defaultBackGroundColor);
                        frameBackGroundColor.setBackgroundColor(backGroundColor);
                        translateTextView.setBackgroundColor(backGroundColor);
                        frameBackGroundColor.setTag(backGroundColor);

                    }
                    // Apply runs even when detection returned null, committing whatever the fields
                    // hold.
                    applyTranslateLayout.callOnClick();
                }
            });


            // Runs frame detection for every page on a background thread with the same threshold;
            // it updates translateLayout but not the fields shown for this page.
            final Button runCreateLayoutForAllPages = (Button) editorLayout.findViewById(R.id.runCreateLayoutForAllPages);
            runCreateLayoutForAllPages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int treshhold = Integer.parseInt(treshholdEditText.getText().toString());
                    runAutoDetectFrameInImageForAllPages(treshhold);

                }
            });

            final Button runRecognizeALLPages = (Button) editorLayout.findViewById(R.id.runRecognizeALLPages);
            runRecognizeALLPages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ProgressDialog dialog = new ProgressDialog(activity);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setTitle("");
                    dialog.setMessage("Распознавание текста на кадрах в облаке");
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    // Hands the book, the current translate and the progress dialog to
                    // TranslateProcessor, which runs recognition over all pages.
                    TranslateProcessor.runAutoRecogniseTextInAllPages(activity, dataBook, loadedTranslates.get(currentTranlsateIndex), dialog, true, null);
                }
            });
        } else {
            editorLayout.setVisibility(View.GONE);
            if (AppConfig.useUniversalTranslatesLayout) {
                //alternative for already loaded translate
                translatePanel.setVisibility(View.VISIBLE);
                // Uses recognized text items with their rectangles instead of the single page
                // text; the rectangles are measured against the parent size chosen below.
                TranslatesInfo.TranslatePage pageRef = loadedTranslates.get(currentTranlsateIndex).getPageRef(displayedPageNum);

                // Parent size falls back in order: this page's own size if both values are
                // non-zero, then page 0's, then the built-in default. A page stored as 0 by 0 with
                // page 0 at 4000 by 3000 uses 4000 by 3000.
                int parentHeight = loadedTranslates.get(currentTranlsateIndex).getPageRef(0).parentHeight;
                int parentWidth = loadedTranslates.get(currentTranlsateIndex).getPageRef(0).parentWidth;

                if (pageRef.parentHeight != 0 && pageRef.parentWidth != 0) {
                    parentHeight = pageRef.parentHeight;
                    parentWidth = pageRef.parentWidth;
                } else if ((parentHeight !=0) & (parentWidth != 0)) {
                    /// OK all fine
                } else {
                    //set by default
                    parentWidth = 3650;
                    parentHeight = 2750;
                }
                // Sixteen slot views take one text item each; the loop returns once all are used,
                // so further items on the page are not drawn.
                ViewGroup[] translateParents = new ViewGroup[]{((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent0)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent1)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent2)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent3)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent4)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent5)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent6)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent7)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent8)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent9)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent10)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent11)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent12)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent13)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent14)),
                        ((ViewGroup) translatePanel.findViewById(R.id.tranlsateItemParent15))
                };
                int i = 0;

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                // The slots were looked up before this call, so the array still refers to them
                // after the panel is emptied; each used slot is added back below.
                translatePanel.removeAllViews();
                for (final TranslatesInfo.TextItem textItem : pageRef.textItems) {
                    // Null, empty and digits-and-spaces-only items are skipped without using a
                    // slot.
                    if (textItem.text == null) continue;
                    if (textItem.text.isEmpty()) continue;

                    if (TranslateProcessor.textContainOnlyNumbersAndSpace(textItem.text)) {
                        android.util.Log.e("TAG", "ingore text: " + textItem.text);
                        continue;
                    }

                    translateParents[i].setVisibility(View.VISIBLE);
                    // With a non-null root, inflate attaches the item layout to the slot and
                    // returns the slot itself, so viewTranslateItem is the slot ViewGroup.
                    View viewTranslateItem = inflater.inflate(R.layout.translate_layout_view, translateParents[i]);

                    // The item's rectangle is converted against the chosen parent size into a page
                    // layout whose four values become the item's weights.
                    TranslatesInfo.TranslatePageLayout textItemLayout = TranslatesInfo.TranslatePageLayout.byRectAndSizes(textItem.rect, parentWidth, parentHeight);

                    final TextView translateTextView = (TextView) viewTranslateItem.findViewById(R.id.translateTextView);
                    translateTextView.setText(textItem.text);

                    // A failure while positioning or adding is logged, and the slot still counts
                    // because i advances after the catch.
                    try {
                        applyToTranslateItem(viewTranslateItem, textItemLayout, displayedPageNum);
                        translatePanel.addView(viewTranslateItem);
                        // When enabled, tapping a text opens an edit dialog that changes both the
                        // shown text and the TextItem in memory.
                        if (AppConfig.showEditForTranslatedItemTextView) {
                            translateTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showEditTextDialog(activity, textItem.text, translateTextView, textItem);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        android.util.Log.e("TAG", e.getMessage());
                    }
                    i++;
                    if (translateParents.length == i) {
                        android.util.Log.e("TAG", "maximum_of_views");
                        return;
                    }
                }
            } else {

                // Without the universal layout the panel shows only when the page has text; the
                // stored frame is applied only if the page has one, otherwise the panel keeps its
                // current layout params.
                if (translateTextForPage != null && !translateTextForPage.isEmpty()) {
                    translatePanel.setVisibility(View.VISIBLE);
                    AutoResizeTextView translateTextView = (AutoResizeTextView) translatePanel.findViewById(R.id.translateTextView);
                    translateTextView.setText(translateTextForPage);

                    TranslatesInfo.TranslatePageLayout currentPageLayout = translateLayout.getPage(displayedPageNum);
                    if (currentPageLayout != null) {
                        applyLayoutParamsToTranslate(translatePanel, translateLayout, displayedPageNum);
                    }
                } else {
                    translatePanel.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Loads the full page bitmap, sends it to the Firebase cloud text recognizer with a Russian
     * language hint and puts the recognized text into translateEditText. The answer arrives
     * asynchronously through the task listeners, so the return value is always an empty string.
     * Success posts the text to the main looper because views may only be changed there; an
     * exception before the request is sent is logged and leaves the field unchanged.
     */
    private String runRecognize(Context context, TranslatesInfo.TranslateLayout translateLayout, int displayedPageNum, ImageView imageView, final EditText translateEditText) {
        try {
            final Bitmap bitmap = TranslateProcessor.getBitmapAsPossible(imageView, displayedPageNum, true, activity, bookID, dataBook);
            final FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
            // Specify a language to use in the text recognizer's language model.
            // In this case, language is set to Russian
            FirebaseVisionCloudTextRecognizerOptions options = new FirebaseVisionCloudTextRecognizerOptions.Builder()
                    .setLanguageHints(Arrays.asList(new String[]{"ru"}))
                    .build();

            FirebaseVision.getInstance().getCloudTextRecognizer(options).processImage(image).addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                @Override
                public void onSuccess(FirebaseVisionText firebaseVisionText) {
                    final String text = firebaseVisionText.getText();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Things to be done while running in main thread.
                            translateEditText.setText(text);
                        }
                    });

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Task listeners added without an executor run on the main thread, so the
                    // field can be cleared directly here.
                    translateEditText.setText("");
                }
            });
        } catch (Throwable err) {
            android.util.Log.e("TAG", err.getMessage());
        }

        return "";
    }


    /**
     * Maps the four layout values onto LinearLayout weights of the item's spacer views and text
     * view. A weight shares its parent's free space in proportion to its siblings' weights, so the
     * values act as relative sizes, not pixels. Colors and alignment stay as inflated, and pageNum
     * is not read.
     */
    private static void applyToTranslateItem(View viewTranslateItem, TranslatesInfo.TranslatePageLayout pageLayout, int pageNum) {
        View topEmptyFrame = viewTranslateItem.findViewById(R.id.topEmptyFrame);
        LinearLayout contentSizeByVertical = (LinearLayout) viewTranslateItem.findViewById(R.id.contentSizeByVertical);
        View leftEmptyFrame = viewTranslateItem.findViewById(R.id.leftEmptyFrame);
        TextView translateTextView = (TextView) viewTranslateItem.findViewById(R.id.translateTextView);


        LinearLayout.LayoutParams topEmptyFrameLayoutParams = (LinearLayout.LayoutParams) topEmptyFrame.getLayoutParams();
        topEmptyFrameLayoutParams.weight = pageLayout.top();
        topEmptyFrame.setLayoutParams(topEmptyFrameLayoutParams);

        LinearLayout.LayoutParams contentSizeByVerticalParams = (LinearLayout.LayoutParams) contentSizeByVertical.getLayoutParams();
        contentSizeByVerticalParams.weight = pageLayout.height();
        contentSizeByVertical.setLayoutParams(contentSizeByVerticalParams);

        LinearLayout.LayoutParams leftEmptyFrameLayoutParams = (LinearLayout.LayoutParams) leftEmptyFrame.getLayoutParams();
        leftEmptyFrameLayoutParams.weight = pageLayout.left();
        leftEmptyFrame.setLayoutParams(leftEmptyFrameLayoutParams);

        LinearLayout.LayoutParams translateTextViewLayoutParams = (LinearLayout.LayoutParams) translateTextView.getLayoutParams();
        translateTextViewLayoutParams.weight = pageLayout.width();
        translateTextView.setLayoutParams(translateTextViewLayoutParams);
    }

    /**
     * Same weight mapping as applyToTranslateItem for the single text panel, plus the page's
     * colors and alignment. The page must already have a layout, since byPage is used without a
     * null check. Color and alignment errors are swallowed, leaving the previous colors; alignment
     * changes only on API 17 and up and only for center and left.
     */
    private void applyLayoutParamsToTranslate(View translatePanel, TranslatesInfo.TranslateLayout translateLayout, int displayedPageNum) {
        View topEmptyFrame = translatePanel.findViewById(R.id.topEmptyFrame);
        LinearLayout contentSizeByVertical = (LinearLayout) translatePanel.findViewById(R.id.contentSizeByVertical);
        View leftEmptyFrame = translatePanel.findViewById(R.id.leftEmptyFrame);
        AutoResizeTextView translateTextView = (AutoResizeTextView) translatePanel.findViewById(R.id.translateTextView);

        TranslatesInfo.TranslatePageLayout byPage = translateLayout.getPage(displayedPageNum);

        LinearLayout.LayoutParams topEmptyFrameLayoutParams = (LinearLayout.LayoutParams) topEmptyFrame.getLayoutParams();
        topEmptyFrameLayoutParams.weight = byPage.top();
        topEmptyFrame.setLayoutParams(topEmptyFrameLayoutParams);

        LinearLayout.LayoutParams contentSizeByVerticalParams = (LinearLayout.LayoutParams) contentSizeByVertical.getLayoutParams();
        contentSizeByVerticalParams.weight = byPage.height();
        contentSizeByVertical.setLayoutParams(contentSizeByVerticalParams);

        LinearLayout.LayoutParams leftEmptyFrameLayoutParams = (LinearLayout.LayoutParams) leftEmptyFrame.getLayoutParams();
        leftEmptyFrameLayoutParams.weight = byPage.left();
        leftEmptyFrame.setLayoutParams(leftEmptyFrameLayoutParams);

        LinearLayout.LayoutParams translateTextViewLayoutParams = (LinearLayout.LayoutParams) translateTextView.getLayoutParams();
        translateTextViewLayoutParams.weight = byPage.width();
        translateTextView.setLayoutParams(translateTextViewLayoutParams);

        try {
            translateTextView.setBackgroundColor(Color.parseColor(translateLayout.getBackGroundColorForPage(displayedPageNum)));
            translateTextView.setTextColor(Color.parseColor(translateLayout.getTextColorForPage(displayedPageNum)));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String aligmentForPage = translateLayout.getTextAligmentForPage(displayedPageNum);
                if (aligmentForPage != null && !aligmentForPage.isEmpty()) {
                    if (aligmentForPage.equals("center")) {
                        translateTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else if (aligmentForPage.equals("left")) {
                        translateTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    }
                }
            }


        } catch (Throwable ex) {

        }
    }


    /**
     * Reads the translate text JSON for currentTranslateLang from the shared edit folder and
     * returns it as a one-element list. Any exception is logged and gives an empty list, which the
     * constructor treats as no edit-folder text.
     */
    ArrayList<TranslatesInfo.Translate> tryToLoadTranlsateTextsFromEditFolder() {


        String fileNameForTranslate = OneBookDataParser.fileNameForTranslateTextInSharedFolders(activity, bookID, currentTranslateLang);
        File file = new File(fileNameForTranslate);

        ArrayList<TranslatesInfo.Translate> result = new ArrayList<>();
        InputStream inputStream = null;
        try {
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }

            String jsonTxt = BookListDataParser.convertStreamToString(inputStream);
            TranslatesInfo.Translate translate = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonTxt, TranslatesInfo.Translate.class);
            result.add(translate);

        } catch (Throwable ex) {
            Log.e("TAG", ex.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Reads the layout JSON from the shared edit folder and upgrades it with adaptToNew. Any
     * exception, such as a parse error, is logged and yields null, so the constructor falls back
     * to the stored layout.
     */
    TranslatesInfo.TranslateLayout tryToLoadTranlsateLaytouFromEditFolder() {
        String fileNameForTranslate = OneBookDataParser.fileNameForTranslateLayoutInSharedFolders(activity, bookID);
        File file = new File(fileNameForTranslate);

        TranslatesInfo.TranslateLayout result = null;
        InputStream inputStream = null;
        try {
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }

            String jsonTxt = BookListDataParser.convertStreamToString(inputStream);
            result = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonTxt, TranslatesInfo.TranslateLayout.class);
            result.adaptToNew();
        } catch (Throwable ex) {
            Log.e("TAG", ex.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Writes the current translate as pretty JSON to the same shared-folder path the loader reads,
     * first creating the directory given by the path up to its last slash. With sendToEmail the
     * file is then handed to GuiUtility for mailing. Errors are printed, and in that case no toast
     * is shown.
     */
    private void runExportTranlsateTextToFile(boolean sendToEmail) {
        String fileNameForTranslate = OneBookDataParser.fileNameForTranslateTextInSharedFolders(activity, bookID, currentTranslateLang);

        File out = new File(fileNameForTranslate);
        String toJson = new GsonBuilder().setPrettyPrinting().create().toJson(loadedTranslates.get(currentTranlsateIndex));
        try {
            String dirPath = fileNameForTranslate.substring(0, fileNameForTranslate.lastIndexOf("/"));
            new File(dirPath).mkdirs();
            out.createNewFile();
            FileOutputStream fOut = new FileOutputStream(out);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            try {
                myOutWriter.write(toJson);
            } finally {
                myOutWriter.close();
            }
            Toast.makeText(activity, "Translate layout saved " + out, Toast.LENGTH_LONG).show();
            if (sendToEmail) {
                GuiUtility.tryToSendFileToEmail(activity, fileNameForTranslate, "translator@mail.example", "Tranlate to " + currentTranslateLang + " for " + bookID);
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    /**
     * Same steps for translateLayout, written to the layout path the constructor checks first, so
     * an exported layout wins over stored data on the next construction.
     */
    private void runExportTranlsateLayoutToFile(boolean sendToEmail) {
        final String fileNameForTranslate = OneBookDataParser.fileNameForTranslateLayoutInSharedFolders(activity, bookID);

        File out = new File(fileNameForTranslate);
        String toJson = new GsonBuilder().setPrettyPrinting().create().toJson(translateLayout);

        try {
            String dirPath = fileNameForTranslate.substring(0, fileNameForTranslate.lastIndexOf("/"));
            new File(dirPath).mkdirs();

            out.createNewFile();
            FileOutputStream fOut = new FileOutputStream(out);


            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            try {
                myOutWriter.write(toJson);
            } finally {
                myOutWriter.close();
            }

            Toast.makeText(activity, "Translate layout saved " + out, Toast.LENGTH_LONG).show();
            if (sendToEmail) {
                GuiUtility.tryToSendFileToEmail(activity, fileNameForTranslate, "translator@mail.example", "Tranlate Layout for " + bookID);
            }

        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    /**
     * Exports and mails the layout, then runs onSave; onSave runs even when export failed, because
     * export catches its own errors.
     */
    public void runExportAndSendEmail(final Runnable onSave) {
        runExportTranlsateLayoutToFile(true);

        if (onSave != null) {
            onSave.run();
        }
    }

    /**
     * Loads this page's bitmap with the flag false, whereas runRecognize and the all-pages
     * detection pass true.
     */
    private Bitmap getBitmapAsPossible(ImageView imageView, int pageNum) throws IOException {
        return TranslateProcessor.getBitmapAsPossible(imageView, pageNum, false, activity, bookID, dataBook);
    }

    /**
     * translateLayout is not read; the result depends only on the bitmap and the threshold.
     */
    private TranslatesInfo.TranslatePageLayout runAutoDetectFrameInImage(TranslatesInfo.TranslateLayout translateLayout, Bitmap bitmapAsPossible, int treshhold) {

        return TranlslateLayoutManager.findBlackFrame(bitmapAsPossible, treshhold);
    }

    /**
     * Detects a frame on every page of dataBook on a worker thread while a horizontal progress
     * dialog counts pages. The default background color is first set to translucent red,
     * #66FF0000. A page whose bitmap fails to load keeps its existing layout, or gets a default
     * one if it has none. An existing entry is replaced; otherwise the new one is inserted at
     * index i.
     */
    private void runAutoDetectFrameInImageForAllPages(final int treshhold) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(dataBook.pageList.size());
        dialog.setTitle("");
        dialog.setMessage("Поиск фреймов на слайдах");
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                translateLayout.defaultBackGroundColor = "#66FF0000";

                for (int i = 0; i < dataBook.pageList.size(); i++) {

                    Bitmap bitmapForPage = null;
                    try {
                        bitmapForPage = TranslateProcessor.getBitmapAsPossible(null, i, true, activity, bookID, dataBook);
                        dialog.setProgress(i);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    TranslatesInfo.TranslatePageLayout pageLayout = bitmapForPage == null ? translateLayout.getPage(i) : TranlslateLayoutManager.findBlackFrame(bitmapForPage, treshhold);
                    if (pageLayout == null) {
                        pageLayout = new TranslatesInfo.TranslatePageLayout();
                    }

                    if (translateLayout.getPage(i) != null) {
                        translateLayout.pages.set(i, pageLayout);
                    } else {
                        translateLayout.pages.add(i, pageLayout);
                    }
                }
                dialog.dismiss();
            }
        };

        new Thread(runnable).start();
    }

    // True when every RGB channel of the pixel is below the threshold.
    static boolean isMatch(int pixel, int threshold, int row) {
        int r = Color.red(pixel);
        int b = Color.blue(pixel);
        int g = Color.green(pixel);
        android.util.Log.e("PIXELS", "y:" + row + " R:" + r + " G:" + g + " B:" + b);

        // Every channel must be strictly below the threshold: with 50, the pixel (30, 20, 49)
        // matches and (30, 20, 50) does not.
        if (r < threshold && b < threshold && g < threshold) {
            return true;
        }
        return false;
    }

    // Scans column x=10 top to bottom; the frame starts where the last run of dark pixels begins.
    private static TranslatesInfo.TranslatePageLayout findBlackFrame(Bitmap bitmap, int treshhold) {
        // Only the pixel column x = 10 is sampled, so the bitmap must be at least 11 pixels wide.
        int height = bitmap.getHeight();
        int firstFulBlackY = 0;
        int currentFulBlackHeight = 0;
        for (int y = 0; y < height; y++) {
            int pixel = bitmap.getPixel(10, y);
            if (isMatch(pixel, treshhold, y)) {
                // A new run records its start row; any light pixel resets the run length, but
                // firstFulBlackY keeps the start of the most recent run.
                if (currentFulBlackHeight == 0) firstFulBlackY = y;
                currentFulBlackHeight++;
            } else {
                currentFulBlackHeight = 0;
            }
        }

        // The frame is returned as fractions of the height: with height 1000 and the last dark run
        // starting at row 800, top is 0.8 and height 0.2. With no dark pixel, top is 0 and the
        // frame covers the whole page; left is always 0 and width 1.
        float relativeTop = firstFulBlackY / (float) height;
        TranslatesInfo.TranslatePageLayout result = new TranslatesInfo.TranslatePageLayout();
        result.setleft(0);
        result.setwidth(1);
        result.settop(relativeTop);
        result.setheight(1 - relativeTop);
        return result;
    }

    /**
     * Edits one recognized text item: SAVE writes the new text to the view and to textItem.text in
     * memory only, and cancel leaves both as they were.
     */
    private void showEditTextDialog(Context context, String text, final TextView translateTextView, final TranslatesInfo.TextItem textItem) {
        AlertDialog.Builder editDialog = new AlertDialog.Builder(context);
        editDialog.setTitle("Редактирование текста");

        final EditText editTextDialogInput = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        editTextDialogInput.setLayoutParams(lp);
        editTextDialogInput.setText(text);
        editDialog.setView(editTextDialogInput);
        editDialog.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                translateTextView.setText(editTextDialogInput.getText());
                textItem.text = editTextDialogInput.getText().toString();
                dialog.dismiss();
            }
        });
        editDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        editDialog.show();
    }

    /**
     * Callback for showSelectTranslateDialog; i is SHOW_ORIGINLAL or an index into
     * loadedTranslates.
     */
    public interface TranslateSelectedListener {
        void onTranlsateSelected(int i);
    }
}
