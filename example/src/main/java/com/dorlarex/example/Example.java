/*
 * Starts an embedded Jetty server, then calls it as a client so both sides of the header check can
 * be seen. At startup, main writes the two account lists through fileEncrypt. It then registers
 * the Echo service in XFire and maps ServerVerifyFilter plus a servlet that prints the filter's
 * attributes. After that it posts two XML packets to /http/ and makes two SOAP calls to
 * /services/Echo, printing each answer or fault. The head helper supplies only a password, and
 * RequestXML fills the rest of each header from the client list.
 */
package com.dorlarex.example;

import com.dorlarex.constant.Constant;
import com.dorlarex.fileloading.FileLoadingClient;
import com.dorlarex.fileloading.FilePath;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.http.client.RequestJSON;
import com.dorlarex.http.client.RequestXML;
import com.dorlarex.http.server.ServerVerifyFilter;
import com.dorlarex.webservice.client.ClientAuthenticationHandler;
import com.dorlarex.webservice.server.ResponseHandler;
import com.dorlarex.webservice.server.ServerAuthenticationHandler;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.BeanInvoker;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 示例：在Jetty（127.0.0.1，端口默认8080）中部署ServerVerifyFilter（/http/*）和带验证处理器的
 * XFire服务（/services/Echo），再作为客户端调用两者，之后继续服务直到进程结束。
 */
public class Example {

	/**
	 * The contract shared by the registered service and the client proxies; both sides build their
	 * model from it with the same service name "Echo" and namespace "urn:echo".
	 */
	public interface Echo {
		String echo(String text);
	}

	public static class EchoService implements Echo {
		public String echo(String text) {
			return "echo:" + text;
		}
	}

	public static void main(String[] args) throws Exception {
		// The optional first argument sets the port; a non-numeric value stops startup with a
		// NumberFormatException before anything is written or started.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// 账户列表：明文CSV按字节取反后放到库查找的classpath目录
		invert("server-accounts.csv", "interfaceUseServer.csv");
		invert("client-accounts.csv", "interfaceUseClient.csv");

		Service service = new ObjectServiceFactory().create(Echo.class, "Echo", "urn:echo", null);
		service.setInvoker(new BeanInvoker(new EchoService()));
		service.addInHandler(new ServerAuthenticationHandler());
		service.addOutHandler(new ResponseHandler());
		XFireFactory.newInstance().getXFire().getServiceRegistry().register(service);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// requestCoding must match the charset of the bytes sent, which post encodes as UTF-8.
		context.addFilter(ServerVerifyFilter.class, "/http/*", EnumSet.of(DispatcherType.REQUEST))
				.setInitParameter("requestCoding", "UTF-8");
		// The servlet casts the attributes the filter sets, so it only works behind the filter on
		// the same path.
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.setCharacterEncoding("UTF-8");
				res.getWriter().write("user " + ((RequestHead) req.getAttribute(Constant.REQUESTHEAD)).getUser()
						+ ", XMLDATE " + req.getAttribute(Constant.REQUEXT_DATE));
			}
		}), "/http/*");
		context.addServlet(XFireServlet.class, "/services/*");
		// Bound to the loopback address only, so other hosts cannot reach the demo.
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		server.start();
		String base = "http://127.0.0.1:" + port;

		// Each password builds its header from the client list; the reply is printed as returned,
		// whether the filter passed it on or refused it.
		for (String password : new String[] { "demo0104", "demo0105" }) {
			String packet = "<PACKET>" + new RequestXML().createRequestHeaderXML(head(password))
					+ "<body><text>hello</text></body></PACKET>";
			System.out.println("POST " + base + "/http/\n" + packet);
			System.out.println("=> " + post(base + "/http/", packet) + "\n");
		}
		System.out.println("JSON header: " + new RequestJSON().createRequestHeaderJSON(head("demo0104")) + "\n");

		Service model = new ObjectServiceFactory().create(Echo.class, "Echo", "urn:echo", null);
		for (String password : new String[] { "demo0104", "demo0105" }) {
			// A fresh proxy per password gives each Client its own handler chain, so the second
			// call does not also carry the first call's authentication handler.
			Echo echo = (Echo) new XFireProxyFactory().create(model, base + "/services/Echo");
			ClientAuthenticationHandler auth = new ClientAuthenticationHandler();
			auth.setRequestHeader(RequestXML.findRequestHead(head(password)));
			Client.getInstance(echo).addOutHandler(auth);
			System.out.println("SOAP echo(\"hello\") as password " + password);
			try {
				System.out.println("=> " + echo.echo("hello") + "\n");
			} catch (Exception e) {
				System.out.println("=> fault: " + e.getMessage() + "\n");
			}
		}
		System.out.println("Serving on " + base + "/http/ and " + base + "/services/Echo until stopped.");
		// Blocks until the server is stopped, keeping both endpoints available.
		server.join();
	}

	/**
	 * Reads the plain CSV from the classpath root and writes it through fileEncrypt into the
	 * directory FilePath finds for the target name, or the classpath root if no such file exists
	 * yet.
	 */
	private static void invert(String plain, String filename) throws Exception {
		File target = new File(FilePath.getFilePath(filename), filename);
		FileLoadingClient.getInstance().fileEncrypt(new File(Example.class.getResource("/" + plain).toURI()), target);
	}

	private static RequestHead head(String password) {
		RequestHead head = new RequestHead();
		head.setPassword(password);
		return head;
	}

	/**
	 * setDoOutput makes HttpURLConnection send a POST. The "\A" delimiter makes Scanner return the
	 * whole body as one token. An error status makes getInputStream throw IOException.
	 */
	private static String post(String url, String xml) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(xml.getBytes("UTF-8"));
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
