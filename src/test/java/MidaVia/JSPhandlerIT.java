/*
 * Integration tests that drive one shared server host through its admin pages over HTTP and
 * through raw ICP datagrams. They check the results in the bundle's cache folder, in HTTP answers,
 * and in messages caught by peer. peer is a loopback UDP socket given to the server as RemPorts,
 * so what the server publishes reaches it, and its 5 s timeout turns a missing message into a
 * failure instead of a hang. Tests that restart the framework or the HTTP bundle build their own
 * host. Each test uses its own archive names because the shared host keeps what earlier tests
 * loaded.
 */
package MidaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** What the server does, through the bundle started in Felix hosts as the launcher starts it. */
public class JSPhandlerIT {
  /**
   * The four admin pages, each reached under /jsp/ with admin credentials.
   */
  static final String[] PAGES = { "ServletUpdate", "ServletLog", "DisklessLog", "ServletStat" };
  static File dir;
  static Host server;
  //the ICP peer that the server publishes to
  static DatagramSocket peer;

  @BeforeClass
  public static void startServer() throws Exception {
    dir = Host.tempDir();
    peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    peer.setSoTimeout(5000);
    server = new Host(dir, "MidaVia", "RemPorts", "" + peer.getLocalPort()).start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  /**
   * Submits the ServletUpdate form by GET with the Update button set, returning the "code body"
   * string from Host.get.
   */
  static String update(Host h, String name, String location) throws IOException {
    return h.admin("ServletUpdate?name=" + name + "&location=" + location + "&Update=Update");
  }

  /**
   * Builds an archive named name+text+".jar" in the host's directory, so "load" and "one" give
   * loadone.jar. It asserts the page reports the archive created, and returns the file URI so
   * tests can compare it with the remembered location.
   */
  static String load(Host h, String name, String text) throws IOException {
    String url = Host.archive(h.dir, name + text + ".jar", text);
    assertTrue(update(h, name, url).contains("<i>" + name + " created</i>"));
    return url;
  }

  static Properties props(File f) throws IOException {
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(f)) {
      p.load(in);
    }
    return p;
  }

  //the opcode, request number, ID and payload of the next ICP message the socket receives
  static String receive(DatagramSocket s) throws IOException {
    DatagramPacket p = new DatagramPacket(new byte[16384], 16384);
    s.receive(p);
    byte[] b = p.getData();
    // Bytes 2 and 3 hold the total length big-endian, as Host.icp writes it. The ID runs from byte
    // 20 to the first zero, and the payload runs from after that zero up to the length. For
    // example, a 26-byte message with ID c1 gives end 22 and a payload of 26-22-1 = 3 bytes.
    int length = ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
    int end = 20;
    while (b[end] != 0) end++;
    // The opcode and request number are printed as signed Java bytes.
    return b[0] + " " + b[7] + " " + new String(b, 20, end - 20, "ISO-8859-1") + " "
        + new String(b, end + 1, length - end - 1, "ISO-8859-1");
  }

  @Test
  public void startRegistersTheAdminPagesAndStopRemovesThem() throws Exception {
    for (String page : PAGES) assertTrue(server.admin(page).startsWith("200 "));
    Bundle b = server.bundle(server.symbolicName);
    // Stopping the bundle must unregister every page, so each answers 404; starting it again must
    // register them anew.
    b.stop();
    for (String page : PAGES) assertTrue(server.admin(page).startsWith("404 "));
    b.start();
    for (String page : PAGES) assertTrue(server.admin(page).startsWith("200 "));
  }

  @Test
  public void loadRegistersTheServletsAndRemembersTheLocation() throws Exception {
    String url = load(server, "load", "one");
    assertEquals("200 Hello from pkg.Hello", server.get("/jsp/load/pkg/Hello", "user:userpw"));
    // The archive is cached as name.jar, and its URL is stored under the name key in
    // jsp.properties.
    assertTrue(server.cached("load.jar").exists());
    assertEquals(url, props(server.cached("jsp.properties")).getProperty("load"));
    assertTrue(server.admin("ServletUpdate").contains(url));
  }

