/*
 * Shared names and settings: fixed key strings, three values read once from the "interface"
 * resource bundle when the class initializes, and mutable static fields assigned at run time.
 */
package com.dorlarex.constant;

import java.util.Locale;
import java.util.ResourceBundle;

public class Constant {
	public static final String REQUEXT_DATE = "XMLDATE";

	public static final String RESPONSEHEAD = "ResponseHead";

	public static final String REQUESTHEAD = "requesthead";

	public static final String VALIDATE_ERROR = "validateError";
	// 通讯标识 SENDER
	public static final String SENDER = ResourceBundle.getBundle("interface",
			Locale.getDefault()).getString("user");
	// 交易标识 用户名 user
	public static final String USER = ResourceBundle.getBundle("interface",
			Locale.getDefault()).getString("user");

	/**
	 * A missing bundle or key throws here, so Constant itself fails to load.
	 */
	public static final String ISVALIDATE = ResourceBundle.getBundle(
			"interface", Locale.getDefault()).getString("validate");
	/**
	 * These are not final: any code may reassign them, and every thread sees the same value.
	 */
	public static String FILE_PATH = "";

	public static boolean XML = true;

	public static int SERVERPORT = 0;

	public static String REMOTEHOST = null;

	public static String LOGREQUESTURL = "";

}
