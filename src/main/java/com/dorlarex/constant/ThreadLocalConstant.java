/*
 * Keeps per-thread request data (request URL, client IP, an error message and the parsed
 * RequestHead) in static ThreadLocal holders, so later code on the same thread can read what an
 * earlier step stored without passing it along.
 */
package com.dorlarex.constant;

import com.dorlarex.header.modle.RequestHead;

/**
 * ThreadLocal变量存放类
 */
public class ThreadLocalConstant {

	/**
	 * Each getter casts on read and returns null on a thread that never set the value.
	 */
	private static ThreadLocal requrl = new ThreadLocal();
	private static ThreadLocal clientip = new ThreadLocal();
	private static ThreadLocal errorMessage = new ThreadLocal();
	private static ThreadLocal reqInHeader = new ThreadLocal();

	public static String getRequrl() {
		return (String) requrl.get();
	}

	public static void setRequrl(String requrl) {
		ThreadLocalConstant.requrl.set(requrl);
	}

	public static String getClientip() {
		return (String) clientip.get();
	}

	public static void setClientip(String clientip) {
		ThreadLocalConstant.clientip.set(clientip);
	}

	public static void setErrorMessage(String msg) {
		errorMessage.set(msg);
	}

	public static String getErrorMessage() {
		return (String) errorMessage.get();
	}

	public static void setRequestHeader(RequestHead head) {
		reqInHeader.set(head);
	}

	public static RequestHead getRequestHeader() {
		return (RequestHead) reqInHeader.get();
	}

}