  @Test
  public void aWarHasItsClassesInWebInfClasses() throws Exception {
    // A location ending in .war makes the loader take classes from WEB-INF/classes/ and treat
    // other entries as resources. The archive is cached as war.war.
    assertTrue(update(server, "war", Host.archive(dir, "a.war", "w")).contains("<i>war created</i>"));
    assertEquals("200 Hello from pkg.Hello", server.get("/jsp/war/pkg/Hello", "user:userpw"));
    assertEquals("200 w", server.get("/jsp/war/res/a.txt", null));
    assertTrue(server.cached("war.war").exists());
  }

  @Test
  public void resourcesAreServedAndAMissingOneIsNotFound() throws Exception {
    load(server, "res", "one");
    // The first res is the archive name; the rest, res/a.txt, is the entry path inside it.
    assertEquals("200 one", server.get("/jsp/res/res/a.txt", null));
    assertTrue(server.get("/jsp/res/res/b.txt", null).startsWith("404 "));
  }

  @Test
  public void reloadTakesANewLocationOrKeepsTheOldOne() throws Exception {
    load(server, "rel", "one");
    String two = Host.archive(dir, "rel2.jar", "two");
    assertTrue(update(server, "rel", two).contains("<i>rel updated</i>"));
    assertEquals("200 two", server.get("/jsp/rel/res/a.txt", null));
    // An empty location reloads from the remembered one, so the content stays "two".
    assertTrue(update(server, "rel", "").contains("<i>rel updated</i>"));
    assertEquals("200 two", server.get("/jsp/rel/res/a.txt", null));
    // a failed reload leaves the archive to be reloaded
    assertTrue(update(server, "rel", new File(dir, "none.jar").toURI().toString()).contains("FileNotFoundException"));
    // Reloading from two after the failure answers "updated", so the name is still known, and
    // jsp.properties keeps two.
    assertTrue(update(server, "rel", two).contains("<i>rel updated</i>"));
    assertEquals("200 Hello from pkg.Hello", server.get("/jsp/rel/pkg/Hello", "user:userpw"));
    assertEquals(two, props(server.cached("jsp.properties")).getProperty("rel"));
  }

  @Test
  public void deleteRemovesTheArchiveAndItCanBeLoadedAgain() throws Exception {
    load(server, "del", "one");
    assertTrue(server.admin("ServletUpdate?name=del&Delete=Delete").contains("<i>del deleted</i>"));
    // After delete, both the servlet path and the resource path answer 404, and the cache file and
    // the properties key are gone.
    assertTrue(server.get("/jsp/del/pkg/Hello", "user:userpw").startsWith("404 "));
    assertTrue(server.get("/jsp/del/res/a.txt", null).startsWith("404 "));
    assertFalse(server.cached("del.jar").exists());
    assertFalse(props(server.cached("jsp.properties")).containsKey("del"));
    load(server, "del", "one");
    assertEquals("200 one", server.get("/jsp/del/res/a.txt", null));
  }

  @Test
  public void updateRefusesWhatItCannotLoad() throws Exception {
    // An empty name is refused before the handler is asked.
    assertTrue(update(server, "", "file:/x.jar").contains("<i>archive name not set</i>"));
    assertTrue(update(server, "gone", new File(dir, "none.jar").toURI().toString()).contains("FileNotFoundException"));
    // An unknown name with no location has nothing to load from; the message names the update
    // call.
    assertTrue(update(server, "unknown", "").contains(".update(unknown)</i>"));
    // A name holding ../ would place the cache file outside the cache folder. The load is refused,
    // and no out.jar appears one level above the folder.
    assertTrue(update(server, "../out", Host.archive(dir, "out.jar", "x")).contains("is outside cache"));
    assertFalse(new File(server.cached(""), "../out.jar").exists());
    // The failed load of gone registered nothing, so its resource path answers 404.
    assertTrue(server.get("/jsp/gone/res/a.txt", null).startsWith("404 "));
  }

  @Test
  public void archiveServletsAskForBasicAuthentication() throws Exception {
    load(server, "auth", "one");
    // substring(0, 25) keeps exactly "401 [Basic realm=\"dummy\"]", which is 25 characters.
    assertEquals("401 [Basic realm=\"dummy\"]", server.get("/jsp/auth/pkg/Hello", null).substring(0, 25));
    assertTrue(server.get("/jsp/auth/pkg/Hello", "user:wrong").startsWith("401 [Basic"));
    // a dotted path after a servlet's alias still reaches the servlet, so it is checked too
    assertTrue(server.get("/jsp/auth/pkg/Hello/x.y", null).startsWith("401 [Basic"));
    assertEquals("200 Hello from pkg.Hello", server.get("/jsp/auth/pkg/Hello", "user:userpw"));
  }

