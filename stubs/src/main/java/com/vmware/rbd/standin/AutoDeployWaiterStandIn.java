// Stands in for the auto deploy service's waiter (its HTTP cache of uploaded resources, such as script bundles).
package com.vmware.rbd.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StreamUtils;
import org.springframework.web.HttpRequestHandler;

/**
 * Answers the waiter's resource calls below {@code <route>/cache/}, a resource being
 * {@code cache/<vc>/<plugin>/<name>}: {@code PUT <resource>/content} keeps the body (401 without the
 * session header {@code vmware-vim-session-id} or the {@code session} parameter), and
 * {@code GET <resource>/base-url} answers the resource's URL once it holds the resource. Every other
 * call, and a resource it does not hold, answers 404.
 */
public class AutoDeployWaiterStandIn implements HttpRequestHandler {

   private static final String CONTENT = "/content";
   private static final String BASE_URL = "/base-url";
   private static final String SESSION_ID_HEADER = "vmware-vim-session-id";

   private final Map<String, byte[]> _resources = new ConcurrentHashMap<>();

   private final String _route;

   /**
    * @param route the path the stand-in is mapped at, e.g. "/autodeploy-standin"
    */
   public AutoDeployWaiterStandIn(String route) {
      _route = route;
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      String path = request.getRequestURI().substring(request.getContextPath().length());
      String resource = path.startsWith(_route + "/cache/") ? path.substring(_route.length()) : "";
      if ("PUT".equals(request.getMethod()) && resource.endsWith(CONTENT)) {
         if (request.getHeader(SESSION_ID_HEADER) == null && request.getParameter("session") == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
         }
         _resources.put(resource.substring(0, resource.length() - CONTENT.length()),
               StreamUtils.copyToByteArray(request.getInputStream()));
         response.setStatus(HttpServletResponse.SC_OK);
      } else if ("GET".equals(request.getMethod()) && resource.endsWith(BASE_URL)
            && _resources.containsKey(resource.substring(0, resource.length() - BASE_URL.length()))) {
         response.setContentType("text/plain");
         response.getOutputStream().write((request.getScheme() + "://" + request.getServerName() + ":"
               + request.getServerPort() + request.getContextPath() + _route
               + resource.substring(0, resource.length() - BASE_URL.length()))
               .getBytes(StandardCharsets.UTF_8));
      } else {
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
   }
}
