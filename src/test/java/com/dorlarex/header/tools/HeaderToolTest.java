/*
 * Covers the header helpers: reading a header from RequestXML output, rejecting XML of another
 * class, splitting body from header, renaming an element to requesthead, and the pull parser that
 * reads only the header.
 */
package com.dorlarex.header.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlarex.Accounts;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.modle.RequestHead;
import com.dorlarex.http.client.RequestXML;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class HeaderToolTest {

	@Test
	public void xmlToHeadReadsARequestXmlHeaderAndRefusesOtherClasses() throws Exception {
		Accounts.init();
		RequestHead sent = Accounts.head("pw0104");
		RequestHead read = HeaderTool.xmlToHead(new RequestXML().createRequestHeaderXML(sent));
		assertEquals(sent.getUuid(), read.getUuid());
		assertEquals("0104", read.getUser());
		assertEquals("00000001", read.getServer_version());
		assertEquals(sent.getFlowintime(), read.getFlowintime());

		// The error message is thread-local, so it is cleared before the call whose message is
		// checked.
		HeaderTool.clean();
		// XML whose root names another class yields null and sets the mismatch message instead of
		// building that class.
		assertNull(HeaderTool.xmlToHead("<java.util.HashMap/>"));
		assertEquals("接口报文头与规范不符", ThreadLocalConstant.getErrorMessage());
	}

	@Test
	public void bodyAndHeaderXml() throws Exception {
		// The requesthead element is removed and the rest of the packet is kept.
		String body = HeaderTool.getBodyXml("<PACKET><requesthead><user>0104</user></requesthead><data>1</data></PACKET>");
		assertTrue(body, body.endsWith("<PACKET><data>1</data></PACKET>"));
		// Unparsable XML gives null rather than an exception.
		assertNull(HeaderTool.getBodyXml("<PACKET>"));
		// Whatever the root's name, getXml writes it as requesthead.
		String head = HeaderTool.getXml(DocumentHelper.parseText("<x><user>0104</user></x>").getRootElement());
		assertTrue(head, head.endsWith("<requesthead><user>0104</user></requesthead>"));
	}

	@Test
	public void xppReadsOnlyTheHeader() throws Exception {
		// The body's own user element (0105) must not overwrite the header's 0104; only elements
		// inside requesthead are read.
		RequestHead head = new XmlResolveXpp("<PACKET><requesthead><uuid>u-1</uuid><user>0104</user>"
				+ "<flowintime>2014-03-20 10:59:45.105 CST</flowintime><password>pw0104</password>"
				+ "</requesthead><body><user>0105</user></body></PACKET>").processDocument();
		assertEquals("u-1", head.getUuid());
		assertEquals("0104", head.getUser());
		assertEquals("pw0104", head.getPassword());
		// formatDate gives the parsed flowintime without the zone suffix the input carried.
		assertEquals("2014-03-20 10:59:45.105", HeaderTool.formatDate(head.getFlowintime()));
	}
}
