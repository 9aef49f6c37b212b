/*
 * Mutable tree node that is either an element, with a name, attributes, children and gathered
 * text, or a text node holding only text. Attribute keys are lowercased on the way in through
 * setAttribute and setAttributes, and getAttribute lowercases its argument, which makes attribute
 * lookup case-insensitive. Parent links come only from the constructor or setParent, because
 * addChild does not set them. toString serialises the node as markup, optionally with its text and
 * its descendants.
 */
package utils.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class XMLNode {

    public static final int ELEMENT = 0;
    public static final int TEXT = 1;
    /**
     * Set to TEXT, this makes toString return the raw text with no tag.
     */
    public int type = ELEMENT;
    public XMLNode parent;
    public String name = "";
    /**
     * The fields are public, so a direct put here skips the lowercasing that the setters apply.
     */
    public HashMap attributes = new HashMap();
    public ArrayList children = new ArrayList();
    public StringBuffer text = new StringBuffer();

    /**
     * Rebuilds the map with lowercased keys. When keys differ only by case, such as "ID" and "id",
     * one survives, and which one depends on HashMap iteration order. An empty map is kept as the
     * same object.
     */
    private void attribtuesToLowerCase() {
        if (attributes.isEmpty() == false) {
            HashMap nattributes = new HashMap();
            Set set = attributes.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                nattributes.put(s.toLowerCase(), attributes.get(s));
            }
            attributes = nattributes;
        }
    }

    public XMLNode(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /**
     * The new node is not added to the parent's children; the caller must call addChild as well.
     */
    public XMLNode(XMLNode parent, String name, int type) {
        this.parent = parent;
        this.name = name;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public XMLNode getParent() {
        return parent;
    }

    public void appendText(String o) {
        text.append(o);
    }

    /**
     * A clear followed by an append, so null becomes the text "null", as StringBuffer does.
     */
    public void setText(String s) {
        text.setLength(0);
        text.append(s);
    }

    public String getText() {
        return text.toString();
    }

    public void setParent(XMLNode node) {
        parent = node;
    }

    public String getName() {
        return name;
    }

    public void setName(String newname) {
        name = newname;
    }

    public void clearAttributes() {
        attributes.clear();
    }

    public HashMap getAttributes() {
        return attributes;
    }

    public ArrayList getAttributeNames() {
        return new ArrayList(attributes.keySet());
    }

    /**
     * A null name throws NullPointerException from toLowerCase.
     */
    public String getAttribute(String name) {
        return (String) attributes.get(name.toLowerCase());
    }

    public void setAttribute(String name, String value) {
        attributes.put(name.toLowerCase(), value);
    }

    /**
     * A null map is ignored and the old attributes are kept. An empty map is adopted as the same
     * object, while a non-empty one is replaced by a new lowercased copy.
     */
    public void setAttributes(HashMap attrs) {
        if (attrs != null) {
            attributes = attrs;
            attribtuesToLowerCase();
        }
    }


    /**
     * The child's parent field is not updated here.
     */
    public void addChild(XMLNode node) {
        children.add(node);
    }

    public void clearChildren() {
        children.clear();
    }

    /**
     * Returns the live list, so changes made through it alter this node.
     */
    public ArrayList getChildren() {
        return children;
    }

    /**
     * Checks direct children only and matches names ignoring case.
     */
    public ArrayList getImmediateChildren(String name) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            XMLNode child = (XMLNode) children.get(i);
            if (child.getName().equalsIgnoreCase(name)) {
                list.add(child);
            }
        }

        return list;
    }

    /**
     * Depth-first preorder, so each matching child comes before its matching descendants. Text
     * nodes are named "text", so a search for that name also returns them.
     */
    public ArrayList getChildren(String name) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            XMLNode child = (XMLNode) children.get(i);
            if (child.getName().equalsIgnoreCase(name)) {
                list.add(child);
            }

            ArrayList tmp = child.getChildren(name);
            list.addAll(tmp);
        }

        return list;
    }

    public String toString(boolean recursive, boolean include_text) {
        if (type == TEXT) {
            return text.toString();
        }

        StringBuffer val = new StringBuffer();
        val.append("<");
        val.append(this.name);

        if (attributes.isEmpty() == false) {
            ArrayList attrs = getAttributeNames();
            for (int i = 0; i < attrs.size(); i++) {
                String name = (String) attrs.get(i);
                String value = (String) attributes.get(name);
                val.append(" ");
                val.append(name);
                val.append("=\"");
                val.append(value);
                val.append("\"");
            }
        }

        // A self-closing tag is written when there are no children and the text is empty or
        // excluded. For a node "a" with href="x" and text "hi", toString(false,true) gives <a
        // href="x">hi</a> and toString(false,false) gives <a href="x"/>.
        if (children.size() == 0 && (text.length() == 0 || include_text == false)) {
            val.append("/>");
        } else {
            val.append(">");
            if (include_text) {
                val.append(text);
            }

            // When recursive is false, children are left out, but their presence still yields a
            // separate closing tag, as in <a></a>.
            if (recursive) {
                for (int i = 0; i < children.size(); i++) {
                    XMLNode tmp = (XMLNode) children.get(i);
                    val.append(tmp.toString(recursive, include_text));
                }
            }

            val.append("</");
            val.append(this.name);
            val.append(">");
        }

        return val.toString();
    }

    /**
     * Gives only this node's tag and attributes, with no text and no children.
     */
    public String toString() {
        return toString(false, false);
    }
}
