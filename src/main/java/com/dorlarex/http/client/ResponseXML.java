/*
 * Builds the XML header of a response from a ResponseHead, using a shared XStream aliased to
 * responsehead, either bare or wrapped in a named root element. The instance builder first
 * requires uuid, server version, request type and sender. If any are missing it throws
 * NullPointerException with all the missing-field messages joined. Doubled underscores that
 * XStream writes in tag names are folded back to single ones. In the wrapping methods, dom4j parse
 * errors are printed and give null or a partial document instead of an exception.
 */
package com.dorlarex.http.client;

import com.dorlarex.header.modle.ResponseHead;
import com.thoughtworks.xstream.XStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ResponseXML {
	
	//生成响应报文头XML使用的XStream
	private final static XStream xStream = new XStream();
	static {
		xStream.alias("responsehead", ResponseHead.class);
	}
	

	/**createResponseXML
	 * 创建简介：根据输入的ResponseHead对象，转换成符合业务响应交易的XML字符串格式。此方法是用
	 * 于将ResponseHead对象转换成业务响应交易的响应报文中XML报文报文头传输结构。
	 * @param ResponseHead
	 * @return String{报文头XML}
	 */
	public String createResponseXML(ResponseHead responseHead){
		StringBuffer err = new StringBuffer();
		if(responseHead != null){
			// The checks accumulate, so a head lacking both uuid and sender yields
			// "Uuid不能为空,Sender不能为空" in one exception.
			if(isNull(responseHead.getUuid())){ err.append("Uuid不能为空,");}
			if(isNull(responseHead.getServer_version())){ err.append("ServerVersion不能为空,");}
			if(isNull(responseHead.getRequest_type())){ err.append("RequestType不能为空,");}
			if(isNull(responseHead.getSender())){ err.append("Sender不能为空");}
			if(isNull(err.toString())){
				return responseToElement(responseHead);
			}
			else{
				//抛出异常
				throw new NullPointerException(err.toString());
			}
		}
		// Reached only for a null head, which is passed straight to XStream.
		return responseToElement(responseHead);
	}
	/**createResponseXML
	 * 创建简介：根据输入的ResponseHead对象，转换成符合业务响应交易的XML字符串格式。此方法是用
	 * 于将ResponseHead对象转换成业务响应交易的响应报文中XML报文报文头传输结构。
	 * @param ResponseHead
	 * @param String{ 父节点名称 }
	 * @return String{报文头XML}
	 */
	public static String createResponseXML(ResponseHead responseHead,String rootName){
		// ServerVerifyFilter calls this with root PACKET; a null or empty root name yields null
		// instead of XML.
		if(!isNull(rootName)){
			return responseToElement(responseHead,rootName);
		}
		else{
		 return null;
		}
	}
	/**validate
	 * 简介：解析输入的XML字符串，解析失败时只打印异常
	 * @param String{报文XML}
	 * @return 始终返回true
	 */
	public  boolean validate(String xml){
		
		try {
			Document doc = DocumentHelper.parseText(xml);
			Element rootElement = doc.getRootElement();
			// The element lookup result is not used, so only well-formedness decides whether a
			// stack trace is printed.
			rootElement.element("header");
			
			
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		return true;
		
	}
	
    /**
     * 内部转换方法
     *
     * @param ResponseHead
     * @return String
     */
    public String responseToElement(ResponseHead responseHeader) {
        // Re-registered on each call so that the shared mapping names the root responsehead again,
        // even after requestToString has aliased the class as responseHeader.
        xStream.alias("responsehead", ResponseHead.class);
        String headerContent = xStream.toXML(responseHeader);
        return headerContent.replaceAll("__(?=[^<>]*>)", "_");
    }

	/**
	 * 格式化输出xml
	 *
	 * @param responseHeader
	 * @param rootName 根节点名称
	 * @return
	 */
	public String requestToString(ResponseHead responseHeader,String rootName) {
		if(responseHeader != null){
			// This alias replaces responsehead on the shared instance for any later serialization
			// that does not set it back.
			xStream.alias("responseHeader", ResponseHead.class);
			String headerContent = xStream.toXML(responseHeader);
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement(rootName);
			try {
				Document docHead = DocumentHelper.parseText(headerContent);
				root.add(docHead.getRootElement());
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			// When parsing fails the document still holds the empty root, so the result is an
			// empty rootName element rather than null.
			return doc.asXML().replaceAll("__(?=[^<>]*>)", "_");
		}else{
			return null;
		}

	}
	
	/**
     * 内部转换方法
     *
     * @param ResponseHead
     * @return String
     */
    private static String responseToElement(ResponseHead responseHeader,String rootName) {
    	if (responseHeader != null) {
    		try {
    			xStream.alias("responsehead", ResponseHead.class);
    			String headerContent = xStream.toXML(responseHeader);
    			Document doc = DocumentHelper.createDocument();
    			Element root = doc.addElement(rootName);
    			Document docHead = DocumentHelper
    			.parseText(headerContent);
    			root.add(docHead.getRootElement());
    			// The result has the form <rootName><responsehead>…</responsehead></rootName>,
    			// after underscore folding.
    			return doc.asXML().replaceAll("__(?=[^<>]*>)", "_");
    		}catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}
    	}
        return null;
    }
    
    
    /**
     * 判断是否为空
     *
     * @param str String
     * @return boolean
     */
    private static boolean isNull(String str) {
        if (str == null || "".equals(str)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 将XML转换成Element
     */
    public Element xmlToElement(String xml){
    	try {
			Document doc = DocumentHelper.parseText(xml);
			return doc.getRootElement();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
    	return null;
    }
}
