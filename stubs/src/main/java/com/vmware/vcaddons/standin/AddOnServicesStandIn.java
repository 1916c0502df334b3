// Stands in for the add-on services' own HTTP endpoints (auto deploy, host dump collector, syslog collector): serves their documents from a folder.
package com.vmware.vcaddons.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

/**
 * Answers GET requests below its route with the document of the same relative path in its folder
 * (system property {@code vcaddons.standin.folder}, default {@code stubs/vcaddons}); the route itself
 * ("/" below it) answers with {@code index.xml}. In each document, {@code {base}} is replaced by the
 * URL the stand-in was reached at (scheme, host, port and route), so the links the documents give point
 * back at it. Any other path answers 404.
 */
public class AddOnServicesStandIn implements HttpRequestHandler {

   private static final String BASE = "{base}";

   private final String _route;

   private final Path _folder;

   /**
    * @param route the path the stand-in is mapped at, e.g. "/vcaddons-standin"
    */
   public AddOnServicesStandIn(String route) {
      _route = route;
      _folder = Paths.get(System.getProperty("vcaddons.standin.folder", "stubs/vcaddons"))
            .toAbsolutePath().normalize();
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      String path = request.getRequestURI().substring(request.getContextPath().length());
      if (!"GET".equals(request.getMethod()) || !path.startsWith(_route)) {
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      String relative = path.substring(_route.length());
      if (relative.isEmpty() || relative.equals("/")) {
         relative = "/index.xml";
      }
      Path file = _folder.resolve(relative.substring(1)).normalize();
      if (!file.startsWith(_folder) || !Files.isRegularFile(file)) {
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      String base = request.getScheme() + "://" + request.getServerName() + ":"
            + request.getServerPort() + request.getContextPath() + _route;
      String document = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(BASE, base);
      response.setContentType("text/xml");
      response.setCharacterEncoding("UTF-8");
      response.getWriter().write(document);
   }
}
