/*
 * Servlet filter that reads the raw XML request body, extracts and checks its requesthead element,
 * and hands the body to later handlers as the XMLDATE request attribute. Per-request state (client
 * IP, URI, error message, header) goes into ThreadLocalConstant, while several Constant fields are
 * filled lazily from the first request. When Constant.ISVALIDATE is "true", a request whose header
 * is missing or fails Validate gets a direct error response. Otherwise every request continues
 * down the chain. The requestCoding and localCoding init parameters set the encodings, and delhead
 * in the interface bundle decides whether the header is stripped from the forwarded XML.
 */
package com.dorlarex.http.server;

import com.dorlarex.constant.Constant;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.header.modle.ResponseHead;
import com.dorlarex.header.tools.HeaderTool;
import com.dorlarex.header.validate.Validate;
import com.dorlarex.header.validate.impl.ValidateImpl;
import com.dorlarex.http.client.ResponseXML;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ServerVerifyFilter implements Filter {
	private static Logger interfaceLog = LoggerFactory.getLogger("INTERFACE");
	/**
	 * Set in init to a ValidateImpl; setValidate can replace it.
	 */
	private Validate validate;
	private String requestCoding;
	private String localCoding;
	
	/**
	 * Read once when the class loads; the value "yes" makes the filter strip the header through
	 * HeaderTool.getBodyXml.
	 */
	private static final String delhead = ResourceBundle.getBundle(
			"interface", Locale.getDefault()).getString("delhead");

	
	public void destroy() {
	}

	public void doFilter(final ServletRequest request,
			final ServletResponse response, final FilterChain chain)
	throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		//记录开始时间
		long strDate = System.currentTimeMillis();
		// Runs before any ThreadLocalConstant value is set for this request.
		HeaderTool.clean();
		RequestHead header = null;
		boolean flag = false;
		// These Constant fields are static and shared, so only the first request fills in the file
		// path, port and log URL, and later requests reuse those values.
		if ("".equals(Constant.FILE_PATH)) {
			Constant.FILE_PATH = req.getSession().getServletContext()
		                                .getRealPath("");
		}
		// A non-empty X-Forwarded-For value is taken whole as the client IP, even when it holds a
		// comma-separated chain; otherwise the socket address is used.
		if ((req.getHeader("X-Forwarded-For") != null)
				&& (!"".equals(req.getHeader("X-Forwarded-For")))) {
			ThreadLocalConstant.setClientip(req.getHeader("X-Forwarded-For"));
		} else {
			ThreadLocalConstant.setClientip(req.getRemoteAddr());
		}
		if (Constant.SERVERPORT == 0) {
			Constant.SERVERPORT = req.getServerPort();
		}
		if ("".equals(Constant.LOGREQUESTURL)) {
			Constant.LOGREQUESTURL = new StringBuffer(InetAddress
			.getLocalHost().getHostAddress())
			.append(":").append(req.getServerPort())
			.toString();
		}
		ThreadLocalConstant.setRequrl(req.getRequestURI());
		ServletInputStream is = req.getInputStream();
		// Never null; an empty body skips header parsing and leaves flag false.
		String xml = inputToString(is);
		if ((xml != null) && (!"".equals(xml))) {

			header = getRequestHead(xml);
			if (header != null) {
				// Only a header that passes validation sets flag. Both outcomes are logged, with
				// the password position masked as asterisks.
				if (validate.check(header)) {
					flag = true;
					interfaceLog.info(new StringBuffer("[").append(
							HeaderTool.formatDate(new Date())).append(
							"] [")
							.append(ThreadLocalConstant.getClientip()).append(
									"] [").append(Constant.LOGREQUESTURL)
							.append(ThreadLocalConstant.getRequrl()).append(
									"] [").append(header.getUuid())
							.append("] [").append(header.getUser())
							.append("] [")
							.append(header.getRequest_type()).append(
									"] [").append("******")
							.append("] [")
							.append(header.getServer_version()).append(
									"] [报文头验证通过]").toString());
				} else {
					interfaceLog.error(new StringBuffer("[").append(
							HeaderTool.formatDate(new Date())).append(
							"] [")
							.append(ThreadLocalConstant.getClientip()).append(
									"] [").append(Constant.LOGREQUESTURL)
							.append(ThreadLocalConstant.getRequrl()).append(
									"] [").append(header.getUuid())
							.append("] [").append(header.getUser())
							.append("] [")
							.append(header.getRequest_type()).append(
									"] [").append("******")
							.append("] [")
							.append(header.getServer_version()).append(
									"] [报文头验证不通过:").append(
											ThreadLocalConstant.getErrorMessage())
											.append("]").toString());
				}
				// Exposes the parsed header to downstream handlers whether or not it passed.
				req.setAttribute("requesthead", header);
			} else {
				interfaceLog.error(new StringBuffer("[").append(
						HeaderTool.formatDate(new Date())).append("] [")
						.append(ThreadLocalConstant.getClientip()).append(
								"] [").append(Constant.LOGREQUESTURL)
						.append(ThreadLocalConstant.getRequrl()).append(
								"] [").append(
										ThreadLocalConstant.getErrorMessage())
										.append("]").toString());
			}
		}
		//按本地编码设置请求报文属性（先按读取报文时的编码还原字节）
		if (localCoding != null && !localCoding.equals("")) {
			// The body was decoded with requestCoding, so encoding it back with the same charset
			// recovers the original bytes before they are read again as localCoding.
			byte[] bytes = (requestCoding != null && !requestCoding.equals("")) ? xml
					.getBytes(requestCoding) : xml.getBytes();
			if("yes".equals(delhead)){
				req.setAttribute("XMLDATE", HeaderTool.getBodyXml(new String(bytes,
						localCoding)));
			}else{
				req.setAttribute("XMLDATE", new String(bytes, localCoding));
			}
		} else {
			if("yes".equalsIgnoreCase(delhead)){
				req.setAttribute("XMLDATE", HeaderTool.getBodyXml(xml));
			}else{
				req.setAttribute("XMLDATE", xml);
			}
		}
		long endDate = System.currentTimeMillis();
		if (header != null) {
			interfaceLog.info(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append(
			"] [")
			.append(ThreadLocalConstant.getClientip())
			.append("] [").append(Constant.LOGREQUESTURL)
			.append(ThreadLocalConstant.getRequrl())
			.append("] [").append(header.getUuid())
			.append("] [").append(header.getUser())
			.append("] [")
			.append(header.getRequest_type())
			.append("] [").append("******")
			.append("] [").append(
					header.getServer_version()).append(
			"] [接口验证耗时:").append(endDate - strDate)
			.append("ms]").toString());

		} else {
			interfaceLog.info(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append(
			"] [")
			.append(ThreadLocalConstant.getClientip())
			.append("] [").append(Constant.LOGREQUESTURL)
			.append(ThreadLocalConstant.getRequrl())
			.append("] [接口验证耗时:")
			.append(endDate - strDate)
			.append("ms]").toString());
		}
		// With validation on, any request without a validated header stops here: the error body is
		// written in requestCoding and the chain is not called.
		if ("true".equals(Constant.ISVALIDATE) && !flag) {
			response.setCharacterEncoding(requestCoding);
			PrintWriter out = response.getWriter();
			out.write(ResponseXML.createResponseXML(
					new ResponseHead().getErrResHead(), "PACKET"));
			out.flush();
			out.close();
		} else {
			chain.doFilter(req, res);
		}
	}


	/**
	 * 删除报文头
	 *
	 * @param doc Document
	 * @return Document
	 */
	public Document delHeader(Document doc) {
		// Changes the given document in place by detaching its requesthead child, and returns that
		// same document.
		Element rootElement = doc.getRootElement();
		Element header = rootElement.element("requesthead");
		// 直接删除requesthead子节点
		header.detach();
		// 返回删除后的节点
		return doc;
	}

	/**
	 * 获取request的xml报文头
	 *
	 * @param xml xml字符串
	 * @return String
	 */
	public String getHeader(String xml) {
		try {

			Document doc = parseXml(xml);
			Element rootElement = doc.getRootElement();
			Element header = rootElement.element("requesthead");
			if (header == null) {
				// Null both for a body without requesthead and, through the catch, for any parse
				// failure.
				return null;
			}
			return header.asXML();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 从请求xml中获取RequestHead实例
	 *
	 * @param xml
	 * @return
	 */
	private RequestHead getRequestHead(String xml) {
		RequestHead head = null;
		try {
			if (xml != null) {
				// Underscores are folded before parsing so that tags written as server__version
				// are found as server_version.
				Document doc = parseXml(xml.replaceAll("__(?=[^<>]*>)", "_"));
				Element rootElement = doc.getRootElement();
				Element header = rootElement.element("requesthead");
				if (header != null) {
					head = new RequestHead();
					// elementText gives null for an absent child, so missing fields stay null
					// instead of causing a failure.
					head.setUuid(header.elementText("uuid"));
					head.setUser(header.elementText("user"));
					head.setPassword(header.elementText("password"));
					head.setServer_version(header.elementText("server_version"));
					head.setRequest_type(header.elementText("request_type"));
					head.setSender(header.elementText("sender"));
					head.setFlowintime(HeaderTool.formatStrDate(header
							.elementText("flowintime")));
				} else {
					ThreadLocalConstant.setErrorMessage("报文头为空");
				}
			}
		} catch (Exception e) {
			// An exception raised after head was created, for example while parsing flowintime,
			// leaves a partly filled head that is still returned along with this message.
			ThreadLocalConstant.setErrorMessage("报文头转换错误");
		}
		return head;
	}

	/**
	 * 解析请求xml，不加载外部实体和外部DTD
	 *
	 * @param xml xml字符串
	 * @return Document
	 */
	private static Document parseXml(String xml) throws DocumentException, SAXException {
		SAXReader reader = new SAXReader();
		// Turning off external entities and external DTD loading limits parsing to the request
		// text itself.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(xml));
	}


	public void init(FilterConfig config) throws ServletException {
		requestCoding = config.getInitParameter("requestCoding");
		localCoding = config.getInitParameter("localCoding");
		setValidate(new ValidateImpl());
	}

	public void setValidate(Validate validate) {
		this.validate = validate;
	}

	/**
	 * 将输入流转换成字符串
	 *
	 * @param input
	 * @return
	 */
	private String inputToString(InputStream input) {
		StringBuffer xml = new StringBuffer();
		InputStreamReader in = null;
		try {
			// Without requestCoding, the platform default charset decodes the body.
			if (requestCoding != null && !requestCoding.equals("")) {
				in = new InputStreamReader(input, requestCoding);
			} else {
				in = new InputStreamReader(input);
			}
			int b;
			// Reads one character at a time; an IOException mid-stream is printed and the text
			// read so far is returned.
			while ((b = in.read()) != -1) {
				xml.append((char) b);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return xml.toString();
	}
}
