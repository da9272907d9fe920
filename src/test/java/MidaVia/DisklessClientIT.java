/*
 * Integration tests that pair a server host with a client host configured with ID c1 and the
 * server's ICP port as RemPorts. Both hosts are shared by all tests and are started once, client
 * first. The tests check that the client runs archives without writing to its own data area. They
 * also check that the server keeps the client's archive list, servlet counts and log in its cache
 * folder.
 */
package MidaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A diskless client and its server, in two Felix hosts talking ICP over 127.0.0.1. */
public class DisklessClientIT {
  static Host server;
  static Host client;

  @BeforeClass
  public static void startBoth() throws Exception {
    server = new Host(Host.tempDir(), "MidaVia");
    client = new Host(Host.tempDir(), "MidaVia-client", "ID", "c1", "RemPorts", "" + server.icpPort);
    // The separate thread lets the test observe the blocking. Still alive after 3 s shows the
    // client is waiting; finished within 30 s of server.start shows the server's answer released
    // it.
    Thread clientStart = new Thread(() -> {
      try {
        client.start();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    clientStart.start();
    // the client's start waits until the server answers ICP_OP_INI
    clientStart.join(3000);
    assertTrue(clientStart.isAlive());
    server.start();
    clientStart.join(30000);
    assertFalse(clientStart.isAlive());
  }

  @AfterClass
  public static void stopBoth() throws Exception {
    client.stop();
    server.stop();
  }

  /**
   * Counts regular files at any depth, and 0 when dir is absent. A count of 0 for the client's
   * data area shows the client kept nothing on disk.
   */
  static long files(File dir) throws Exception {
    return dir.exists() ? Files.walk(dir.toPath()).filter(Files::isRegularFile).count() : 0;
  }

  @Test
  public void clientRunsItsArchivesInMemoryAndTheServerKeepsItsListCountsAndLog() throws Exception {
    String url = JSPhandlerIT.load(client, "dc", "one");
    assertEquals("200 Hello from pkg.Hello", client.get("/jsp/dc/pkg/Hello", "user:userpw"));
    assertEquals("200 one", client.get("/jsp/dc/res/a.txt", null));
    assertEquals(0, files(client.data()));
    File list = server.cached("c1.properties");
    // The list reaches the server after the load, so the test polls up to 50 times at 100 ms.
    for (int i = 0; i < 50 && !list.exists(); i++) Thread.sleep(100);
    assertEquals(url, JSPhandlerIT.props(list).getProperty("dc"));

    // each scan period the client sends its counts, and after a restart it takes them back
    File stat = server.cached("c1/dc.stat");
    for (int i = 0; i < 70 && !stat.exists(); i++) Thread.sleep(1000);
    assertEquals("1", JSPhandlerIT.props(stat).getProperty("pkg.Hello"));
    client.stop();
    client.start();
    assertEquals("200 Hello from pkg.Hello", client.get("/jsp/dc/pkg/Hello", "user:userpw"));
    // The count 2 is the one call before the restart, taken back from the server, plus the one
    // call after it.
    assertTrue(client.admin("ServletStat").contains(">pkg.Hello</font></td><td><font face=\"Helvetica\" size=2>2<"));
    assertEquals(0, files(client.data()));
  }

  @Test
  public void serverDisklessLogShowsAndClearsTheClientsLogAndClientsHaveNone() throws Exception {
    client.admin("ServletUpdate?name=lg&Delete=Delete");
    String log = "";
    // Polls the server's page until it shows the delete line that the client logged.
    for (int i = 0; i < 50 && !log.contains("delete lg"); i++) log = server.admin("DisklessLog?ID=c1&List=List");
    assertTrue(log.contains("<option SELECTED VALUE=\"c1\">c1"));
    assertTrue(log.contains("color=green size=2><b>USER  "));
    String cleared = server.admin("DisklessLog?ID=c1&Clear=Clear&List=List");
    assertTrue(cleared.contains("<i>log cleared</i>"));
    assertFalse(cleared.contains("delete lg"));
    assertTrue(client.admin("DisklessLog").contains("<i>Not available on client side</i>"));
  }
}
