/*
 * Loads web archives as OSGi HTTP servlets, keeps them registered while an HTTP service is
 * present, and optionally counts requests and checks basic authentication. start reads a
 * properties resource named after the bundle, creates the Log, the ICPhandler, a Scanner thread
 * and four management servlets, and then registers, as a ClassEntry, each archive listed in the
 * remote-locations properties. Each ClassEntry loads its archive through JSPloader, registers the
 * servlet classes that pass its filters under contextPath/jarName/class path plus a resource
 * servlet at contextPath/jarName, and serves as the HttpContext for them. update, delete and
 * serviceChanged synchronize on the handler and change classEntries and remoteLocProp; the Scanner
 * takes the same lock each minute to publish and flush statistics. start must run first, since it
 * sets bundleContext, log and ih, which the other methods use.
 */
package MidaVia;

import com.sun.jes.service.http.auth.basic.BasicSchemeHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Class JSPhandler is the BundleActivator main class to load/delete/update
 * Bundles
 */
public class JSPhandler implements BundleActivator,ServiceListener
{
  /**
   * Folder for cached archives, stat files and the default log and remote-locations paths;
   * initialize sets it to C:/temp when it is not configured.
   */
  String cachePath;
  //loaded archives mapped by jar name
  HashMap classEntries = new HashMap();
  /**
   * Path of the properties file that maps jar names to remote locations; with cachePath "C:/temp"
   * and contextPath "/jsp" the default is "C:/temp/jsp.properties".
   */
  String	remoteLocFile;

  //resolves a path in the bundle data area or the file system,
  //creating missing parent directories
  File getFile(String path)
  {
    File f = null;
    // In the bundle data area the path is relative to that area, and getDataFile can return null
    // when the framework gives the bundle no file system.
    if (useBundleSpace)
      f = bundleContext.getDataFile(path);
    else
      f = new File(path);
    if (f == null) return f;
    if (f.exists()) return f;
    // Only the parent directories are created, so that a later FileWriter or FileOutputStream on f
    // can open; the file itself is not created here.
    File parent = f.getParentFile();
    if (parent != null && !parent.exists())
      parent.mkdirs();
    return f;
  }

  //resolves name inside the cache folder, like getFile
  File cacheFile(String name) throws IOException
  {
    String path = cachePath + "/" + name;
    // Base and target are resolved the same way, so their canonical forms can be compared; a name
    // such as "../x.stat" resolves outside the base and raises IOException.
    File base = useBundleSpace ? bundleContext.getDataFile(cachePath) : new File(cachePath);
    File f = useBundleSpace ? bundleContext.getDataFile(path) : new File(path);
    if (base == null || f == null) return null;
    String b = base.getCanonicalPath();
    // The trailing separator keeps a sibling folder such as "C:/temp2" from passing as inside
    // "C:/temp".
    if (!b.endsWith(File.separator)) b += File.separator;
    if (!f.getCanonicalPath().startsWith(b))
      throw new IOException(name + " is outside " + cachePath);
    // The path is resolved again through getFile so that missing parent directories get created.
    return getFile(path);
  }

  /**
   * Writes timestamped USER, ERROR and EXCEP lines whenever output is possible, and INFO lines
   * only while tracing is on; in diskless mode every line goes to handler.ih instead of the file.
   */
  class Log
  {
    /**
     * SimpleDateFormat keeps mutable state; each use of sdf is inside a synchronized method of
     * this Log.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss:SSS");
    private PrintWriter log = null;
    boolean toTrace = false;
    JSPhandler handler = null;
    Log(JSPhandler jh)
    {
      handler = jh;
      // No file is opened in diskless mode and log stays null, so handler.ih must already exist
      // before anything is printed.
      if (handler.bDisklessClt)
        return;
      try {
        File f = handler.getFile(handler.logfile);
        if (f != null)
          log = new PrintWriter (new BufferedWriter (new FileWriter (f)));
      }
      catch (Exception e) {
        //Disk error
        System.out.println (toString ()+".Log "+e);
        log = null;
      }
    }
    final synchronized void setTrace (boolean mode)
    {
      // In file mode without an open file, tracing stays off; this is what lets logprint call
      // log.println without a null check.
      if (log == null && handler.bDisklessClt==false) return;
      
      toTrace = mode;
      // The message only appears when mode is true, because logprint returns at once while toTrace
      // is false.
      logprint("trace set "+(mode?"On":"Off"));
    }
    final synchronized boolean getTrace()
    {
      return toTrace;
    }

    final synchronized void userprint(String msg)
    {
      if (handler.bDisklessClt == true) {
        handler.ih.log("USER  "+sdf.format(new Date())+" "+msg);
        return;
      }
      
      if (log == null) return;
      log.println("USER  "+sdf.format(new Date())+" "+msg);
      
      log.flush();
    }
    
    final synchronized void logprint(String msg)
    {
      
      if (toTrace && handler.bDisklessClt == true) {
        handler.ih.log("INFO  "+sdf.format(new Date())+" "+msg);
        return;
      }
      
      // Reaching the println implies an open file: setTrace refuses to turn tracing on without
      // one, and clear and close switch it off whenever log becomes null.
      if (toTrace == false) return;
      log.println("INFO  "+sdf.format(new Date())+" "+msg);
      
      log.flush();
    }
    final synchronized void errorPrint(String msg)
    {
      if (handler.bDisklessClt == true) {
        handler.ih.log("ERROR  "+sdf.format(new Date())+" "+msg);
        return;
      }
      
      if (log == null) return;
      log.println("ERROR "+sdf.format(new Date())+" "+msg);
      log.flush();
    }
    final synchronized void exceptionPrint(String msg)
    {
      if (handler.bDisklessClt == true) {
        handler.ih.log("EXCEP  "+sdf.format(new Date())+" "+msg);
        return;
      }
      if (log == null) return;
      log.println("EXCEP "+sdf.format(new Date())+" "+msg);
      log.flush();  
    }
    /**
     * Closes, deletes and recreates the log file; if any step fails, log stays null and tracing is
     * switched off so later prints return early.
     */
    final synchronized void clear()
    {
      
      if (handler.bDisklessClt == true) {
        return;
      }
      
      if (log != null) {
        log.close();
      }
      try {
        
        File f = handler.getFile(handler.logfile);
        if (f != null) {
          if (f.exists())
            f.delete();
          log = new PrintWriter (new BufferedWriter (new FileWriter (f)));
        }
      }
      catch (Exception e) {
        log = null;
      }
      if (log == null)
        toTrace = false;
    }
    final void close()
    {
      
      if (log == null) return;
      log.close();
      // After close, every print returns without output.
      log = null;
      // Resetting toTrace makes logprint return before touching the closed writer.
      toTrace = false;
    }
    protected void finalize()
    {
      close();
    }
  }

