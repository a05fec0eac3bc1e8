/*
 * Builds a vertical list of menu rows from an array of MenuRow objects. Ordinary rows swap a
 * pressed/released background and pass their tag to MainActivity.processClick. Rows tagged
 * "shortcuts-" are editable text fields whose text is saved to SharedPreferences under a key
 * prefix plus the row's number. As a CustomIME.EditTextChangedListener, the view receives text,
 * delete and cursor events from the custom keyboard and applies them to activeEditText, then
 * reports sentence-case state back to the keyboard. populateMenu must run first, and the keyboard
 * callbacks only act after activateEditing has set activeEditText.
 */
package com.lanveria.customComponents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.CustomIME;
import com.lanveria.Customization;
import com.lanveria.GfxUtils;
import com.lanveria.MainActivity;
import com.lanveria.R;

public class ListMenuView extends MenuView implements CustomIME.EditTextChangedListener {

    public static final String LOG_TAG = "ListMenuView";

    /**
     * Row currently drawn with the pressed background; the next click resets it to the released
     * bitmap.
     */
    View clickedView;
    MenuRow[] rows;
    TextView infoTv;
    View.OnClickListener clickListener;
    View.OnClickListener editTextClickListener;
    View.OnFocusChangeListener editTextFocusChangeListener;
    /**
     * Gap between rows, a two-hundredth of the screen height, e.g. 1920 px gives 9 px.
     */
    int verticalSpaceHeight;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Part of the row tag after "shortcuts-", e.g. "3" for "shortcuts-3"; used as the suffix of
     * the preference key.
     */
    String editedShortcutNumberString;

    /**
     * Target of every keyboard callback below; null when no shortcut is being edited.
     */
    public EditText activeEditText;

    public ListMenuView(Context context) {
        this(context, null);
    }

    public ListMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the menu layout into this view, then adds one row plus a spacer view for each
     * non-null entry of newRows. An info header goes first when the first row is a shortcut row.
     */
    public void populateMenu(final Context context, final MenuRow[] newRows) {

        prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);

