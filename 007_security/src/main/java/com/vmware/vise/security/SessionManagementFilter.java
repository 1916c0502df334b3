package com.vmware.vise.security;

import com.vmware.vise.util.BuildProperties;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.security.SecureTokenRegistry;
import com.vmware.vise.util.session.SessionUtil;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Intercepts requests and enables HSTS if configured and applicable.
 * Cross Site Request Forgery protection is achieved by comparing a
 * session-specific token kept in a HTTP cookie and a HTTP header of POST,
 * PUT and DELETE requests.
 */
public class SessionManagementFilter implements Filter {

   private static final Logger _logger = LoggerFactory.getLogger(SessionManagementFilter.class);
   private static final Log _opIdLogger = LogUtil.getOpIdLogger();

   public static final String REST_ENDPOINTS_CTX_PATH = "/api/ui";

   private static final String HSTS_HEADER_NAME =
         "Strict-Transport-Security";
   private static final long HSTS_DEFAULT_MAX_AGE_SECONDS = 30758400L;

   private static final String X_FRAME_OPTIONS_HEADER_NAME =
         "X-Frame-Options";

   /*
    * nano timestamps are converted to millis for logging, so any request processes
    * taking longer than this are considered to take too long
    */
   private static final long REQUEST_PROCESSING_TIME_THRESHOLD = TimeUnit.SECONDS.toNanos(30);

   private boolean _hstsEnabled;
   private long _hstsMaxAgeSeconds;
   private boolean _hstsIncludeSubdomains;

   private boolean _xsrfProtectionEnabled;
   private String _xsrfCookieName;
   private String _xsrfHeaderName;

   private boolean _xFrameOptionsEnabled;

   private boolean _apiSessionHeader;

   private enum Parameter {
      // XSRF protection
      XSRF_PROTECTION_ENABLED("xsrfProtectionEnabled"),
      // name of the cookie containing the xsrf token
      XSRF_COOKIE_NAME("xsrfCookieName"),
      // name of the HTTP header containing the value the xsrf token
      XSRF_HEADER_NAME("xsrfHeaderName"),
      // HSTS support
      HSTS_ENABLED("hstsEnabled"),
      // HSTS header includes subdomains
      HSTS_INCLUDE_SUBDOMAINS("hstsIncludeSubdomains"),
      // HSTS header maxAge property value
      HSTS_MAX_AGE_SECONDS("hstsMaxAgeSeconds"),
      // sends the "X-Frame-Options: deny" header
      X_FRAME_OPTIONS_ENABLED("xFrameOptionsEnabled"),

      // expecting the session header to be present
      VMWARE_API_SESSION_ID("apiProtectionModeEnabled");

      private final String _parameterName;

      private Parameter(String s) {
         _parameterName = s;
      }

      public String getName() {
         return _parameterName;
      }
   }

   private String getInitParameter(FilterConfig filterConfig, Parameter param, Object defaultValue) {
      String initParameter = filterConfig.getInitParameter(param.getName());
      if (initParameter == null) {
         return String.valueOf(defaultValue);
      }

      return initParameter;
   }

   @Override
   public void init(FilterConfig filterConfig)
         throws ServletException {

      _hstsEnabled = Boolean.parseBoolean(getInitParameter(filterConfig, Parameter.HSTS_ENABLED, false));
      _hstsIncludeSubdomains = Boolean.parseBoolean(
         getInitParameter(filterConfig, Parameter.HSTS_INCLUDE_SUBDOMAINS, true));
      _hstsMaxAgeSeconds = Long.parseLong(
         getInitParameter(filterConfig, Parameter.HSTS_MAX_AGE_SECONDS, HSTS_DEFAULT_MAX_AGE_SECONDS));

      _xsrfCookieName = getInitParameter(filterConfig, Parameter.XSRF_COOKIE_NAME,
                                         BuildProperties.getXsrfCookieName());
      _xsrfHeaderName = getInitParameter(filterConfig, Parameter.XSRF_HEADER_NAME,
                                         BuildProperties.getXsrfHeaderName());
      _xsrfProtectionEnabled = Boolean.parseBoolean(
            getInitParameter(filterConfig, Parameter.XSRF_PROTECTION_ENABLED, false));

      _xFrameOptionsEnabled  = Boolean.parseBoolean(
            getInitParameter(filterConfig, Parameter.X_FRAME_OPTIONS_ENABLED, false));

      /* enable the session header check */
      _apiSessionHeader = Boolean.parseBoolean(
            getInitParameter(filterConfig, Parameter.VMWARE_API_SESSION_ID, false));
   }

