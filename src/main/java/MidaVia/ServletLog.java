/*
 * Shows the one log file named by the JSPhandler on an HTML page, with a Clear button that empties
 * it. A Clear request clears the log and ends the page without listing it, while any other request
 * lists the file line by line with ERROR and EXCEP lines in red and USER lines in green. As an
 * HttpContext it gates access by HTTP basic auth against the handler's admin user and password, as
 * DisklessLog does.
 */
package MidaVia;

import com.sun.jes.service.http.auth.basic.BasicSchemeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class ServletLog extends HttpServlet implements HttpContext {
	JSPhandler handler = null;
	BasicSchemeHandler basic;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		PrintWriter out = new PrintWriter(res.getOutputStream());
		out.println("<html><head><title>log display</title></head><body><h2>log display</h2>");
		// Both the log object and the file name must be set, the first for clearing and the second
		// for reading.
		if (handler.log != null && handler.logfile != null) {
			// The name is turned into a File by the handler, so relative names resolve in whatever
			// way getFile decides.
			File f = handler.getFile(handler.logfile);
			out.println("<p><font size=3>"+f.getAbsolutePath()+"</font>");
			if (f != null && f.exists()) {
				out.println("<form  action=ServletLog method=\"GET\">");
				out.println("<font face=\"Helvetica\"><input type=\"Submit\" value=\"Clear\" name=\"Clear\"></font></form>");
				// A Clear request returns right after clearing, so the file is never listed in
				// that same request.
				if (req.getParameter("Clear") != null) {
					handler.log.clear();
					out.println("<p><font color=#DB1260 size=4><i>log cleared</i></font></body></html>");
					out.flush();
					return;
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				for (String ln = null;(ln = br.readLine()) != null;) {
					ln = escapeHtml(ln);
					// The color is chosen from the escaped line, which keeps the same leading
					// prefix.
					if (ln.startsWith("ERROR ") || ln.startsWith("EXCEP "))
						out.println("<font face=\"Helvetica\" color=#DB1260 size=2><b>"+ln+"</b></font></br>");
					else if (ln.startsWith("USER "))
						out.println("<font face=\"Helvetica\" color=green size=2><b>"+ln+"</b></font></br>");
					else
						out.println("<font face=\"Helvetica\" size=2>"+ln+"</font></br>");
				}
				br.close();
				out.println("</body></html>");
				out.flush();
			} else
				out.println("<p><font color=#DB1260 size=4><i>log empty</i></font></body></html>");
		} else
			out.println("<p><font color=#DB1260 size=4><i>log not set</i></font></body></html>");
		out.flush();
	}

	// log lines are shown as text, not as markup
	static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	public String getServletInfo() {
		return "MidaVia.ServletLog Information";
	}

	public ServletLog(JSPhandler jh) {
		handler = jh;
	}

	public URL getResource(String name) {
		return null;
	}

	public String getMimeType(String name) {
		return null;
	}
	
	/**
	 * Same rules as in DisklessLog: open access with no admin user, denial without a challenge
	 * when the scheme handler is missing, and a name-only match when no admin password is set.
	 */
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) {
		if(handler.adminUser == null) return true;
		basic = handler.basic;
		if(basic == null) return false;
		BasicSchemeHandler.Response response = basic.getResponse(req);
		if(response == null) {
			challenge(req, res);
			return false;
		}
		String user = response.getName();
		String password = response.getPassword();
		if(handler.adminPasswd == null) {
			if(handler.adminUser.equals(user))	return true;
		} else if(handler.adminUser.equals(user) && handler.adminPasswd.equals(password))
			return true;
		challenge(req, res);
		return false;
	}

	/**
	 * Uses the field set by handleSecurity; an IOException is printed and then swallowed.
	 */
	void challenge(HttpServletRequest req, HttpServletResponse res) {
		try {
			basic.sendChallenge(res, "dummy");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
