/*
 * Checks incoming request headers against the server-side list of allowed headers, starting from a
 * raw XML string, a parsed RequestHead or an XFire message context. The XML and XFire paths both
 * end in check(RequestHead). That method stores the header in ThreadLocalConstant and, on failure,
 * leaves an error message there for callers and loggers to read. The list field is reloaded from
 * FileLoadingServer on every non-null header check, so a value given through setList lasts only
 * until the next such call.
 */
package com.dorlarex.header.validate.impl;

import com.dorlarex.constant.Constant;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.fileloading.FileLoadingServer;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.header.tools.HeaderTool;
import com.dorlarex.header.validate.Validate;

import java.util.Date;
import java.util.List;

import org.codehaus.xfire.MessageContext;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateImpl implements Validate {
	private static Logger interfaceLog = LoggerFactory.getLogger("INTERFACE");
	private List list;
	
	/**
	 * 验证报文 
	 * @param xml 报文
	 * @return 始终返回true，报文头缺失或报文格式错误时只记录日志
	 */
	public boolean check(String xml) {
		// Stays true on every path: the outcome of check(requesthead) is not used, so a missing
		// header or malformed XML shows only in the log.
		boolean notError = true;
		try	{
			Document doc = DocumentHelper.parseText(xml);
			Element rootElement = doc.getRootElement();
			Element header = rootElement.element("requesthead");
			if(header != null){
				// 报文头转换
				RequestHead requesthead = HeaderTool.xmlToHead(header.asXML());
				check(requesthead);
			} else {
				interfaceLog.error(new StringBuffer("[")
						.append(HeaderTool.formatDate(new Date())).append("] [")
						.append(ThreadLocalConstant.getClientip()).append("] [")
						.append(Constant.LOGREQUESTURL).append(
								ThreadLocalConstant.getRequrl()).append("] [报文头为空]").toString());
			}
		} catch (DocumentException e)
		{
			interfaceLog.error(new StringBuffer("[")
					.append(HeaderTool.formatDate(new Date())).append("] [")
					.append(ThreadLocalConstant.getClientip()).append("] [")
					.append(Constant.LOGREQUESTURL).append(
							ThreadLocalConstant.getRequrl()).append("] [报文格式不规范]").toString());
		}
		return notError;
	}
	
	/**
	 * 验证报文头
	 * @param header 报文头
	 * @return 验证通过返回true否则返回false
	 */
	public boolean check(RequestHead header)
	{
	    // Stored before the null test, so a null header also replaces any header already held for
	    // this thread.
	    ThreadLocalConstant.setRequestHeader(header);
		if(header != null){
			list = FileLoadingServer.getInstance().getHeadList();
			if(list != null){
				int count = list.size();
				for(int i = 0;i < count;i++){
					// Matching relies on RequestHead.equals against each list entry, and the first
					// match ends the scan.
					if (header.equals(list.get(i))){
						return true;
					}
				}
				// An earlier message, such as one set while the header was being converted, is
				// kept instead of being overwritten.
				if(ThreadLocalConstant.getErrorMessage() == null)
				    ThreadLocalConstant.setErrorMessage("申请码不存在");
				return false;
			}
		}
	    // Reached for a null header or a null list; no error message is set in these cases.
	    return false;		
	}
	
	/**
	 * 验证报文
	 * @param context XFire消息上下文
	 * @return 验证通过返回true否则返回false
	 */
	public boolean check(MessageContext context) {
		boolean error = true;
		StringBuffer err = new StringBuffer();
		if(context.getInMessage().getHeader() == null){
			error = false;
			err.append("请求必须包含验证信息,");
		}
		else {
			// getChild yields null when the SOAP header has no requesthead element; checkElement
			// still runs and hands null to the converter.
			error = checkElement(context.getInMessage().getHeader().getChild("requesthead"),err);
		}
		if(!error){ThreadLocalConstant.setErrorMessage(err.toString());}
		return error;
	}

	/**
	 * 验证报文
	 * @param header 对象描述的报文头
	 * @param err 错误信息
	 * @return 验证通过返回true否则返回false
	 */
	public boolean checkElement(org.jdom.Element header,StringBuffer err) {
		// The JDOM element is serialized back to text so that the same converter used for dom4j
		// input can build the RequestHead.
		boolean error = check(HeaderTool.xmlToHead(header == null ? null : new XMLOutputter().outputString(header)));
		if(!error && ThreadLocalConstant.getErrorMessage() != null){err.append(ThreadLocalConstant.getErrorMessage());}
		return error;
	}
	
	
	
	/**
	 * 记录日志 
	 * @param header 报文头
	 */
	public  void outLog(RequestHead header)
	{
	}
	
	/**
	 * 申请码列表
	 * @param list 申请码列表
	 */
	public void setList(List list) {
		this.list = list;
	}
}
