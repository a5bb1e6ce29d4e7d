/*
 * Reads the header of an XML packet with a streaming XmlPull parser and fills a RequestHead from
 * the text of elements named after its fields. The constructor builds the parser and binds the
 * input string, and processDocument must be called after it to walk the events. The walk keeps a
 * stack of open element names and stops as soon as requesthead closes, so the body is never read.
 * main runs this on the built-in sample packet.
 */
package com.dorlarex.header.tools;

import com.dorlarex.header.modle.RequestHead;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlResolveXpp {
	
	/**
	 * A header followed by a body, used only by main.
	 */
	private static final String SAMPLE_XML = "<?xml version='1.0' encoding='GBK'?><PACKET type='REQUEST' version='1.0'><requesthead><uuid>18861863-b1ce-477e-b8e9-2073208562a4</uuid><user>0104</user><flowintime>2014-03-20 10:59:45.105 CST</flowintime><request_type>06010003</request_type><password>PASSWORD_PLACEHOLDER</password><server_version>00000001</server_version><sender>0420</sender></requesthead><paystateoutdatas><paystateoutdatavo><documentno>PDAA201432040000000542 </documentno><amount>1000.00</amount><paystate>2</paystate><payeename>其他</payeename><accountno>123123</accountno><bankname>中国银行股份有限公司库尔勒市塔指东路支行</bankname><payconfirmtime class='sql-timestamp'>2014-03-20 11:05:40.0</payconfirmtime><logmessage>rrrr</logmessage><currency>CNY</currency><payeeinfoid>CC20141000000007863 </payeeinfoid><refundtime class='sql-timestamp'>2014-03-20 11:05:40.0</refundtime><sffid>3200000000008784</sffid></paystateoutdatavo></paystateoutdatas></PACKET>";

	/**
	 * getTextCharacters writes the start offset into slot 0 and the length into slot 1.
	 */
	int holderForStartAndLength[] = new int[2];
	/**
	 * The factory and the parser are static, so each new instance replaces the parser for every
	 * instance. Once a second instance is built, the first reads the second's input.
	 */
	private static XmlPullParserFactory factory;
	private static XmlPullParser xpp;
	private Stack elementStack;
	public XmlResolveXpp(String xml ){
		try {
			 factory = XmlPullParserFactory.newInstance();  
			 factory.setNamespaceAware(true);  
			 xpp = factory.newPullParser();
			 xpp.setInput(new StringReader(xml));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	
	
	public RequestHead processDocument() throws XmlPullParserException, IOException, ParseException{
	
		// Starts with a new UUID, the current time and the default user and sender. Any field
		// missing from the XML keeps these values.
		RequestHead reqHead = new RequestHead();	
		
		elementStack = new Stack();
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				// A name is pushed on each start tag and popped on each end tag, so peek always
				// gives the innermost open element when text arrives.
				elementStack.push(xpp.getName());
			} else if (eventType == XmlPullParser.END_TAG) {
				String eleName = (String)elementStack.pop();
				// Ends the walk at the close of requesthead. Without a requesthead element the
				// loop runs to the end of the document.
				if(eleName.equals("requesthead")){
					break;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				// Matching uses the element name alone, not its parent. Whitespace between tags
				// has an enclosing element such as requesthead, which matches no branch and is
				// skipped.
				if(elementStack.peek().equals("uuid")){
					reqHead.setUuid(processText());
				}else if(elementStack.peek().equals("user")){
					reqHead.setUser(processText());
				}else if(elementStack.peek().equals("password")){
					reqHead.setPassword(processText());
				}else if(elementStack.peek().equals("server_version")){
					reqHead.setServer_version(processText());
				}else if(elementStack.peek().equals("request_type")){
					reqHead.setRequest_type(processText());
				}else if(elementStack.peek().equals("sender")){
					reqHead.setSender(processText());
				}else if(elementStack.peek().equals("flowintime")){
					// A ParseException here leaves processDocument with no partial result.
					// Trailing text after the milliseconds, such as a zone name, is ignored by the
					// parse.
					reqHead.setFlowintime(HeaderTool.formatStrDate(processText()));
				}
				
			}
			eventType = xpp.next();
		}
		return reqHead;
	}
	
	private String processText() throws XmlPullParserException{
		StringBuffer sb = new StringBuffer();
		// The returned array can be a larger parser buffer, so only the part from start up to
		// start plus length belongs to this text event.
		char ch[] = xpp.getTextCharacters(holderForStartAndLength);
		int start = holderForStartAndLength[0];
		int length = holderForStartAndLength[1];
		for (int i = start; i < start + length; i++) {
			sb.append(ch[i]);
		}
		return sb.toString();
	}

	public static void main(String[] args) throws XmlPullParserException, IOException {
		try {
			RequestHead rq = new XmlResolveXpp(SAMPLE_XML).processDocument();

			System.out.println(rq);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
