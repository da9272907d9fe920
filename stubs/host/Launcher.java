/*
 * Stand-in for the embedded server that hosts the bundle: it starts an Apache Felix framework,
 * exports the servlet API and the BasicSchemeHandler package from the class path (so that the
 * stand-in and the bundles share one set of servlet classes), registers one BasicSchemeHandler
 * service, then installs and starts the bundle jars it is given, in order. Not part of the bundle.
 */
package host;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import com.sun.jes.service.http.auth.basic.BasicSchemeHandler;

public class Launcher {
  static final String SERVLET = "javax.servlet,javax.servlet.http,javax.servlet.annotation,javax.servlet.descriptor";

  /**
   * Starts a framework whose storage is the folder storage; the HTTP port is the configuration's
   * org.osgi.service.http.port. Each jar is installed by reference, so a rebuilt jar is taken at
   * the next start while the bundle's data area stays.
   */
  public static Framework launch(String storage, String httpPort, String... jars) throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put("org.osgi.framework.storage", storage);
    config.put("org.osgi.service.http.port", httpPort);
    config.put("org.apache.felix.http.host", "127.0.0.1");
    config.put("org.osgi.framework.system.packages.extra",
        SERVLET.replace(",", ";version=3.1.0,") + ";version=3.1.0,com.sun.jes.service.http.auth.basic");
    config.put("org.osgi.framework.system.capabilities.extra",
        "osgi.contract;osgi.contract=JavaServlet;version:Version=4.0;uses:=\"" + SERVLET + "\"");
    Framework framework = new Felix(config);
    framework.start();
    BundleContext bc = framework.getBundleContext();
    bc.registerService(BasicSchemeHandler.class.getName(), new BasicSchemeHandler(), null);
    Bundle[] bundles = new Bundle[jars.length];
    for (int i = 0; i < jars.length; i++)
      bundles[i] = bc.installBundle("reference:" + new File(jars[i]).toURI());
    for (Bundle b : bundles)
      b.start();
    return framework;
  }

  /** java host.Launcher STORAGE jar... with -Dorg.osgi.service.http.port=PORT; Ctrl-C stops it. */
  public static void main(String[] args) throws Exception {
    String[] jars = new String[args.length - 1];
    System.arraycopy(args, 1, jars, 0, jars.length);
    Framework framework = launch(args[0], System.getProperty("org.osgi.service.http.port", "8080"), jars);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        framework.stop();
        framework.waitForStop(10000);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));
    framework.waitForStop(0);
  }
}
