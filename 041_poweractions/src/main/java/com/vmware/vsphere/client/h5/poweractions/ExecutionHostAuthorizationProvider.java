/*
 * Supplies the X-SES-Authorization header for REST calls to the Script Execution Service, logging
 * the current user in on demand. getHeaders reads the client id from the request's HTTP session
 * and takes the cached header for that id. When none is cached, it posts the user's SAML bearer
 * token to the service's sessions endpoint and caches the header returned in the response. The
 * cache is a static map shared by every instance, so clearState and clearAllState affect the
 * headers that all providers send.
 */
package com.vmware.vsphere.client.h5.poweractions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.h5.poweractions.model.UserLoginSpec;
import com.vmware.vsphere.client.h5.poweractions.utils.PowerActionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Authentication provider which injects the execution host authorization header
 * to all outgoing REST requests to the Script Execution service
 */
public class ExecutionHostAuthorizationProvider implements HttpConfiguration.HeadersProvider {

   private final static Log _logger = LogFactory.getLog(ExecutionHostAuthorizationProvider.class);
   private static final String EXECUTION_HOST_AUTH_HEADER = "X-SES-Authorization";
   private static final String API_SESSIONS_URL = "/api/sessions";
   private final SsoService _ssoService;
   private final UserSessionService _userSessionService;
   String _executionHostUrl;
   /**
    * Keyed by client id. An entry exists only after a login returned a header, and isAuthenticated
    * checks exactly that.
    */
   private static Map<String, String> _authHeaderPerClientId = new ConcurrentHashMap<>();

   public ExecutionHostAuthorizationProvider(SsoService ssoService,
                                             UserSessionService userSessionService,
                                             String executionHostUrl) {
      _ssoService = ssoService;
      _userSessionService = userSessionService;
      _executionHostUrl = executionHostUrl;
   }

   @Override
   public Iterable<HttpConfiguration.Header> getHeaders() {
      List<HttpConfiguration.Header> headers = new ArrayList<>();
      HttpSession httpSession = SessionUtil.getHttpSession();
      String clientId = SessionUtil.getClientId(httpSession);
      // Without a client id, the request goes out with no authorization header at all.
      if (clientId != null) {
         String authorizationHeader = getAuthorizationHeader(clientId);
         headers.add(new HttpConfiguration.BasicHeader(EXECUTION_HOST_AUTH_HEADER, authorizationHeader));
      }

      return headers;
   }

   public void clearState(String clientId) {
      if (clientId != null) {
         _authHeaderPerClientId.remove(clientId);
      }
   }

   public void clearAllState() {
      _authHeaderPerClientId.clear();
   }

   public boolean isAuthenticated(String clientId) {
      return _authHeaderPerClientId.containsKey(clientId);
   }

   private String getAuthorizationHeader(String clientId) {
      String authorizationHeader = _authHeaderPerClientId.get(clientId);
      if (authorizationHeader == null) {
         try {
            // A failed login is only logged, so the caller gets null and nothing is cached. The
            // next request for this client id tries to log in again.
            authorizationHeader = loginExecutionHost(clientId);
         } catch (Exception ex) {
            _logger.error("Unable to get the authorization header and login to the execution host.");
         }
      }

      return authorizationHeader;
   }

   private String loginExecutionHost(String clientId) throws Exception {
      // Creating an HttpClient object
      CloseableHttpClient client = HttpClientBuilder.create().build();
      try {
         HttpPost httpPost = new HttpPost(_executionHostUrl + API_SESSIONS_URL);
         // setting the Content-Type header to application/json
         httpPost.addHeader("Content-Type", "application/json");
         UserSession userSession =  _userSessionService.getUserSession();
         // With no user session there is no token to send, so null is returned without contacting
         // the service.
         if (userSession == null) {
            return null;
         }
         SamlToken token = PowerActionsUtil.getUserBearerToken(_ssoService, userSession);

         UserLoginSpec loginSpec = new UserLoginSpec();
         // The request body is the login spec serialized to JSON, carrying the bearer token as
         // XML.
         loginSpec.samlToken = token.toXml();
         ObjectMapper mapper = new ObjectMapper();
         String loginSpecBody = mapper.writeValueAsString(loginSpec);
         StringEntity requestEntity = new StringEntity(loginSpecBody);
         httpPost.setEntity(requestEntity);
         // executing the POST request
         HttpResponse response = client.execute(httpPost);

         String authorizationHeader = null;
         if (response != null) {
            Header header = response.getFirstHeader(EXECUTION_HOST_AUTH_HEADER);
            if (header != null) {
               authorizationHeader = header.getValue();
               if(authorizationHeader != null) {
                  // Only a non-null header is cached, so a response without the header leaves this
                  // client id unauthenticated.
                  _authHeaderPerClientId.put(clientId, authorizationHeader);
               }
            }
         }

         return authorizationHeader;
      } finally {
         client.close();
      }
   }
}
