/*
 * Renders one HTML page that lists, for each archive entry of the handler, the archive name and a
 * table of servlet names with their counts taken from the entry's stat properties. When the
 * handler's toStat flag is off, the page shows only a notice and returns before any entry is read.
 * The handler's monitor is held while classEntries is walked, so code that locks the handler
 * cannot change the map during the listing.
 */
package MidaVia;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the call counts of each loaded archive's servlets, with the access rules of ServletLog.
 */
public class ServletStat extends ServletLog {

	public ServletStat(JSPhandler jh) {
		super(jh);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		PrintWriter out = new PrintWriter(res.getOutputStream());
		out.println("<html><head><title>statistics display</title></head><body><h2>statistics display</h2>");
		if (!handler.toStat) {
			out.println("<p><font color=#DB1260 size=4><i>statistics not enabled</i></font></body></html>");
			out.flush();
			return;
		}
		synchronized (handler) {
			for (Iterator i = handler.classEntries.values().iterator(); i.hasNext();) {
				JSPhandler.ClassEntry ce = (JSPhandler.ClassEntry)i.next();
				Properties prop = ce.stat.prop;
				out.println("<p><font face=\"Helvetica\" size=3><b>"+escapeHtml(ce.jarName)+"</b></font>");
				out.println("<table border=1 cellspacing=2 cellpadding=2>");
				if (prop != null) {
					// A TreeSet of the property names prints the servlets in alphabetical order.
					// An entry whose prop is null still prints an empty table.
					for (Iterator j = new TreeSet(prop.stringPropertyNames()).iterator(); j.hasNext();) {
						String servlet = (String)j.next();
						out.println("<tr><td><font face=\"Helvetica\" size=2>"+escapeHtml(servlet)+"</font></td><td><font face=\"Helvetica\" size=2>"
								+prop.getProperty(servlet)+"</font></td></tr>");
					}
				}
				out.println("</table>");
			}
		}
		out.println("</body></html>");
		out.flush();
	}
}
