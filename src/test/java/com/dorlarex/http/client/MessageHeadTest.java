/*
 * Checks how request headers are built from the client account list and how response headers are
 * written as XML and JSON. It covers the null and exception cases for unknown accounts, empty
 * passwords and missing required response fields.
 */
package com.dorlarex.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorlarex.Accounts;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.header.modle.ResponseHead;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageHeadTest {

	@BeforeClass
	public static void accounts() throws Exception {
		Accounts.init();
	}

	@Test
	public void requestXmlFillsTheHeadFromTheClientList() {
		RequestXML requestXML = new RequestXML();
		// pw0105 is only in the client list, which is the list this builder reads, so its row
		// fills user, request_type and server_version.
		String xml = requestXML.createRequestHeaderXML(Accounts.head("pw0105"));
		assertTrue(xml, xml.startsWith("<requesthead>"));
		assertTrue(xml, xml.contains("<user>0105</user>"));
		assertTrue(xml, xml.contains("<request_type>06010003</request_type>"));
		assertTrue(xml, xml.contains("<server_version>00000001</server_version>"));
		// A password not on the list gives null instead of a header.
		assertNull(requestXML.createRequestHeaderXML(Accounts.head("unknown")));
		try {
			// An empty password is refused with a NullPointerException naming the field, even
			// though row 3 of the client list has an empty password.
			requestXML.createRequestHeaderXML(Accounts.head(""));
			fail();
		} catch (NullPointerException e) {
			assertEquals("Password不能为空,", e.getMessage());
		}
	}

	@Test
	public void requestJson() {
		RequestHead head = Accounts.head("pw0104");
		JSONObject json = new RequestJSON().createRequestHeaderJSON(head).getJSONObject("requesthead");
		assertEquals("0104", json.getString("user"));
		assertEquals("06010003", json.getString("request_type"));
		// The uuid in the JSON is the one the passed head reports afterwards, so callers can match
		// a reply by it.
		assertEquals(head.getUuid(), json.getString("uuid"));
	}

	@Test
	public void responseXml() {
		ResponseHead head = response();
		String xml = new ResponseXML().createResponseXML(head);
		assertTrue(xml, xml.startsWith("<responsehead>"));
		assertTrue(xml, xml.contains("<response_code>1</response_code>"));
		// requestToString aliases the shared XStream as responseHeader; the PACKET form keeps responsehead
		new ResponseXML().requestToString(head, "X");
		// The two-argument form wraps the response header inside an element with the given name,
		// here PACKET.
		xml = ResponseXML.createResponseXML(head, "PACKET");
		assertTrue(xml, xml.contains("<PACKET><responsehead>") && xml.contains("<uuid>u-1</uuid>"));
		// Both faults are reported together in one exception message, listed in field order.
		head.setRequest_type(null);
		head.setSender("");
		try {
			new ResponseXML().createResponseXML(head);
			fail();
		} catch (NullPointerException e) {
			assertEquals("RequestType不能为空,Sender不能为空", e.getMessage());
		}
	}

	@Test
	public void responseJson() {
		ResponseHead head = response();
		assertEquals("u-1", JSON.parseObject(ResponseJSON.createResponseJSON(head)).getString("uuid"));
		// With a key, the header becomes a nested JSON string under that key, so it is parsed a
		// second time to read its fields.
		String wrapped = JSON.parseObject(ResponseJSON.createResponseJSON(head, "responsehead")).getString("responsehead");
		assertEquals("1", JSON.parseObject(wrapped).getString("response_code"));
		// An empty key gives null rather than an unwrapped header.
		assertNull(ResponseJSON.createResponseJSON(head, ""));
	}

	private static ResponseHead response() {
		ResponseHead head = new ResponseHead();
		head.setUuid("u-1");
		head.setServer_version("00000001");
		head.setRequest_type("06010003");
		head.setSender("0104");
		head.setResponse_code("1");
		return head;
	}
}