  @Test
  public void adminPagesAskForAdminAuthentication() throws Exception {
    for (String page : PAGES) {
      // Requests without credentials and with user credentials are both refused with a challenge;
      // only admin:adminpw gets 200.
      assertTrue(server.get("/jsp/" + page, null).startsWith("401 [Basic realm=\"dummy\"]"));
      assertTrue(server.get("/jsp/" + page, "admin:userpw").startsWith("401 [Basic"));
      assertTrue(server.admin(page).startsWith("200 "));
    }
  }

  @Test
  public void servletLogShowsTheLogAndClearsIt() throws Exception {
    update(server, "bad", new File(dir, "none.jar").toURI().toString());
    String log = server.admin("ServletLog");
    // The USER line comes from ServletUpdate logging the request; the EXCEP line comes from the
    // JSPloaderException thrown by the failed load.
    assertTrue(log.contains("color=green size=2><b>USER  "));
    assertTrue(log.contains("update bad from"));
    assertTrue(log.contains("color=#DB1260 size=2><b>EXCEP "));
    assertTrue(server.admin("ServletLog?Clear=Clear").contains("<i>log cleared</i>"));
    assertFalse(server.admin("ServletLog").contains("update bad from"));
  }

  @Test
  public void publishAnnouncesTheLoadedArchivesToThePeers() throws Exception {
    load(server, "pub", "one");
    String msg;
    // Messages for earlier loads may arrive first, so the loop reads until a payload holds pub
    // between zero separators. A 5 s silence ends the test with an exception.
    do msg = receive(peer);
    while (!msg.contains("\0pub\0"));
    assertTrue(msg.startsWith(ICPhandler.ICP_OP_ARCHIVE_PUBLISH + " "));
    assertTrue(msg.contains(" server http://"));
    assertTrue(msg.contains("\0/jsp\0"));
  }

