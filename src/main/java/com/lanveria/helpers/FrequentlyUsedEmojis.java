/*
 * Counts how often each emoji is used, keeps those counts in a static map, and stores them in
 * SharedPreferences under the prefix taken from R.string._key_StringUsedTimes_ followed by the
 * emoji. load must run first, because it sets the preferences, the prefix and the map that the
 * other methods rely on. Emojis from the keyboard's first group are seeded with falling counts, so
 * they rank in their given order until real use overtakes them. getTopEmos ranks the map by count
 * into a fixed array of NUM_OF_FREQUENTLY_USED_EMOS slots.
 */
package com.lanveria.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanveria.EmoViewCreator;
import com.lanveria.R;
import com.lanveria.models.EmoKeyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FrequentlyUsedEmojis
{
    public static final int NUM_OF_FREQUENTLY_USED_EMOS = 32;
    /**
     * Static, so counts survive across instances; load empties it and refills it.
     */
    public static HashMap<String, Integer> frequentlyUsedEmosMap = new HashMap<>();
    String keyStringUsedTimesPrefix;
    public EmoKeyboard.EmoGroup frequentlyUsedGroup;
    SharedPreferences prefs;
    public static FrequentlyUsedEmojis instance;

    private FrequentlyUsedEmojis()
    {
    }

    public static FrequentlyUsedEmojis getInstance()
    {
        if (instance == null)
        {
            instance = new FrequentlyUsedEmojis();
        }
        return instance;
    }

    /**
     * Stored counts are read first, so they take priority over the seeds. A default emoji at index
     * i that has no stored count gets 32 - i: the first gets 32 and the third gets 30. Empty and
     * unrenderable strings are skipped, but their index is still used up.
     */
    public void load(Context context, EmoKeyboard ek)
    {
        prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        frequentlyUsedGroup = ek.emoGroups[0];

        frequentlyUsedEmosMap.clear();
        keyStringUsedTimesPrefix = context.getString(R.string._key_StringUsedTimes_);
        frequentlyUsedEmosMap.putAll(getStringUsedTimesMapFromPrefs());
        int numOfEmosInGroup = frequentlyUsedGroup.emos.length;
        String groupName = frequentlyUsedGroup.name;
        for (int i = 0; i < numOfEmosInGroup; i++)
        {
            String emoji = EmoViewCreator.getEmojiString(groupName, frequentlyUsedGroup.emos[i]);
            if (emoji.length() > 0 && EmoViewCreator.isEmojiRenderable(emoji))
            {
                if (!frequentlyUsedEmosMap.containsKey(emoji))
                {
                    frequentlyUsedEmosMap.put(emoji, NUM_OF_FREQUENTLY_USED_EMOS - i);
                }
            }
        }
    }

    /**
     * A key of "prefix" + "x" yields entry "x"; a key equal to the prefix alone is skipped.
     */
    private HashMap<String, Integer> getStringUsedTimesMapFromPrefs()
    {
        HashMap<String, Integer> stringUsedTimesMap = new HashMap<String, Integer>();
        Map<String, ?> allPrefs = prefs.getAll();
        Set<String> allKeys = allPrefs.keySet();
        int prefixLength = keyStringUsedTimesPrefix.length();
        for (String key : allKeys)
        {
            if (key.startsWith(keyStringUsedTimesPrefix))
            {
                String tmpString = key.substring(prefixLength);
                if (tmpString.length() > 0)
                {
                    stringUsedTimesMap.put(key.substring(prefixLength), prefs.getInt(key, 0));
                }
            }
        }
        return stringUsedTimesMap;
    }

    /**
     * Writes every entry, seeded defaults included, and applies the changes asynchronously;
     * submitUsedEmoji changes only memory, so counts are kept only when this method is called.
     */
    public void saveEmoUsageToPrefs()
    {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Integer> entry : frequentlyUsedEmosMap.entrySet())
        {
            editor.putInt(keyStringUsedTimesPrefix + entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * Sorted by count, highest first, with ties in the map's iteration order; when there are fewer
     * than 32 entries, the remaining slots hold empty strings.
     */
    public String[] getTopEmos()
    {
        ArrayList<Map.Entry<String, Integer>> topAL = new ArrayList<>(frequentlyUsedEmosMap.entrySet());

        Collections.sort(topAL, new Comparator<Map.Entry<String, Integer>>()
        {
            @Override
            public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs)
            {
                return rhs.getValue() - lhs.getValue();
            }
        });

        String[] topList = new String[NUM_OF_FREQUENTLY_USED_EMOS];
        for (int i = 0; i < topList.length; i++)
        {
            if (i < topAL.size())
            {
                topList[i] = topAL.get(i).getKey();
            }
            else
            {
                topList[i] = "";
            }
        }
        return topList;
    }

    /**
     * An emoji not yet in the map starts at 1; a seeded default with 30 becomes 31.
     */
    public void submitUsedEmoji(String usedEmo)
    {
        int currentUseNum = 0;
        if (frequentlyUsedEmosMap.containsKey(usedEmo))
        {
            currentUseNum = frequentlyUsedEmosMap.get(usedEmo);
        }
        // add 1 for current emoji that wants to be added.
        currentUseNum++;
        frequentlyUsedEmosMap.put(usedEmo, currentUseNum);
    }

    /**
     * Collects the first emosNeededNum renderable emojis from every group after the first one, in
     * keyboard order; if there are fewer, the trailing slots stay null.
     */
    private String[] getNextRenderableEmos(EmoKeyboard emoKeyboard, int emosNeededNum)
    {
        String[] emosNeeded = new String[emosNeededNum];
        int emoIndex = 0;
        // loop from the second group (NOT frequently used group)
        for (int i = 1; i < emoKeyboard.emoGroups.length; i++)
        {
            EmoKeyboard.EmoGroup emoGroup = emoKeyboard.emoGroups[i];
            for (int j = 0; j < emoGroup.emos.length; j++)
            {
                String emoji = EmoViewCreator.getEmojiString(emoGroup.name, emoGroup.emos[j]);
                if (emoji.length() > 0 && EmoViewCreator.isEmojiRenderable(emoji))
                {
                    emosNeeded[emoIndex] = emoji;
                    emoIndex++;
                    if (emoIndex >= emosNeededNum)
                    {
                        break;
                    }
                }
            }
            if (emoIndex >= emosNeededNum)
            {
                break;
            }
        }
        return emosNeeded;
    }


}
