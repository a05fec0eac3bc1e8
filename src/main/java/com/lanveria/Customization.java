/*
 * Loads the current keyboard theme and settings into one object whose fields the view classes
 * read. getInstance builds a new object on each call and stores it in the static field.
 * fillCustomization reads the chosen background, key template, text colour, language, sound and
 * font from shared preferences. It resolves drawables by composing resource names, takes colours
 * by sampling the centre pixel of colour drawables, and parses the language, settings and
 * language-specific tag files. refreshShortcuts uses the res, prefs and tags set there, so it must
 * run after fillCustomization.
 */
package com.lanveria;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.lanveria.parsers.LanguagesXmlParser;
import com.lanveria.parsers.SettingsXmlParser;
import com.lanveria.parsers.TagsXmlParser;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
Customization class holds currently selected values that allow modification of keyboard's appearance
 */

public class Customization {
    public static final String LOG_TAG = "Customization";
    /**
     * Replaced on every getInstance call; objects obtained earlier keep their old values.
     */
    public static Customization instance;

    public int selectedBackground;
    public int selectedKeyTemplate;
    public String selectedLanguageCode;
    public Typeface selectedTypeface;
    public int selectedTypefaceIndex;
    public String selectedSoundName;
    public int selectedTextColor;

    Context context;
    Resources res;
    SharedPreferences prefs;

    int backgroundRes;
    int backgroundEmoticonsRes;
    int backgroundEmoticonsColor;
    int backgroundTrackpadRes;
    int backgroundKeyEmoRes;

    int keyDefaultBgRes;
    int keyDefaultBgColor;

    int keySelectedBgRes;
    int keySelectedBgColor;

    int keyHighlitedBgRes;
    int keyHighlitedBgColor;

    int keyEmoBgRes;
    int keyEmoBgColor;

    int keySpecialBgRes;
    int additionalKeysSpecialBgRes;
    int specialColor;

    int trackpadBgdColor;
    int emoticonsColor;
    int keyEmoColor;

    public LinkedHashMap<String, String> languages;
    public HashMap<String, String> settings;
    public HashMap<String, String> tags;
    String[] fontNames;
    String[] shortcuts;
    Fonts.FontInfo[] allFontsInfo;

    private Customization () {}

    /**
     * Always builds and fills a fresh object rather than reusing the existing one.
     */
    public static Customization getInstance(Context context) {
        instance = new Customization();

        instance.fillCustomization(context);

        return instance;
    }

