/*
 * Serves a single GET form that both acts and lists. If the Update or Delete button parameter is
 * present, a non-empty name is required; the handler is then asked to delete that archive or to
 * update it from the given location, and the outcome is shown as a message. The page always prints
 * the form again, then a table of each entry's name and location, read while holding the handler's
 * monitor.
 */
package MidaVia;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the loaded archives with their locations, and loads, reloads or deletes one, with the
 * access rules of ServletLog.
 */
public class ServletUpdate extends ServletLog {

	public ServletUpdate(JSPhandler jh) {
		super(jh);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		PrintWriter out = new PrintWriter(res.getOutputStream());
		out.println("<html><head><title>archive update</title></head><body><h2>archive update</h2>");
		String name = req.getParameter("name");
		String location = req.getParameter("location");
		String msg = null;
		// Delete is tested before update, so Delete wins when both button parameters are sent.
		if (req.getParameter("Update") != null || req.getParameter("Delete") != null) {
			if (name == null || name.length() == 0)
				msg = "archive name not set";
			else if (req.getParameter("Delete") != null) {
				handler.log.userprint(toString()+" delete "+name);
				handler.delete(name);
				msg = name+" deleted";
			} else {
				handler.log.userprint(toString()+" update "+name+" from "+location);
				try {
					// The boolean from update picks the word: true gives for example "rel
					// updated", false gives "load created". A JSPloaderException becomes the
					// message, so a failed load still yields the full page.
					msg = name+(handler.update(name, location) ? " updated" : " created");
				} catch (JSPloaderException jle) {
					msg = jle.getMessage();
				}
			}
		}
		// The message is escaped because it can echo the typed name or an exception text.
		if (msg != null)
			out.println("<p><font color=#DB1260 size=4><i>"+escapeHtml(msg)+"</i></font></p>");

		out.println("<form  action=ServletUpdate method=\"GET\">");
		out.println("<table border=0 cellspacing=2 cellpadding=2 width=80%><tr>");
		out.println("<td><font face=\"Helvetica\">name <input type=\"text\" name=\"name\" size=20></font></td>");
		out.println("<td><font face=\"Helvetica\">location <input type=\"text\" name=\"location\" size=60></font></td>");
		out.println("<td><font face=\"Helvetica\"><input type=\"Submit\" value=\"Update\" name=\"Update\"></font></td>");
		out.println("<td><font face=\"Helvetica\"><input type=\"Submit\" value=\"Delete\" name=\"Delete\"></font></td>");
		out.println("</tr></table></form>");

		out.println("<table border=1 cellspacing=2 cellpadding=2>");
		synchronized (handler) {
			for (Iterator i = handler.classEntries.values().iterator(); i.hasNext();) {
				JSPhandler.ClassEntry ce = (JSPhandler.ClassEntry)i.next();
				out.println("<tr><td><font face=\"Helvetica\" size=2>"+escapeHtml(ce.jarName)+"</font></td><td><font face=\"Helvetica\" size=2>"
						+escapeHtml(ce.jarURL)+"</font></td></tr>");
			}
		}
		out.println("</table></body></html>");
		out.flush();
	}
}
