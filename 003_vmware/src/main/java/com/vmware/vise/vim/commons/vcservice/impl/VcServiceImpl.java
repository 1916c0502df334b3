package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.AllowAllThumbprintVerifier;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.SSPIException;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vise.vim.commons.vmomi.request.DelegatingRequestContextProvider;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.OpIdContextHandler;
import com.vmware.vise.vim.commons.vmomi.response.ResultInterceptorImpl;

import java.net.URI;
import java.security.PrivateKey;
import java.util.concurrent.ExecutionException;

/**
 * A connection to a manager server over a vmomi client: made from a
 * {@link LoginSpec} (the client is created for the spec's URL, trusting the
 * server by the spec's thumbprint or the platform's trust store), or from a
 * client made elsewhere. The constructor reads the server's service instance;
 * {@link #login()} opens the user's session with the spec's credentials.
 */
public class VcServiceImpl implements VcService {
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   private static final String SDK_PATH = "/sdk";

   private final LoginSpec _spec;
   private final Client _client;
   private final String _serviceGuid;
   private final String _serviceUrl;
   private final Class<?> _vmodlVersion;
   private final ServiceInstance _serviceInstance;
   private final ServiceInstanceContent _content;
   private volatile UserSession _userSession;
   private volatile String _errorCode = VcServiceConnectionInfo.NO_ERROR;

   /**
    * Connects to the server the spec names.
    *
    * @throws RuntimeException (a vmomi fault or client error) when the server
    *       cannot be reached or its certificate is not trusted
    */
   public VcServiceImpl(LoginSpec spec) {
      this(spec, null);
   }

   /**
    * As {@link #VcServiceImpl(LoginSpec)}; the interceptor (when not null) is
    * called around each call of the client.
    */
   public VcServiceImpl(LoginSpec spec, InvocationInterceptor interceptor) {
      this(spec, spec.serviceGuid, toServiceUrl(spec.serviceUrl),
            createClient(spec, toServiceUrl(spec.serviceUrl), vmodlVersion(spec), interceptor));
   }

   /**
    * A connection through a client made elsewhere, e.g. at the server's start.
    *
    * @param serviceGuid the server's guid; null to take its instance uuid
    */
   public VcServiceImpl(String serviceGuid, String serviceUrl, Client client) {
      this(specOf(serviceGuid, serviceUrl), serviceGuid, serviceUrl, client);
   }

   private static LoginSpec specOf(String serviceGuid, String serviceUrl) {
      LoginSpec spec = new LoginSpec();
      spec.serviceGuid = serviceGuid;
      spec.serviceUrl = serviceUrl;
      return spec;
   }

   private VcServiceImpl(LoginSpec spec, String serviceGuid, String serviceUrl, Client client) {
      _spec = spec;
      _serviceUrl = serviceUrl;
      _vmodlVersion = vmodlVersion(spec);
      _client = client;
      if (serviceGuid == null) {
         ServiceInstance anonymous = _client.createStub(ServiceInstance.class,
               new ManagedObjectReference(SERVICE_INSTANCE, SERVICE_INSTANCE));
         serviceGuid = anonymous.getContent().about.instanceUuid;
      }
      _serviceGuid = serviceGuid;
      // The references the server gives carry the guid of the reference they were read through.
      _serviceInstance = _client.createStub(ServiceInstance.class,
            new ManagedObjectReference(SERVICE_INSTANCE, SERVICE_INSTANCE, serviceGuid));
      _content = _serviceInstance.getContent();
   }

   private static Class<?> vmodlVersion(LoginSpec spec) {
      return spec.vmodlVersion != null ? spec.vmodlVersion : versions.VIM_VERSION_NEWEST;
   }

   private static Client createClient(LoginSpec spec, String serviceUrl, Class<?> vmodlVersion,
         InvocationInterceptor interceptor) {
      HttpConfiguration httpConfiguration = HttpConfiguration.Factory.newInstance();
      if (spec.thumbprint != null) {
         SslThumbprintVerifier verifier = new SslThumbprintVerifier();
         verifier.setThumbprint(spec.thumbprint);
         httpConfiguration.setThumbprintVerifier(verifier);
      } else if (spec.ignoreSslThumbprint) {
         httpConfiguration.setThumbprintVerifier(new AllowAllThumbprintVerifier());
      } else {
         httpConfiguration.setTrustStore(KeystoreUtil.getKeyStore());
      }
      HttpClientConfiguration configuration = HttpClientConfiguration.Factory.newInstance();
      configuration.setHttpConfiguration(httpConfiguration);
      configuration.setRequestContextProvider(new DelegatingRequestContextProvider(
            new ManagedObjectContextHandler[] { new OpIdContextHandler() }));
      configuration.setResultInterceptor(new ResultInterceptorImpl());
      configuration.setInvocationInterceptor(interceptor);
      return Client.Factory.createClient(URI.create(serviceUrl), vmodlVersion, configuration);
   }

