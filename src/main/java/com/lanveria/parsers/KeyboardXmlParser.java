package com.lanveria.parsers;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanveria.Keyboard;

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

/**
 * SAX handler building a Keyboard of rows of keys; a key element nested inside another key becomes
 * one of that key's additional keys.
 */
public class KeyboardXmlParser extends DefaultHandler {
    public static final String LOG_TAG = "KeyboardXmlParser";

    private static KeyboardXmlParser instance;

    // xml node / attribute names
    private static final String XML_NODE_NAME_LAYOUT = "layout";
    private static final String XML_NODE_NAME_ROW = "row";
    private static final String XML_NODE_NAME_KEY = "key";
    private static final String XML_NODE_NAME_LOWER_CASE = "lowercase";
    private static final String XML_NODE_NAME_UPPER_CASE = "uppercase";

    private static final String XML_NODE_KEY_ATTR_TYPE = "type";
    private static final String XML_NODE_KEY_ATTR_SIZE = "size";
    private static final String XML_NODE_LOWER_CASE_ATTR_VALUE = "value";
    private static final String XML_NODE_UPPER_CASE_ATTR_VALUE = "value";

    // additional variables
    private Context context;

    private Keyboard keyboard;
    private Keyboard.Row row;
    private Keyboard.Key key;
    private Keyboard.Key additionalKey;
    private String xmlFileName;
    private boolean succesLoad = false;
    private boolean isAdditionalKey = false;

    private ArrayList<Keyboard.Row> rowsXmlArrayList = new ArrayList<>();
    private ArrayList<Keyboard.Key> keysXmlArrayList = new ArrayList<>();
    private ArrayList<Keyboard.Key> additionalKeysXmlArrayList = new ArrayList<>();

    public KeyboardXmlParser(Context context) {
        this.context = context;
    }

    /**
     * One shared instance; the context from the first call is the one kept.
     */
    public synchronized static KeyboardXmlParser getInstance(Context context) {
        if (instance == null) {
            instance = new KeyboardXmlParser(context);
        }
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // A fresh Keyboard per document, and the row list is cleared here rather than at the
        // layout tag.
        keyboard = new Keyboard();
        rowsXmlArrayList.clear();
        // A parse that failed inside a key leaves it open; the new document starts with none.
        key = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Matched on qName here; endElement matches the layout tag on localName instead.
        if (XML_NODE_NAME_LAYOUT.equalsIgnoreCase(qName)) {
        } else if (XML_NODE_NAME_ROW.equalsIgnoreCase(qName)) {
            // clear the list of keys for 1 row
            keysXmlArrayList.clear();
        } else if (XML_NODE_NAME_KEY.equalsIgnoreCase(qName)) {
            // retrieve the current key attributes
            String keyType = attributes.getValue(XML_NODE_KEY_ATTR_TYPE);
            String keySizeString = attributes.getValue(XML_NODE_KEY_ATTR_SIZE);
            // Size is required: a missing attribute or non-numeric value throws, and it is not
            // caught by parseSettings.
            float keySize = Float.parseFloat(keySizeString);

            // check if a key object is already initialized
            if (key == null) {
                // initialize the current key
                isAdditionalKey = false;
                key = keyboard.new Key();
                key.type = keyType;
                key.size = keySize;
                // initialize the list of additional keys
                additionalKeysXmlArrayList.clear();
            } else {
                // initialize the current additionalKey
                isAdditionalKey = true;
                additionalKey = keyboard.new Key();
                additionalKey.type = keyType;
                additionalKey.size = keySize;
            }
        } else if (XML_NODE_NAME_LOWER_CASE.equalsIgnoreCase(qName)) {
            // retrieve lowerCase value of the key
            String lowerCase = attributes.getValue(XML_NODE_LOWER_CASE_ATTR_VALUE);
            // check if this is a key or additional key
            if (isAdditionalKey) {
                // lowercase/uppercase apply to whichever key is currently open, the additional one
                // taking precedence.
                additionalKey.lowerCase = lowerCase;
            } else {
                key.lowerCase = lowerCase;
            }
        } else if (XML_NODE_NAME_UPPER_CASE.equalsIgnoreCase(qName)) {
            // retrieve upperCase value of the key
            String upperCase = attributes.getValue(XML_NODE_UPPER_CASE_ATTR_VALUE);
            // check if this is a key or additional key
            if (isAdditionalKey) {
                additionalKey.upperCase = upperCase;
            } else {
                key.upperCase = upperCase;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (XML_NODE_NAME_LAYOUT.equalsIgnoreCase(localName)) {
        } else if (XML_NODE_NAME_ROW.equalsIgnoreCase(qName)) {
            // create the current row
            row = keyboard.new Row();
            // convert the keys ArrayList to array
            row.keys = new Keyboard.Key[keysXmlArrayList.size()];
            keysXmlArrayList.toArray(row.keys);
            // add row to the rows ArrayList
            rowsXmlArrayList.add(row);
        } else if (XML_NODE_NAME_KEY.equalsIgnoreCase(qName)) {
            // check if this was the end of an additional key node or regular key node
            if (isAdditionalKey) {
                // add this additional key to the other additional keys
                additionalKeysXmlArrayList.add(additionalKey);
                // back to the regular key
                isAdditionalKey = false;
            } else {
                // convert the keys ArrayList to array
                key.keys = new Keyboard.Key[additionalKeysXmlArrayList.size()];
                additionalKeysXmlArrayList.toArray(key.keys);

                // current key should be added to keys of current row
                keysXmlArrayList.add(key);
                // clear current key
                key = null;
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Rows are published and success flagged at document end, so any fully parsed file counts
        // as loaded.
        keyboard.rows = new Keyboard.Row[rowsXmlArrayList.size()];
        rowsXmlArrayList.toArray(keyboard.rows);
        succesLoad = true;
    }

    /**
     * Text content is ignored; all key data comes from attributes.
     */
    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
    }

    /**
     * Returns true once endDocument ran; I/O and parse errors are swallowed and give false.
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

    public Keyboard getKeyboard() {
        return keyboard;
    }

    /**
     * The load result is ignored, so on failure this can return a partly built keyboard.
     */
    public static Keyboard getKeyboardFromFile(Context context, String fileName) {
        Keyboard result = null;
        KeyboardXmlParser myXmlHandler = KeyboardXmlParser.getInstance(context);
        myXmlHandler.xmlFileName = fileName;
        myXmlHandler.parseSettings();
        result = myXmlHandler.getKeyboard();

        return result;
    }
}
