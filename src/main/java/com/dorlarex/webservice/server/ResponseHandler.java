/*
 * Builds the SOAP response header on the server. It reads the request header and error message
 * left in thread-locals by the authentication handler, copies the request's identifying fields,
 * and stamps the time and a result code. It then serializes the bean with XStream, reparses it and
 * attaches it to the out message under a responsehead wrapper.
 */
package com.dorlarex.webservice.server;

import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.header.modle.ResponseHead;
import com.thoughtworks.xstream.XStream;

import java.io.StringReader;
import java.util.Date;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.handler.AbstractHandler;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ResponseHandler extends AbstractHandler {

	static final XStream xStream = new XStream();

	static {
		xStream.alias("responsehead", ResponseHead.class);
	}

	public ResponseHandler() {

	}

	@Override
	public void invoke(MessageContext context) throws Exception {

		RequestHead reqHeader = ThreadLocalConstant.getRequestHeader();
		String errorMessage = ThreadLocalConstant.getErrorMessage();

		ResponseHead responseHeader = new ResponseHead();

		// Without a parsed request header, only the timestamp, error message and code are filled.
		if (reqHeader != null) {
			responseHeader.setUuid(reqHeader.getUuid());
			responseHeader.setSender(reqHeader.getSender());
			responseHeader.setRequest_type(reqHeader.getRequest_type());
			responseHeader.setServer_version(reqHeader.getServer_version());
		}

		responseHeader.setTimestamp(new Date());
		responseHeader.setError_message(errorMessage);

		// A null or empty message gives code "1"; any other text, e.g. "报文头为空" for a missing
		// header, gives "0".
		if (errorMessage == null || errorMessage.equals("")) {
			responseHeader.setResponse_code("1");
		} else {
			responseHeader.setResponse_code("0");
		}

		SAXBuilder sax = new SAXBuilder(); // 创建一个SAXBuilder

		String headerContent = xStream.toXML(responseHeader);
		// Collapses XStream's doubled underscores inside tags, as the client handler does.
		StringReader sr = new StringReader(headerContent.replaceAll("__(?=[^<>]*>)", "_"));

		InputSource is = new InputSource(sr);
		Document doc = sax.build(is);
		Element content = doc.getRootElement();

		Element header = new Element("responsehead");

		Element responsehead = (Element) content.clone();
		header.addContent(responsehead);
		context.getOutMessage().setHeader(header);
	}

}
