/*
 * Computes display and sort values for service entries, one property at a time for an array of
 * services, returning them in service order. Most values come from each entry's own VMON info or
 * hostname. Configuration values come from the service configuration manager on the service's
 * host, reached through the SCA service manager, which must be set through setScaServiceManager
 * before those properties are asked for. getValuesPerPropertyDirectly and sanitizeValues override
 * hooks of the caching base class. That class's getValuesPerProperty is the entry point used by
 * getValues and serviceIsEnabled.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vim.binding.sca.ServiceInfo;
import com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager;
import com.vmware.vim.binding.sca.fault.ServiceManagerFault;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.sca.ScaService;
import com.vmware.vise.vim.sca.ScaServiceManager;
import com.vmware.vsphere.client.cm.HealthState;
import com.vmware.vsphere.client.cm.ServiceStartupType;
import com.vmware.vsphere.client.cm.ServiceStatus;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceInfoPropertyValueExtractor extends
      CachingPropertyValueExtractor<InternalServiceInfo> {

   private final UserSessionService _usService;
   /**
    * Names reported by propertyNeedsRemoteCall; values for these may only be computed for services
    * on one server, as asserted in getValuesPerPropertyDirectly.
    */
   private final Set<String> _propertiesNeedingRemoteCall;
   /**
    * Not set by the constructor; getScmService dereferences it, so the setter must run before any
    * configuration property is computed.
    */
   private ScaServiceManager _scaServiceManager;

   private static final Log _logger =
         LogFactory.getLog(ServiceInfoPropertyValueExtractor.class);

   public ServiceInfoPropertyValueExtractor(UserSessionService usService,
         PropertyCache<InternalServiceInfo> cache,
         Set<String> cacheableProperties,
         Executor executor) {
      super(cache, cacheableProperties, executor);

      _usService = usService;

      _propertiesNeedingRemoteCall = new HashSet<String>();
      _propertiesNeedingRemoteCall.add("startupType");
      _propertiesNeedingRemoteCall.add("configurationRegistered");
      _propertiesNeedingRemoteCall.add("resources");
      _propertiesNeedingRemoteCall.add("configurations");
      _propertiesNeedingRemoteCall.add("definitions");
   }

   public void setScaServiceManager(ScaServiceManager scaServiceManager) {
      this._scaServiceManager = scaServiceManager;
   }

   public Object[][] getValues(InternalServiceInfo[] services, String[] propertyNames) {
      // Shaped [property][service], the layout ServiceInfoComparator indexes; each row is replaced
      // by the array the inherited getValuesPerProperty returns for that property.
      Object[][] result = new Object[propertyNames.length][services.length];

      for (int i = 0; i < propertyNames.length; i++) {
         result[i] = getValuesPerProperty(services, propertyNames[i]);
      }

      return result;
   }

   @Override
   protected boolean propertyNeedsRemoteCall(String propertyName) {
      return _propertiesNeedingRemoteCall.contains(propertyName);
   }

   @Override
   protected String getServerId(InternalServiceInfo info) {
      // A service's server is identified by its hostname.
      return info.getServerHostname();
   }

   @Override
   protected Object[] getValuesPerPropertyDirectly(InternalServiceInfo[] services, String propertyName, boolean objectsAreOnSameServer) {
      // Remote properties may only be requested for services that share one server.
      assert !propertyNeedsRemoteCall(propertyName) || objectsAreOnSameServer;

      Object[] propertyValue = null;
      try {

         // These seven properties are computed for the whole array at once; every other property
         // falls through to the per-service loop below.
         if ("health".equals(propertyName)) {
            propertyValue = getServiceHealthStates(services);
         } else if ("server".equals(propertyName)) {
            propertyValue = getServersForServices(services);
         } else if ("serverName".equals(propertyName)) {
            propertyValue = getServerHostnamesForServices(services);
         } else if ("name".equals(propertyName)) {
            propertyValue = getServiceNames(services);
         } else if ("status".equals(propertyName)) {
            propertyValue = getServiceStatuses(services);
         } else if ("startupType".equals(propertyName)) {
            propertyValue = getServiceStartupTypes(services);
         } else if ("healthMessages".equals(propertyName)) {
            propertyValue = getServiceHealthMessages(services);
         } else {
            // Unbatched, per-service processing for the remaining properties follows.
            propertyValue = new Object[services.length];
            for (int i = 0; i < services.length; i++) {
               InternalServiceInfo service = services[i];

               if ("shortName".equals(propertyName)) {
                  propertyValue[i] = getServiceShortName(service);
               } else if ("serviceId".equals(propertyName)) {
                  propertyValue[i] = service.getServiceId();
               } else if ("serviceType".equals(propertyName)) {
                  propertyValue[i] = getScaServiceType(service);
               } else if ("isStartable".equals(propertyName)) {
                  // Each availability flag applies the per-action rules of
                  // isServiceControlActionAvailable, which may look up status and startup type for
                  // the service.
                  propertyValue[i] = isServiceControlActionAvailable(
                        service, ServiceInfo.ControlActions.START);
               } else if ("isStoppable".equals(propertyName)) {
                  propertyValue[i] = isServiceControlActionAvailable(
                        service, ServiceInfo.ControlActions.STOP);
               } else if ("isRestartable".equals(propertyName)) {
                  propertyValue[i] = isServiceControlActionAvailable(
                        service, ServiceInfo.ControlActions.RESTART);
               } else if ("startupTypeEditable".equals(propertyName)) {
                  // always true. If the service is not manageable, we will receive an error
                  // when trying to update the startup type
                  propertyValue[i] = true;
               } else if ("autoStartupTypeSupported".equals(propertyName)) {
                  propertyValue[i] = isServiceControlActionAvailable(
                        service, ServiceInfo.ControlActions.SET_STARTUPTYPE_AUTOMATIC);
               } else if ("manualStartupTypeSupported".equals(propertyName)) {
                  propertyValue[i] = isServiceControlActionAvailable(
                        service, ServiceInfo.ControlActions.SET_STARTUPTYPE_MANUAL);
               } else if ("disabledStartupTypeSupported".equals(propertyName)) {
                  propertyValue[i] = isServiceControlActionAvailable(
                        service, ServiceInfo.ControlActions.SET_STARTUPTYPE_DISABLED);
               } else if ("configurationRegistered".equals(propertyName)) {
                  // Each configuration property resolves the service's configuration manager once
                  // per service, so each needs _scaServiceManager to be set.
                  propertyValue[i] = ScmUtil.isResourceRegistered(
                        getScmService(service), service);
               } else if ("resources".equals(propertyName)) {
                  propertyValue[i] = ScmUtil.getResources(
                        getScmService(service), service);
               } else if ("configurations".equals(propertyName)) {
                  propertyValue[i] = ScmUtil.getConfigurations(
                        getScmService(service), service);
               } else if ("definitions".equals(propertyName)) {
                  propertyValue[i] = ScmUtil.getDefinitions(
                        getScmService(service), service);
               } else if (ScmUtil.isSettingsProperty(propertyName)) {
                  // Tested after the four fixed configuration names, so those names never reach
                  // the settings lookup.
                  propertyValue[i] = ScmUtil.getSettings(
                        getScmService(service), service, propertyName);
               } else if ("relatedVc".equals(propertyName)) {
                  propertyValue[i] = getRelatedVc(service);
               } else if ("description".equals(propertyName)) {
                  propertyValue[i] = getServiceDescription(service);
               } else {
                  // An unknown name stops at the first service and returns the array with every
                  // entry still null. With an empty services array the loop never runs, so nothing
                  // is logged and an empty array comes back.
                  if (!CmUtil.UNHANDLED_PROPERTIES_TO_IGNORE.contains(propertyName)) {
                     _logger.warn("Unknown Service property: " + propertyName);
                  }
                  return propertyValue;
               }
            }
         }
      } catch (ServiceManagerFault scae) {
         // The fault is logged and whatever was computed so far is returned.
         _logger.error(String.format(
               "SCA Service manager threw an error with code %d and message %s",
               scae.getErrorCode(), scae.getErrorMessage()), scae);
      }

      // After a fault this is null if a batch method threw before assigning, or a partly filled
      // array if the per-service loop threw midway.
      return propertyValue;
   }

   @Override
   protected void sanitizeValues(final String propertyName, Object[] values) {
      // Fills null entries in place; only startup type, status and health are mapped to their
      // UNKNOWN values, and other properties keep their nulls.
      assert values != null;

      if ("startupType".equals(propertyName)) {
         for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
               values[i] = ServiceStartupType.UNKNOWN;
            }
         }
      } else if ("status".equals(propertyName)) {
         for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
               values[i] = ServiceStatus.UNKNOWN;
            }
         }
      } else if ("health".equals(propertyName)) {
         for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
               values[i] = HealthState.UNKNOWN;
            }
         }
      }
   }

   private Object[] getServiceHealthMessages(InternalServiceInfo[] services) {
      String[][] result = new String[services.length][];
      Map<String, ServiceInfo> serviceInfoPerHostname = new HashMap<String, ServiceInfo>();
      for (int i = 0; i < services.length; i++) {
         // One String array of messages per service, taken from its VMON info.
         result[i] = CmUtil.extractHealthMessages(services[i].getVmonServiceInfo());
      }
      return result;
   }

   private Object[] getServiceHealthStates(InternalServiceInfo[] services) {
      HealthState[] result = new HealthState[services.length];
      Map<String, ServiceInfo> serviceInfoPerHostname = new HashMap<String, ServiceInfo>();
      for (int i = 0; i < services.length; i++) {
         // Translates each service's VMON health status into a HealthState.
         result[i] = CmUtil.healthStateFromVmonHealthStatus(services[i].getVmonServiceInfo().getHealth());
      }
      return result;
   }

   private Object getRelatedVc(InternalServiceInfo service) {
      // Only services that getScaServiceType classifies as a vCenter server have a related VC; any
      // other logs a warning and gives null.
      if (! "vcenterserver".equals(getScaServiceType(service))) {
         _logger.warn("VC requested for non-VC service: " + service.getServiceId());
         return null;
      }

      ServerInfo[] servers = _usService.getUserSession().serversInfo;
      String vcHostname = service.getServerHostname();
      if (vcHostname != null) {
         for (ServerInfo server: servers) {
            // The server name must equal the service hostname exactly, case included. The matched
            // server's root folder is returned; no match or a null hostname gives null.
            if (vcHostname.equals(server.name)) {
               ServerInfoEx serverInfoEx = (ServerInfoEx) (Object) server;
               return ((ServiceInstanceContent) serverInfoEx.content).rootFolder;
            }
         }
      }

      return null;
   }

   private String getScaServiceType(InternalServiceInfo service) {
      String serviceId = service.getServiceId();
      // Both service id spellings map to "vcenterserver"; every other id has no type and yields
      // null.
      if ("vmware-vpxd".equals(serviceId) || "vpxd".equals(serviceId)) {
         return "vcenterserver";
      } else {
         return null;
      }
   }

   private String getServiceShortName(InternalServiceInfo service) {
      assert service != null;

      String resourceKey = service.getVmonServiceInfo().getNameKey();
      String serviceName = null;

      // A null or empty key skips localization and goes straight to the fallback.
      if (StringUtils.isNotEmpty(resourceKey)) {
         serviceName = LocalizationUtil.getLocalizedMessage(resourceKey);
      }

      // If we fail to retrieve the service name from VMON, fall back to a name built from the service id.
      if (serviceName == null) {
         String serviceType = service.getServiceId();
         // E.g. service id "vpxd" with no usable name key gives "(vpxd) instance".
         serviceName = String.format("(%s) instance", serviceType);
      }

      return serviceName;
   }

   private String getServiceDescription(InternalServiceInfo service) {
      assert service != null;

      String resourceKey = service.getVmonServiceInfo().getDescriptionKey();
      String serviceDescription = null;

      // Unlike the short name there is no fallback, so a null or empty key gives null.
      if (StringUtils.isNotEmpty(resourceKey)) {
         serviceDescription = LocalizationUtil.getLocalizedMessage(resourceKey);
      }

      // If we fail to retrieve the service description from VMON, return null
      return serviceDescription;
   }

   private String[] getServiceNames(InternalServiceInfo[] services) {
      assert services != null;

      String[] result = new String[services.length];
      for (int i = 0; i < services.length; i++) {
         String serviceShortName = getServiceShortName(services[i]);
         String serverHostname = services[i].getServerHostname();
         // E.g. short name "X" on host "h1" gives "X (h1)"; a null hostname prints as "null".
         result[i] = String.format("%s (%s)", serviceShortName, serverHostname);
      }
      return result;
   }

   private ServiceStatus[] getServiceStatuses(InternalServiceInfo[] infos) {
      ServiceStatus[] result = new ServiceStatus[infos.length];
      Map<String, ServiceInfo> serviceInfoPerHostname = new HashMap<String, ServiceInfo>();
      for (int i = 0; i < infos.length; i++) {
         result[i] = CmUtil.vmonCodeToServiceStatus(infos[i].getVmonServiceInfo().getState());
      }
      return result;
   }

   private ServiceStartupType[] getServiceStartupTypes(InternalServiceInfo[] services)
         throws ServiceManagerFault {
      ServiceStartupType[] result = new ServiceStartupType[services.length];

      for (int i = 0; i < services.length; i++) {
         result[i] = CmUtil.serviceStartupTypeFromVmonStartupType(services[i].getVmonServiceInfo().getStartupType());
      }

      return result;
   }

   private ServiceStatus getServiceStatus(InternalServiceInfo serviceInfo)
         throws ServiceManagerFault {
      // Wraps one service in an array to reuse the batch conversion and takes its single entry.
      return getServiceStatuses(new InternalServiceInfo[]{ serviceInfo })[0];
   }

   private boolean isServiceControlActionAvailable(
         InternalServiceInfo service, ServiceInfo.ControlActions action)
         throws ServiceManagerFault {
      // Starts true and each check ANDs in, so a failed check short-circuits the later ones; e.g.
      // START on a disabled service never fetches the status. SET_STARTUPTYPE_AUTOMATIC and
      // SET_STARTUPTYPE_MANUAL have no checks and are always available.
      boolean result = true;

      if (action == ServiceInfo.ControlActions.START) {
         // We allow starting only enabled services in the stopped state.
         result = result && serviceIsEnabled(service);
         result = result && getServiceStatus(service).isStoppedState();
      } else if (action == ServiceInfo.ControlActions.RESTART) {
         // We don't support restarting services, that are not enabled/running.
         // The local web client should not be able to restart itself.
         result = result && serviceIsEnabled(service);
         result = result && getServiceStatus(service).isRunningState();
         result = result && !isLocalWebClientServiceInstance(service);
      } else if (action == ServiceInfo.ControlActions.STOP) {
         result = result && getServiceStatus(service).isRunningState();
         // The local web client should not be able to stop itself.
         result = result && !isLocalWebClientServiceInstance(service);
      } else if (action == ServiceInfo.ControlActions.SET_STARTUPTYPE_DISABLED) {
         // We permit disabling only services in the stopped state
         result = result && getServiceStatus(service).isStoppedState();
      }

      return result;
   }

   private static boolean isLocalWebClientServiceInstance(InternalServiceInfo service) {
      // Case-insensitive id check; any other service is never the local web client.
      if (!"vsphere-client".equalsIgnoreCase(service.getServiceId())) {
         // Not vsphere-client
         return false;
      }
      InetAddress[] localAddresses = null;
      InetAddress webClientAddress = null;
      try {
         // Every address of the local host name is compared as text with the service host's
         // address. If either lookup throws, the error is logged and the service counts as not
         // local.
         localAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
         webClientAddress = InetAddress.getByName(service.getServerHostname());
      } catch (UnknownHostException e) {
         _logger.error("Error getting host address", e);
      }
      if (localAddresses != null && webClientAddress != null) {
         for (InetAddress localAddress : localAddresses){
            if (localAddress.getHostAddress().equalsIgnoreCase(webClientAddress.getHostAddress())) {
               // vsphere-client corresponding to local web client application
               return true;
            }
         }
      }
      // Not local webclient vsphere-client
      return false;
   }

   /**
    * This isn't a query-based determination of enablement. Rather, it asks the cached values about it.
    * @return The current cached value of whether the service is enabled.
    */
   private boolean serviceIsEnabled(InternalServiceInfo service) {

      // Reads startupType through the inherited getValuesPerProperty for a one-element array and
      // casts its single entry.
      ServiceStartupType startupType = (ServiceStartupType)getValuesPerProperty(
            new InternalServiceInfo[]{ service }, "startupType")[0];

      // Anything other than DISABLED, including UNKNOWN or null, counts as enabled.
      return (ServiceStartupType.DISABLED != startupType);
   }

   /**
    * Produces an array of server reference URIs from the servers that these
    * services are running on.
    */
   private URI[] getServersForServices(InternalServiceInfo[] services) {
      assert services != null;

      URI[] result = new URI[services.length];
      for (int i = 0; i < services.length; i++) {
         // One server reference URI per service, built from its hostname by CmReferenceUtil.
         result[i] = CmReferenceUtil.getServerReference(services[i].getServerHostname());
      }
      return result;
   }

   private String[] getServerHostnamesForServices(InternalServiceInfo[] services) {
      assert services != null;

      String[] result = new String[services.length];
      for (int i = 0; i < services.length; i++) {
         result[i] = services[i].getServerHostname();
      }
      return result;
   }

   private ServiceConfigurationManager getScmService(InternalServiceInfo service) {
      // A null service gives a null manager, which the ScmUtil calls then receive.
      if (service == null) {
         return null;
      }

      String hostname = service.getServerHostname();
      // Looks up the SCA service for the service's host, then resolves the configuration manager
      // named in that service's content.
      ScaService scaService = _scaServiceManager.getService(hostname);
      com.vmware.vim.binding.sca.ServiceInstanceContent sic = scaService.getServiceContent();
      return (ServiceConfigurationManager) scaService.getManagedObject(sic.configManager);
   }
}
