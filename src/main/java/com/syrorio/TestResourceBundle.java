/*
 * Resource bundle that answers each lookup with the key itself; getKeys returns null.
 */
package com.syrorio;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class TestResourceBundle extends ResourceBundle 
{
    protected Object handleGetObject(String s) 
    {
        return s;
    }
    public Enumeration getKeys()
    {
        return null;
    }
}
