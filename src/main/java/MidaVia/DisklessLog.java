/*
 * Shows the log of one diskless client on an HTML page, picked by the "ID" request parameter. The
 * page offers a form that lists every known client ID with List and Clear buttons, and can show
 * that client's log lines colored by their prefix. All data comes from the JSPhandler given to the
 * constructor. As an HttpContext, handleSecurity checks the request against the handler's admin
 * user and password by HTTP basic auth, storing the scheme handler in a field that challenge then
 * uses.
 */
package MidaVia;

import com.sun.jes.service.http.auth.basic.BasicSchemeHandler;

import java.io.BufferedReader;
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

public class DisklessLog extends HttpServlet implements HttpContext {
	/**
	 * Shared source of the client-side flag, the client ID list, the per-client logs and the admin
	 * credentials.
	 */
	JSPhandler handler = null;
	/**
	 * Set from the handler on each handleSecurity call past the admin-user check; challenge relies
	 * on it being set there first.
	 */
	BasicSchemeHandler basic;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		PrintWriter out = new PrintWriter(res.getOutputStream());
		out.println("<html><head><title>log display</title></head><body><h2>log display</h2>");
		// On the client side the page is closed and sent at once, before any ID or log is looked
		// at.
		if (handler.bDisklessClt) {
			out.println("<p><font color=#DB1260 size=4><i>Not available on client side</i></font></body></html>");
			out.flush();
			return;
		}
		
		// check dch existence
		String[] IDs = null;
		// The assignment inside the condition fills IDs only when dch exists, so every later use
		// of IDs.length sees a non-null array.
		if (handler.ih.dch == null || (IDs = handler.ih.dch.getIDs()) == null) {
			out.println("<p><font color=#DB1260 size=4><i>No diskless clients</i></font></body></html>");
			out.flush();
			return;
		}
		
		ICPhandler.Log log = null;
		String ID = req.getParameter("ID");
		if (ID == null) {
			out.println("<p><font color=#DB1260 size=4><i>ID not set</i></font></p>");
		} else {
			// check logFile existence
			log = handler.ih.getLog(ID);
			// The path is printed only for a file that exists, otherwise the page just reports an
			// empty log.
			if (log.logFile == null || !log.logFile.exists()) {
				out.println("<p><font color=#DB1260 size=4><i>log empty</i></font></p>");
			} else {
				out.println("<p><font size=3>"+log.logFile.getAbsolutePath()+"</font></p>");
			}
		}
				
		// Clearing comes before the form and the listing, so a request carrying both Clear and
		// List lists the file as it is after clear.
		if (log != null && req.getParameter("Clear") != null) {
			log.clear();
			out.println("<p><font color=#DB1260 size=4><i>log cleared</i></font></p>");
		}
				
		out.println("<form  action=DisklessLog method=\"GET\">");
		out.println("<table border=0 cellspacing=2 cellpadding=2 width=80%><tr>");
		out.println("<td width=40%><font face=\"Helvetica\"><select NAME=\"ID\" SIZE=3>");
		// The entry equal to the requested ID is marked SELECTED so the choice survives a submit;
		// for IDs {"a","b"} and ID "b" the second option is selected.
		for (int i = 0;i < IDs.length;i++) {
			if (ID != null && IDs[i].equals(ID))
				out.println("<option SELECTED VALUE=\""+IDs[i]+"\">"+IDs[i]);
			else
				out.println("<option VALUE=\""+IDs[i]+"\">"+IDs[i]);
		}
		out.println("</select></font></td><td width=20%><font face=\"Helvetica\"><input type=\"Submit\" value=\"List\" name=\"List\"></font></td>");
		out.println("<td width=20%><font face=\"Helvetica\"><input type=\"Submit\" value=\"Clear\" name=\"Clear\"></font></td>");
		out.println("</tr></table></form>");

		// Lines are listed only on a List request for a client whose log file exists.
		if (req.getParameter("List") != null && log != null && log.logFile != null && log.logFile.exists()) {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(log.logFile)));
			for (String ln = null;(ln = br.readLine()) != null;) {
				ln = escapeHtml(ln);
				// Escaping comes first, but the prefixes hold no escaped characters, so matching
				// is unchanged; ERROR and EXCEP lines show red and bold, USER lines green.
				if (ln.startsWith("ERROR ") || ln.startsWith("EXCEP "))
					out.println("<font face=\"Helvetica\" color=#DB1260 size=2><b>"+ln+"</b></font></br>");
				else if (ln.startsWith("USER "))
					out.println("<font face=\"Helvetica\" color=green size=2><b>"+ln+"</b></font></br>");
				else
					out.println("<font face=\"Helvetica\" size=2>"+ln+"</font></br>");
			}
			br.close();
		}
		
		out.println("</body></html>");
		out.flush();
	}

	// log lines are shown as text, not as markup
	static String escapeHtml(String s) {
		// "&" is replaced first so the entities added by later steps are not escaped again: "<"
		// becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	public String getServletInfo() {
		return "MidaVia.ServletLog Information";
	}

	public DisklessLog(JSPhandler jh) {
		handler = jh;
	}

	public URL getResource(String name) {
		return null;
	}

	public String getMimeType(String name) {
		return null;
	}
	
	/**
	 * No admin user means open access; a missing scheme handler denies without a challenge; with
	 * no admin password only the user name must match.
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
	 * A failure to send the challenge is only printed, and the caller still returns false.
	 */
	void challenge(HttpServletRequest req, HttpServletResponse res) {
		try {
			basic.sendChallenge(res, "dummy");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