  /**
   * Maps jar name to remote location; loaded at start or through disklessRemotePropInit, rewritten
   * by update and delete, and read by httpRegister to rebuild every ClassEntry.
   */
  Properties	remoteLocProp = new Properties();

  /**
   * Defaults to cachePath + "/log.txt" when not configured.
   */
  String logfile = null;


  
  /**
   * Set from the toTrace parameter, matched without regard to case; start copies it into the Log,
   * and it also decides whether disklessRemotePropInit returns text.
   */
  boolean toTrace = false;
  Log log;

  //active ClassLoader
  ClassLoader servletClassLoader;

  //default policy of the web app
  String defaultPolicy = null;
  //policy granting all permissions
  String allPermissionPolicy = null;

  String keystore = null;
  String keystorePassword = null;
  
  //expiration value
  int expiration;

  String CRLURL = null;
  String CRLLDAPuser = null;
  String CRLLDAPpasswd = null;
  //CRL refresh period
  int CRLperiod;

  String CAURL = null;
  String CALDAPuser = null;
  String CALDAPpasswd = null;

  String myurl = null;

  //basic authentication
  String basicUser = null;
  String basicPasswd = null;

  String adminUser = null;
  String adminPasswd = null;
  /**
   * When true each ClassEntry initializes its Stat; otherwise Stat.prop stays null and counting
   * and flushing do nothing.
   */
  boolean toStat = false;
  /**
   * Indices into aErrorPage; EP_SIZE is its length.
   */
  static final int EP_OTHER = 0;
  static final int EP_NOTFOUND = 1;
  static final int EP_UNAUTHORIZED = 2;
  static final int EP_REVOKED = 3;
  static final int EP_SIZE = 4;
  //scan every SCANPERIOD milliseconds
  static final int SCANPERIOD = 60000;//1 min
  Scanner scanner = null;
  /**
   * Entries stay null for pages that are not configured.
   */
  String[] aErrorPage = new String[EP_SIZE];
  String ID = null;

  
  //configuration properties
  Properties configProp = null;

  //use the Bundle Data area by default
  boolean useBundleSpace = true;

  /**
   * Set only when Diskless is exactly "TRUE", case-sensitive. In this mode no cache or log files
   * are used, and log lines, stats and updates go through ih.
   */
  boolean bDisklessClt = false;
  
  /**
   * Cleared only when Multicast is exactly "FALSE".
   */
  boolean bMulticast = true;
  
  
  /**
   * Parallel arrays from RemAddrs and RemPorts; initialize leaves remAddrs null when the two
   * counts differ.
   */
  String[] remAddrs = null;
  int[] remPorts = null;


  String mcg = null;
  /**
   * Stays -1 unless MulticastPort is configured.
   */
  int port = -1;
  
  ICPhandler ih = null;
  
  private void initializeParameters()
  {
    // The resource name comes from the Bundle-Name header, so a bundle named "Foo" reads
    // "/Foo.properties" through this class.
    Dictionary dic = bundleContext.getBundle().getHeaders();
    String bundleName = (String)dic.get("Bundle-Name");
    InputStream is = getClass().getResourceAsStream("/"+bundleName+".properties");
    
    if (is == null) {
      System.out.println ("/"+bundleName+".properties not found");
      // With configProp left null, getInitParameter returns null for every key and initialize
      // applies all its defaults.
      return;
    }
    configProp = new Properties();
    // The try-with-resources on the existing variable closes the resource stream once loading
    // ends.
    try (is) {
      configProp.load(new DataInputStream(is));
    }
    catch (Exception e) {
      System.out.println (toString ()+".initializeParameters reading properties:"+e);
      configProp = null;
    }
    

  }
  String getInitParameter(String parameter)
  {
    if (configProp == null) return null;
    return configProp.getProperty(parameter);
  }

