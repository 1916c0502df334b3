/*
 * Static access point for vCenter and related service connections. init stores the configuration
 * and token manager and builds the shared session map, and the other methods read those statics,
 * so init must run first. ServiceLocators are fetched lazily from the configuration once per
 * Service, and HttpConfigurations once per host, each behind a lock with a second check. Clients
 * are built either standalone or bound to the shared session map. They are then logged in by user
 * name and password or by a signed SAML token, with the outcome delivered through a Future, and
 * logged out with failures only logged.
 */
package com.vmware.vsphere.vcde.vspheremgmt.client;

import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcloud.vlsi.core.AbstractVlsiServiceBehavior;
import com.vmware.vcloud.vlsi.core.FutureMap;
import com.vmware.vcloud.vlsi.core.SessionMapValue;
import com.vmware.vcloud.vlsi.core.VlsiServiceContainer;
import com.vmware.vcloud.vlsi.core.internal.ClientConfigurator;
import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.ServiceLocatorEndpointHandle;
import com.vmware.vsphere.vcde.vspheremgmt.VsphereMgmtConfiguration;
import com.vmware.vsphere.vcde.vspheremgmt.session.AbstractVimFutureSessionMap;
import com.vmware.vsphere.vcde.vspheremgmt.session.VCenterVimVlsiServiceBehaviorImpl;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory class for Vim class.
 */
public class VlsiClientFactory {

   private static final Logger logger = LoggerHelper.getLogger(VlsiClientFactory.class.getName());

   /**
    * Built in init and handed to createPersistVcenterClient, so clients made there share one map
    * keyed by endpoint handle.
    */
   private static FutureMap<ServiceLocatorEndpointHandle, SessionMapValue> vcenterSessionMap;

   private static VsphereMgmtConfiguration vsphereMgmtConfiguration;

   private static SecurityTokenManager securityTokenManager;

   /**
    * Filled at most once per Service by getServiceLocator and read without the lock afterwards.
    */
   private static volatile Map<Service, ServiceLocator> serviceLocatorMap = new ConcurrentHashMap<>();

   private static Object serviceLocatorLock = new Object();

   private static Object httpConfigurationLock = new Object();

   /**
    * Keyed by host name alone, so endpoints on the same host with different ports or paths get the
    * same HttpConfiguration.
    */
   private static ConcurrentHashMap<String, HttpConfiguration> httpConfigurationMap = new ConcurrentHashMap<>();

   public static void init(final VsphereMgmtConfiguration configuration,
                           final SecurityTokenManager securityTokenManager) {
      // When the map needs a client and has no behavior for the key, a new behavior is built from
      // the captured configuration; otherwise the existing behavior's client is reused.
      vcenterSessionMap = new AbstractVimFutureSessionMap() {

         @Override
         protected Client createClient(AbstractVlsiServiceBehavior<ServiceLocatorEndpointHandle> vcBehavior,
                                       ServiceLocatorEndpointHandle key) {
            if (vcBehavior == null) {
               final VCenterVimVlsiServiceBehaviorImpl behaviour = new VCenterVimVlsiServiceBehaviorImpl(
                     configuration.getVlsiServiceBehaviorContext(), key);
               return behaviour.createClient();
            }
            return vcBehavior.getClient();
         }
      };

      vsphereMgmtConfiguration = configuration;
      VlsiClientFactory.securityTokenManager = securityTokenManager;
   }

   public static ServiceLocator getMasterVcServiceLocator() {
      return getServiceLocator(Service.VC);
   }

   /**
    * Not cached: every call asks the configuration for a locator tied to this token, unlike the
    * per-Service entries in serviceLocatorMap.
    */
   public static ServiceLocator getMasterVcServiceLocator(SamlToken token) {
      Objects.requireNonNull(token);

      logger.debug("Getting master VC ServiceLocator instance for user ID: {0}.", token.getId());

      return vsphereMgmtConfiguration.getVcServiceLocator(token);
   }