        verticalSpaceHeight = GfxUtils.screenHeight / 200;
        rows = newRows;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_menu_view, this);

        // Reset here, then moved to the selected row's offset in the loop or to a clicked row's
        // top.
        scrollPos = 0;

        // Searched from the root view, so the container is looked up in the whole window
        // hierarchy, not only under this view.
        final LinearLayout rowsContainer = (LinearLayout) getRootView().findViewById(R.id.menu_rows_container);

        // While the main menu is not active, moves the pressed background to the tapped row and
        // records its top as scrollPos. The tag is forwarded in either case.
        clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!MainActivity.isMainMenuActive) {
                    if (clickedView != null) {
                        MenuRow.setBackground(getResources(), clickedView, MenuRow.menuReleasedRowBitmap);
                    }
                    clickedView = v;
                    scrollPos = v.getTop();
                    MenuRow.setBackground(getResources(), v, MenuRow.menuPressedRowBitmap);
                }
                MainActivity.instance.processClick((String) v.getTag());
            }
        };


        final String shortcutKeyPrefix = context.getString(R.string._key_EditedShortcut_);

        // Shared watcher that writes the whole text on every change. The key uses
        // editedShortcutNumberString, which activateEditing sets. apply() saves asynchronously.
        final TextWatcher tw = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                editor = prefs.edit();
                editor.putString(shortcutKeyPrefix + editedShortcutNumberString, s.toString());
                editor.apply();
            }
        };


        // A tap and a gain of focus on a shortcut row both go through activateEditing, so either
        // way of entering a field sets it up for the keyboard.
        editTextClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                activateEditing(v, tw);
            }
        };

        editTextFocusChangeListener = new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activateEditing(v, tw);
                }
            }
        };

        // Cleared so that a header from an earlier call is not restyled by this call's rows.
        infoTv = null;


        // Null entries add no view, but the index still advances, so later rows keep their array
        // position for the scrollPos calculation.
        for (int i = 0; i < rows.length; i++) {

            if (rows[i] != null) {
                // The header appears only when index 0 is a shortcut row; a null first entry means
                // no header.
                if (i == 0 && rows[i].tag.startsWith("shortcuts-")) {
                    infoTv = new TextView(context);
                    infoTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    infoTv.setText(Customization.getInstance(context).tags.get("instructions"));
                    // The setting is parsed as hexadecimal digits. This color is replaced by white
                    // in the styling step once a row is added.
                    int infoTextColor = Integer.parseInt(Customization.getInstance(context).settings.get("infoTextColor"), 16);
                    infoTv.setTextColor(infoTextColor);

                    // The view has no width or height until it is laid out, so the background
                    // bitmap is built in a posted runnable that runs after layout.
                    infoTv.post(new Runnable() {

                        @Override
                        public void run() {
                            MenuRow.setBackground(context.getResources(), infoTv, GfxUtils.mergeRowBitmaps(context.getResources(), infoTv.getWidth(), infoTv.getHeight(), R.drawable.instruction_left, R.drawable.instruction_middle, R.drawable.instruction_right));

                        }
                    });

                    rowsContainer.addView(infoTv);
                    View space = new View(context);
                    space.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSpaceHeight));
                    rowsContainer.addView(space);
                }

                View oneRow = rows[i].getOneMenuRow(inflater, getResources());

                // Shortcut rows get the editing listeners and a single-line field that feeds the
                // shared watcher; all other rows get the plain click listener.
                if (rows[i].tag.startsWith("shortcuts-")) {
                    oneRow.setOnClickListener(editTextClickListener);
                    oneRow.findViewById(R.id.one_row_left_text).setOnFocusChangeListener(editTextFocusChangeListener);
                    ((EditText) oneRow.findViewById(R.id.one_row_left_text)).setSingleLine();
                    ((EditText) oneRow.findViewById(R.id.one_row_left_text)).addTextChangedListener(tw);

                } else {
                    oneRow.setOnClickListener(clickListener);
                }

                // Scroll offset is the row height times the index, e.g. index 3 with 174 px rows
                // gives 522. Spacers and the header are not counted.
                if (rows[i].isSelected) {
                    clickedView = oneRow;
                    scrollPos = MenuRow.menuRowHeight * i;
                }

                rowsContainer.addView(oneRow);
                View space = new View(context);
                space.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSpaceHeight));
                rowsContainer.addView(space);

                //Style the informative text to match the rows
                if (infoTv != null) {
                    // Runs again for each row after the header exists, so the header ends up
                    // matching the last row's text size.
                    EditText et = (EditText) oneRow.findViewById(R.id.one_row_left_text);

                    infoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, et.getTextSize());
                    infoTv.setTextColor(Color.WHITE);

                    // Padding on all sides equals the text size in pixels, e.g. 69 px text gives
                    // 69 px padding.
                    int padding = (int) et.getTextSize();
                    infoTv.setPadding(padding, padding, padding, padding);
                    infoTv.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    /**
     * Does nothing while the main menu is active. v is either a row, whose tag is read directly,
     * or its EditText, whose parent row carries the tag. Example: "shortcuts-2" leaves "2".
     */
    public void activateEditing(View v, TextWatcher tw) {
        if (!MainActivity.isMainMenuActive) {
            if (v.getTag() != null) {
                editedShortcutNumberString = ((String) v.getTag()).substring("shortcuts-".length());
            } else if (v.getParent() != null && ((View) v.getParent()).getTag() != null) {
                editedShortcutNumberString = ((String) ((View) v.getParent()).getTag()).substring("shortcuts-".length());
            }

            EditText et;

            if (v instanceof EditText) {
                et = (EditText) v;
            } else {
                // For a row, the EditText is found by its id inside that row.
                et = (EditText) v.findViewById(R.id.one_row_left_text);
            }
            
            et.requestFocus();

            // Records the field as the target for the keyboard callbacks below.
            et.addTextChangedListener(tw);
            activeEditText = et;
        }
    }

    /**
     * Drops focus and the reference, so later keyboard callbacks are ignored until activateEditing
     * runs again.
     */
    public void deactivateEditing() {
        if (activeEditText != null) {
            activeEditText.clearFocus();
            activeEditText = null;
        }
    }

    /**
     * Replaces the current selection with newText and puts the caret after the inserted text.
     * Example: "abcd" with selection 1 to 3 and newText "X" gives "aXd" with the caret at 2.
     */
    @Override
    public void onEditTextChanged(String newText) {
        if (activeEditText != null && activeEditText.isFocused()) {
            int cursorStartPos = activeEditText.getSelectionStart();
            int cursorEndPos = activeEditText.getSelectionEnd();

            StringBuilder textSb = new StringBuilder();
            textSb.append(activeEditText.getText().subSequence(0, cursorStartPos));
            textSb.append(newText);
            textSb.append(activeEditText.getText().subSequence(cursorEndPos, activeEditText.getText().length()));

            activeEditText.setText(textSb);
            activeEditText.setSelection(cursorStartPos + newText.length());

            checkCase();
        }
    }

    /**
     * With a selection, removes the selected text. Otherwise CustomIME decides how many characters
     * before the caret form the unit to delete.
     */
    @Override
    public void onDelete(int number) {
        if (activeEditText != null && activeEditText.isFocused()) {
            int cursorStartPos = activeEditText.getSelectionStart();
            int cursorEndPos = activeEditText.getSelectionEnd();

            StringBuilder textSb = new StringBuilder();


            if (cursorStartPos != cursorEndPos) {
                //delete the selected (marked) text

                textSb.append(activeEditText.getText().subSequence(0, cursorStartPos));
                textSb.append(activeEditText.getText().subSequence(cursorEndPos, activeEditText.getText().length()));
                activeEditText.setText(textSb);
                activeEditText.setSelection(cursorStartPos);

            } else {
                // The count is taken from the text before the caret, e.g. "hello" with the caret
                // at 5 and a count of 1 becomes "hell" with the caret at 4.
                int charCount = CustomIME.getNumOfCharsToDelete(activeEditText.getText(), 0, cursorStartPos);

                // True when the caret is at or beyond charCount. At caret 0 nothing is deleted,
                // but the case check still runs.
                if (cursorStartPos > charCount - 1) {
                    textSb.append(activeEditText.getText().subSequence(0, cursorStartPos - charCount));
                    textSb.append(activeEditText.getText().subSequence(cursorEndPos, activeEditText.getText().length()));

                    activeEditText.setText(textSb);
                    activeEditText.setSelection(cursorStartPos - charCount);
                }
            }

            checkCase();
        }
    }

    @Override
    public void onSetCursorPosition(float relPosX) {
        if (activeEditText != null && activeEditText.isFocused()) {
            int newPos = CustomIME.getCorrectCursorPosition(activeEditText.getText(), relPosX);

            activeEditText.setSelection(newPos);
            checkCase();
        }
    }

    /**
     * getCapsMode returns CAP_MODE_SENTENCES when the caret starts a sentence and 0 otherwise.
     * Empty text is forced to sentence mode. The keyboard is then told whether to capitalize.
     */
    private void checkCase() {
        Editable ed = activeEditText.getText();
        CharSequence cs = ed.subSequence(0, ed.length());
        int mode = TextUtils.getCapsMode(cs, activeEditText.getSelectionStart(), TextUtils.CAP_MODE_SENTENCES);
        if (ed.length() == 0) {
            mode = TextUtils.CAP_MODE_SENTENCES;
        }
        MainActivity.instance.ime.correctSentenceCase(mode == TextUtils.CAP_MODE_SENTENCES);
    }
}
