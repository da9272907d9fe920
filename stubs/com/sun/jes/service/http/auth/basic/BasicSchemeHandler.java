/*
 * Stand-in for the embedded HTTP server's Basic authentication service, which no registry serves:
 * it decodes the "Authorization: Basic" header and sends the 401 challenge. Not part of the bundle.
 */
package com.sun.jes.service.http.auth.basic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicSchemeHandler {

  /** The credentials a request carries. */
  public static class Response {
    private final String name;
    private final String password;

    Response(String name, String password) {
      this.name = name;
      this.password = password;
    }

    public String getName() {
      return name;
    }

    public String getPassword() {
      return password;
    }
  }

  /** The decoded credentials, or null where the request has no Basic authorization. */
  public Response getResponse(HttpServletRequest req) {
    String auth = req.getHeader("Authorization");
    if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
    String pair;
    try {
      pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = pair.indexOf(':');
    if (colon < 0) return new Response(pair, null);
    return new Response(pair.substring(0, colon), pair.substring(colon + 1));
  }

  /** Answers 401 with a Basic challenge for the realm. */
  public void sendChallenge(HttpServletResponse res, String realm) throws IOException {
    res.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
    res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }
}