   public static ServiceLocator getServiceLocator(Service service) {
      // The first check skips the lock once a service is cached; the second check under the lock
      // stops a thread that waited from fetching again. Example: two threads both miss SPBM, the
      // first stores it, and the second finds the key and only reads.
      if (!serviceLocatorMap.containsKey(service)) {
         synchronized (serviceLocatorLock) {
            if (!serviceLocatorMap.containsKey(service)) {
               ServiceLocator serviceLocator = null;
               switch (service) {
               case VC:
                  serviceLocator = vsphereMgmtConfiguration.getVcServiceLocator();
                  break;
               case SPBM:
                  serviceLocator = vsphereMgmtConfiguration.getSpbmServiceLocator();
                  break;
               case SCA:
                  serviceLocator = vsphereMgmtConfiguration.getScaServiceLocator();
                  break;
               case VSM:
                  serviceLocator = vsphereMgmtConfiguration.getVsmServiceLocator();
                  break;
               default:
                  // Only the four Service constants are handled; a null service fails at the
                  // switch before reaching here.
                  throw new IllegalArgumentException("Unsupported service " + service);
               }
               // A null locator from the configuration throws here, so nothing is stored and the
               // next call tries again.
               logger.debug("Add [{0}] into the serviceLocatorMap.", serviceLocator.getUrl());
               serviceLocatorMap.put(service, serviceLocator);
            }
         }
      }
      return serviceLocatorMap.get(service);
   }

   public static SecurityTokenManager getSecurityTokenManager() {
      return securityTokenManager;
   }

   /**
    * clientConfigurator is used only on the first call for a host; later calls for that host get
    * the cached configuration whatever configurator they pass.
    */
   public static HttpConfiguration getHttpConfiguration(ServiceLocatorEndpointHandle key, ClientConfigurator clientConfigurator) {
      String host = key.getUri().getHost();
      if (!httpConfigurationMap.containsKey(host)) {
         synchronized (httpConfigurationLock) {
            if (!httpConfigurationMap.containsKey(host)) {
               HttpConfiguration httpConfiguration = vsphereMgmtConfiguration.getHttpConfiguration(clientConfigurator);
               httpConfigurationMap.put(host, httpConfiguration);
               logger.debug("Creating a new httpConfiguration for host {0}", host);
            }
         }

      }

      return httpConfigurationMap.get(host);
   }

   /**
    * Builds the client from a behavior given no session map, unlike createPersistVcenterClient,
    * which passes vcenterSessionMap.
    */
   public static Client createRawVcenterClient(ServiceLocator serviceLocator) {

      final VCenterVimVlsiServiceBehaviorImpl behaviour = new VCenterVimVlsiServiceBehaviorImpl(
            vsphereMgmtConfiguration.getVlsiServiceBehaviorContext(),
            ServiceLocatorEndpointHandle.Factory.createInstance(serviceLocator));

      return behaviour.createClient();
   }

   /**
    * Same as the one-argument form, but the version class is passed to createClient.
    */
   public static Client createRawVcenterClient(ServiceLocator serviceLocator, Class<?> version) {

      final VCenterVimVlsiServiceBehaviorImpl behaviour = new VCenterVimVlsiServiceBehaviorImpl(
            vsphereMgmtConfiguration.getVlsiServiceBehaviorContext(),
            ServiceLocatorEndpointHandle.Factory.createInstance(serviceLocator));

      return behaviour.createClient(version);
   }

   public static Client createPersistVcenterClient(ServiceLocator serviceLocator) {
      // Needs init to have run, since the behavior is given the shared session map.
      assert vcenterSessionMap != null;
      final VCenterVimVlsiServiceBehaviorImpl behaviour = new VCenterVimVlsiServiceBehaviorImpl(
            vsphereMgmtConfiguration.getVlsiServiceBehaviorContext(),
            ServiceLocatorEndpointHandle.Factory.createInstance(serviceLocator), vcenterSessionMap);

      return behaviour.createClient();
   }

   /**
    * Logs in as the solution user when the locator carries a SAML credential; the outcome arrives
    * in future.
    */
   public static void authenticateVimClient(Client client, ServiceLocator serviceLocator,
         Future<UserSession> future) {
      authenticateVimClientInternal(client, serviceLocator, future, null);
   }

