package com.lanveria;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Rows and key sizes in a layout normalised to the unit square; the final visible row is shared by
 * several swappable last-row keyboards.
 */
public class Keyboard {
    public static final String LOG_TAG = "Keyboard";

    public Row[] rows;

    public int activeLastRowIndex;

    public int numOfVisibleRows;

    private HashMap<String, Integer> lastRowKeyboardNameMap = new HashMap<>();

    private boolean isCapsOn;

    public class Row {
        public Key[] keys;
    }

    public class Key {
        public String lowerCase;
        public String upperCase;
        public String type;

        public float size;

        public Key[] keys;

        // TODO - switch to enum.
        public static final String TYPE_NUMBER =      "number";
        public static final String TYPE_KEY =         "key";
        public static final String TYPE_CAPS =        "caps";
        public static final String TYPE_DELETE =      "delete";
        public static final String TYPE_SPACE =       "space";
        public static final String TYPE_DONE =        "done";
        public static final String TYPE_KEYBOARD =    "keyboard";
        public static final String TYPE_LAYOUT =      "layout";
        public static final String TYPE_EMPTY =       "empty";
        public static final String TYPE_EMO =       "emo";
    }

    /**
     * Throws NullPointerException on unboxing if keyboardName was never attached with
     * attachAtTheEnd.
     */
    public void activateLastRow(String keyboardName) {

        activeLastRowIndex = lastRowKeyboardNameMap.get(keyboardName);
    }

    /**
     * Without attachAtTheEnd, rows and the visible row count are replaced, and the last row is the
     * active one. With it, only the first row of the given keyboard is appended as an alternative
     * last row, and only the first such row adds a visible row and becomes active.
     */
    public void addKeyboard(Keyboard keyboard, String keyboardName, boolean attachAtTheEnd) {

        if(attachAtTheEnd) {
            int numOfRowsBefore = rows.length;

            if(lastRowKeyboardNameMap.isEmpty()) {
                activeLastRowIndex = numOfRowsBefore;
                numOfVisibleRows++;
            }

            // Stores that row's index, so activateLastRow can swap to it later; a repeated name
            // overwrites the earlier index.
            lastRowKeyboardNameMap.put(keyboardName, numOfRowsBefore);

            rows = Arrays.copyOf(rows, numOfRowsBefore + 1);
            rows[numOfRowsBefore] = keyboard.rows[0];
        } else {
            rows = Arrays.copyOf(keyboard.rows, keyboard.rows.length);
            numOfVisibleRows = rows.length;
            activeLastRowIndex = rows.length - 1;
        }
    }

    float[] rowEndY;
    RowKeysEndX[] rowKeysEndX;

    public class RowKeysEndX {
        float keyEndX[];
    }

    /**
     * Computes the end edges of each row and each key as fractions of 1. Example: key sizes 1, 2,
     * 1 give ends 0.25, 0.75, 1.
     */
    public void initKeyPositions() {

        float keyboardHeight = 1f;
        float keyboardWidth = 1f;

        int numOfRows = rows.length;

        // Only visible rows get Y bounds; alternative last rows share the bottom band, so rowEndY
        // is shorter than rows when any are attached.
        rowEndY = new float[numOfVisibleRows];

        rowKeysEndX = new RowKeysEndX[numOfRows];

        // numOfVisibleRows must be positive, or the division and the final rowEndY write fail.
        float rowHeight = keyboardHeight / numOfVisibleRows;

        for (int i = 0; i < numOfRows; i++) {
            if(i < numOfVisibleRows)
                rowEndY[i] = (i + 1) * rowHeight;

            // Every row needs at least one key, since the last end is forced to 1 below.
            int numOfKeys = rows[i].keys.length;

            rowKeysEndX[i] = new RowKeysEndX();
            rowKeysEndX[i].keyEndX = new float[numOfKeys];

            float rowSize = 0f;

            for (int j = 0; j < numOfKeys; j++) {
                rowSize += rows[i].keys[j].size;
            }

            float unitSizeX = keyboardWidth / rowSize;

            float currX = 0f;
            for (int j = 0; j < numOfKeys; j++) {
                currX += rows[i].keys[j].size * unitSizeX;
                rowKeysEndX[i].keyEndX[j] = currX;
            }

            // To avoid float rounding on the last element.
            rowKeysEndX[i].keyEndX[numOfKeys - 1] = 1f;
        }

        // Set last to 1, in case of rounding.
        rowEndY[numOfVisibleRows - 1] = 1f;
    }

    /**
     * Maps a normalised touch (0 to 1 on each axis) to {key index, row index}; values past the
     * last edge keep index 0.
     */
    public int[] getKeyPosition(float x, float y) {

        int[] selectedKeyPos = new int[2]; // 0 - is x, 1 - is y.

        int selectedRow = 0;

        for (int i = 0; i < rowEndY.length; i++) {
            if(y <= rowEndY[i]) {
                // Position [1] is y.
                selectedKeyPos[1] = i;
                selectedRow = i;
                break;
            }
        }

        // That means we have clicked on the last row.
        if(selectedRow == rowEndY.length - 1) {
            // Change it to the active last row.
            selectedKeyPos[1] = activeLastRowIndex;
            selectedRow = activeLastRowIndex;
        }

        for (int i = 0; i < rowKeysEndX[selectedRow].keyEndX.length; i++) {
            if(x <= rowKeysEndX[selectedRow].keyEndX[i]) {
                selectedKeyPos[0] = i;
                break;
            }
        }

        return selectedKeyPos;
    }

    public void setCaps(boolean isCapsOn) {
        this.isCapsOn = isCapsOn;
    }

    public boolean isCapsOn() {
        return isCapsOn;
    }
}
