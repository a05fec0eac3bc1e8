/*
 * Builds a list of system sans-serif font choices and keeps only those the running Android release
 * supports. Each choice pairs a display name with a font family string and a Typeface style. The
 * constructor fills allFontsInfo once through createFonts, and getAllFonts hands out that array.
 * Entries keep their declared order, so on the newest releases the list runs from the six upright
 * weights to their six italic forms.
 */
package com.lanveria;

import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;

public class Fonts {
    /**
     * Filled by createFonts. It holds only the entries that passed the API check, so its length
     * depends on the device: 6 at API 16, 8 at API 17 to 20, and 12 at API 21 or above.
     */
    FontInfo[] allFontsInfo;

    public Fonts() {

        createFonts();
    }

    /**
     * Each entry is a fresh FontInfo, so reusing the fontInfo variable never changes an entry
     * already added. Calling this again rebuilds and replaces allFontsInfo.
     */
    public void createFonts() {

        ArrayList<FontInfo> allFontsArrayList = new ArrayList<>();

        FontInfo fontInfo = new FontInfo();
        fontInfo.fontName = "Thin";
        fontInfo.fontFamily = "sans-serif-thin";
        fontInfo.textStyleInt = Typeface.NORMAL;
        // An entry is kept only when Build.VERSION.SDK_INT is at least minApiVersion. For example,
        // on API 19 this Thin entry is kept, but the Medium and Black entries, which need 21, are
        // dropped.
        fontInfo.minApiVersion = 17;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Light";
        fontInfo.fontFamily = "sans-serif-light";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 16;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Regular";
        fontInfo.fontFamily = "sans-serif";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 16;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Medium";
        fontInfo.fontFamily = "sans-serif-medium";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 21;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Bold";
        // Bold has no family of its own here; it reuses plain sans-serif and gets its weight from
        // Typeface.BOLD.
        fontInfo.fontFamily = "sans-serif";
        fontInfo.textStyleInt = Typeface.BOLD;
        fontInfo.minApiVersion = 16;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Black";
        fontInfo.fontFamily = "sans-serif-black";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 21;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Thin Italic";
        fontInfo.fontFamily = "sans-serif-thin";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 17;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Light Italic";
        fontInfo.fontFamily = "sans-serif-light";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 16;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Regular Italic";
        fontInfo.fontFamily = "sans-serif";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 16;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Medium Italic";
        fontInfo.fontFamily = "sans-serif-medium";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 21;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Bold Italic";
        fontInfo.fontFamily = "sans-serif";
        fontInfo.textStyleInt = Typeface.BOLD_ITALIC;
        fontInfo.minApiVersion = 16;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        fontInfo = new FontInfo();
        fontInfo.fontName = "Black Italic";
        fontInfo.fontFamily = "sans-serif-black";
        // Italic is applied as a style on the black family. The other italic entries work the same
        // way, except Bold Italic, which uses BOLD_ITALIC on plain sans-serif.
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 21;
        if(Build.VERSION.SDK_INT >= fontInfo.minApiVersion)
            allFontsArrayList.add(fontInfo);

        // Sizing the array to the list length lets toArray fill it in place instead of allocating
        // a new one.
        allFontsInfo = new FontInfo[allFontsArrayList.size()];
        allFontsArrayList.toArray(allFontsInfo);
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes it changes what later
     * calls see.
     */
    public FontInfo[] getAllFonts() {
        return allFontsInfo;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing Fonts. Its fields are
     * package-private and are set directly by createFonts.
     */
    public class FontInfo {
        String fontName;
        String fontFamily;
        int    textStyleInt;
        int    minApiVersion;
    }
}
