package MidaVia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Loads the classes and resources of one archive, jar or war. The archive is read from its cache
 * file when that exists, else from its location, and then saved in the cache; a diskless client
 * keeps it in memory only.
 */
class JSPloader extends ClassLoader
{
  //ClassInfo objects mapped by dotted class name, like pkg.Hello
  HashMap classes = new HashMap();
  //contents of the other entries mapped by entry name, like res/a.txt
  HashMap resources = new HashMap();
  //class file contents mapped by dotted class name, read by findClass
  private HashMap classBytes = new HashMap();

  //signer certificates of an archive entry
  class ProtectionDomainInfo
  {
    Certificate[] certs;
    ProtectionDomainInfo(Certificate[] certs)
    {
      this.certs = certs;
    }
    //fails when a signer certificate is not valid now
    final boolean check()
    {
      for (int i = 0; i < certs.length; i++) {
        if (!(certs[i] instanceof X509Certificate)) continue;
        try {
          ((X509Certificate)certs[i]).checkValidity();
        }
        catch (Exception e) {
          return false;
        }
      }
      return true;
    }
  }

  //a class of the archive; cl stays null when it could not be defined
  class ClassInfo
  {
    Class cl = null;
    ProtectionDomainInfo pdi;
    ClassInfo(ProtectionDomainInfo pdi)
    {
      this.pdi = pdi;
    }
    final boolean check()
    {
      if (cl == null) return false;
      return pdi == null || pdi.check();
    }
  }

  JSPloader(JSPhandler jh, String jarName, String jarURL) throws JSPloaderException
  {
    super(jh.servletClassLoader);
    boolean war = jarURL.endsWith(".war");
    try {
      File f = jh.bDisklessClt ? null : jh.cacheFile(jarName + (war ? ".war" : ".jar"));
      byte[] archive;
      if (f != null && f.exists())
        archive = Files.readAllBytes(f.toPath());
      else {
        try (InputStream is = new URL(jarURL).openStream()) {
          archive = is.readAllBytes();
        }
        if (f != null) Files.write(f.toPath(), archive);
      }
      JarInputStream jis = new JarInputStream(new ByteArrayInputStream(archive));
      HashMap pdis = new HashMap();
      for (JarEntry je; (je = jis.getNextJarEntry()) != null;) {
        if (je.isDirectory()) continue;
        // The entry must be read to its end before its certificates are known.
        byte[] b = jis.readAllBytes();
        // A war's classes are those under WEB-INF/classes/; its other entries are resources.
        String name = je.getName();
        if (war)
          name = name.startsWith("WEB-INF/classes/") ? name.substring("WEB-INF/classes/".length()) : "";
        if (!name.endsWith(".class")) {
          resources.put(je.getName(), b);
          continue;
        }
        name = name.substring(0, name.length() - ".class".length()).replace('/', '.');
        classBytes.put(name, b);
        Certificate[] certs = je.getCertificates();
        pdis.put(name, certs == null ? null : new ProtectionDomainInfo(certs));
      }
      jis.close();
      for (Iterator i = pdis.entrySet().iterator(); i.hasNext();) {
        Map.Entry me = (Map.Entry)i.next();
        ClassInfo ci = new ClassInfo((ProtectionDomainInfo)me.getValue());
        try {
          ci.cl = loadClass((String)me.getKey());
        }
        catch (Throwable t) {
          jh.log.errorPrint(toString()+".JSPloader("+jarName+") "+me.getKey()+" "+t);
        }
        classes.put(me.getKey(), ci);
      }
    }
    catch (IOException ioe) {
      throw new JSPloaderException(jh, toString()+".JSPloader("+jarName+", "+jarURL+") "+ioe);
    }
  }

  protected Class findClass(String name) throws ClassNotFoundException
  {
    byte[] b = (byte[])classBytes.get(name);
    if (b == null) throw new ClassNotFoundException(name);
    return defineClass(name, b, 0, b.length);
  }

  //number of classes in the archive
  final int getSize()
  {
    return classes.size();
  }
}
