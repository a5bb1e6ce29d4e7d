/*
 * Checks that the server account list is parsed from its inverted file and reloaded when its
 * modification time changes. A finally block restores the one-row list so later tests see the
 * original data.
 */
package com.dorlarex.fileloading;

import static org.junit.Assert.assertEquals;

import com.dorlarex.Accounts;
import com.dorlarex.header.modle.DateHead;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileLoadingServerTest {

	@BeforeClass
	public static void accounts() throws Exception {
		Accounts.init();
	}

	@Test
	public void loadsTheInvertedListAndReloadsItWhenTheFileChanges() throws Exception {
		List list = FileLoadingServer.getInstance().getHeadList();
		assertEquals(1, list.size());
		DateHead row = (DateHead) list.get(0);
		assertEquals("0104", row.getUser());
		// The CSV has no sender column, yet the row's sender equals its user.
		assertEquals("0104", row.getSender());
		assertEquals("06010003", row.getRequest_type());
		assertEquals("00000001", row.getServer_version());
		assertEquals("pw0104", row.getPassword());

		long modified = Accounts.serverFile.lastModified();
		try {
			// The added row has a quoted user and an empty request_type; the asserts expect the
			// quotes stripped and the empty field read as null.
			Accounts.write(Accounts.serverFile, Accounts.SERVER + "3,\"0106\",,00000002,pw0106\n");
			// The timestamp is pushed forward explicitly, so the change is seen even if the
			// rewrite lands in the same timestamp tick as the original file.
			Accounts.serverFile.setLastModified(modified + 2000);
			list = FileLoadingServer.getInstance().getHeadList();
			assertEquals(2, list.size());
			row = (DateHead) list.get(1);
			assertEquals("0106", row.getUser());
			assertEquals(null, row.getRequest_type());
			assertEquals("pw0106", row.getPassword());
		} finally {
			// Restores the original list and moves the time forward again, so the next getHeadList
			// reloads it back to one row.
			Accounts.write(Accounts.serverFile, Accounts.SERVER);
			Accounts.serverFile.setLastModified(modified + 4000);
		}
		assertEquals(1, FileLoadingServer.getInstance().getHeadList().size());
	}
}