  public void initialize()
  {
    // Must run first, since every getInitParameter call reads configProp; cachePath is also set
    // before the logfile and remoteLocFile defaults that are built from it.
    initializeParameters();
    servletClassLoader = getClass().getClassLoader();

    cachePath = getInitParameter("cachePath");
    if (cachePath == null) {
      cachePath = "C:/temp";
    }
    String szToTrace = getInitParameter("toTrace");
    if(szToTrace!=null && szToTrace.equalsIgnoreCase("TRUE"))
      toTrace = true;
    logfile = getInitParameter("logfile");
    if(logfile==null)
      logfile = cachePath+"/log.txt";
    String szToStat = getInitParameter("toStat");
    if (szToStat != null && szToStat.equalsIgnoreCase("TRUE"))
      toStat = true;

    String szUseBundleSpace = getInitParameter("useBundleSpace");
    if (szUseBundleSpace != null && szUseBundleSpace.equalsIgnoreCase("FALSE"))
      useBundleSpace = false;

    ID = getInitParameter("ID");

    contextPath = getInitParameter("contextPath");
    remoteLocFile = getInitParameter("remoteLocations");
    if (remoteLocFile == null) {
      remoteLocFile = cachePath+contextPath+".properties";
    }
    
    defaultPolicy = getInitParameter("defaultPolicy");
    allPermissionPolicy = getInitParameter("allPermissionPolicy");

    String strExpiration = getInitParameter("expiration");
    // An absent value or "0" gives 5; a value that is not a number throws NumberFormatException
    // out of initialize and so out of start.
    if (strExpiration == null || (expiration = Integer.parseInt(strExpiration))==0)
      expiration = 5;

    keystore = getInitParameter("keystore");

    keystorePassword = getInitParameter("keystorePassword");
    
    CRLURL = getInitParameter("CRLURL");
    CAURL = getInitParameter("CAURL");
    CRLLDAPuser = getInitParameter("CRLLDAPuser");
    CRLLDAPpasswd = getInitParameter("CRLLDAPpasswd");
    CALDAPuser = getInitParameter("CALDAPuser");
    CALDAPpasswd = getInitParameter("CALDAPpasswd");
    
    basicUser = getInitParameter("basicUser");
    basicPasswd = getInitParameter("basicPasswd");
    adminUser = getInitParameter("adminUser");
    adminPasswd = getInitParameter("adminPasswd");
    
    String errorPage = getInitParameter("ErrorPage");
    if(errorPage!=null)
      aErrorPage[EP_OTHER] = errorPage;
    errorPage = getInitParameter("NotFoundPage");
    if(errorPage!=null)
      aErrorPage[EP_NOTFOUND] = errorPage;
    errorPage = getInitParameter("UnauthorizedPage");
    if(errorPage!=null)
      aErrorPage[EP_UNAUTHORIZED] = errorPage;
    errorPage = getInitParameter("RevokedPage");
    if(errorPage!=null)
      aErrorPage[EP_REVOKED] = errorPage;
    
    String strCRLperiod = getInitParameter("CRLperiod");
    // An absent value or 0 gives 7*24*60*60 = 604800; a value that is not a number throws, as for
    // expiration.
    if (strCRLperiod == null || (CRLperiod = Integer.parseInt(strCRLperiod)) == 0)
      CRLperiod = 7*24*60*60; // 1 week

    myurl = getInitParameter("URL");
    if(myurl==null){ // URL not set in properties file
      String myhost = System.getProperty("com.sun.jes.service.http.hostname");
      if(myhost==null){ // hostname not set in system properties
                        // try to get from the InetAddress
        try{
          InetAddress ia = InetAddress.getLocalHost();
	  myhost = ia.getHostName();
        } catch (UnknownHostException uhe){
        }
      }
      if(myhost!= null){ // able to set the hostname, add the port to it
        String myport = System.getProperty("com.sun.jes.service.http.port","8080");
        myurl = "http://"+myhost+":"+myport;
      }
    }

    String szDisklessClt = getInitParameter("Diskless");
    if(szDisklessClt!=null && szDisklessClt.equals("TRUE")){
      bDisklessClt = true;
    }

    mcg = getInitParameter("MulticastGroup");
    String szPort = getInitParameter("MulticastPort");
    if (szPort != null) {
      port = Integer.parseInt(szPort);
    }
    String szMulticast = getInitParameter("Multicast");
    if (szMulticast != null && szMulticast.equals("FALSE")) {
      bMulticast = false;
    }
    String rema = getInitParameter("RemAddrs");
    if (rema != null) {
      // StringTokenizer skips empty tokens, so both "a,b" and "a,,b" give two addresses.
      StringTokenizer st = new StringTokenizer(rema,",");
      remAddrs = new String[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens()) {
	remAddrs[i++] = st.nextToken();
      }
    }
    else {
      if(bDisklessClt== true && bMulticast == false) {
        //diskless client without server addresses
        System.out.println(toString()+
            ".initialize point to point client without server addresses");
      }
    }
    String remp = getInitParameter("RemPorts");
    if (remp != null) {
      StringTokenizer st = new StringTokenizer(remp,",");
      int tokenCount = st.countTokens();
      // The ports must pair one-to-one with the addresses: "h1,h2" with "80" is rejected, and both
      // arrays end up null.
      if (remAddrs == null || tokenCount != remAddrs.length) {
        
        System.out.println(toString()+".initialize remAddrs="+rema+" remPorts="+remp+
          " invalid");
        remAddrs = null;
      }
      else {
	remPorts = new int[tokenCount];
	int i = 0;
	while (st.hasMoreTokens()) {
	  // A port that is not a number throws NumberFormatException out of initialize.
	  remPorts[i++] = Integer.parseInt(st.nextToken());
	}
      }
    }
    else {
      if(bDisklessClt==true && bMulticast==false)
      {
        //diskless client without server ports
        System.out.println(toString()+
            ".initialize point to point client without server ports");
      }
    }
  }

