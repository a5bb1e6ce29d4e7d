/*
 * Checks the request header of each incoming SOAP call on the server. invoke records the client IP
 * and request URI in thread-locals. It extracts the requesthead element from the in message and
 * turns it into a RequestHead through toRequestHead, getDoc and doc2XML, then passes it to the
 * Validate implementation. Each outcome is logged to the INTERFACE logger. A fault is thrown only
 * when validation is switched on; otherwise the error message stays in the thread-local for the
 * response header.
 */
package com.dorlarex.webservice.server;

import com.dorlarex.constant.Constant;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.header.tools.HeaderTool;
import com.dorlarex.header.validate.Validate;
import com.dorlarex.header.validate.impl.ValidateImpl;

import java.net.InetAddress;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.fault.XFireFault;
import org.codehaus.xfire.handler.AbstractHandler;
import org.codehaus.xfire.transport.http.XFireServletController;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAuthenticationHandler extends AbstractHandler {

	private Validate validate;
	private static Logger interfaceLog = LoggerFactory.getLogger("INTERFACE");

	public ServerAuthenticationHandler() {
		this.setValidate(new ValidateImpl());
	}

	public void invoke(MessageContext context) throws Exception {
		boolean flag = false;

		HttpServletRequest req = XFireServletController.getRequest();

		HeaderTool.clean();

		// The server port and the host:port prefix for log lines are stored in shared static
		// fields by the first request that finds them unset, then reused.
		if (Constant.SERVERPORT == 0) {
			Constant.SERVERPORT = req.getServerPort();
		}
		if ("".equals(Constant.LOGREQUESTURL)) {
			Constant.LOGREQUESTURL = new StringBuffer(InetAddress
					.getLocalHost().getHostAddress()).append(":").append(
					req.getServerPort()).toString();
		}

		// The whole X-Forwarded-For value is stored, so behind several proxies it is the full
		// comma-separated list.
		if (req.getHeader("X-Forwarded-For") != null
				&& !"".equals(req.getHeader("X-Forwarded-For"))) {
			ThreadLocalConstant.setClientip(req.getHeader("X-Forwarded-For"));
		} else {
			ThreadLocalConstant.setClientip(req.getRemoteAddr());
		}

		ThreadLocalConstant.setRequrl(req.getRequestURI());

		RequestHead header = this.toRequestHead(context);

		if (header != null) {

			if (validate.check(header)) {
				flag = true;
				// The seventh bracket always holds the fixed '******', never a header value.
				interfaceLog.info(new StringBuffer().append("[").append(
						HeaderTool.formatDate(new Date())).append("]")
						.append(" [").append(
								ThreadLocalConstant.getClientip()).append("]")
						.append(" [").append(Constant.LOGREQUESTURL).append(
								ThreadLocalConstant.getRequrl()).append("]")
						.append(" [").append(header.getUuid()).append("]")
						.append(" [").append(header.getUser()).append("]")
						.append(" [").append(header.getRequest_type()).append(
								"]").append(" [").append(
								"******").append("]").append(" [")
						.append(header.getServer_version()).append("]").append(
								" [报文头验证通过]").toString());
			} else {
				// The reason is whatever error message the thread-local holds at this point.
				interfaceLog.error(new StringBuffer().append("[").append(
						HeaderTool.formatDate(new Date())).append(
						"]").append(" [").append(
						ThreadLocalConstant.getClientip()).append("]").append(
						" [").append(Constant.LOGREQUESTURL).append(
						ThreadLocalConstant.getRequrl()).append("]").append(
						" [").append(header.getUuid()).append("]").append(
						" [").append(header.getUser()).append("]").append(" [")
						.append(header.getRequest_type()).append("]").append(
								" [").append("******")
						.append("]").append(" [").append(
								header.getServer_version()).append("]").append(
								" [报文头验证不通过:").append(
								ThreadLocalConstant.getErrorMessage()).append(
								"]").toString());
			}
		} else {
			// An error message already in the thread-local is kept; the default is written only
			// when none is set.
			if (ThreadLocalConstant.getErrorMessage() == null) {
				ThreadLocalConstant.setErrorMessage("报文头为空");
			}
			interfaceLog.error(new StringBuffer().append("[").append(
					HeaderTool.formatDate(new Date())).append("]")
					.append(" [").append(ThreadLocalConstant.getClientip())
					.append("]").append(" [").append(Constant.LOGREQUESTURL)
					.append(ThreadLocalConstant.getRequrl()).append("]")
					.append(" [").append(ThreadLocalConstant.getErrorMessage())
					.append("]").toString());
		}

		// With ISVALIDATE set to anything but "true", failed or missing headers are only logged
		// and the call goes on.
		if ("true".equals(Constant.ISVALIDATE) && !flag) {
			throw new XFireFault(ThreadLocalConstant.getErrorMessage(),
					XFireFault.SENDER);
		}
	}

	public void setValidate(Validate validate) {
		this.validate = validate;
	}

	public RequestHead toRequestHead(MessageContext context) {
		RequestHead requestHead = null;
		// Returns null when the in message has no header or no requesthead child; only a non-null
		// result is put in the thread-local.
		if (context.getInMessage().getHeader() != null) {
			Element header = context.getInMessage().getHeader().getChild(
					"requesthead");
			if (header != null) {
				String headStr = this.doc2XML(this.getDoc(header));

				requestHead = HeaderTool.xmlToHead(headStr);
			}
		}
		if (requestHead != null) {
			ThreadLocalConstant.setRequestHeader(requestHead);
		}
		return requestHead;
	}

	public Document getDoc(Element header) {
		Document document = new Document();
		// detach removes the element from the incoming header, because JDOM will not add an
		// element that still has a parent.
		document.addContent(header.detach());
		return document;
	}

	public String doc2XML(Document doc) {
		Format format = Format.getCompactFormat();
		// outputString returns a Java string, so GBK only names the encoding in the XML
		// declaration.
		format.setEncoding("GBK");
		format.setIndent("    ");
		XMLOutputter outputter = new XMLOutputter(format);
		return outputter.outputString(doc);
	}

}
