/*
 * Reads an emoticon XML asset into an EmoKeyboard with a SAX handler. getEmoKeyboardFromFile sets
 * the file name on the shared instance, calls parseSettings and returns the keyboard the callbacks
 * built. startDocument makes a fresh keyboard. A group start empties the reused emo list and each
 * emo start appends to it. A group end freezes the list into the group and queues the group, and
 * the emoticons end freezes the groups and marks success. All this state lives on one instance, so
 * two parses must not overlap.
 */
package com.lanveria.parsers;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanveria.models.EmoKeyboard;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class EmoXmlParser extends DefaultHandler {
    public static final String LOG_TAG = "EmoXmlParser";

    /**
     * One instance per process; getInstance keeps the first Context it is given and ignores later
     * ones.
     */
    private static EmoXmlParser instance;

    // xml node / attribute names
    private static final String XML_NODE_NAME_EMOTICONS = "emoticons";
    private static final String XML_NODE_NAME_GROUP = "group";
    private static final String XML_NODE_NAME_EMO = "emo";
    private static final String XML_NODE_GROUP_ATTR_NAME = "name";
    private static final String XML_NODE_EMO_ATTR_HEX1 = "hex1";
    private static final String XML_NODE_EMO_ATTR_HEX2 = "hex2";

    // additional variables
    private Context context;

    EmoKeyboard emoKeyboard;
    EmoKeyboard.EmoGroup emoGroup;
    EmoKeyboard.Emo emo;
    private String xmlFileName;
    /**
     * Reset by startDocument and set only when the emoticons end tag is reached, so a document
     * without that root reports failure.
     */
    private boolean succesLoad = false;

    /**
     * Both lists are reused between groups and parses; each is emptied at the start of its parent
     * element, not after copying.
     */
    ArrayList<EmoKeyboard.EmoGroup> emoGroupsArrayList = new ArrayList<>();
    ArrayList<EmoKeyboard.Emo> emosArrayList = new ArrayList<>();


    public EmoXmlParser(Context context) {
        this.context = context;
    }

    public synchronized static EmoXmlParser getInstance(Context context) {
        if (instance == null) {
            instance = new EmoXmlParser(context);
        }
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        succesLoad = false;

        emoKeyboard = new EmoKeyboard();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (XML_NODE_NAME_EMOTICONS.equalsIgnoreCase(localName)) {
            emoGroupsArrayList.clear();
        } else if (XML_NODE_NAME_GROUP.equalsIgnoreCase(localName)) {
            // retrieve the current group attributes
            String emoGroupName = attributes.getValue(XML_NODE_GROUP_ATTR_NAME);
            // clear the list of emos
            emosArrayList.clear();
            // create the emoGroup object
            emoGroup = emoKeyboard.new EmoGroup();
            emoGroup.name = emoGroupName;
        } else if (XML_NODE_NAME_EMO.equalsIgnoreCase(localName)) {
            // retrieve the current emo attributes
            String hex1 = attributes.getValue(XML_NODE_EMO_ATTR_HEX1);
            String hex2 = attributes.getValue(XML_NODE_EMO_ATTR_HEX2);
            // Emo and EmoGroup are inner classes, so they are created through the keyboard being
            // built; a missing hex attribute leaves that field null.
            emo = emoKeyboard.new Emo();
            emo.hex1 = hex1;
            emo.hex2 = hex2;
            // add the emo to the list of emos
            emosArrayList.add(emo);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (XML_NODE_NAME_EMOTICONS.equalsIgnoreCase(localName)) {
            // convert the list of groups to static array
            emoKeyboard.emoGroups = new EmoKeyboard.EmoGroup[emoGroupsArrayList.size()];
            emoGroupsArrayList.toArray(emoKeyboard.emoGroups);

            // flag success load
            succesLoad = true;
        }
        else if (XML_NODE_NAME_GROUP.equalsIgnoreCase(localName)) {
            // convert the list of emos to static array
            emoGroup.emos = new EmoKeyboard.Emo[emosArrayList.size()];
            emosArrayList.toArray(emoGroup.emos);

            // add current group to the list of groups
            emoGroupsArrayList.add(emoGroup);
        }
        else if (XML_NODE_NAME_EMO.equalsIgnoreCase(localName)) {
        }
    }

    /**
     * Returns true only if the asset opened, the parse threw nothing and the emoticons end tag was
     * seen; I/O, SAX and parser setup failures all give false, and an opened stream is closed
     * either way.
     */
    public boolean parseSettings() {
        boolean result = false;
        AssetManager asset = context.getAssets();
        SAXParserFactory spf = SAXParserFactory.newInstance();

        try {
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = new ParserAdapter(sp.getParser());
            xr.setContentHandler(this);

            try (InputStream keyboardStream = asset.open(xmlFileName)) {
                InputSource keyboardSS = new InputSource(keyboardStream);
                xr.parse(keyboardSS);

                // return true if was succesfully reached the end of the xml's document
                result = succesLoad;
            } catch (IOException e) {
                // parsing failed, result stays false
            }
        } catch (SAXException e) {
            // parsing failed, result stays false
        } catch (ParserConfigurationException e) {
            // parser could not be created, result stays false
        }

        return result;
    }

    public EmoKeyboard getEmoKeyboard() {
        return emoKeyboard;
    }

    /**
     * The parseSettings result is ignored, so on failure this returns whatever the instance holds:
     * null before any parse, the previous keyboard if the asset could not be opened, or a keyboard
     * with null emoGroups if parsing stopped early.
     */
    public static EmoKeyboard getEmoKeyboardFromFile(Context context, String fileName) {
        EmoKeyboard result = null;
        EmoXmlParser myXmlHandler = EmoXmlParser.getInstance(context);
        myXmlHandler.xmlFileName = fileName;
        myXmlHandler.parseSettings();
        result = myXmlHandler.getEmoKeyboard();

        return result;
    }
}
