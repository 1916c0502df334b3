/*
 * Builds and caches a single vAPI REST client for the Script Execution Service, plus the header
 * provider that authorizes its calls for the current user. getClient creates the client on first
 * use and keeps returning it until closeClientConnection drops it. After that, the next getClient
 * builds a fresh client and a fresh authorizer. The retry policy attached to the client handles
 * failures in two ways. An Unauthenticated error drops the caller's cached header so the next
 * request logs in again. A transport error clears every cached header and, if no retry follows,
 * closes the client.
 */
package com.vmware.vsphere.client.h5.poweractions;

import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.client.ApiClient;
import com.vmware.vapi.client.ApiClients;
import com.vmware.vapi.client.Configuration;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.security.UserPassSecurityContext;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.vapi.DefaultVapiConnectionControl;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * REST client provider of the Script Execution Service.
 * The created client authenticates through an ExecutionHostAuthorizationProvider,
 * which adds the authorization header of the current user to every REST call.
 */
public class ExecutionHostApiClientProvider {
   private final static Log _logger = LogFactory.getLog(ExecutionHostApiClientProvider.class);
   private final SsoService _ssoService;
   private final UserSessionService _userSessionService;
   /**
    * Replaced each time a new client is built. It is null until the first getClient call, so
    * before then isAuthenticated returns false and clearAuthState does nothing.
    */
   private ExecutionHostAuthorizationProvider _authenticator;
   private ExecutionHostClient _client;

   public ExecutionHostApiClientProvider(SsoService ssoService, UserSessionService userSessionService) {
      _ssoService = ssoService;
      _userSessionService = userSessionService;
   }

   /**
    * Synchronized with closeClientConnection so creation and close cannot interleave. The URL and
    * class loader only matter on the call that creates the client; later calls return the cached
    * client whatever they pass.
    */
   public synchronized ExecutionHostClient getClient(String executionHostUrl, ClassLoader classLoader) {
      if (_client == null) {
         _client = createNewApiClient(executionHostUrl, classLoader);
      }

      return _client;
   }

   public synchronized void closeClientConnection() {
      if(_client != null) {
         // close the connection of the existing REST client
         _client.closeClientConnection();
      }
      // Clearing the field makes the next getClient build a new client instead of handing out the
      // closed one.
      _client = null;
   }

   public boolean isAuthenticated(String clientId) {
      return _authenticator != null &&_authenticator.isAuthenticated(clientId);
   }

   public void clearAuthState(String clientId) {
      if (_authenticator != null) {
         _authenticator.clearState(clientId);
      }
   }

   /**
    * Creates instance of the Script Execution API client
    */
   private ExecutionHostClient createNewApiClient(String executionHostUrl, ClassLoader classLoader) {
      // Created first because createApiClientConfiguration registers this instance as the HTTP
      // headers provider.
      _authenticator = new ExecutionHostAuthorizationProvider(
         _ssoService, _userSessionService, executionHostUrl);

      Configuration apiHttpConfiguration = createApiClientConfiguration();
      ApiClient apiClient = ApiClients.newRestClient(executionHostUrl, apiHttpConfiguration);
      return new ExecutionHostClient(apiClient, classLoader);
   }

   private Configuration createApiClientConfiguration() {
      HttpConfiguration.Builder builder = new HttpConfiguration.Builder();
      builder.setHeadersProvider(_authenticator);

      StubConfiguration stubConfig = new StubConfiguration();
      RetryPolicy retryPolicy = getRetryPolicy();
      stubConfig.setRetryPolicy(retryPolicy);

      UserPassSecurityContext securityContext =
         new UserPassSecurityContext("", new char[0]);
      stubConfig.setSecurityContext(securityContext);

      Map<String, Object> map = new HashMap<>();
      map.put("vapi.stub.config", stubConfig);
      map.put("http.client.config", builder.getConfig());
      Configuration.Builder configurationBuilder = new Configuration.Builder(map);
      return configurationBuilder.build();
   }

   /**
    * Returning null from onInvocationError means the invocation is not retried, while a RetrySpec
    * repeats it with the same execution context.
    */
   private RetryPolicy getRetryPolicy() {
      return new RetryPolicy() {
         @Override
         public RetrySpec onInvocationError(final RuntimeException exceptionToRetry,
                                            final RetryContext ctx, int invocationAttempt) {
            boolean closeClient = false;
            try {
               // implement different behavior for Unauthenticated errors of the current user
               if (exceptionToRetry instanceof Unauthenticated) {
                  // The client id comes from the HTTP session of the current request, so only that
                  // user's cached header is dropped.
                  HttpSession httpSession = SessionUtil.getHttpSession();
                  String clientId = SessionUtil.getClientId(httpSession);

                  // drop the cached authorization header, so the next request logs in again
                  _authenticator.clearState(clientId);
               }
               else {
                  // The check looks two levels down. For an error E whose cause C has a
                  // SocketException as its cause, cause becomes that SocketException and matches
                  // below.
                  Throwable cause = exceptionToRetry.getCause();
                  if (cause != null) {
                     cause = cause.getCause();
                  }
                  // if there's a transport error - invalidate any cached authorization header
                  // and close the client connection when the call is not retried
                  if (    exceptionToRetry instanceof TransportProtocolException
                       || cause instanceof ConnectTimeoutException
                       || cause instanceof HttpHostConnectException
                       || cause instanceof SocketException) {
                     // Clears the headers of all users, because the header cache is a single
                     // static map shared by everyone.
                     _authenticator.clearAllState();
                     closeClient = true;
                  }
               }

               // The decision to retry is left to the default connection control, and the cleanup
               // above has already run either way.
               boolean shouldRetry =
                  new DefaultVapiConnectionControl().retryOnError(exceptionToRetry, ctx,
                     invocationAttempt);
               if (!shouldRetry) {
                  // The connection is closed only once no retry will follow, so a retried call
                  // still has a client to run on. The next getClient then creates a new one.
                  if (closeClient) {
                     closeClientConnection();
                  }
                  return null;
               }
               return new RetrySpec(new InvocationConfig(ctx.getExecutionContext()));
            }
            catch (RuntimeException e) {
               // A failure inside the retry logic itself is logged and the call is not retried.
               _logger.error(e);
               return null;
            }
         }
      };
   }
}