  /**
   * The constructor starts the thread, so creating a Scanner begins the scan loop; start creates
   * it only after log and ih exist.
   */
  class Scanner extends Thread
  {
    JSPhandler handler;
    boolean toContinue = true;
    Scanner(JSPhandler jh)
    {
      handler = jh;
      start();
    }
    final synchronized boolean toBeContinued()
    {
      return toContinue;
    }
    final synchronized void toEnd()
    {
      toContinue = false;
    }
    public void run()
    {
      // The stop flag is checked only at the top of each cycle, after the full wait.
      while (toBeContinued()) {
	int remaining = SCANPERIOD;
	long nextTime = System.currentTimeMillis() + remaining;
	// Waits out the whole period even when sleep ends early: if woken after 20000 ms, remaining
	// becomes about 40000 and it sleeps again.
	while (remaining > 0) {
	  try {
	    Thread.sleep(remaining);
	  }
	  catch (InterruptedException ie) {
	  }
	  remaining = (int) (nextTime - System.currentTimeMillis());
	}
	if (handler.classEntries == null) continue;
	// Holds the handler, as update and delete do, so classEntries does not change while it is read.
	synchronized (handler) {
	// Each cycle publishes through ih, fetches updates in diskless mode, and writes the stat
	// counts of every loaded archive.
	handler.ih.publish();
	if(handler.bDisklessClt==true){
	  handler.ih.update();
	}
	Iterator i = handler.classEntries.values().iterator();
	while(i.hasNext()){
	  ClassEntry ce = (ClassEntry)i.next();
	  ce.stat.flush();
	}
	}
      }
    }
  }

  //entry in classEntries
  class ClassEntry implements HttpContext
  {
    //used to load the classes
    JSPloader jl;

    //name of the jar file without extension
    String jarName;
    //URL, like file:/d:/temp/test.jar
    String jarURL;

    //ServletInfo objects mapped by classpath
    HashMap servletObjects;

    //pointer to the handler
    JSPhandler handler;

    //This class will contains a Servlet and the corresponding
    //ProtectionDomainInfo used to check the protection domain
    class ServletInfo
    {
      /**
       * The servlet instance registered for one class of the archive, kept with that class's
       * protection-domain information.
       */
      Servlet servlet;
      JSPloader.ProtectionDomainInfo pdi;
      ServletInfo(ClassEntry ce, String className, Servlet servlet)
      {
	this.servlet = servlet;
	// instantiate builds this from a key of jl.classes with '/' turned into '.', so the ClassInfo
	// must exist under that name.
	JSPloader.ClassInfo ci = (JSPloader.ClassInfo)ce.jl.classes.get(className);
	pdi = ci.pdi;
      }
      final boolean check()
      {
	// A class without protection-domain information counts as passing.
	if (pdi == null) return true;
	return pdi.check();
      }
    }



    //Stat record for a bundle
    class Stat
    {
      /**
       * Request counts keyed by dotted servlet path; null means statistics are off or closed, and
       * inc, flush and close then do nothing.
       */
      Properties prop = null;
      ClassEntry ce = null;
      String statFile = null;
      Stat(ClassEntry ce)
      {
	this.ce = ce;
      }
      final synchronized void init()
      {
	if (ce.handler.bDisklessClt == true) {
	  // Takes over any counts ih already holds for this jar and removes them from ih.stats, so
	  // this Stat alone keeps them from now on.
	  prop = (Properties)ce.handler.ih.stats.get(ce.jarName);
	  if (prop != null) {
	    ce.handler.log.logprint(this.toString()+
		".init found existing stats");
	    ce.handler.ih.stats.remove(ce.jarName);
	  }
	  else {
	    ce.handler.log.logprint(this.toString()+
		".init initiated stats");
	    prop = new Properties();
	  }
	  return;
	}
	prop = new Properties();
	// Set before the check so the error message can name it; it is cleared when cacheFile rejects
	// the name, which stops flush from writing.
	statFile = ce.handler.cachePath+"/"+ce.jarName+".stat";
	File f = null;
	try {
	  f = ce.handler.cacheFile(ce.jarName+".stat");
	}
	catch (IOException ioe) {
	  ce.handler.log.errorPrint(
	      this.toString () + ".init "+statFile+" "+ioe);
	  statFile = null;
	}
	// Loading the existing file lets counts carry on across restarts.
	if (f != null && f.exists()) {
	  try (FileInputStream fis = new FileInputStream(f)) {
	    prop.load(new DataInputStream(fis));
	  }
	  catch (Exception e) {
	    ce.handler.log.errorPrint(
		this.toString () + ".init reading properties:"+statFile+" "+e);
	  }
	}
	ce.handler.log.logprint(toString()+".init for "+statFile);
      }
      final synchronized void inc(String classpath)
      {
	if (prop == null) return;
	// A stored "41" becomes "42", and an absent key starts at "1"; a stored value that is not a
	// number throws NumberFormatException to handleSecurity.
	String szCounter = prop.getProperty(classpath);
	if (szCounter == null) {
	  szCounter = "1";
	}
	else {
	  long counter = Long.parseLong(szCounter);
	  szCounter = new Long(++counter).toString();
	}
	prop.setProperty(classpath, szCounter);
      }
      final synchronized void flush()
      {
	if (prop == null) return;
	// In diskless mode the counts go to ih; otherwise the whole set overwrites statFile. The
	// Scanner calls this every minute and close calls it once more.
	if (ce.handler.bDisklessClt == true) {
	  ce.handler.ih.statUpdate(ce.jarName, prop);
	  return;
	}
	if (statFile == null) return;
	try (BufferedOutputStream bos = new BufferedOutputStream (
	      new FileOutputStream (ce.handler.getFile(statFile)))) {
	  prop.store(bos, null);
	}
	catch (Exception e) {
	  //write errors during termination are not reported
	  if (ce.handler.scanner.toBeContinued()) {
	    ce.handler.log.errorPrint(this.toString() + 
		".flush writing properties:"+statFile+" "+e);
	  }
	}
      }
      final synchronized void close()
      {
	if (prop == null) return;
	ce.handler.log.logprint(this.toString() + ".close");
	flush();
	prop.clear();
	prop = null;
      }
      protected void finalize()
      {
	if(prop==null) return;
	close();
      }
    }

