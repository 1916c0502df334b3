package com.vmware.vsphere.client.security.util;

import com.google.common.base.Charsets;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.HttpRequestHandler;

/**
 * Servlet implementation used for inter site navigation between vSphere
 * solutions.
 * Required parameter: appId - the id of the application in Component Manager to switch to
 *
 * This servlet responds with an HTML page with a form,
 * containing a hidden input that holds the Base64-encoded
 * security token stored in the session.
 * The HTML page contains a script that submits the form
 * to the appropriate site.
 */
public class InterSiteTransferServlet implements HttpRequestHandler
{
   private static final Log _logger = LogFactory.getLog(InterSiteTransferServlet.class);

   private final ComponentManagerService _cm;
   private final static String APP_ID = "appId";

   public InterSiteTransferServlet(ComponentManagerService cm) {
      _cm = cm;
   }

   @Override
   public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
         IOException {
      // The session must already hold an SSO token, so an unauthenticated request fails here
      // before anything is written to the response.
      SamlToken samlToken = AuthSessionUtil.getSsoToken(req.getSession());
      if (samlToken == null) {
         throw new ServletException(Util.getLocalizedString(
               "InterSiteTransferServlet.notAuthenticated"));
      }

      // Encode the token text in Base64
      byte[] tokenBytes = samlToken.toXml().getBytes(Charsets.UTF_8);
      // Base64 output uses only letters, digits, '+', '/' and '=', so the XML's quotes and angle
      // brackets cannot end up inside the hidden input's value attribute.
      byte[] base64TokenBytes = Base64.encodeBase64(tokenBytes);
      // Base64 bytes are plain ASCII, so reading them back as UTF-8 gives exactly the same
      // characters.
      String tokenText = new String(base64TokenBytes, Charsets.UTF_8);

      // Get the service to redirect to
      ServerInfo redirectServerInfo = getRedirectServerInfo(req);

      // Write out the page with the form
      resp.setCharacterEncoding("UTF-8");
      // The character encoding is set before getWriter() is called in respondWithHtmlForm; if it
      // were set after, the writer would ignore it.
      resp.setContentType("text/html");

      // Instruct the client not to cache the response
      resp.setHeader("Cache-Control", "no-cache");
      resp.setDateHeader("Expires", 0);
      resp.setHeader("Pragma", "no-cache");

      respondWithHtmlForm(resp, tokenText, redirectServerInfo);
   }

   /**
    * Retrieves the url to redirect to from the request
    *
    * @param req
    * @return ServerInfo describing the endpoint to redirect to
    * @throws ServletException
    */
   private ServerInfo getRedirectServerInfo(HttpServletRequest req) throws ServletException {
      String appId = req.getParameter(APP_ID);
      // A missing or empty appId is rejected rather than looked up.
      if (!StringUtil.isNullOrEmpty(appId)) {
         return getServiceFromCM(appId);
      } else {
         throw new ServletException(Util.getLocalizedString("InterSiteTransferServlet.noUrl"));
      }
   }

   /**
    * Invokes the CM service to get the API service
    * entry with the specified id
    *
    * @param serviceId - the service's id
    * @return ServerInfo describing the service
    * @throws ServletException
    */
   private ServerInfo getServiceFromCM(String serviceId) throws ServletException {
      ServiceInfo service = null;
      try {
         // Any failure from Component Manager is logged and rethrown as a ServletException. The id
         // comes from the request, so it is sanitized before it is logged.
         service = _cm.getService(serviceId);
      } catch (Exception e) {
         _logger.error("Error when searching service in CM - " + LogUtil.sanitize(serviceId), e);
         throw new ServletException(e);
      }

      if (service == null) {
         String errorMsg = String.format(
               Util.getLocalizedString("InterSiteTransferServlet.noService"),
               LogUtil.sanitize(serviceId));
         throw new ServletException(errorMsg);
      }

      // A null endpoint array and an empty one are treated the same way: both are errors.
      if (service.getServiceEndPoints() == null || service.getServiceEndPoints().length == 0) {
         String errorMsg = String.format(
               Util.getLocalizedString("InterSiteTransferServlet.noEndpoint"),
               LogUtil.sanitize(serviceId));
         throw new ServletException(errorMsg);
      }

      // Only the first endpoint is used; any others are ignored.
      ServiceEndPoint endpoint = service.getServiceEndPoints()[0];

      ServerInfo serverInfo = new ServerInfo();
      serverInfo.serviceUrl = endpoint.getUrl().toString();
      // The resource key is shown unchanged in the "Logging into" line.
      serverInfo.name = service.getServiceNameResourceKey();

      return serverInfo;
   }

   /**
    * Responds to the http request by sending an html form which posts the SAML
    * token to the specified destination
    *
    * @param response - the current http response
    * @param tokenText - the Base64-encoded text of the SAML token
    * @param serverInfo - the server that the request will be redirected to
    * @throws IOException
    */
   private void respondWithHtmlForm(HttpServletResponse response, String tokenText,
         ServerInfo serverInfo) throws IOException {
      PrintWriter out = response.getWriter();
      out.println("<html>");
      out.println("<head></head>");
      out.println("<body>");

      out.println("<script type=\"text/javascript\">");
      // Submitting on load posts the token to the target site without the user having to act.
      out.println("window.onload = function() { document.forms[0].submit(); }");
      out.println("</script>");
      out.println("<form method=\"post\" action=\"" + serverInfo.serviceUrl + "\">");
      // The receiving site reads the token from the SAMLResponse field.
      out.println("<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + tokenText + "\" />");
      out.println("<div><b>Logging into " + serverInfo.name + "...</b></div>");
      out.println("</form>");

      out.println("</body>");
      out.println("</html>");
      // Closing the writer finishes the response body.
      out.close();
   }
}