   @Override
   public void doFilter(ServletRequest rawRequest, ServletResponse rawResponse, FilterChain filterChain)
         throws IOException, ServletException {

      /*
       * handle rare occasions of non-HTTP requests
       * not sure if this ever happens on such filters
       */
      if (!(rawRequest instanceof HttpServletRequest)
            || !(rawResponse instanceof HttpServletResponse)) {
         filterChain.doFilter(rawRequest, rawResponse);
         return;
      }
      HttpServletRequest request = (HttpServletRequest) rawRequest;
      HttpServletResponse response = (HttpServletResponse) rawResponse;

      OpIdUtil.getOrGenerateOpIdPrefix(request);

      long startTimeNanos = System.nanoTime();
      /*
       * The thrown exception is remembered so that the finally block can log it
       * together with the processing time; it is rethrown unchanged.
       */
      Exception ex = null;
      try {
         /* make the session available */
         SessionUtil.setHttpRequest(request);

         addHstsHeader(request, response);

         final String uri = request.getRequestURI();
         if (uri.startsWith(REST_ENDPOINTS_CTX_PATH)) {
            if (uri.endsWith(".js")) {
               if (_xFrameOptionsEnabled) {
                  response.setHeader(X_FRAME_OPTIONS_HEADER_NAME, "deny");
               }
            } else {
               final String clientId;
               if (_apiSessionHeader) {
                  clientId = sessionTokenToClientId(request);
               } else {
                  clientId = extractClientId(request);
               }
               boolean isValidClientId = false;
               try {
                  isValidClientId = SessionUtil.isValidClientId(clientId);
               } catch (Exception e) {
               }
               // for API mode we do not create sessions, so we reject the request early here
               if (!isValidClientId) {
                  response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                  return;
               }
            }
            filterChain.doFilter(request, response);
            return;
         }

         /*
          * Get the session or create a new one.
          */
         HttpSession session = request.getSession(true);
         /*
          * If the request comes with a client ID, it must be valid and the
          * session must not be logged out or associated with an invalid client ID.
          */
         String clientId = extractClientId(request);
         if (clientId != null &&
               (!isClientIdValid(clientId, session) || !isSessionAuthenticated(session))) {
            // if session is invalid or logout is initiated (SessionUtil.isLogoutInitiated())
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
         }

         /*
          * The client ID associated with the session, if any.
          */
         String sessionClientId = SessionUtil.getClientId(session);

         /*
          * cross-site request forgery protection
          * required during all authenticated sessions
          */
         if (_xsrfProtectionEnabled) {
            if (sessionClientId != null && SessionUtil.isValidClientId(sessionClientId)) {
               String sessionToken = (String) SessionUtil.getData(_xsrfCookieName, sessionClientId);
               if (sessionToken == null) {
                  // need to send a cookie to this client and store the associated
                  // value at server side as well
                  Cookie xsrfCookie = createXsrfCookie();
                  SessionUtil.setData(_xsrfCookieName, xsrfCookie.getValue(), sessionClientId);
                  response.addCookie(xsrfCookie);
               } else { // session cookie exists, comparison needed
                  if (!isRequestXsrfTokenValid(request, sessionToken)) {
                     response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
                     return;
                  }
               }
            }
         }

         if (_xFrameOptionsEnabled) {
            response.setHeader(X_FRAME_OPTIONS_HEADER_NAME, "deny");
         }

         filterChain.doFilter(request, response);
      } catch (Exception e) {
         ex = e;
         throw e;
      } finally {
         SessionUtil.setHttpRequest(null);

         long elapsedTimeNanos = System.nanoTime() - startTimeNanos;

         logWarningIfNecessary(request, elapsedTimeNanos, REQUEST_PROCESSING_TIME_THRESHOLD, ex);
      }
   }

   @Override
   public void destroy() {
   }

   private void addHstsHeader(HttpServletRequest request,
                              HttpServletResponse response) {
      if (_hstsEnabled && request.isSecure()) {
         String hstsHeaderValue = String.format("max-age=%d", _hstsMaxAgeSeconds);
         if (_hstsIncludeSubdomains) {
            hstsHeaderValue += "; includeSubDomains";
         }

         response.setHeader(HSTS_HEADER_NAME, hstsHeaderValue);
      }
   }

