package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vise.vim.commons.vcservice.CompatibilityException;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The servers of a linked group: the start-up server the spec names, and the
 * other VCs among the spec's endpoints (those to ignore left out). Servers that
 * cannot be reached are left out; servers the compatibility checker rejects are
 * kept apart ({@link #getIncompatibleVcs()}) and not logged in to.
 */
public class LinkedVcGroupImpl implements LinkedVcGroup {
   private static final Log _logger = LogFactory.getLog(LinkedVcGroupImpl.class);

   private static final String HOST_AGENT_API_TYPE = "HostAgent";

   private final LoginSpec _spec;
   private final VcServiceImpl _startUpVcService;
   /** The connected compatible servers by guid, the start-up one first. */
   private final Map<String, VcServiceImpl> _vcServices = new LinkedHashMap<String, VcServiceImpl>();
   private final List<VcServiceCompatibilityResult> _incompatibleVcs =
         new ArrayList<VcServiceCompatibilityResult>();
   private final ExecutorService _executor;

   /**
    * Connects to the start-up server and its peers, without compatibility
    * check.
    */
   public LinkedVcGroupImpl(LoginSpec spec) {
      this(new VcServiceImpl(spec), spec, null, null, null, null);
   }

   /**
    * A group of the one server of a connection made elsewhere, e.g. at the
    * server's start.
    */
   public LinkedVcGroupImpl(VcServiceImpl vcService) {
      this(vcService, vcService.getLoginSpec(), null, null, null, null);
   }

   /**
    * @param checker decides which servers the client works with; null for all
    * @param interceptor called around each call of the servers' clients; may be
    *       null
    * @param executor logs in to the peers in parallel; null to log in one after
    *       the other
    * @param endpointsToIgnore endpoints of servers to leave out; may be null
    * @throws CompatibilityException when the start-up server is not compatible
    */
   public LinkedVcGroupImpl(LoginSpec spec, VcServiceCompatibilityChecker checker,
         InvocationInterceptor interceptor, ExecutorService executor,
         List<ServiceEndpointEx> endpointsToIgnore) throws CompatibilityException {
      this(new VcServiceImpl(spec, interceptor), spec, checker, interceptor, executor,
            endpointsToIgnore);
      VcServiceCompatibilityResult startUpResult = verify(checker, _startUpVcService);
      if (!startUpResult.isCompatible()) {
         logout();
         throw new CompatibilityException(startUpResult.getLocalizedErrorMessage());
      }
   }

   private LinkedVcGroupImpl(VcServiceImpl startUpVcService, LoginSpec spec,
         VcServiceCompatibilityChecker checker, InvocationInterceptor interceptor,
         ExecutorService executor, List<ServiceEndpointEx> endpointsToIgnore) {
      _spec = spec;
      _executor = executor;
      _startUpVcService = startUpVcService;
      _vcServices.put(startUpVcService.getServiceGuid(), startUpVcService);
      if (spec.endpoints == null) {
         return;
      }
      for (ServiceEndpointEx endpoint : spec.endpoints) {
         if (!isVimEndpoint(endpoint) || _vcServices.containsKey(endpoint.instanceUuid)
               || isIgnored(endpoint, endpointsToIgnore)) {
            continue;
         }
         VcServiceImpl peer;
         try {
            peer = new VcServiceImpl(peerSpec(spec, endpoint), interceptor);
         } catch (RuntimeException e) {
            _logger.warn("Cannot connect to the linked VC " + endpoint.url, e);
            continue;
         }
         if (checker != null) {
            VcServiceCompatibilityResult result = verify(checker, peer);
            if (!result.isCompatible()) {
               _incompatibleVcs.add(result);
               try {
                  peer.logout();
               } catch (RuntimeException e) {
                  _logger.warn("Logout of " + peer.getServiceUrl() + " failed", e);
               }
               continue;
            }
         }
         _vcServices.put(peer.getServiceGuid(), peer);
      }
   }

   private static VcServiceCompatibilityResult verify(VcServiceCompatibilityChecker checker,
         VcService service) {
      if (checker == null) {
         return new VcServiceCompatibilityResult(service, true, null);
      }
      try {
         return checker.verify(service);
      } catch (CompatibilityException e) {
         return new VcServiceCompatibilityResult(service, false, e.getMessage());
      }
   }

   private static boolean isVimEndpoint(ServiceEndpointEx endpoint) {
      return ServiceDirectory.ServiceProtocol.vimApi.name().equals(endpoint.protocol)
            && endpoint.instanceUuid != null && endpoint.url != null;
   }

   private static boolean isIgnored(ServiceEndpointEx endpoint, List<ServiceEndpointEx> ignored) {
      if (ignored != null) {
         for (ServiceEndpointEx other : ignored) {
            if (endpoint.instanceUuid.equals(other.instanceUuid)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * @return the spec of the start-up server's spec, with the server of the
    *       endpoint
    */
   private static LoginSpec peerSpec(LoginSpec spec, ServiceEndpointEx endpoint) {
      LoginSpec peer = new LoginSpec();
      peer.serviceUrl = endpoint.url;
      peer.serviceGuid = endpoint.instanceUuid;
      peer.thumbprint = endpoint.sslThumbprint;
      peer.thumbprintDigestAlgorithm = endpoint.getSslThumbprintDigestAlgorithm();
      peer.ssoDomain = endpoint.getSsoDomain() != null ? endpoint.getSsoDomain() : spec.ssoDomain;
      peer.ignoreSslThumbprint = spec.ignoreSslThumbprint;
      peer.vmodlVersion = spec.vmodlVersion;
      peer.userName = spec.userName;
      peer.password = spec.password;
      peer.token = spec.token;
      peer.privateKey = spec.privateKey;
      peer.tokenProvider = spec.tokenProvider;
      peer.locale = spec.locale;
      peer.isHostClient = spec.isHostClient;
      peer.endpoints = spec.endpoints;
      return peer;
   }

   /**
    * Logs in to the start-up server, then to its peers. A peer whose login fails
    * stays in the group with the error in its connection info.
    *
    * @throws Exception the fault of the start-up server's login
    */
   @Override
   public void login() throws Exception {
      _startUpVcService.login();
      List<Callable<Void>> logins = new ArrayList<Callable<Void>>();
      for (final VcServiceImpl service : _vcServices.values()) {
         if (service == _startUpVcService) {
            continue;
         }
         logins.add(() -> {
            try {
               service.login();
            } catch (Exception e) {
               _logger.warn("Login to the linked VC " + service.getServiceUrl() + " failed", e);
            }
            return null;
         });
      }
      if (_executor == null) {
         for (Callable<Void> login : logins) {
            login.call();
         }
      } else {
         for (Future<Void> done : _executor.invokeAll(logins)) {
            done.get();
         }
      }
   }

   @Override
   public void logout() {
      for (VcServiceImpl service : _vcServices.values()) {
         try {
            service.logout();
         } catch (RuntimeException e) {
            _logger.warn("Logout of " + service.getServiceUrl() + " failed", e);
         }
      }
   }

   @Override
   public VcService getStartUpVcService() {
      return _startUpVcService;
   }

   @Override
   public Collection<VcService> getVcServices() {
      return Collections.<VcService>unmodifiableCollection(_vcServices.values());
   }

   @Override
   public VcService getVcService(String serviceGuid) {
      return _vcServices.get(serviceGuid);
   }

   @Override
   public Collection<VcServiceCompatibilityResult> getIncompatibleVcs() {
      return Collections.unmodifiableList(_incompatibleVcs);
   }

   /**
    * @return the spec's endpoints, plus a VC API endpoint for each server the
    *       spec names none for
    */
   @Override
   public ServiceEndpointEx[] getServiceEndPoints() {
      List<ServiceEndpointEx> endpoints = new ArrayList<ServiceEndpointEx>();
      if (_spec.endpoints != null) {
         Collections.addAll(endpoints, _spec.endpoints);
      }
      for (VcServiceImpl service : _vcServices.values()) {
         if (getServiceEndpoint(endpoints, service.getServiceGuid(),
               ServiceDirectory.ServiceProtocol.vimApi) == null) {
            AboutInfo about = service.getServiceInstanceContent().about;
            ServiceEndpointEx endpoint = ServiceEndpointEx.buildVcServiceEndpoint(
                  service.getSsoDomain(), null, null, service.getServiceGuid(),
                  about != null ? about.name : null, service.getServiceUrl(),
                  service.getServiceVersion(), null);
            endpoint.sslThumbprint = service.getThumbprint();
            endpoints.add(endpoint);
         }
      }
      return endpoints.toArray(new ServiceEndpointEx[0]);
   }

   @Override
   public ServiceEndpointEx getServiceEndpoint(String serviceGuid,
         ServiceDirectory.ServiceProtocol protocol) {
      List<ServiceEndpointEx> endpoints = new ArrayList<ServiceEndpointEx>();
      Collections.addAll(endpoints, getServiceEndPoints());
      return getServiceEndpoint(endpoints, serviceGuid, protocol);
   }

   private static ServiceEndpointEx getServiceEndpoint(List<ServiceEndpointEx> endpoints,
         String serviceGuid, ServiceDirectory.ServiceProtocol protocol) {
      for (ServiceEndpointEx endpoint : endpoints) {
         if (serviceGuid != null && serviceGuid.equals(endpoint.instanceUuid)
               && protocol.name().equals(endpoint.protocol)) {
            return endpoint;
         }
      }
      return null;
   }

   @Override
   public String findNodeIdByHostName(String hostName) {
      for (ServiceEndpointEx endpoint : getServiceEndPoints()) {
         if (endpoint.getNodeId() != null && endpoint.url != null
               && hostName.equalsIgnoreCase(endpoint.getHost())) {
            return endpoint.getNodeId();
         }
      }
      return null;
   }

   @Override
   public boolean isHostClient() {
      AboutInfo about = _startUpVcService.getServiceInstanceContent().about;
      return _spec.isHostClient || about != null && HOST_AGENT_API_TYPE.equals(about.apiType);
   }

   /**
    * @throws IllegalArgumentException when no server of the group has the
    *       reference's guid
    */
   @Override
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
      VcService service = ref.getServerGuid() == null
            ? _startUpVcService : getVcService(ref.getServerGuid());
      if (service == null) {
         throw new IllegalArgumentException("No server of the group has the guid "
               + ref.getServerGuid());
      }
      return service.getManagedObject(ref);
   }
}
