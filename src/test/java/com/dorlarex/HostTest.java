/*
 * Tests both transports end to end against a real Jetty server on an ephemeral port. start
 * registers the SOAP service and maps the filter on /http/ (UTF-8) and /local/ (GBK). One servlet
 * echoes the accepted user and the filter's body attribute. The filter tests post raw packets, and
 * the service tests call through fresh XFire proxies that capture the reply's SOAP header.
 * Accounts.init must run first, because the headers are filled from the client list and checked
 * against the server list.
 */
package com.dorlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlarex.constant.Constant;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.http.client.RequestXML;
import com.dorlarex.http.server.ServerVerifyFilter;
import com.dorlarex.webservice.client.ClientAuthenticationHandler;
import com.dorlarex.webservice.server.ResponseHandler;
import com.dorlarex.webservice.server.ServerAuthenticationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.handler.AbstractHandler;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.BeanInvoker;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ServerVerifyFilter in Jetty, and an XFire service with ServerAuthenticationHandler and
 * ResponseHandler called through a proxy with ClientAuthenticationHandler, on 127.0.0.1.
 */
public class HostTest {
	private static Server server;
	private static String base;

	public interface Echo {
		String echo(String text);
	}

	public static class EchoService implements Echo {
		public String echo(String text) {
			return "echo:" + text;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Accounts.init();
		Service service = new ObjectServiceFactory().create(Echo.class, "Echo", "urn:echo", null);
		service.setInvoker(new BeanInvoker(new EchoService()));
		service.addInHandler(new ServerAuthenticationHandler());
		service.addOutHandler(new ResponseHandler());
		XFireFactory.newInstance().getXFire().getServiceRegistry().register(service);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(ServerVerifyFilter.class, "/http/*", EnumSet.of(DispatcherType.REQUEST))
				.setInitParameter("requestCoding", "UTF-8");
		// A second filter instance decodes GBK request bytes, so the same filter can be checked
		// with a non-UTF-8 charset.
		FilterHolder local = context.addFilter(ServerVerifyFilter.class, "/local/*", EnumSet.of(DispatcherType.REQUEST));
		local.setInitParameter("requestCoding", "GBK");
		local.setInitParameter("localCoding", "GBK");
		// The same servlet serves both paths. Its casts assume the filter accepted the request and
		// set both attributes.
		ServletHolder reached = new ServletHolder(new HttpServlet() {
			protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.setCharacterEncoding("UTF-8");
				res.getWriter().write("reached " + ((RequestHead) req.getAttribute(Constant.REQUESTHEAD)).getUser()
						+ " " + req.getAttribute(Constant.REQUEXT_DATE));
			}
		});
		context.addServlet(reached, "/http/*");
		context.addServlet(reached, "/local/*");
		context.addServlet(XFireServlet.class, "/services/*");
		// Port 0 lets the OS pick a free port; the real port is read back from the connector once
		// the server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void filterPassesAValidHeaderOnWithoutIt() throws Exception {
		String answer = post("<PACKET>" + new RequestXML().createRequestHeaderXML(Accounts.head("pw0104"))
				+ "<data>1</data></PACKET>");
		// The body attribute is the packet with the requesthead element removed, so the reply ends
		// with the bare PACKET and data.
		assertTrue(answer, answer.startsWith("reached 0104 "));
		assertTrue(answer, answer.endsWith("<PACKET><data>1</data></PACKET>"));
		// The Chinese text round-trips only if the filter decodes the GBK bytes as GBK, because
		// the servlet writes UTF-8 and post reads UTF-8.
		answer = post("/local/", "<PACKET>" + new RequestXML().createRequestHeaderXML(Accounts.head("pw0104"))
				+ "<data>中文</data></PACKET>", "GBK");
		assertTrue(answer, answer.endsWith("<PACKET><data>中文</data></PACKET>"));
	}

	@Test
	public void filterRefusesAnUnknownAccountAndAMissingHeader() throws Exception {
		// pw0105 exists only in the client list, so a header is built but the server list rejects
		// it.
		String answer = post("<PACKET>" + new RequestXML().createRequestHeaderXML(Accounts.head("pw0105"))
				+ "<data>1</data></PACKET>");
		assertFalse(answer, answer.contains("reached"));
		assertTrue(answer, answer.contains("<PACKET><responsehead>"));
		assertTrue(answer, answer.contains("<response_code>0</response_code>"));
		assertTrue(answer, answer.contains("<error_message>申请码不存在</error_message>"));

		answer = post("<PACKET><data>1</data></PACKET>");
		assertFalse(answer, answer.contains("reached"));
		assertTrue(answer, answer.contains("<error_message>报文头为空</error_message>"));
	}

	@Test
	public void serviceAnswersAValidHeaderWithAResponseHead() throws Exception {
		RequestHead head = RequestXML.findRequestHead(Accounts.head("pw0104"));
		// A one-element array lets the anonymous in-handler hand the reply header back to the
		// test.
		Element[] reply = new Element[1];
		assertEquals("echo:hi", client(head, reply).echo("hi"));
		Element responsehead = reply[0].getChild("responsehead");
		// A matching uuid shows ResponseHandler answers with the request's own uuid; response_code
		// 1 marks success.
		assertEquals(head.getUuid(), responsehead.getChildText("uuid"));
		assertEquals("1", responsehead.getChildText("response_code"));
	}

	@Test
	public void serviceFaultsOnAnUnknownAccountOrNoHeader() throws Exception {
		assertFault("申请码不存在", client(RequestXML.findRequestHead(Accounts.head("pw0105")), new Element[1]));
		// A null head means no authentication handler is added, so the request carries no header
		// at all.
		assertFault("报文头为空", client(null, new Element[1]));
	}

	/**
	 * fail() throws an AssertionError, which is not an Exception, so a call that wrongly succeeds
	 * is not swallowed by the catch.
	 */
	private static void assertFault(String message, Echo echo) {
		try {
			echo.echo("hi");
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains(message));
		}
	}

	/**
	 * Each call builds a new proxy, so handlers added here never leak into another test's client.
	 */
	private static Echo client(RequestHead head, final Element[] reply) throws Exception {
		Echo echo = (Echo) new XFireProxyFactory().create(
				new ObjectServiceFactory().create(Echo.class, "Echo", "urn:echo", null), base + "/services/Echo");
		Client client = Client.getInstance(echo);
		if (head != null) {
			ClientAuthenticationHandler auth = new ClientAuthenticationHandler();
			auth.setRequestHeader(head);
			client.addOutHandler(auth);
		}
		// Captures the inbound SOAP header so the test can inspect the responsehead that
		// ResponseHandler added.
		client.addInHandler(new AbstractHandler() {
			public void invoke(MessageContext context) {
				reply[0] = context.getInMessage().getHeader();
			}
		});
		return echo;
	}

	private static String post(String xml) throws IOException {
		return post("/http/", xml, "UTF-8");
	}

	private static String post(String path, String xml, String coding) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(xml.getBytes(coding));
		// The refusal tests read their bodies here, so they rely on the filter answering with a
		// non-error status; an error status would make this throw IOException.
		InputStream in = connection.getInputStream();
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}
