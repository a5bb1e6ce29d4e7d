/*
 * Static helpers for request headers. XStream turns a requesthead XML element into a RequestHead,
 * and dom4j wraps an element in a requesthead root or strips that element from a packet. It also
 * makes UUIDs, formats timestamps and clears the thread-local request state. xmlToHead reports
 * failures through the thread-local error message and a null return, never by throwing.
 */
package com.dorlarex.header.tools;

import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.modle.DateHead;
import com.dorlarex.header.modle.RequestHead;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.safehaus.uuid.UUIDGenerator;
import org.xml.sax.SAXException;

public class HeaderTool {
	/**
	 * One shared XStream set up in the static block below. Its permissions deny every type, then
	 * allow null, primitives and the four listed classes. The alias maps the root element name
	 * requesthead to RequestHead.
	 */
	private static final XStream xStream = new XStream();
	static {
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.allowTypes(new Class[]{RequestHead.class, DateHead.class, String.class, Date.class});
		xStream.alias("requesthead", RequestHead.class);
	}
	
	public HeaderTool() {
		super();
	}

	public static String getUuid(){
		return UUIDGenerator.getInstance().generateRandomBasedUUID().toString();
	}
	
	public static String formatDate(Date date){
		// A new SimpleDateFormat is built on every call because that class is not thread-safe and
		// must not be shared across threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return sdf.format(date);
	}
	
	public static Date formatStrDate(String date) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// DateFormat.parse(String) stops once the pattern is filled and ignores any text after the
		// milliseconds, such as a trailing zone name. Input that is too short throws
		// ParseException.
		return sdf.parse(date);
	}

	public static Date getDate(){
		return new Date();
	}
	
	public static String getDateFormat(){
		return formatDate(new Date());
	}
	
	public static RequestHead xmlToHead(String xml){
		try{
			// A null input returns null without setting any message, unlike an unreadable one.
			if(xml==null){
				return null;
			}
			// Fails on a root element other than requesthead or on a type that is not allowed. The
			// catch below then records a message and returns null.
			RequestHead rh = (RequestHead)xStream.fromXML(xml);
			if(rh==null){
				ThreadLocalConstant.setErrorMessage("报文头为空");
			}
			return rh;
		}catch(Exception e){
			ThreadLocalConstant.setErrorMessage("接口报文头与规范不符");
			return null;
		}
		
	}
	
	/**
	 * Places the given element under a new requesthead root and returns the document as text. A
	 * null element returns null.
	 */
	public static String getXml(Element myRoot) throws DocumentException{
		if(myRoot!=null){
			Document document = DocumentHelper.createDocument();//创建XML文档对象
			Element root = DocumentHelper.createElement("requesthead");
			document.setRootElement(root);
			root.appendContent(myRoot);
			return document.asXML();
		}
		return null;
	}
	
	public static String getBodyXml(String inXml){
		Document document = null;  
		try{
			 // external entities and DTDs are not loaded
			 SAXReader reader = new SAXReader();
			 reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 document = reader.read(new StringReader(inXml));
			 Element root = document.getRootElement();
			 // Only a requesthead that is a direct child of the root is removed, and the rest is
			 // returned as the body. A parse failure prints the stack trace and returns null.
			 Element rh = root.element("requesthead");
			 if(rh!=null){
				 rh.detach();
			 }
			 return document.asXML();
		}catch(DocumentException e){
			e.printStackTrace();
			return null;
		}catch(SAXException e){
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Sets the error message, request header, client IP and request URL slots to null. Pooled
	 * threads would otherwise carry them into the next request.
	 */
	public static void clean(){
		ThreadLocalConstant.setErrorMessage(null);
		ThreadLocalConstant.setRequestHeader(null);
		ThreadLocalConstant.setClientip(null);
		ThreadLocalConstant.setRequrl(null);
	}
}