    /**
     * Always created by the constructor, but init runs only when toStat is set.
     */
    Stat stat = null;
    //pointer to the BasicSchemeHandler
    BasicSchemeHandler basic = null;
    //implementation of the HttpContext interface
    public URL getResource(String name)
    {
      // Returning null means this context provides no resources by name.
      return null;
    }
    //implementation of the HttpContext interface
    public String getMimeType(String name)
    {
      // Returning null lets the HTTP service pick the default MIME type.
      return null;
    }
    //implementation of the HttpContext interface
    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res)
    {
      String uri = req.getRequestURI();

      // let other context handle url with a dot, like *.css or *.gif
      int idx = uri.lastIndexOf('.');  // index of LAST
      // A URI containing a dot passes without counting or authentication when it reaches the
      // resource servlet; a servlet's alias followed by a dotted path is still checked.
      if(idx != -1 && req.getServletPath().equals(handler.contextPath + "/" + jarName))
        return true;

      // With contextPath "/jsp" and jarName "demo", URI "/jsp/demo/pkg/Hello" passes this prefix
      // and gives servletPath "pkg.Hello", which is counted before authentication.
      String archivePath = handler.contextPath + "/" + jarName + "/";
      // if the request is not for the prefix assigned to this context
      // return false, in order to let other contexts handle this request
      if(!uri.startsWith(archivePath))
        return false;

      String servletPath = uri.substring(archivePath.length()).replace('/','.');
      handler.log.logprint(toString()+".handleSecurity URI:"+uri+" servlet:"+servletPath);
      stat.inc(servletPath) ;

      // With no basicUser configured, requests are not authenticated.
      if (handler.basicUser == null) return true;

      basic = handler.basic;
      // Without the authentication service the request is refused without a challenge.
      if (basic == null) return false;
      BasicSchemeHandler.Response response = basic.getResponse(req);
      if (response == null) {
	challenge(req,res);
	return false;
      }
      String user = response.getName();
      String password = response.getPassword();
      if (handler.basicUser.equals(user)) {
	// The user name must match; with no basicPasswd configured, any password is accepted for that
	// user.
	if (handler.basicPasswd == null) return true;
	if (handler.basicPasswd.equals(password)) return true;
      }
      challenge(req,res);
      return false;
    }
    private final void challenge(HttpServletRequest req, HttpServletResponse res)
    {
      // An IOException while sending the challenge is only printed; the request is refused either
      // way.
      try {
	basic.sendChallenge(res, "dummy");
      }
      catch (IOException ioe) {
	ioe.printStackTrace();
      }
    }
    
