/*
 * Exercises the IScript binder of jtdsServer, built under Robolectric, against the mssql.SqlServer
 * stub on localhost. It covers the codes Login returns, the null and -1 given before any login,
 * update counts, rows rendered as JSON, the executeScript callback, and how many sessions stay
 * open after failed statements. The server starts once for the whole class, but JUnit makes a new
 * test instance, and so binds a fresh service, for each test.
 */
package com.fs.jtds;

import static org.junit.Assert.*;

import android.content.Intent;
import mssql.SqlServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class jtdsServerTest {
	IScript script = IScript.Stub.asInterface(Robolectric.buildService(jtdsServer.class).create().get().onBind(new Intent()));

	@BeforeClass
	public static void startSqlServer() throws Exception {
		SqlServer.start();
	}

	int login(String password) throws Exception {
		return script.Login("localhost", "shop", "sa", password);
	}

	@Test
	public void withoutLoginNothingRuns() throws Exception {
		assertNull(script.Query("SELECT 1"));
		assertEquals(-1, script.Insert("CREATE TABLE t (a INT)"));
	}

	@Test
	public void loginConnectsOnceAndRefusesAWrongPassword() throws Exception {
		assertEquals(1, login("secret"));
		// A second login while already connected gives 6 instead of 1, and a wrong password after
		// Disconnect gives 3.
		assertEquals(6, login("secret"));
		script.Disconnect();
		assertEquals(3, login("wrong"));
	}

	@Test
	public void insertGivesTheCounts() throws Exception {
		login("secret");
		assertEquals(0, script.Insert("CREATE TABLE item (name VARCHAR(9))"));
		assertEquals(2, script.Insert("INSERT INTO item VALUES ('tea'), ('milk')"));
	}

	@Test
	public void queryGivesRowsAsJson() throws Exception {
		login("secret");
		// Keys follow the select-list order, and a NULL column is left out of its row object
		// rather than written as null, so only the second row has a note key.
		assertEquals("[{\"id\":1,\"price\":2.5,\"name\":\"tea\"},{\"id\":2,\"price\":3.25,\"name\":\"milk\",\"note\":\"cold\"}]",
				script.Query("SELECT 1 id, 2.5 price, 'tea' name, NULL note UNION ALL SELECT 2, 3.25, 'milk', 'cold'"));
		// An empty result set gives an empty string, unlike the null returned when no one is
		// logged in.
		assertEquals("", script.Query("SELECT * FROM nothing"));
	}

	@Test
	public void aFailedStatementClosesItsConnections() throws Exception {
		script.Login("localhost", "failures", "sa", "secret");
		assertEquals("", script.Query("SELECT * FROM nothing"));
		script.Login("localhost", "failures", "sa", "secret");
		assertEquals(-1, script.Insert("DROP TABLE nothing"));
		script.Login("localhost", "failures", "sa", "secret");
		String sessions = null;
		// Closed sessions may not leave the count at once, so this polls up to 50 times, 100 ms
		// apart (about five seconds), until exactly one session is counted.
		for (int i = 0; i < 50 && !"[{\"n\":1}]".equals(sessions); i++, Thread.sleep(100))
			sessions = script.Query("SELECT COUNT(*) n FROM INFORMATION_SCHEMA.SESSIONS");
		assertEquals("[{\"n\":1}]", sessions);
	}

	@Test
	public void disconnectClosesAndLoginConnectsAgain() throws Exception {
		login("secret");
		script.Disconnect();
		assertNull(script.Query("SELECT 1"));
		assertEquals(1, login("secret"));
	}

	@Test
	public void executeScriptHandsTheRowsToTheCallback() throws Exception {
		login("secret");
		script.Insert("CREATE TABLE note (body VARCHAR(9))");
		script.Insert("INSERT INTO note VALUES ('hi')");
		String[] result = new String[1];
		script.executeScript("SELECT body FROM note", new IScriptResult.Stub() {
			public void onResult(String rows) {
				result[0] = rows;
			}
		});
		assertEquals("[{\"body\":\"hi\"}]", result[0]);
	}
}
