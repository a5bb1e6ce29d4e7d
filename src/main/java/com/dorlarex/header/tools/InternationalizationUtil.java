/*
 * Looks up message text from the "Log" resource bundle, which is loaded once, on the first getText
 * call, with a fixed zh-CN locale.
 */
package com.dorlarex.header.tools;

import java.util.Locale;
import java.util.ResourceBundle;

public class InternationalizationUtil
{
	private static Locale local;
    private static ResourceBundle rb;

    public static String getText(String textName)
    {
    	if(rb==null){
    		init();
    	}
        return rb.getString(textName);
    }
    private static void init(){
    	local = new Locale("zh", "CN");
        rb = ResourceBundle.getBundle("Log", local);
    }

}
