/*
 * Reads language entries from an XML asset into an ordered map from short code to name, using a
 * SAX handler. getLanguagesFromFile points the shared instance at a file, runs parseSettings and
 * returns the map. The languages start clears the map, each language start adds one entry, and the
 * languages end marks success.
 */
package com.lanveria.parsers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LanguagesXmlParser extends DefaultHandler {
    public static final String LOG_TAG = "LanguagesXmlParser";

    /**
     * One instance per process; later Context arguments to getInstance are ignored.
     */
    private static LanguagesXmlParser instance;

    // xml node / attribute names
    private static final String XML_NODE_NAME_LANGUAGES = "languages";
    private static final String XML_NODE_NAME_LANGUAGE = "language";
    private static final String XML_NODE_LANGUAGE_ATTR_NAME = "name";
    private static final String XML_NODE_LANGUAGE_ATTR_SHORT = "short";

    // additional variables
    private Context context;

    private boolean succesLoad = false;
    /**
     * Created once and refilled on every parse, so callers holding a returned map see it cleared
     * and refilled by the next parse.
     */
    private LinkedHashMap<String, String> languages;
    private String xmlFileName;

    public LanguagesXmlParser(Context context) {
        this.context = context;

        languages = new LinkedHashMap<String, String>();
    }

    public synchronized static LanguagesXmlParser getInstance(Context context) {
        if (instance == null) {
            instance = new LanguagesXmlParser(context);
        }
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Reset here and set only on the languages end tag, so a file without that root reports
        // false.
        succesLoad = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (XML_NODE_NAME_LANGUAGES.equalsIgnoreCase(localName)) {
            languages.clear();
        } else if (XML_NODE_NAME_LANGUAGE.equalsIgnoreCase(localName)) {
            String name = attributes.getValue(XML_NODE_LANGUAGE_ATTR_NAME);
            String shortVersion = attributes.getValue(XML_NODE_LANGUAGE_ATTR_SHORT);

            // Insertion order follows the document; a repeated short code keeps its first position
            // but takes the later name, and a missing attribute gives a null key or value.
            languages.put(shortVersion, name);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (XML_NODE_NAME_LANGUAGES.equalsIgnoreCase(localName)) {
            // flag success load
            succesLoad = true;
        }
    }

    /**
     * True only if the asset opened, the parse threw nothing and the languages end tag was seen;
     * I/O, SAX and setup failures return false.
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

    public LinkedHashMap<String, String> getLanguages() {
        return languages;
    }

    /**
     * Ignores the parse result and returns the shared map, which after a failure may hold an
     * earlier file's entries or a partial set.
     */
    public static LinkedHashMap<String, String> getLanguagesFromFile(Context context, String fileName) {
        LinkedHashMap<String, String> result = null;
        LanguagesXmlParser myXmlHandler = LanguagesXmlParser.getInstance(context);
        myXmlHandler.xmlFileName = fileName;
        myXmlHandler.parseSettings();
        result = myXmlHandler.getLanguages();

        return result;
    }
}
