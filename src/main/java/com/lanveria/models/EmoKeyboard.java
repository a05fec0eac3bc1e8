/*
 * Holds emoticon groups, each a name and an array of entries with two string fields.
 */
package com.lanveria.models;

public class EmoKeyboard {

    public class Emo {
        public String hex1;
        public String hex2;
    }

    public class EmoGroup {
        public static final String GROUP_NAME_FREQUENTLY_USED = "Frequently Used";
        public String name;
        public Emo[] emos;

        /**
         * Case-insensitive match; a null name gives false.
         */
        public boolean isFrequentlyUsedGroup() {
            return GROUP_NAME_FREQUENTLY_USED.equalsIgnoreCase(name);
        }
    }

    public EmoGroup[] emoGroups;

    public static final String LOG_TAG = "EmoKeyboard";

}