    public void fillCustomization(Context context) {
        this.context = context;
        res = context.getResources();

        int resId;
        prefs = context.getSharedPreferences(res.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        selectedBackground = prefs.getInt(res.getString(R.string._key_SelectedBackgroundNumber_), res.getInteger(R.integer.default_background_number));
        selectedKeyTemplate = prefs.getInt(res.getString(R.string._key_SelectedKeyTemplateNumber_), res.getInteger(R.integer.default_key_template_number));

        // Drawables are looked up by composed name, and getIdentifier returns 0 when no such
        // resource exists.
        backgroundRes = res.getIdentifier("background_" + selectedBackground + "_default", "drawable", context.getPackageName());
        resId = res.getIdentifier("background_" + selectedBackground + "_text_color", "drawable", context.getPackageName());
        selectedTextColor = getColorFromDrawableRes(context, resId);
        // The theme's sampled text colour is only a default; a saved preference overrides it.
        selectedTextColor = prefs.getInt(res.getString(R.string._key_SelectedTextColor_), selectedTextColor);

        // Each key state follows one pattern. If a drawable exists for this background and
        // template pair, it is used with WHITE. Otherwise a colour is sampled from a background
        // colour drawable and paired with the template's generic drawable. Example: background 3,
        // template 2 tries "background_3_key_2_default", then "background_3_key_color" and
        // "template_key_2_default".
        keyDefaultBgRes = res.getIdentifier("background_" + selectedBackground + "_key_" + selectedKeyTemplate + "_default", "drawable", context.getPackageName());
        if (keyDefaultBgRes > 0) {
            keyDefaultBgColor = Color.WHITE;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_key_color", "drawable", context.getPackageName());
            keyDefaultBgColor = getColorFromDrawableRes(context, resId);
            keyDefaultBgRes = res.getIdentifier("template_key_" + selectedKeyTemplate + "_default", "drawable", context.getPackageName());
        }

        keySelectedBgRes = res.getIdentifier("background_" + selectedBackground + "_key_" + selectedKeyTemplate + "_selected", "drawable", context.getPackageName());
        if (keySelectedBgRes > 0) {
            keySelectedBgColor = Color.WHITE;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_key_selected_color", "drawable", context.getPackageName());
            keySelectedBgColor = getColorFromDrawableRes(context, resId);
            // Selected and highlighted states fall back to the template's default drawable, not a
            // state-specific one.
            keySelectedBgRes = res.getIdentifier("template_key_" + selectedKeyTemplate + "_default", "drawable", context.getPackageName());
        }

        keyHighlitedBgRes = res.getIdentifier("background_" + selectedBackground + "_key_" + selectedKeyTemplate + "_highlited", "drawable", context.getPackageName());
        if (keyHighlitedBgRes > 0) {
            keyHighlitedBgColor = Color.WHITE;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_key_highlited_color", "drawable", context.getPackageName());
            keyHighlitedBgColor = getColorFromDrawableRes(context, resId);
            keyHighlitedBgRes = res.getIdentifier("template_key_" + selectedKeyTemplate + "_default", "drawable", context.getPackageName());
        }

        keyEmoBgRes = res.getIdentifier("background_" + selectedBackground + "_key_" + selectedKeyTemplate + "_emo", "drawable", context.getPackageName());
        if (keyEmoBgRes > 0) {
            keyEmoBgColor = Color.WHITE;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_key_emo_color", "drawable", context.getPackageName());
            keyEmoBgColor = getColorFromDrawableRes(context, resId);
            // The emoticon key fallback uses the template's own emo drawable.
            keyEmoBgRes = res.getIdentifier("template_key_" + selectedKeyTemplate + "_emo", "drawable", context.getPackageName());
        }

        resId = res.getIdentifier("background_" + selectedBackground + "_special_color", "drawable", context.getPackageName());
        specialColor = getColorFromDrawableRes(context, resId);

        // The popup background depends on neither background nor template; only specialColor
        // varies with the background.
        additionalKeysSpecialBgRes = res.getIdentifier("template_special", "drawable", context.getPackageName());
        keySpecialBgRes = res.getIdentifier("template_key_" + selectedKeyTemplate + "_highlited", "drawable", context.getPackageName());

        backgroundEmoticonsRes = res.getIdentifier("background_" + selectedBackground + "_emoticons", "drawable", context.getPackageName());
        // The colour is set to 0 when a dedicated emoticons drawable exists, and is sampled only
        // otherwise.
        if (backgroundEmoticonsRes > 0) {
            backgroundEmoticonsColor = 0;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_emoticons_color", "drawable", context.getPackageName());
            backgroundEmoticonsColor = getColorFromDrawableRes(context, resId);
        }

        languages = LanguagesXmlParser.getLanguagesFromFile(context, "languages.xml");
        selectedLanguageCode = prefs.getString(res.getString(R.string._key_SelectedLanguageCode_), res.getString(R.string.default_language_code));

        settings = SettingsXmlParser.getSettingsFromFile(context, "settings.xml");
        // The tags file name depends on the language code read just above, e.g. "en" gives
        // "tags_en.xml", so the order of these steps matters.
        tags = TagsXmlParser.getTagsFromFile(context, "tags_" + selectedLanguageCode + ".xml");
        refreshShortcuts();

        selectedSoundName = prefs.getString(res.getString(R.string._key_SelectedSoundName_), res.getString(R.string.default_sound_name));

        Fonts allFonts = new Fonts();
        allFontsInfo = allFonts.getAllFonts();
        selectedTypefaceIndex = prefs.getInt(res.getString(R.string._key_SelectedTypefaceIndex_), res.getInteger(R.integer.default_typeface_index));
        // The saved index is used directly and must lie within allFontsInfo, or the array access
        // throws.
        Fonts.FontInfo selectedFontInfo = allFontsInfo[selectedTypefaceIndex];
        selectedTypeface = Typeface.create(selectedFontInfo.fontFamily, selectedFontInfo.textStyleInt);

    }

    /**
     * Fills ten shortcuts from the language's tags and lets any saved edit for a slot replace the
     * tag value.
     */
    public void refreshShortcuts() {

        shortcuts = new String[10];
        String shortcutKeyPrefix = res.getString(R.string._key_EditedShortcut_);
        // shortcuts are numbered 1..9 followed by 0
        for (int i = 0; i < shortcuts.length; i++) {
            int orderNum = i + 1;
            // The tenth slot (i=9) gets number 10, which becomes 0, matching the 1..9,0 order.
            if (orderNum > 9) {
                orderNum = 0;
            }
            String orderNumString = String.valueOf(orderNum);

            // A tag value is overridden only when the preference key exists, e.g. prefix plus "3"
            // for the third slot; a missing tag leaves null.
            shortcuts[i] = tags.get(orderNumString);
            if (prefs.contains(shortcutKeyPrefix + orderNumString)) {
                shortcuts[i] = prefs.getString(shortcutKeyPrefix + orderNumString, shortcuts[i]);
            }
        }
    }

    /**
     * Reads the colour at the bitmap's centre, e.g. pixel (5,5) of a 10x10 image; if the resource
     * cannot be decoded, decodeResource returns null and getPixel throws.
     */
    public int getColorFromDrawableRes(Context context, int resId) {
        Bitmap bitmap;

        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
