/*
 * Opens a VMODL client to a service found through a service locator and hands out authenticated
 * stubs for its configuration and service managers. The constructor resolves the endpoint, keeps
 * the token manager and builds the client at once. Each manager getter creates a fresh
 * ServiceInstance stub, makes a remote call to fetch its content, builds the manager stub from a
 * reference in that content and signs it with the token manager's current sign info. Failures in
 * those steps become ConfigurationException. close shuts the client down.
 */
package com.vmware.vsphere.vcde.scm;

import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vim.binding.sca.ServiceInstance;
import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.sca.ServiceManager;
import com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.ServiceLocatorEndpointHandle;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

import java.net.URI;
import java.util.concurrent.Executor;

public class ScmHandle implements AutoCloseable {

   private static final Logger log = LoggerHelper.getLogger(ScmHandle.class.getName());

   /**
    * Type and version names used to look up the version class in VmodlVersionMap when the client
    * is created.
    */
   final String VMODL_VERSION = "1.0";
   final String VMODL_TYPE = "sca";

   Client client;

   SecurityTokenManager securityTokenManager;

   ServiceLocatorEndpointHandle endpointHandle;

   /**
    * endpointHandle must be resolved before createClient, because the endpoint supplies both the
    * URI and the HTTP settings.
    */
   public ScmHandle(ServiceLocator serviceLocator, SecurityTokenManager securityTokenManager, Executor threadPool) {
      endpointHandle = ServiceLocatorEndpointHandle.Factory.createInstance(serviceLocator);
      this.securityTokenManager = securityTokenManager;
      client = createClient(endpointHandle, threadPool);
   }

   public Client getClient() {
      return client;
   }

   public ServiceLocatorEndpointHandle getEndPointHandle() {
      return endpointHandle;
   }

   /**
    * Creates a client to the service endpoint.
    */
   public Client createClient(ServiceLocatorEndpointHandle endpointHandle, Executor threadPool) {
      // The VMODL types must be registered before the version lookup and before any stub is
      // created. The thread pool becomes the client's executor.
      ensureVmodlContextInit();
      VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion version = versionMap.findVersion(VMODL_TYPE, VMODL_VERSION);
      URI serviceUrl = retrieveUri(endpointHandle);
      // HTTP settings are derived from the endpoint, with null passed for the second argument.
      HttpConfiguration configuration = VlsiClientFactory.getHttpConfiguration(endpointHandle, null);
      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      config.setHttpConfiguration(configuration);
      config.setExecutor(threadPool);
      Client _client = Client.Factory.createClient(serviceUrl, version.getVersionClass(), config);
      return _client;
   }

   /**
    * Create a stub for service instance
    */
   public ServiceInstance createServiceInstance(Client client) {
      // The WSDL name of the ServiceInstance type becomes the type of the managed object
      // reference, and its id is the fixed value "ServiceInstance".
      String wsdlName = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ServiceInstance.class).getWsdlName();
      log.debug("wsdlName={0} class = {1}", wsdlName, ServiceInstance.class.getSimpleName());
      return client.createStub(ServiceInstance.class,
            new ManagedObjectReference(wsdlName, "ServiceInstance"));
   }

   /**
    * Adds authentication context to call.
    */
   public void setAuthContext(Stub stub) {
      // Each call builds a new context with the sign info current at that moment. A stub signed
      // earlier keeps the sign info it received then.
      RequestContextImpl ctx = new RequestContextImpl();
      SignInfo authInfo = securityTokenManager.getSignInfo();
      ctx.setSignInfo(authInfo);
      stub._setRequestContext(ctx);
   }

   public ServiceConfigurationManager getServiceConfigurationManager() {
      try {
         // Every call repeats the remote content fetch; nothing is cached between calls.
         ServiceInstance scaService = createServiceInstance(client);
         ServiceInstanceContent serviceContent = scaService.retrieveServiceInstanceContent();
         ServiceConfigurationManager configManager = client.createStub(ServiceConfigurationManager.class,
               serviceContent.getConfigManager());
         setAuthContext((Stub) configManager);
         return configManager;
      } catch (Exception e) {
         // The format string has no placeholder, so the extra argument is ignored and the message
         // is fixed. The catch covers both remote errors and the Stub cast.
         throw new ConfigurationException(String.format("scm Service is down", this), e);
      }
   }

   public ServiceManager getServiceManager() {
       try {
          // Same sequence as getServiceConfigurationManager: a fresh stub, a remote content fetch,
          // a stub from the content reference, then signing.
          ServiceInstance scaService = createServiceInstance(client);
          ServiceInstanceContent serviceContent = scaService.retrieveServiceInstanceContent();
          ServiceManager serviceManager = client.createStub(ServiceManager.class,
                serviceContent.getConfigManager());
          setAuthContext((Stub) serviceManager);
          return serviceManager;
       } catch (Exception e) {
          throw new ConfigurationException(String.format("scm Service is down", this), e);
       }
}

   private URI retrieveUri(ServiceLocatorEndpointHandle endpointHandle) {
      return endpointHandle.getUri();
   }

   /**
    * Registers the ServiceInstance package only when its type is still unknown.
    * VmodlAlreadyLoadedException means the context is already set up, so it is logged and treated
    * as success.
    */
   private static void ensureVmodlContextInit() {
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ServiceInstance.class);
      if (vmodlType == null) {
         // The name of the package which needs to be registered with VMODL Context
         String pkg = ServiceInstance.class.getPackage().getName();
         try {
            VmodlContext.initContext(new String[] { pkg });
         } catch (VmodlAlreadyLoadedException e) {
            log.debug("VMODL context has already initialized");
         }
      }
   }

   @Override
   public void close() throws Exception {
      // The client is assigned in the constructor, so this check matters only if the constructor
      // failed partway or a subclass changed it.
      if (client != null) {
         client.shutdown();
      }
   }
}