   private boolean isSessionAuthenticated(HttpSession session) {
      /*
       * A session is not authenticated once logout has been initiated or
       * it is associated with an invalidated client ID.
       */
      if (SessionUtil.isLogoutInitiated(session)
            || SessionUtil.isAssociatedWithInvalidClientId(session)) {
         return false;
      } else {
         return true;
      }
   }

   private boolean isClientIdValid(String clientId, HttpSession session) {
      // if the given client ID is not a valid UUID, the request is rejected
      try {
         UUID.fromString(clientId);
      } catch (IllegalArgumentException e) {
         return false;
      }
      String sessionClientId = SessionUtil.getClientId(session);
      if (!clientId.equals(sessionClientId)) {
         SessionUtil.associateSessionWithClientId(session, clientId);
         return true;
      } else {
         return SessionUtil.isValidClientId(clientId);
      }
   }

   /*
    * Retrieves client ID from either HTTP header or HTTP request
    * parameter.
    */
   private String extractClientId(HttpServletRequest request) {
      String clientId = request.getHeader("webClientSessionId");
      if (clientId == null) {
         clientId = request.getParameter("webClientSessionId");
      }
      return clientId;
   }

   private String sessionTokenToClientId(HttpServletRequest request) {
      ApplicationContext ctx =
            WebApplicationContextUtils.getRequiredWebApplicationContext(request.getServletContext());
      String clientId = null;
      try {
         final SecureTokenRegistry tr = ctx.getBean(SecureTokenRegistry.class);
         final String sessionToken = request.getHeader("vmware-api-session-id");
         clientId = tr.fetchSessionByToken(sessionToken);
      } catch (NoSuchBeanDefinitionException ex) {
         _logger.warn("Working in API mode, but missing a secure token registry to service the requests");
      }
      return clientId;
   }

   private Cookie createXsrfCookie() {
      String sessionToken = UUID.randomUUID().toString();
      Cookie cookie = new Cookie(_xsrfCookieName, sessionToken);
      // clear cookie when browser close
      cookie.setMaxAge(-1);
      cookie.setSecure(true);
      return cookie;
   }

   private boolean isRequestXsrfTokenValid(HttpServletRequest request, String sessionToken) {
      // need to check HTTP header only for POST, PUT and DELETE requests
      String method = request.getMethod();
      if (HttpMethod.POST.name().equals(method) ||
            HttpMethod.PUT.name().equals(method) ||
            HttpMethod.DELETE.name().equals(method)) {
         String headerToken = request.getHeader(_xsrfHeaderName);
         if (headerToken == null || !sessionToken.equals(headerToken)) {
            // CSRF fails, return immediately
            return false;
         }
      }
      return true;
   }

   public static void logWarningIfNecessary(HttpServletRequest request,
         long elapsedTimeNanos, long elapsedTimeThreshold, Exception ex) {
      if (elapsedTimeNanos <= elapsedTimeThreshold
         && !_opIdLogger.isDebugEnabled()
         && ex == null) {
         return;
      }

      String opIdPrefix = OpIdUtil.getOrGenerateOpIdPrefix(request);
      StringBuilder sb = new StringBuilder(200);
      sb.append("Request processing for opId '")
         .append(opIdPrefix).append("'")
         .append(" to URL ")
         .append(request.getRequestURI())
         .append(' ');

      long durationInMillis = TimeUnit.NANOSECONDS.toMillis(elapsedTimeNanos);

      if (ex != null) {
         sb.append("failed in ")
            .append(durationInMillis)
            .append(" ms");
         SessionUtil.appendRequestAddr(sb, request, ", ");
         if (_opIdLogger.isDebugEnabled()) {
            _opIdLogger.error(sb.toString(), ex);
         } else {
            sb.append(", error: ").append(ex.toString());
            _opIdLogger.error(sb.toString());
         }
      } else {
         if (elapsedTimeNanos > elapsedTimeThreshold) {
            sb.append("took too long: ")
               .append(durationInMillis)
               .append(" ms");
            SessionUtil.appendRequestAddr(sb, request, ", ");
            _opIdLogger.warn(sb.toString());
         } else {
            sb.append("completed in ")
            .append(durationInMillis)
            .append(" ms");
            SessionUtil.appendRequestAddr(sb, request, ", ");
            _opIdLogger.debug(sb.toString());
         }
      }
   }

}
