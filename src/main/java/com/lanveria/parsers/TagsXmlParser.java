/*
 * Reads name/value pairs from the tag elements of an XML asset into a map, using a SAX handler.
 * getTagsFromFile sets the file on the shared instance, runs parseSettings and returns the map.
 * The tags start clears the map, each tag start stores its name and value attributes, and the tags
 * end marks success.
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

public class TagsXmlParser extends DefaultHandler {
    public static final String LOG_TAG = "TagsXmlParser";

    /**
     * A single shared instance; only the first Context given to getInstance is kept.
     */
    private static TagsXmlParser instance;

    // xml node / attribute names
    private static final String XML_NODE_NAME_TAGS = "tags";
    private static final String XML_NODE_NAME_TAG = "tag";
    private static final String XML_NODE_TAG_ATTR_NAME = "name";
    private static final String XML_NODE_TAG_ATTR_VALUE = "value";

    // additional variables
    private Context context;

    private boolean succesLoad = false;
    private HashMap<String, String> tags;
    private String xmlFileName;

    public TagsXmlParser(Context context) {
        this.context = context;

        // Created once and refilled on each parse, so a map handed to a caller is cleared by the
        // next parse.
        tags = new HashMap<String, String>();
    }

    public synchronized static TagsXmlParser getInstance(Context context) {
        if (instance == null) {
            instance = new TagsXmlParser(context);
        }
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Cleared here and set only at the tags end tag, so a file with another root reports
        // false.
        succesLoad = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (XML_NODE_NAME_TAGS.equalsIgnoreCase(localName)) {
            tags.clear();
        } else if (XML_NODE_NAME_TAG.equalsIgnoreCase(localName)) {
            String name = attributes.getValue(XML_NODE_TAG_ATTR_NAME);
            String value = attributes.getValue(XML_NODE_TAG_ATTR_VALUE);

            // A repeated name keeps the later value; a missing attribute stores a null key or
            // value, which HashMap accepts. Order of entries is not kept.
            tags.put(name, value);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (XML_NODE_NAME_TAGS.equalsIgnoreCase(localName)) {
            // flag success load
            succesLoad = true;
        }
    }

    /**
     * True only if the asset opened, the parse threw nothing and the tags end tag was seen; I/O,
     * SAX and setup failures give false.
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

    public HashMap<String, String> getTags() {
        return tags;
    }

    /**
     * The parse result is dropped and the shared map is returned as is, possibly empty, partial or
     * from an earlier file after a failure.
     */
    public static HashMap<String, String> getTagsFromFile(Context context, String fileName) {
        HashMap<String, String> result = null;
        TagsXmlParser myXmlHandler = TagsXmlParser.getInstance(context);
        myXmlHandler.xmlFileName = fileName;
        myXmlHandler.parseSettings();
        result = myXmlHandler.getTags();

        return result;
    }
}
