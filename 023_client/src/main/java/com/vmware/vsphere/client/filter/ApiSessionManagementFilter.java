package com.vmware.vsphere.client.filter;

import com.vmware.vise.plugin.extension.install.SolutionInstallTokenService;
import com.vmware.vise.plugin.session.PluginSessionToken;
import com.vmware.vise.plugin.session.RemotePluginSession;
import com.vmware.vise.plugin.session.RemotePluginSessionManager;
import com.vmware.vsphere.client.rest.RestEndpointsConstants;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This filter is utilized to authenticate calls to the base REST API end
 * points.
 *
 * This filter currently should be configured for the /api/* endpoints.
 */
public class ApiSessionManagementFilter implements Filter {

   private static final Logger _logger =
         LoggerFactory.getLogger(ApiSessionManagementFilter.class);

   @Override
   public void init(final FilterConfig filterConfig) {
      // no filter configuration required
   }

   @Override
   public void doFilter(final ServletRequest rawRequest,
                        final ServletResponse rawResponse,
                        final FilterChain chain) throws IOException,
                                                 ServletException {

      HttpServletRequest request = (HttpServletRequest) rawRequest;
      HttpServletResponse response = (HttpServletResponse) rawResponse;

      String uri = request.getRequestURI();

      // Checked first, so solution-install paths always need the install token, even when the path
      // ends in ".js".
      if (uri.startsWith("/api/ui/solutioninstall")) {
         // api/ui/solutioninstall is used for solution registration
         boolean hasValidToken = this.hasValidSolutionInstallToken(request);
         if (!hasValidToken) {
            // authentication failed
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
         }
      } else if (!uri.endsWith(".js")) {
         if (!this.hasValidPluginSessionToken(request)) {
            // authentication failed
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
         }
      } else if (uri.endsWith("htmlClientSdk.js")) {
         // disable caching of the htmlClientSdk.js file
         response.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
      }

      // Reached only when the matching check passed. A failed check returns 401 with an empty body
      // and never calls the chain.
      chain.doFilter(request, response);
   }

   /**
    * Authenticates vSphere REST API calls using a solution install token.
    *
    * @param request
    *           - the current Http request
    * @return true if a valid token is present in the Http header
    */
   private boolean hasValidSolutionInstallToken(final HttpServletRequest request) {
      // This sits outside the try, so a missing web application context throws out of doFilter
      // instead of giving 401.
      ApplicationContext ctx =
            WebApplicationContextUtils.getRequiredWebApplicationContext(request
                  .getServletContext());
      try {
         SolutionInstallTokenService tokenService =
               ctx.getBean(SolutionInstallTokenService.class);
         String tokenHeader =
               request.getHeader(RestEndpointsConstants.SOLUTION_INSTALL_TOKEN_HEADER);
         // A missing header is passed to the token service as null. Any exception it throws counts
         // as an invalid token.
         boolean isTokenValid = tokenService.isValidToken(tokenHeader);
         return isTokenValid;
      } catch (NoSuchBeanDefinitionException ex) {
         _logger.error("Missing a token service to handle the request.");
      } catch (Exception e) {
         _logger.error("Received a request with invalid token parameter.");
      }
      return false;
   }

   /**
    * Authenticates vSphere REST API calls using plugin session token.
    *
    * @param request
    *           - the current Http request
    * @return true if the expected token is present in the Http header and has
    *         an active session associated with it
    */
   private boolean hasValidPluginSessionToken(final HttpServletRequest request) {
      try {
         // the received plugin session token will be checked against any
         // currently active sessions
         String sessionToken =
               request.getHeader("vmware-api-session-id");

         // A missing header fails here, before any context or bean lookup.
         if (sessionToken == null) {
            return false;
         }

         ApplicationContext ctx =
               WebApplicationContextUtils
                     .getRequiredWebApplicationContext(request.getServletContext());

         // retrieve the session manager responsible for storing and
         // maintaining active plugin sessions
         RemotePluginSessionManager pluginSessionManager =
               ctx.getBean(RemotePluginSessionManager.class);

         RemotePluginSession pluginSession =
               pluginSessionManager.getSessionByToken(PluginSessionToken
                     .fromString(sessionToken));

         // plugin session will be null when there is no active vSphere session
         // with the received session ID
         return pluginSession != null;
      } catch (RuntimeException ex) {
         // Any runtime failure, including a missing web application context or session manager
         // bean, counts as unauthenticated.
         _logger.error("Unexpected error while verifying plugin session token.", ex);
         return false;
      }
   }

   @Override
   public void destroy() {
      // no filter resources that need disposal
   }
}