  @Test
  public void icpServerKeepsTheClientsListsStatsAndLogs() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      s.setSoTimeout(5000);
      int port = server.icpPort;
      // The datagrams are sent without waiting. The reply to the later INI serves as the point
      // after which the server's files are checked.
      s.send(Host.icp(ICPhandler.ICP_OP_LOG, 1, "c1", "USER  first", port));
      s.send(Host.icp(ICPhandler.ICP_OP_ARCHIVE_UPDATE, 2, "c1", "a=file\\:/a.jar\n", port));
      // A stat message's ID joins the client and the archive, here c1 and a.
      s.send(Host.icp(ICPhandler.ICP_OP_STAT_UPDATE, 3, "c1/a", "pkg.Hello=3\n", port));
      // An ID holding ../ must not produce a log file outside the cache; this is checked after the
      // INI reply.
      s.send(Host.icp(ICPhandler.ICP_OP_LOG, 4, "../c1", "USER  outside", port));
      // a bare header, whose ID has no terminator, is read and the server goes on
      s.send(new DatagramPacket(new byte[] { 1, 2, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 20,
          InetAddress.getLoopbackAddress(), port));
      s.send(Host.icp(ICPhandler.ICP_OP_INI, 5, "c1", null, port));
      // The INI reply must carry request number 5 and ID c1; its payload is not compared.
      assertEquals(ICPhandler.ICP_OP_ARCHIVE_STATUS + " 5 c1 ", receive(s).substring(0, 7));
      assertEquals("file:/a.jar", props(server.cached("c1.properties")).getProperty("a"));
      s.send(Host.icp(ICPhandler.ICP_OP_STAT_QUERY, 6, "c1/a", null, port));
      String stat = receive(s);
      assertTrue(stat.startsWith(ICPhandler.ICP_OP_STAT_STATUS + " 6 c1/a "));
      assertTrue(stat.contains("pkg.Hello=3"));
      // c1.txt holds only the first line, so the line sent under ../c1 did not land there.
      assertEquals("USER  first\n", new String(Files.readAllBytes(server.cached("c1.txt").toPath())));
      assertFalse(new File(server.cached(""), "../c1.txt").exists());
      // after FIN the client's log is dropped, so its next line starts a new one
      s.send(Host.icp(ICPhandler.ICP_OP_FIN, 7, "c1", null, port));
      s.send(Host.icp(ICPhandler.ICP_OP_LOG, 8, "c1", "USER  second", port));
      // The INI reply is awaited only to know the log line before it was handled.
      s.send(Host.icp(ICPhandler.ICP_OP_INI, 9, "c1", null, port));
      receive(s);
      assertEquals("USER  second\n", new String(Files.readAllBytes(server.cached("c1.txt").toPath())));
    }
  }

  @Test
  public void disklessLogListsTheClientsAndShowsAndClearsTheirLogs() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      s.setSoTimeout(5000);
      // LOG then INI makes c2 a known client. Waiting for the INI reply ensures this is done
      // before the page is read.
      s.send(Host.icp(ICPhandler.ICP_OP_LOG, 1, "c2", "USER  from c2", server.icpPort));
      s.send(Host.icp(ICPhandler.ICP_OP_INI, 2, "c2", null, server.icpPort));
      receive(s);
    }
    // With no ID given, the page lists the known IDs as unselected options.
    assertTrue(server.admin("DisklessLog").contains("<option VALUE=\"c2\">c2"));
    assertTrue(server.admin("DisklessLog?ID=c2&List=List").contains("<b>USER  from c2</b>"));
    String cleared = server.admin("DisklessLog?ID=c2&Clear=Clear&List=List");
    assertTrue(cleared.contains("<i>log cleared</i>"));
    assertFalse(cleared.contains("from c2"));
  }

  @Test
  public void restartLoadsTheRememberedArchivesAndKnowsTheClients() throws Exception {
    // A separate host, since stopping it must not take down the shared server.
    Host h = new Host(Host.tempDir(), "MidaVia").start();
    load(h, "rs", "one");
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      s.setSoTimeout(5000);
      s.send(Host.icp(ICPhandler.ICP_OP_INI, 1, "c3", null, h.icpPort));
      receive(s);
    }
    h.stop();
    // After the restart, the archive is loaded again from the remembered list and c3 is still
    // listed.
    h.start();
    assertEquals("200 Hello from pkg.Hello", h.get("/jsp/rs/pkg/Hello", "user:userpw"));
    assertTrue(h.admin("DisklessLog").contains("<option VALUE=\"c3\">c3"));
    h.stop();
  }

  @Test
  public void archivesComeBackWithTheHttpService() throws Exception {
    Host h = new Host(Host.tempDir(), "MidaVia", "toTrace", "TRUE").start();
    load(h, "tr", "one");
    Bundle jetty = h.bundle("org.apache.felix.http.jetty");
    // Restarting the Jetty bundle takes the HTTP service away and brings it back; the archive's
    // servlets and the admin pages must be registered again.
    jetty.stop();
    jetty.start();
    assertTrue(h.admin("ServletUpdate").contains(">tr<"));
    assertEquals("200 Hello from pkg.Hello", h.get("/jsp/tr/pkg/Hello", "user:userpw"));
    // the log goes on
    load(h, "tr2", "one");
    assertTrue(h.admin("ServletLog").contains("update tr2 from"));
    h.stop();
  }

  @Test
  public void statsCountTheCallsAndAreFlushedEachScanPeriodAndLoadedAtStart() throws Exception {
    Host h = new Host(Host.tempDir(), "MidaVia").start();
    load(h, "st", "one");
    h.get("/jsp/st/pkg/Hello", "user:userpw");
    h.get("/jsp/st/pkg/Hello", "user:userpw");
    // The expected HTML cell shows pkg.Hello with the count 2 from the two calls above.
    String count = ">pkg.Hello</font></td><td><font face=\"Helvetica\" size=2>2<";
    assertTrue(h.admin("ServletStat").contains(count));
    File stat = h.cached("st.stat");
    // The stat file appears only after a scan period, so the test polls for up to 70 s.
    for (int i = 0; i < 70 && !stat.exists(); i++) Thread.sleep(1000);
    assertEquals("2", props(stat).getProperty("pkg.Hello"));
    h.stop();
    h.start();
    // After the restart the counts are read back from st.stat, so 2 still shows.
    assertTrue(h.admin("ServletStat").contains(count));
    h.stop();
  }
}
