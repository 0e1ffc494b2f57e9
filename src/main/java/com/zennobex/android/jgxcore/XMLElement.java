/*
 * A small XML tree: each element keeps its name, its attributes in document order and its child
 * elements; text is left out.
 */
package com.zennobex.android.jgxcore;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

public class XMLElement {

	private String mName;
	private LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
	private Vector<XMLElement> mChildren = new Vector<XMLElement>();

	/** Reads the element the parser stands on, up to its end tag. */
	private XMLElement(XmlPullParser parser) throws Exception {
		mName = parser.getName();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				mChildren.add(new XMLElement(parser));
			}
		}
	}

	public static XMLElement parseStream(InputStream in, String encoding) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, encoding);
		parser.nextTag();
		return new XMLElement(parser);
	}

	/** The first element of that name in this tree, depth first, or null. */
	public XMLElement findNode(String name) {
		if (mName.equals(name)) {
			return this;
		}
		for (XMLElement child : mChildren) {
			XMLElement node = child.findNode(name);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	public String getName() {
		return mName;
	}

	public Enumeration<String> enumerateAttributeNames() {
		return Collections.enumeration(mAttributes.keySet());
	}

	public String getStringAttribute(String name) {
		return mAttributes.get(name);
	}

	public Enumeration<XMLElement> enumerateChildren() {
		return mChildren.elements();
	}
}
