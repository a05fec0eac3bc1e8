/*
 * Reads font names from an XML asset with a SAX handler. getFontNamesFromFile sets the file name
 * on the shared instance, runs parseSettings and returns the array left in fontNames. The fonts
 * start empties the name list, each font start appends its name attribute, each font end rebuilds
 * the array from the list, and the fonts end marks success.
 */
package com.lanveria.parsers;

import android.content.Context;
import android.content.res.AssetManager;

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

public class FontsXmlParser extends DefaultHandler {
    public static final String LOG_TAG = "FontsXmlParser";

    /**
     * Single shared instance; only the first Context passed to getInstance is kept.
     */
    private static FontsXmlParser instance;

    // xml node / attribute names
    private static final String XML_NODE_NAME_FONTS = "fonts";
    private static final String XML_NODE_NAME_FONT = "font";
    private static final String XML_NODE_FONT_ATTR_NAME = "name";

    // additional variables
    private Context context;

    private boolean succesLoad = false;
    String[] fontNames;
    private String xmlFileName;
    /**
     * Reused across parses and cleared only when a fonts element starts.
     */
    private ArrayList<String> fontNamesXmlArrayList = new ArrayList<String>();

    public FontsXmlParser(Context context) {
        this.context = context;
    }

    public synchronized static FontsXmlParser getInstance(Context context) {
        if (instance == null) {
            instance = new FontsXmlParser(context);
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
        if (XML_NODE_NAME_FONTS.equalsIgnoreCase(localName)) {
            fontNamesXmlArrayList.clear();
        } else if (XML_NODE_NAME_FONT.equalsIgnoreCase(localName)) {
            String fontName = attributes.getValue(XML_NODE_FONT_ATTR_NAME);
            // A font without a name attribute adds null.
            fontNamesXmlArrayList.add(fontName);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (XML_NODE_NAME_FONTS.equalsIgnoreCase(localName)) {
            // flag success load
            succesLoad = true;
        } else if (XML_NODE_NAME_FONT.equalsIgnoreCase(localName)) {
            // Rebuilt after every font, so the last rebuild holds all names: three fonts give
            // arrays of one, two and then three entries. With no font elements it is never rebuilt
            // and keeps an earlier parse's array, or null.
            fontNames = new String[fontNamesXmlArrayList.size()];
            fontNamesXmlArrayList.toArray(fontNames);
        }
    }

    /**
     * Gives true only when the asset opened, parsing threw nothing and the fonts end tag was
     * reached; I/O, SAX and parser setup errors give false.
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

    /**
     * Hands out the fontNames field itself, not a copy.
     */
    public String[] getLanguages() {
        return fontNames;
    }

    /**
     * The parseSettings result is discarded; after a failure this returns whatever fontNames held,
     * such as an earlier file's names or null.
     */
    public static String[] getFontNamesFromFile(Context context, String fileName) {
        String[] result = null;
        FontsXmlParser myXmlHandler = FontsXmlParser.getInstance(context);
        myXmlHandler.xmlFileName = fileName;
        myXmlHandler.parseSettings();
        result = myXmlHandler.getLanguages();

        return result;
    }
}
