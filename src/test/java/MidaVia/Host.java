/*
 * Gives each test its own Felix host in a temp directory. The constructor copies target/name.jar
 * there with its properties resource rewritten: MulticastPort is set to a fresh port, then the
 * caller's key/value pairs are applied. start launches the framework with the servlet API and
 * Jetty bundles on a fresh HTTP port, and stop waits up to 20 s for shutdown. bundle, data and
 * cached read the running framework, so they need start first. Static helpers build test archives
 * and lay out ICP datagrams.
 */
package MidaVia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

import host.Launcher;

/** A Felix host started by the launcher with a copy of a built bundle jar whose configuration the test sets. */
class Host {
  final File dir;
  final int httpPort;
  final int icpPort;
  final File bundleJar;
  final String symbolicName;
  Framework framework;

  /** Copies target/name.jar with its configuration resource changed by the pairs key, value, ... */
  Host(File dir, String name, String... config) throws Exception {
    this.dir = dir;
    // freePort checks TCP and UDP together, so icpPort can serve as a UDP port.
    httpPort = freePort();
    icpPort = freePort();
    bundleJar = new File(dir, name + ".jar");
    JarFile in = new JarFile("target/" + name + ".jar");
    symbolicName = in.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
    String resource = in.getManifest().getMainAttributes().getValue("Bundle-Name") + ".properties";
    JarOutputStream out = new JarOutputStream(new FileOutputStream(bundleJar), in.getManifest());
    for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
      JarEntry je = e.nextElement();
      // JarOutputStream already writes the manifest passed to its constructor. Copying META-INF
      // entries would duplicate that entry.
      if (je.getName().startsWith("META-INF/")) continue;
      byte[] b = in.getInputStream(je).readAllBytes();
      if (je.getName().equals(resource)) {
        Properties p = new Properties();
        // A second stream is opened because the first was consumed into b.
        p.load(in.getInputStream(je));
        p.setProperty("MulticastPort", "" + icpPort);
        // Pairs are applied after MulticastPort, so a later key overrides an earlier one. config
        // needs an even length, or config[i + 1] is out of bounds.
        for (int i = 0; i < config.length; i += 2) p.setProperty(config[i], config[i + 1]);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        p.store(baos, null);
        b = baos.toByteArray();
      }
      out.putNextEntry(new JarEntry(je.getName()));
      out.write(b);
    }
    out.close();
    in.close();
  }

  Host start() throws Exception {
    framework = Launcher.launch(new File(dir, "felix").getPath(), "" + httpPort,
        "target/bundles/org.apache.felix.http.servlet-api-1.2.0.jar",
        "target/bundles/org.apache.felix.http.jetty-4.2.0.jar", bundleJar.getPath());
    return this;
  }

  void stop() throws Exception {
    framework.stop();
    framework.waitForStop(20000);
  }

  Bundle bundle(String symbolicName) {
    for (Bundle b : framework.getBundleContext().getBundles())
      if (b.getSymbolicName().equals(symbolicName)) return b;
    return null;
  }

  /** The bundle's data area. */
  File data() {
    // bundle returns null when no bundle has the symbolic name, so this needs the host's own
    // bundle installed and the framework running.
    return new File(dir, "felix/bundle" + bundle(symbolicName).getBundleId() + "/data");
  }

  /** A file of the bundle's cache folder. */
  File cached(String name) {
    return new File(data(), "cache/" + name);
  }

  /** "code body", with "[challenge]" after the code where one is sent. */
  String get(String path, String credentials) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
    if (credentials != null)
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
    // Redirects are not followed, so a test sees the status the server sent.
    c.setInstanceFollowRedirects(false);
    int code = c.getResponseCode();
    // Statuses of 400 and above carry their body on the error stream. A null stream gives an empty
    // body; for example, a 401 with a challenge yields "401 [Basic realm=...] " followed by the
    // body.
    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
    String challenge = c.getHeaderField("WWW-Authenticate");
    return code + (challenge == null ? "" : " [" + challenge + "]") + " " + (in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1"));
  }

  String admin(String page) throws IOException {
    return get("/jsp/" + page, "admin:adminpw");
  }

  static int freePort() throws IOException {
    // A UDP socket is bound to the TCP port just picked, so both protocols must have that number
    // free. Both sockets are closed before the port is returned.
    try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
      return s.getLocalPort();
    }
  }

  /** An archive holding pkg.Hello (in WEB-INF/classes/ for a war) and res/a.txt with the text given. */
  static String archive(File dir, String name, String text) throws IOException {
    File f = new File(dir, name);
    JarOutputStream out = new JarOutputStream(new FileOutputStream(f));
    // For a.war the class goes to WEB-INF/classes/pkg/Hello.class; for x.jar it goes to
    // pkg/Hello.class. Its bytes come from the test classpath.
    out.putNextEntry(new JarEntry((name.endsWith(".war") ? "WEB-INF/classes/" : "") + "pkg/Hello.class"));
    out.write(Host.class.getResourceAsStream("/pkg/Hello.class").readAllBytes());
    out.putNextEntry(new JarEntry("res/a.txt"));
    out.write(text.getBytes());
    out.close();
    return f.toURI().toString();
  }

  /** An ICP message as the handler lays it out: 20 header bytes, the ID, a zero, the payload. */
  static DatagramPacket icp(int opcode, int reqnum, String id, String payload, int port) throws IOException {
    byte[] pl = payload == null ? new byte[0] : payload.getBytes("ISO-8859-1");
    // Size is 20 header bytes, the ID, one zero and the payload. For example, ID "c1" with payload
    // "abc" gives 21+2+3 = 26 bytes.
    byte[] b = new byte[21 + id.length() + pl.length];
    b[0] = (byte) opcode;
    b[1] = 2;
    // The total length goes big-endian into bytes 2 and 3, so a message must stay below 65536
    // bytes. Unset bytes stay zero, which also supplies the terminator after the ID; only the low
    // byte of reqnum is stored.
    b[2] = (byte) (b.length >> 8);
    b[3] = (byte) b.length;
    b[7] = (byte) reqnum;
    System.arraycopy(id.getBytes("ISO-8859-1"), 0, b, 20, id.length());
    System.arraycopy(pl, 0, b, 21 + id.length(), pl.length);
    return new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port);
  }

  static File tempDir() throws IOException {
    return Files.createTempDirectory("midavia").toFile();
  }
}
