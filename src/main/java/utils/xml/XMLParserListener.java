/*
 * Callbacks that a parser invokes for document bounds, element starts with their attributes,
 * element ends and text.
 */
package utils.xml;

import java.util.HashMap;

public interface XMLParserListener {

    public void startElement(String tag, HashMap h) throws Exception;

    public void endElement(String tag) throws Exception;

    public void startDocument() throws Exception;

    public void endDocument() throws Exception;

    public void text(String str) throws Exception;

}
