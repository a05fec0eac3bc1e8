/*
 * Reads settings from an XML asset into a map from element name to its text, using a SAX handler.
 * Every start tag empties the text buffer, characters appends to it, and every end tag other than
 * settings stores the buffer under the element's local name. The settings start clears the map and
 * its end marks success. getSettingsFromFile sets the file on the shared instance, parses and
 * returns that map.
 */
package com.lanveria.parsers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsXmlParser extends DefaultHandler {
    public static final String LOG_TAG = "SettingsXmlParser";

    private static SettingsXmlParser instance;

    // settings.xml node / attribute variables
    private static final String XML_NODE_NAME_SETTINGS = "settings";

    // additional variables
    private Context context;

    /**
     * Collects text since the most recent start tag; it is not reset at end tags.
     */
    private StringBuffer buffer;
    private boolean succesLoad = false;
    private HashMap<String, String> settings;
    private String xmlFileName;

    public SettingsXmlParser(Context context) {
        this.context = context;

        buffer = new StringBuffer();
        // The map and buffer are created once and reused by every parse, so a map already returned
        // is cleared by the next parse.
        settings = new HashMap<String, String>();
    }

    public synchronized static SettingsXmlParser getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsXmlParser(context);
        }
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        succesLoad = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        buffer.setLength(0);

        if (XML_NODE_NAME_SETTINGS.equalsIgnoreCase(localName)) {
            // clear current settings
            settings.clear();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (XML_NODE_NAME_SETTINGS.equalsIgnoreCase(localName)) {
            // flag success load
            succesLoad = true;
        } else {
            // Text is stored untrimmed and a repeated name overwrites the earlier value. Because
            // the buffer is reset only at start tags, for an element a holding only an element b
            // with text x, both b and a are stored as x.
            settings.put(localName, buffer.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        buffer.append(ch, start, length);
    }

    /**
     * True only if the asset opened, nothing threw and the settings end tag was reached; I/O, SAX
     * and setup failures give false.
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

    public HashMap<String, String> getSettings() {
        return settings;
    }

    /**
     * Returns the shared map whatever parseSettings reported, so a failed parse may leave earlier
     * or partial values in it.
     */
    public static HashMap<String, String> getSettingsFromFile(Context context, String fileName) {
        HashMap<String, String> result = null;
        SettingsXmlParser myXmlHandler = SettingsXmlParser.getInstance(context);
        myXmlHandler.xmlFileName = fileName;
        myXmlHandler.parseSettings();
        result = myXmlHandler.getSettings();

        return result;
    }
}