    ClassEntry(JSPhandler jh, String jarName, String jarURL) throws JSPloaderException
    {
      this.jarName = jarName;
      this.handler = jh;
      this.jarURL = jarURL;
      // Stat is created before buildServlets, and an exception from buildServlets propagates
      // before buildResources runs and before any caller can add this entry to classEntries.
      stat = new Stat(this);
      if (handler.toStat) stat.init();
      buildServlets();
      
      buildResources();
      handler.log.logprint(toString()+".ClassEntry("+jarName+", "+jarURL+") instantiated");
    }
    private final boolean isServlet(Class cl)
    {
      // Walks interfaces and superclasses, comparing by name; for a class extending HttpServlet,
      // the superclass chain reaches GenericServlet, which implements javax.servlet.Servlet.
      if (cl == null) return false;
      Class cla[] = cl.getInterfaces();
      for (int j = 0; j < cla.length; j++) {
	if (cla[j].getName().equals("javax.servlet.Servlet")) return true;
	if (isServlet(cla[j])) return true;
      }
      if (isServlet(cl.getSuperclass())) return true;
      return false;
    }
    private void buildServlets() throws JSPloaderException
    {
      
      //Build the Servlet objects
      jl = new JSPloader(handler, jarName, jarURL);
      servletObjects = new HashMap(jl.getSize());
      Set es = jl.classes.entrySet();
      Iterator i = es.iterator();
      while (i.hasNext()) {
	Map.Entry me = (Map.Entry)i.next();
	String classpath = (String)me.getKey();
	JSPloader.ClassInfo ci = (JSPloader.ClassInfo)me.getValue();
	
	// Skipped are classes that fail their check, abstract classes, interfaces and non-servlets;
	// for class path "pkg.Hello" the alias becomes "/jsp/demo/pkg/Hello".
	if (!ci.check()) continue;
	if (Modifier.isAbstract(ci.cl.getModifiers())) continue;
	if (Modifier.isInterface(ci.cl.getModifiers())) continue;
	//only publish Servlets
	if (!isServlet(ci.cl)) continue;
	// instantiate records the servlet in servletObjects before registration, which is the map
	// delete uses to rebuild the aliases.
	Servlet s = instantiate(classpath, ci.cl);
	try {
	  String toRegister = handler.contextPath+"/"+jarName+"/"+classpath.replace('.', '/');
	  handler.log.logprint(toString()+".buildServlets register("+toRegister+", "+s+")");
	  handler.http.registerServlet(toRegister, s, null, this);
	}
	catch (NamespaceException nse) {
	  handler.log.errorPrint(toString()+".buildServlets registerServlet failed "+nse);
	  continue;
	}
	catch (ServletException se) {
	  handler.log.errorPrint(toString()+".buildServlets registerServlet failed "+se);
	  continue;
	}
      }
    }
    private void buildResources()
    {
      try {
	// This entry is the HttpContext, so handleSecurity also guards the resource servlet; only the
	// constructor calls this, so update keeps the resource alias.
	String toRegister = handler.contextPath+"/"+jarName;
	handler.log.logprint(toString()+".buildResources register("+toRegister+")");
	handler.http.registerServlet(toRegister, new JSPresourceServlet(this), null, this);
      }
      catch (NamespaceException nse) {
	handler.log.errorPrint(toString()+".buildResources register failed "+nse);
	return;
      }
      catch (ServletException se) {
	handler.log.errorPrint(toString()+".buildResources register failed "+se);
	return;
      }
    }
    final void delete()
    {
      // Only the servlet aliases are removed here; delete(String) and httpUnregister remove the
      // contextPath/jarName resource alias themselves.
      Set s = servletObjects.keySet();
      Iterator i = s.iterator();
      while (i.hasNext()) {
	String classpath = (String)i.next();
	handler.http.unregister(handler.contextPath+"/"+jarName+"/"+classpath.replace('.', '/'));
      }
      s = null; i = null;

      jl = null;
      // The emptied map stays, so a later delete or update still works after a failed rebuild.
      servletObjects.clear();
      System.gc();
    }
    final void update(String remoteLocation) throws JSPloaderException
    {
      // A null or empty location keeps the previous jarURL.
      if (remoteLocation != null && remoteLocation.length() > 0)
	jarURL = remoteLocation;
      delete();
      buildServlets();
    }
    private Servlet instantiate(String classPath, Class jspClass) throws JSPloaderException
    {
      Servlet srv = null;
      try
      {
	String className = classPath.replace('/', '.');
	// Uses the public no-argument constructor; any failure becomes a JSPloaderException, and one
	// already of that type is rethrown as it is.
	srv = (Servlet)jspClass.newInstance();

	if (srv == null) {
	  throw new JSPloaderException(handler, toString()+".instantiate("+classPath+") null object");
	}
	handler.log.logprint(toString()+".instantiate("+classPath+") object created");
	servletObjects.put(classPath, new ServletInfo(this, className, srv));
	return srv;
      }
      catch (JSPloaderException jle) {
	throw jle;
      }
      catch (Exception e) {
	throw new JSPloaderException(handler, toString()+".instantiate("+classPath+") "+e);
      }
    }
    protected void finalize()
    {
      stat = null;
      servletObjects.clear(); servletObjects = null;
      jl = null;
    }
  }

  /**
   * Removes the cached .jar, .war and .policy files, then the in-memory entry with all its
   * aliases, then the stored remote location so the next start does not load the archive again.
   */
  public  final synchronized void delete(String jarName)
  {
    log.logprint(this.toString() + ".delete("+jarName+")");
    
    // All three removals share one try, so an exception stops the remaining removals but not the
    // in-memory cleanup that follows.
    try {
      File f = cacheFile(jarName+".jar");
      if (f != null && f.exists())
        f.delete();
      f = cacheFile(jarName + ".war");
      if (f != null && f.exists())
        f.delete();

      f = cacheFile(jarName + ".policy");
      if (f != null && f.exists())
        f.delete();
    } catch (Exception e) {
      log.errorPrint(this.toString()+".delete("+jarName+") "+e);
    }

    ClassEntry ce = null;

    if(classEntries.containsKey(jarName)){
      ce = (ClassEntry)classEntries.get(jarName);
      ce.delete();
      http.unregister(contextPath+"/"+jarName);
      classEntries.remove(jarName);
    }
    ih.publish();

    if(remoteLocProp.containsKey(jarName)){
      remoteLocProp.remove(jarName);
      // remoteLocFile is rewritten only when the jar was listed.
      try (BufferedOutputStream bos = new BufferedOutputStream (
	    new FileOutputStream (getFile(remoteLocFile)))) {
	remoteLocProp.store(bos, null);
      }
      catch (Exception e) {
	log.errorPrint(this.toString()+".delete("+jarName+") "+e);
      }
    }
  }

  //updates or creates the class entry without touching the cache files
  final boolean memoryUpdate(String jarName, String remoteLocation) throws JSPloaderException
  {
    // Returns true when an existing entry was reloaded and false when a new one was created; in
    // the shown code only the synchronized update calls it.
    ClassEntry ce = null;
    if(classEntries.containsKey(jarName)){
      ce = (ClassEntry)classEntries.get(jarName);
      ce.update(remoteLocation);
      return true;
    }
    else {
      // For a new jar with no location given, the stored location is used; with none stored, the
      // JSPloaderException means nothing is added.
      if (remoteLocation == null || remoteLocation.length() == 0) {
	remoteLocation = remoteLocProp.getProperty(jarName);
	if (remoteLocation == null) {
	  //no remote location known for this jar
	  throw new JSPloaderException(this, toString()+".update("+jarName+")", 5);
	}
      }
      ce = new ClassEntry(this, jarName, remoteLocation);
      // The entry is added only after its constructor succeeds.
      classEntries.put(jarName, ce);
      ih.publish();
    }
    return false;
  }

  
  public final synchronized boolean update(String jarName, String remoteLocation)
  throws JSPloaderException
  {
    boolean rc;

    log.logprint(toString()+".update("+jarName+", "+remoteLocation+")");

    if (bDisklessClt == true) {

      // In diskless mode cache files are not touched, and the location is kept only in memory
      // before ih.update runs.
      rc = memoryUpdate(jarName, remoteLocation);
      
      if (remoteLocation != null && remoteLocation.length() > 0) {
	remoteLocProp.setProperty(jarName, remoteLocation);
      }

      ih.update();
      
      return rc;
    } // diskless client
    try{
      // Cached copies are removed before the entry is reloaded; errors here are logged and the
      // reload still happens.
      File f = cacheFile(jarName+".jar");
      if (f != null && f.exists())
        f.delete();
      
      // if war exist delete it
      f = cacheFile(jarName + ".war");
      if (f != null && f.exists()) {
	f.delete();
      }

      f = cacheFile(jarName + ".policy");
      if (f != null && f.exists())
        f.delete();
	
    } catch (Exception e) {
      log.errorPrint(this.toString()+".update("+jarName+", "+remoteLocation+") "+e);
    }

    rc = memoryUpdate(jarName, remoteLocation);

    // The location is recorded only after memoryUpdate succeeds, so a failed load leaves the
    // stored location unchanged.
    if (remoteLocation != null && remoteLocation.length() > 0) {
      remoteLocProp.setProperty(jarName, remoteLocation);
      try (BufferedOutputStream bos = new BufferedOutputStream (
	    new FileOutputStream (getFile(remoteLocFile)))) {
	remoteLocProp.store(bos, null);
      }
      catch (Exception e) {
	log.errorPrint(this.toString()+".update("+jarName+", "+remoteLocation+") "+e);
      }
    }

    return rc;
  }
  protected void finalize()
  {
    classEntries.clear();
    remoteLocProp.clear();
    classEntries = null;
    remoteLocProp = null;
    log = null;
  }

  //loads remote locations from the stream and, when tracing,
  //returns them as text
  String disklessRemotePropInit (InputStream is)
  {
    try
    {
      // Merges into the existing map, replacing values for keys already present; read errors are
      // only printed.
      remoteLocProp.load (new DataInputStream (is));
    }
    catch (Exception e)
    {
      System.out.println (toString()+".disklessRemotePropInit reading properties: "+e);
    }

    if(toTrace==false || remoteLocProp.isEmpty()) {
      return null;
    }

    // Each entry adds "\n\t" + key + "=" + location, for example "\n\tdemo=" followed by its
    // location.
    String nameVal="";
    for (Enumeration en = remoteLocProp.keys(); en.hasMoreElements(); )
    {
      String key = (String)en.nextElement();
      nameVal = nameVal + "\n\t"+key+"="+remoteLocProp.getProperty(key);
    }
    return nameVal;

  }

  /**
   * The four management servlets; httpRegister registers each with itself as its HttpContext.
   */
  ServletLog sl = null;
  DisklessLog dl = null;
  ServletStat ss = null;
  ServletUpdate su = null;
  /**
   * Null while no HTTP service is bound; set and cleared by start and serviceChanged.
   */
  HttpService http;
  BasicSchemeHandler basic;
  ServiceReference httpref;
  ServiceReference httpauthref;
  String SERVLETUPDATE_ALIAS;
  
  String SERVLETLOG_ALIAS;
  String DISKLESSLOG_ALIAS;
  String SERVLETSTAT_ALIAS;
  
  /**
   * Prefix for every alias this bundle registers.
   */
  String contextPath = null;
  BundleContext bundleContext;
  public void start(BundleContext bc) throws BundleException
  {
    bundleContext = bc;
    initialize();

    // In diskless mode ih is created before the Log because the Log prints through it; otherwise
    // the Log comes first, and the stored remote locations are loaded so httpRegister can rebuild
    // the archives.
    if (bDisklessClt == true) {
      
      ih = new ICPhandler(this);
      
      log = new Log(this);
      
      log.setTrace(toTrace);
    }
    else {
      
      log = new Log(this);
      log.setTrace(toTrace);
      ih = new ICPhandler(this);

      File f = getFile(remoteLocFile);
      if (f !=null && f.exists ()) {
        try (FileInputStream fis = new FileInputStream(f)) {
	  remoteLocProp.load(new DataInputStream(fis));
        }
        catch (Exception e) {
          log.errorPrint (toString()+".JSPhandler reading properties:"+remoteLocFile+" "+e);
        }
      }
    }

    //start the Scanner thread
    scanner = new Scanner(this);
    // The servlets must exist before httpRegister registers them.
    sl = new ServletLog(this);
    dl = new DisklessLog(this);
    ss = new ServletStat(this);
    su = new ServletUpdate(this);
    httpref=bc.getServiceReference("org.osgi.service.http.HttpService");
    // If the HTTP service is not there yet, serviceChanged registers everything once it appears.
    if(httpref!=null) {
      http=(HttpService)bc.getService(httpref);
      httpRegister();
    }
    httpauthref=bc.getServiceReference("com.sun.jes.service.http.auth.basic.BasicSchemeHandler");
    if(httpauthref!=null) {
      basic=(BasicSchemeHandler)bc.getService(httpauthref);
    }
    try
    {
      // The listener re-acquires the HTTP and authentication services if they appear or disappear
      // later; one call with both filters, since a second call for the same listener replaces the first.
      bc.addServiceListener(this,"(|(objectClass=org.osgi.service.http.HttpService)"+
          "(objectClass=com.sun.jes.service.http.auth.basic.BasicSchemeHandler))");
    } catch(InvalidSyntaxException ise) { ise.printStackTrace(); }
  }
  
  /**
   * Runs under the same lock as update and delete, so classEntries does not change underneath
   * them.
   */
  public synchronized void serviceChanged(ServiceEvent event)
  {
    if(event.getType()== (ServiceEvent.UNREGISTERING)) {
      if(event.getServiceReference().equals(httpref)) { 
        // Removes every alias and clears classEntries; a later registration rebuilds them from
        // remoteLocProp.
        httpUnregister();
        httpref=null;
        http=null;
      }
      else if(event.getServiceReference().equals(httpauthref)) { 
        httpauthref=null;
        basic=null;
      }
    }
    else if(event.getType()== (ServiceEvent.REGISTERED)) {
      // A service is only acquired when none is held, so a second registration does not replace
      // the one in use, nor the reference that tracks it.
      if(http==null) httpref=bundleContext.getServiceReference("org.osgi.service.http.HttpService");
      if((httpref!=null) && (http==null)) {
        http=(HttpService) bundleContext.getService(httpref);
        httpRegister();
      }
      if(basic==null) httpauthref=bundleContext.getServiceReference("com.sun.jes.service.http.auth.basic.BasicSchemeHandler");
      if((httpauthref!=null) && (basic==null))
        basic=(BasicSchemeHandler)bundleContext.getService(httpauthref);
    }
  }
  private void httpRegister() 
  {
    try
    {
      // A ServletException or NamespaceException from any of these four skips the rest, archives
      // included.
      http.registerServlet(contextPath+"/ServletUpdate",su,null, su);
      http.registerServlet(contextPath+"/ServletLog",sl,null, sl);
      http.registerServlet(contextPath+"/DisklessLog",dl,null, dl);
      http.registerServlet(contextPath+"/ServletStat",ss,null, ss);
      Set       s = remoteLocProp.entrySet ();
      Iterator  i = s.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry)i.next ();
	try
	{
	  // An archive that fails to load is left out with no message, and its remote location is
	  // kept.
	  ClassEntry ce = new ClassEntry (this, (String)me.getKey (), (String)me.getValue ());
	  classEntries.put (me.getKey (), ce);
	}
	catch (JSPloaderException jle)
	{
	}
      }
      ih.publish();
    }
    catch (ServletException se)
    {
      se.printStackTrace();
    }
    catch (NamespaceException nse)
    {
      nse.printStackTrace();
    }
  }
  private void httpUnregister()
  {
    try
    {   
      // An IllegalArgumentException from any unregister ends the method at that point.
      http.unregister(contextPath+"/ServletUpdate");
      http.unregister(contextPath+"/ServletLog");
      http.unregister(contextPath+"/DisklessLog");
      http.unregister(contextPath+"/ServletStat");

      Collection c = classEntries.values();
      Iterator i = c.iterator();
      while(i.hasNext())
      {   
        ClassEntry ce=(ClassEntry)i.next();
        ce.delete();
        http.unregister(contextPath+"/"+ce.jarName);
      }
      classEntries.clear();
      System.gc();
    } catch(IllegalArgumentException e) { return; }
  }
  public void stop(BundleContext bc) throws BundleException
  {
    // ih is closed and the scanner flagged before the HTTP aliases go; toEnd only sets the flag
    // and does not wait for the thread.
    ih.close();
    scanner.toEnd();
    if(http!=null) httpUnregister();
    // The log stays open while the HTTP service is away and is closed here.
    log.close();
  }
}