   public static void authenticateVimClient(Client client, ServiceLocator serviceLocator,
         Future<UserSession> future, SamlToken token) {
      assert token != null;
      authenticateVimClientInternal(client, serviceLocator, future, token);
   }

   /**
    * The credential type picks the path: NamePassword calls login, SAMLCredential signs a
    * loginByToken call, and any other type throws before anything is sent.
    */
   private static void authenticateVimClientInternal(Client client, ServiceLocator serviceLocator,
         Future<UserSession> future, SamlToken token) {
      VimServiceInstanceContentAccessor content = VlsiServiceContainer.getVimAccessor(client);

      if (serviceLocator.getCredential() instanceof ServiceLocator.NamePassword) {
         ServiceLocator.NamePassword namePassword = (ServiceLocator.NamePassword)serviceLocator
               .getCredential();
         content.getSessionManager().login(namePassword.getUsername(), namePassword.getPassword(), null,
               future);
      } else if (serviceLocator.getCredential() instanceof ServiceLocator.SAMLCredential) {
         assert securityTokenManager != null;
         RequestContextImpl ctx = new RequestContextImpl();
         SessionManager sessionManager = content.getSessionManager();

         // A failure to get sign info goes to the future and the method returns without logging
         // in, so callers see it there rather than as a thrown exception.
         SignInfo signInfo = null;
         try {
            if (token == null) {
               signInfo = securityTokenManager.getSignInfo();
            } else {
               signInfo = securityTokenManager.getSignInfo(token);
            }
         } catch (Exception e) {
            logger.error(e, "Failed to authenticate vim client {0}",
                  client.getBinding().getEndpointUri());
            future.setException(e);
            return;
         }

         String currentToken;
         // With no token the solution user's own token is used; otherwise the caller's token is
         // forwarded.
         if (token == null) { // for internal API call of VCDE
            currentToken = securityTokenManager.getToken().toXml();
         } else { // for forward API call of VCDE
            currentToken = token.toXml();
         }

         ServiceLocator.SAMLCredential credential =
            (ServiceLocator.SAMLCredential) serviceLocator.getCredential();

         // The comparison only decides whether to log.
         if (logger.isDebugEnabled() && !credential.getToken().equals(currentToken)) {
            logger.debug("Saml Token changed for the vc connection {0}, update the SAML token for the provided ServiceLocator.",
                         client.getBinding().getEndpointUri());
         }

         // The locator's credential is overwritten in place, so later users of the same
         // ServiceLocator carry this token.
         credential.setToken(currentToken);

         // The sign info goes on the session manager stub's request context so that the
         // loginByToken call below is signed with it.
         ctx.setSignInfo(signInfo);
         ((Stub)sessionManager)._setRequestContext(ctx);

         if (token == null) {
            logger.trace("Logging into VC at URL {0} as a solution user.", serviceLocator.getUrl());
         } else {
            logger.debug("Logging into VC at URL {0} with a token on behalf of user ID {1}.",
                         serviceLocator.getUrl(), token.getId());
         }
         sessionManager.loginByToken(null, future);
      } else {
         // Thrown directly, not through the future.
         throw new RuntimeException("Unknown ServiceLocator type.");
      }
   }

   /**
    * The given session is set on the binding first so that logout ends that session; any failure
    * is logged as a warning and not rethrown.
    */
   public static void logoutVimClient(Client client, Session session) {
      try {
         client.getBinding().setSession(session);
         VimServiceInstanceContentAccessor serviceContent = VlsiServiceContainer.getVimAccessor(client);
         SessionManager sessionManager = serviceContent.getSessionManager();
         sessionManager.logout();
      } catch (Exception e) {
         logger.warn(e, "Failed to logout vim client {0}", client.getBinding().getEndpointUri());
      }
   }

   /**
    * Each constant has its own case in getServiceLocator's switch.
    */
   public static enum Service {
      VC,
      SPBM,
      SCA,
      VSM;
   }
}
