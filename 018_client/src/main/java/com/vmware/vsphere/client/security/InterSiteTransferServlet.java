package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.osgi.OSGIUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.lookup.LookupService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers a GET with an HTML form that submits itself. It posts the session's SSO token,
 * base64-encoded, as SAMLResponse to the endpoint the lookup service registers under appId.
 */
public class InterSiteTransferServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   /** LOG **/
   private static final Log _logger = LogFactory
                                          .getLog(InterSiteTransferServlet.class);

   /** Reference to the LookupService **/
   private LookupService _lookupService;

   /** Request parameter names **/
   private static final String APP_ID = "appId";

   @Override
   public void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException, UnsupportedEncodingException {
      // Get the sso token from session
      SamlToken token = VimSessionUtil.getSsoToken(request.getSession());
      // Without a token the request fails before anything is written to the response.
      if (token == null) {
         throw new ServletException(Util.getLocalizedString(
               "InterSiteTransferServlet.notAuthenticated"));
      }

      // Encode token
      byte[] tokenBytes = Base64.encodeBase64(token.toXml().getBytes("UTF-8"));
      // Base64 output is plain ASCII, so reading it back as UTF-8 keeps the same characters.
      String tokenString = new String(tokenBytes, "UTF-8");

      // Check for the parameters required for finding the redirect web server
      ServerInfo serverInfo = getRedirectServerInfo(request);

      // Set caching header, content type and character encoding.
      response.setCharacterEncoding("UTF-8");
      response.setContentType("text/html");
      response.setHeader("Cache-Control", "no-cache"); 
      response.setDateHeader("Expires", 0); 
      response.setHeader("Pragma", "no-cache"); 

      // Finally respond with the html form
      respondWithHtmlForm(response, tokenString, serverInfo);
   }

   /**
    * 
    * @return service info for a service with ID = appId (if appId is
    *         supplied) otherwise throws an exception
    * @throws ServletException
    */
   private ServerInfo getRedirectServerInfo(HttpServletRequest request)
         throws ServletException {
      String appId = request.getParameter(APP_ID);
      if (!StringUtil.isNullOrEmpty(appId)) {
         return getServiceFromLS(appId);
      } else {
         throw new ServletException(
               Util.getLocalizedString("InterSiteTransferServlet.noUrl"));
      }
   }

   /**
    * 
    * @param appId to use to find ServerInfo with the same id
    * @return instance of ServerInfo corresponding to service with ID = appId
    * @throws ServletException
    */
   private ServerInfo getServiceFromLS(String appId) throws ServletException {
      // The lookup service is fetched on first use and reused for the life of the servlet.
      if (_lookupService == null) {
         _lookupService = OSGIUtil.getService(LookupService.class);
      }

      Service service = null;
      try {
         service = _lookupService.findService(appId);
      } catch (Exception e) {
         _logger.error("Error when searching service in LS - " + appId, e);
         // The error is logged with the appId and rethrown wrapped, so callers only see
         // ServletException.
         throw new ServletException(e);
      }

      if (service == null) {
         String message = String.format(
               Util.getLocalizedString("InterSiteTransferServlet.noService"),
               appId);
         throw new ServletException(message);
      }
      // Only the first registered endpoint is used as the form target.
      ServiceEndpoint endpoint = service.endpoints[0];

      ServerInfo serverInfo = new ServerInfo();
      serverInfo.serviceUrl = endpoint.url.toString();
      serverInfo.name = service.serviceName;

      return serverInfo;
   }

   /**
    * Responds with the html form and javascript required for logging in inter
    * site
    * 
    * @param response
    * @param token - will be passed as encoded in the response.
    * @param info - contains the informations about the site to log into
    * @throws IOException
    */
   private void respondWithHtmlForm(HttpServletResponse response,
         String token, ServerInfo info) throws IOException {
      
      PrintWriter out = response.getWriter();
      out.println("<html>");

      out.println("<head></head>");
      out.println("<body>");

      out.println("<script type=\"text/javascript\">");
      // The form submits on load, so the browser moves on without user action. The "Logging into"
      // text shows meanwhile.
      out.println("window.onload = function() { document.forms[0].submit(); }");
      out.println("</script>");
      out.println("<form method=\"post\" action=\"" + info.serviceUrl + "\">");
      out
            .println("<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + token
                  + "\" />");
      out.println("<div><b>Logging into " + info.name + "...</b></div>");
      out.println("</form>");

      out.println("</body>");
      out.println("</html>");
      // Closing the writer commits the response.
      out.close();
   }
}
