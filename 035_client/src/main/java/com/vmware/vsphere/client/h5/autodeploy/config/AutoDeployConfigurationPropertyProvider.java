/*
 * Supplies auto deploy data for folder objects to the client's property query framework, through
 * three queries. The configuration query asks the rbd service for extension info on 6.6-or-later
 * servers and converts it into a key-value settings list; older servers go to the legacy provider.
 * The proxy query lists the proxy servers and fetches each address in parallel on the shared
 * thread pool. The settings query finds the vCenter host name among the service endpoints, builds
 * a cm:Service URI from it and reads four properties through the query executor.
 */
package com.vmware.vsphere.client.h5.autodeploy.config;

import com.vmware.vim.binding.rbd.ExtensionInfo;
import com.vmware.vim.binding.rbd.PXEBinary;
import com.vmware.vim.binding.rbd.ProxyServer;
import com.vmware.vim.binding.rbd.ProxyServerList;
import com.vmware.vim.binding.sca.configuration.Configuration;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.vcaddons.data.AutoDeployConfiguration;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.config.legacy.LegacyAutoDeployConfigurationProvider;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoDeployConfigurationPropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(AutoDeployConfigurationPropertyProvider.class);

   /**
    * The same constants serve as the requested property names and as the switch labels during
    * extraction, so a new property needs an entry in both places.
    */
   private static final String IS_STARTABLE_PROP = "isStartable";
   private static final String STATUS_PROP = "status";
   private static final String CONFIGURATIONS_PROP = "configurations";
   private static final String DEFINITIONS_PROP = "definitions";

   /**
    * Resource type passed to the URI builder for service settings lookups.
    */
   private static final String CM_SERVICE_TYPE = "cm:Service";

   private final AutoDeployServiceFactory _autoDeployServiceFactory;
   private final LegacyAutoDeployConfigurationProvider _legacyAutoDeployConfigurationProvider;

   /**
    * Shared pool that runs one address fetch per proxy server.
    */
   private final ThreadPoolExecutor _threadPoolExecutor;
   private final QueryExecutor _queryExecutor;

   public AutoDeployConfigurationPropertyProvider(AutoDeployServiceFactory autoDeployServiceFactory,
                                                  LegacyAutoDeployConfigurationProvider legacyAutoDeployConfigurationProvider,
                                                  ThreadPoolExecutor threadPoolExecutor, QueryExecutor queryExecutor) {
      _autoDeployServiceFactory = autoDeployServiceFactory;
      _legacyAutoDeployConfigurationProvider = legacyAutoDeployConfigurationProvider;
      _threadPoolExecutor = threadPoolExecutor;
      _queryExecutor = queryExecutor;
   }

   @type("Folder")
   public AutoDeployConfiguration getAutoDeployConfiguration(final ManagedObjectReference objRef) {
      // The version check uses the object's server guid: newer servers go through the rbd
      // extension info, older ones to the legacy provider.
      if (VcServiceUtil.is66VcOrLaterByServerGuid(objRef.getServerGuid())) {
         final AutoDeployService adService = _autoDeployServiceFactory.getService(objRef.getServerGuid());
         // Errors from obtaining the handle or retrieving extension info are not caught here and
         // reach the caller.
         final ExtensionInfo extensionInfo = adService.getServiceInstance().retrieveExtensionInfo();
         return extensionInfoToAutoDeployConfiguration(extensionInfo);
      } else {
         return _legacyAutoDeployConfigurationProvider.getAutoDeployConfiguration(objRef);
      }
   }

   @type("Folder")
   public ProxyServerListData getAutoDeployProxyServers(final ManagedObjectReference objRef) {
      final ProxyServerListData result = new ProxyServerListData();
      final AutoDeployService ad = _autoDeployServiceFactory.getService(objRef.getServerGuid());
      // The proxy list reference comes from the service content and is then bound to a typed
      // object through the same handle.
      final ManagedObjectReference moRef = ad.getServiceContent().getProxyServerList();
      final ProxyServerList proxyServerList = ad.getManagedObject(moRef);

      final List<Callable<Void>> requests = new ArrayList<>();

      ManagedObjectReference[] refs = proxyServerList.retrieveProxyServerList();
      // A null reply is treated as an empty list, giving a zero-length proxy array and no
      // submitted tasks.
      if (refs == null) {
         refs = new ManagedObjectReference[0];
      }
      final ProxyServerData[] proxies = new ProxyServerData[refs.length];
      for (int i = 0; i < refs.length; i++) {
         // Binding each proxy happens on the calling thread; only the address call is deferred
         // into a task.
         final ProxyServer proxyServer = ad.getManagedObject(refs[i]);
         final ProxyServerData proxyData = new ProxyServerData();
         // Each task writes into its own pre-allocated ProxyServerData, so results keep the list's
         // order without index bookkeeping; a failed address is logged and left null.
         requests.add(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               try {
                  proxyData.address = proxyServer.getAddress();
               } catch (Exception e) {
                  _logger.error("Failed to retrieve address for proxy server.", e);
               }
               return null;
            }
         });
         proxies[i] = proxyData;
      }
      // The array is attached before the tasks run; the tasks fill its entries in place, so the
      // result is complete once invokeAll returns.
      result.proxyServers = proxies;

      try {
         // invokeAll waits for every task. If the call itself fails, the error is raised to the
         // caller.
         _threadPoolExecutor.invokeAll(requests);
      } catch (InterruptedException e) {
         // Restores the interrupt flag before wrapping, so callers further up the stack can still
         // see the interruption.
         Thread.currentThread().interrupt();
         _logger.error("Unable to retrieve AutoDeploy proxy servers information.", e);
         throw new IllegalStateException("Unable to retrieve AutoDeploy proxy servers information.", e);
      } catch (Exception e) {
         _logger.error("Unable to retrieve AutoDeploy proxy servers information.", e);
         throw new IllegalStateException("Unable to retrieve AutoDeploy proxy servers information.", e);
      }

      return result;
   }

   /**
    * Gets the service settings data for a service.
    * @param vcRef - the vc ref
    * @param serviceId - the service id for the wanted service
    * @return - the service settings data object or null if cannot be retrieved.
    */
   @type("Folder")
   public ServiceSettingsData getAutodeployServiceSettingsData(ManagedObjectReference vcRef, String serviceId) {
      // The endpoint whose instanceUuid equals the reference's server guid supplies the host name;
      // the first match wins, and no match or a null endpoint array yields null.
      VcService vcService = VimSessionUtil.getService(vcRef.getServerGuid());
      ServiceEndpointEx[] endpointExes = vcService.getServiceEndPoints();
      String serverName = null;
      if (endpointExes != null) {
         for (ServiceEndpointEx endpointEx: endpointExes) {
            if (vcRef.getServerGuid().equals(endpointEx.instanceUuid)) {
               serverName = endpointEx.getHost();
               break;
            }
         }
      }

      if (serverName != null) {
         // The host is encoded as URL-safe Base64 without padding, using the platform default
         // charset; for example, host esx becomes ZXN4, and the URI is built from the service id
         // and that value.
         String base64EncodedServerName = Base64.encodeBase64URLSafeString(serverName.getBytes());
         URI serviceUri = DefaultUriSchemeUtil.createUri(CM_SERVICE_TYPE,
               new String[]{serviceId, base64EncodedServerName});
         try {
            // Any exception from the query, including one from the extraction below, is logged and
            // turned into a null result.
            PropertyValue[] propertyValues = _queryExecutor.getProperties(new Object[]{serviceUri},
                  new String[]{IS_STARTABLE_PROP, STATUS_PROP, CONFIGURATIONS_PROP, DEFINITIONS_PROP});

            if (propertyValues == null) {
               return null;
            }

            return extractServiceSettingsDataForService(serviceUri, serviceId, propertyValues);
         } catch(Exception e) {
            _logger.error("Unable to retrieve the settings for service " + serviceId + ". Error:", e);
            return null;
         }
      } else {
         return null;
      }
   }

   private ServiceSettingsData extractServiceSettingsDataForService(URI serviceUri, String serviceId,
                                                                    PropertyValue[] propertyValues) {
      if (propertyValues == null) {
         return null;
      }

      ServiceSettingsData serviceSettingsData = new ServiceSettingsData();
      serviceSettingsData.serviceId = serviceId;
      serviceSettingsData.serviceUri = serviceUri.toString();

      for (PropertyValue propertyValue : propertyValues) {
         // Only values whose resource object equals the requested URI are copied; unknown property
         // names are ignored.
         if (serviceUri.equals(propertyValue.resourceObject)) {
            switch (propertyValue.propertyName) {
               case IS_STARTABLE_PROP:
                  serviceSettingsData.isStartable = (Boolean) propertyValue.value;
                  break;
               case STATUS_PROP:
                  serviceSettingsData.status = propertyValue.value.toString();
                  break;
               case CONFIGURATIONS_PROP:
                  serviceSettingsData.configurations = (Configuration[]) propertyValue.value;
                  break;
               case DEFINITIONS_PROP:
                  serviceSettingsData.definitions = (ConfigurationDefinition[]) propertyValue.value;
                  break;
               default:
                  break;
            }
         }
      }

      return serviceSettingsData;
   }

   /**
    * Binary entries come first as description-to-file-name pairs, followed by three localized
    * entries for boot URL, cache size and cache in use; two binaries give five settings.
    */
   private static AutoDeployConfiguration extensionInfoToAutoDeployConfiguration(ExtensionInfo extensionInfo) {
      final AutoDeployConfiguration config = new AutoDeployConfiguration();
      config.tftpBootZipUrl = extensionInfo.zipUrl;
      final ArrayList<KeyValue> settings = new ArrayList<>();
      if (extensionInfo.binaries != null) {
         for (PXEBinary binary : extensionInfo.binaries) {
            settings.add(new KeyValue(binary.description, binary.fileName));
         }
      }
      settings.add(new KeyValue(getLocalizedMessage("config.settings.bootUrl"), extensionInfo.bootUrl));
      settings.add(new KeyValue(getLocalizedMessage("config.settings.cacheSize"), extensionInfo.cacheSize));
      settings.add(new KeyValue(getLocalizedMessage("config.settings.cacheInUse"), extensionInfo.cacheInUse));
      config.settings = settings.toArray(new KeyValue[settings.size()]);
      return config;
   }

   /**
    * Looks up the key in the autodeployservice bundle through this class's loader, substituting
    * any parameters.
    */
   private static String getLocalizedMessage(String key, String... parameters) {
      return ResourceUtil.getString("autodeployservice", key, parameters, AutoDeployConfigurationPropertyProvider.class.getClassLoader());
   }
}
