/*
 * Adds a SOAP header to each outgoing client message: the RequestHead bean is serialized by
 * XStream, reparsed into JDOM and set on the out message inside a requesthead wrapper.
 */
package com.dorlarex.webservice.client;

import com.dorlarex.header.modle.RequestHead;
import com.thoughtworks.xstream.XStream;

import java.io.StringReader;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.handler.AbstractHandler;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ClientAuthenticationHandler extends AbstractHandler {

	private static final XStream xStream = new XStream();
	static {
		xStream.alias("requesthead", RequestHead.class);
	}

	private RequestHead requesthead;

	public void setRequestHeader(RequestHead requesthead) {
		this.requesthead = requesthead;
	}

	public void invoke(MessageContext context) throws Exception {

		// With no header set, an empty RequestHead is created and kept in the field for later
		// calls.
		if (requesthead == null) {
			requesthead = new RequestHead();
		}

		SAXBuilder sax = new SAXBuilder(); // 创建一个SAXBuilder

		String headerContent = xStream.toXML(requesthead);
		// XStream writes an underscore in a tag name as two, and the lookahead only matches before
		// a '>' with no '<' between, so '<request__type>' becomes '<request_type>'.
		StringReader sr = new StringReader(headerContent.replaceAll("__(?=[^<>]*>)", "_"));

		InputSource is = new InputSource(sr);
		Document doc = sax.build(is);
		Element content = doc.getRootElement();

		Element header = new Element("requesthead");
		context.getOutMessage().setHeader(header);// 注意设置头的位置

		// A clone is needed because the root still belongs to the parsed document.
		Element requesthead = (Element) content.clone();
		header.addContent(requesthead);
	}
}
