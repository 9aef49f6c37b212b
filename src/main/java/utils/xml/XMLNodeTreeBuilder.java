/*
 * Builds an XMLNode tree from parser callbacks, keeping a cursor on the open element.
 * startDocument resets the state, the first element becomes the root, each later element is added
 * under the cursor and becomes the new cursor, and endElement moves the cursor back to the parent.
 */
package utils.xml;

import java.util.HashMap;

public class XMLNodeTreeBuilder implements XMLParserListener {

    private XMLNode document = null;
    private XMLNode currentnode = null;
    boolean lowercase;
    boolean textnodes = true;


    public XMLNodeTreeBuilder(boolean generate_text_nodes) {
        textnodes = generate_text_nodes;
    }

    public XMLNode getRootNode() {
        return document;
    }

    public void startElement(String tag, HashMap h) throws Exception {
        XMLNode tmp = new XMLNode(currentnode, tag, XMLNode.ELEMENT);
        tmp.setAttributes(h);


        if (document == null) {
            document = tmp;
            currentnode = tmp;
        } else {
            currentnode.addChild(tmp);
            currentnode = tmp;
        }

    }

    public void endElement(String tag) throws Exception {
        // The tag name is ignored. At the root the cursor stays put, so a second top-level element
        // becomes a child of the root.
        if (currentnode.parent != null) {
            currentnode = currentnode.parent;
        }
    }

    public void startDocument() throws Exception {
        document = null;
        currentnode = null;
    }

    public void endDocument() throws Exception {

    }

    /**
     * Text that arrives before the root is dropped. The element gets the trimmed text, while the
     * optional TEXT child keeps it untrimmed.
     */
    public void text(String str) throws Exception {
        if (currentnode != null) {
            currentnode.appendText(str.trim());
            if (textnodes) {
                XMLNode tmp = new XMLNode(currentnode, "text", XMLNode.TEXT);
                tmp.appendText(str);
                currentnode.addChild(tmp);
            }
        }
    }
}
