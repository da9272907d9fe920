package MidaVia;

import java.io.IOException;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the resources (the entries that are not classes) of one archive under
 * contextPath/jarName.
 */
class JSPresourceServlet extends HttpServlet
{
  JSPhandler.ClassEntry ce;

  JSPresourceServlet(JSPhandler.ClassEntry ce)
  {
    this.ce = ce;
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
  {
    // Example: alias "/jsp/test" and URI "/jsp/test/res/a.txt" give the entry "res/a.txt".
    String name = req.getPathInfo();
    // jl is read on each request, since an update of the archive replaces it.
    JSPloader jl = ce.jl;
    byte[] b = null;
    if (name != null && jl != null)
      b = (byte[])jl.resources.get(name.substring(1));
    if (b == null) {
      ce.handler.log.logprint(toString()+".doGet("+name+") not found in "+ce.jarName);
      if (ce.handler.aErrorPage[JSPhandler.EP_NOTFOUND] != null)
        res.sendRedirect(ce.handler.aErrorPage[JSPhandler.EP_NOTFOUND]);
      else
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    String type = URLConnection.guessContentTypeFromName(name);
    if (type != null) res.setContentType(type);
    res.setContentLength(b.length);
    res.getOutputStream().write(b);
  }
}