   /**
    * @return the URL of the API endpoint: the given one, "https://" and "/sdk"
    *       added to a bare host name or address
    */
   static String toServiceUrl(String serviceUrl) {
      if (serviceUrl == null) {
         throw new IllegalArgumentException("No server URL");
      }
      return serviceUrl.contains("://") ? serviceUrl : "https://" + serviceUrl + SDK_PATH;
   }

   /**
    * Opens the user's session with the spec's credentials: a session clone
    * ticket, an SSPI token, a SAML token (signed with the spec's private key), the
    * token of the spec's token provider, or a user name and password, in that
    * order.
    *
    * @throws SSPIException when the SSPI login fails
    * @throws RuntimeException the fault of the server (InvalidLogin,
    *       NoPermission, ...)
    */
   public void login() throws Exception {
      SessionManager sessionManager = getManagedObject(_content.sessionManager);
      try {
         UserSession session;
         if (_spec.cloneSessionTicket != null) {
            session = sessionManager.cloneSession(_spec.cloneSessionTicket);
         } else if (_spec.base64SspiToken != null) {
            try {
               session = sessionManager.loginBySSPI(_spec.base64SspiToken, _spec.locale);
            } catch (RuntimeException e) {
               throw new SSPIException("SSPI login to " + _serviceUrl + " failed", e);
            }
         } else if (_spec.token != null) {
            session = loginByToken(sessionManager, _spec.token, _spec.privateKey);
         } else if (_spec.tokenProvider != null) {
            SamlTokenEx tokenEx = _spec.tokenProvider.getToken(getSsoDomain());
            session = loginByToken(sessionManager, tokenEx.getToken(),
                  tokenEx.getPrivateKey().orElse(null));
         } else {
            BlockingFuture<UserSession> result = new BlockingFuture<UserSession>();
            sessionManager.login(_spec.userName, _spec.password, _spec.locale, result);
            session = result.get();
         }
         _userSession = session != null ? session : sessionManager.getCurrentSession();
         _errorCode = VcServiceConnectionInfo.NO_ERROR;
      } catch (ExecutionException e) {
         _errorCode = "connectError";
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      } catch (Exception e) {
         _errorCode = "connectError";
         throw e;
      }
   }

   private UserSession loginByToken(SessionManager sessionManager, SamlToken token,
         PrivateKey privateKey) {
      RequestContextImpl context = new RequestContextImpl();
      context.setSignInfo(new SignInfoImpl(privateKey, token));
      ((Stub) sessionManager)._setRequestContext(context);
      return sessionManager.loginByToken(_spec.locale);
   }

   /**
    * Closes the user's session, when there is one, and shuts the client down.
    */
   public void logout() {
      if (_userSession == null) {
         _client.shutdown();
         return;
      }
      try {
         SessionManager sessionManager = getManagedObject(_content.sessionManager);
         sessionManager.logout();
      } finally {
         _userSession = null;
         _client.shutdown();
      }
   }

   @Override
   public String getServiceGuid() {
      return _serviceGuid;
   }

   @Override
   public String getServiceUrl() {
      return _serviceUrl;
   }

   @Override
   public String getThumbprint() {
      return _spec.thumbprint;
   }

   @Override
   public String getServiceVersion() {
      return _content.about != null ? _content.about.version : null;
   }

   @Override
   public Class<?> getVmodlVersion() {
      return _vmodlVersion;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      return _serviceInstance;
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      return _content;
   }

   /**
    * @throws IllegalArgumentException when the reference's type is not a
    *       managed-object type
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
      if (ref == null) {
         throw new IllegalArgumentException("No managed object reference");
      }
      Class<?> type = ManagedObjectUtil.getType(ref);
      if (type == null) {
         throw new IllegalArgumentException("Not a managed object type: " + ref.getType());
      }
      return (T) _client.createStub((Class<? extends ManagedObject>) type, ref);
   }

   @Override
   public VcServiceConnectionInfo getConnectionInfo() {
      return new VcServiceConnectionInfo(_client.getBinding().getSession().getId(), _userSession,
            _errorCode);
   }

   @Override
   public UserSession getUserSession() {
      return _userSession;
   }

   @Override
   public ServiceEndpointEx[] getServiceEndPoints() {
      return _spec.endpoints != null ? _spec.endpoints.clone() : new ServiceEndpointEx[0];
   }

   @Override
   public SsoDomain getSsoDomain() {
      return _spec.ssoDomain != null ? _spec.ssoDomain : SsoDomainHelper.getLocal();
   }

   @Override
   public boolean isAlienVc() {
      return _spec.ssoDomain != null && !_spec.ssoDomain.equals(SsoDomainHelper.getLocal());
   }

   @Override
   public String acquireSessionCloneTicket() {
      SessionManager sessionManager = getManagedObject(_content.sessionManager);
      return sessionManager.acquireCloneTicket();
   }

   /**
    * @return the spec the connection was made with
    */
   LoginSpec getLoginSpec() {
      return _spec;
   }

   @Override
   public String toString() {
      return "VcService " + _serviceGuid + " (" + _serviceUrl + ")";
   }
}
