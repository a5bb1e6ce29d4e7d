/*
 * Checks ValidateImpl against the server account list, both for a RequestHead and for an XFire
 * MessageContext. Each case clears the thread-local error message first, then reads it after the
 * check to get the reason for a refusal.
 */
package com.dorlarex.header.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlarex.Accounts;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.header.tools.HeaderTool;
import com.dorlarex.header.validate.impl.ValidateImpl;
import com.dorlarex.http.client.RequestXML;
import com.dorlarex.webservice.client.ClientAuthenticationHandler;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.exchange.InMessage;
import org.codehaus.xfire.exchange.MessageExchange;
import org.codehaus.xfire.exchange.OutMessage;
import org.junit.BeforeClass;
import org.junit.Test;

public class ValidateImplTest {

	@BeforeClass
	public static void accounts() throws Exception {
		Accounts.init();
	}

	@Test
	public void checkRequestHead() {
		assertEquals(null, refusal("pw0104", null, null, null));
		assertEquals("用户名与申请码不匹配", refusal("pw0104", "0105", null, null));
		assertEquals("接口编码与申请码不匹配", refusal("pw0104", null, "06010004", null));
		assertEquals("版本号与申请码不匹配", refusal("pw0104", null, null, "00000002"));
		assertEquals("申请码不存在", refusal("pw0105", null, null, null));
	}

	/** 按服务端账户填好报文头后改掉一项，验证通过时返回null，否则返回错误信息 */
	private static String refusal(String password, String user, String type, String version) {
		// The error message persists on the thread between checks, so it must be cleared before
		// each one.
		HeaderTool.clean();
		RequestHead head = RequestXML.findRequestHeadServer(Accounts.head(password));
		// pw0105 is not on the server list, so findRequestHeadServer gives null and a bare head
		// with only the password is checked instead, which yields the unknown-account message.
		if (head == null) {
			head = Accounts.head(password);
		}
		if (user != null) head.setUser(user);
		if (type != null) head.setRequest_type(type);
		if (version != null) head.setServer_version(version);
		boolean passed = new ValidateImpl().check(head);
		// Ties the boolean result to the message: it passes exactly when no error message was
		// left.
		assertEquals(passed, ThreadLocalConstant.getErrorMessage() == null);
		return ThreadLocalConstant.getErrorMessage();
	}

	@Test
	public void checkMessageContext() throws Exception {
		assertTrue(new ValidateImpl().check(context("pw0104", true)));
		assertFalse(new ValidateImpl().check(context("pw0105", true)));
		assertEquals("申请码不存在", ThreadLocalConstant.getErrorMessage());
		// Without a header copied in, the inbound message has no header, so the check fails on
		// missing credentials rather than on the account.
		assertFalse(new ValidateImpl().check(context("pw0104", false)));
		assertEquals("请求必须包含验证信息,", ThreadLocalConstant.getErrorMessage());
	}

	/** 入站消息的报文头与ClientAuthenticationHandler写出的相同：其下直接是requesthead */
	private static MessageContext context(String password, boolean withHeader) throws Exception {
		HeaderTool.clean();
		MessageContext context = new MessageContext();
		MessageExchange exchange = new MessageExchange(context);
		context.setExchange(exchange);
		// An out message must exist so ClientAuthenticationHandler has somewhere to write its
		// header.
		exchange.setOutMessage(new OutMessage("urn:test"));
		exchange.setInMessage(new InMessage());
		ClientAuthenticationHandler handler = new ClientAuthenticationHandler();
		handler.setRequestHeader(RequestXML.findRequestHead(Accounts.head(password)));
		// Uses the client list, so pw0105 still produces a header that the server side then
		// rejects.
		handler.invoke(context);
		if (withHeader) {
			// Copying the out header into the in message simulates the server receiving exactly
			// what the client handler wrote.
			exchange.getInMessage().setHeader(exchange.getOutMessage().getHeader());
		}
		return context;
	}
}
