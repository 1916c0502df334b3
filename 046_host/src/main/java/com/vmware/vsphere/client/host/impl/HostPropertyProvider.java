package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.host.ActiveDirectoryAuthentication;
import com.vmware.vim.binding.vim.host.ActiveDirectoryInfo;
import com.vmware.vim.binding.vim.host.BootDeviceInfo;
import com.vmware.vim.binding.vim.host.BootDeviceSystem;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.CpuSchedulerSystem;
import com.vmware.vim.binding.vim.host.DateTimeSystem;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.GraphicsInfo;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vim.host.LocalDatastoreInfo;
import com.vmware.vim.binding.vim.host.MemoryManagerSystem;
import com.vmware.vim.binding.vim.host.NasDatastoreInfo;
import com.vmware.vim.binding.vim.host.PowerSystem;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreUtil;
import com.vmware.vise.vim.commons.ssl.SslUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;
import com.vmware.vise.vim.data.QueryDataUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vsphere.client.advancedsettings.AdvancedSettingsUtil;
import com.vmware.vsphere.client.host.HostDataRetriever;
import com.vmware.vsphere.client.host.HostDataRetrieverException;
import com.vmware.vsphere.client.host.HostManifestInfo;
import com.vmware.vsphere.client.host.HostStandbyInfo;
import com.vmware.vsphere.client.host.MemoryConfigInfo;
import com.vmware.vsphere.client.host.StorageCountInfo;
import com.vmware.vsphere.client.host.dsclusterconnectivity.HostDatastoreClusterConnectivityInfo;
import com.vmware.vsphere.client.host.dsclusterconnectivity.HostDatastoreClusterConnectivityInfoService;
import com.vmware.vsphere.client.host.perfstats.MemoryAvailableForVmRetriever;
import com.vmware.vsphere.client.host.util.Util;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.net.util.IPAddressUtil;

/**
 * Provider for properties related to the Host object juggling.
 */
public class HostPropertyProvider implements PropertyProviderBean {
   private static final Log LOG = LogFactory.getLog(HostPropertyProvider.class);

   /**
    * This is the default https port. It is also the port left out of the thumbprint URL.
    */
   private static final int DEFAULT_HOST_PORT = 443;

   private static final String HOST_NAME_PROPERTY = "name";
   private static final String HOST_PORT_PROPERTY = "summary.config.port";

   private static final String HOST_THUMBPRINT_PROPERTY = "summary.config.sslThumbprint";

   private static final String HOST_AUTH_CONFIG_PROPERTY = "config.authenticationManagerInfo.authConfig";
   private static final String HOST_VERSION = "config.product.version";
   /**
    * This is the minimum version for fetching manifests.
    */
   private static final String VERSION_5_0_0 = "5.0.0";
   /**
    * From this version on, the manifest client ignores the host thumbprint.
    */
   private static final String VERSION_6_0_0 = "6.0.0";

   /**
    * This is the minimum host version for which system swap is reported as supported.
    */
   private static final String SYSTEM_SWAP_MINIMAL_VERSION = "5.1";

   private static final String HOST_DATASTORE_PROPERTY = "datastore";
   private static final String CONN_STATE = "runtime.connectionState";

   private static final String HOST_IS_STANDALONE_PROP = "isStandalone";

   private static final String HOST_URL_PROTOCOL = "https://";
   private static final String IPV6_HOSTNAME_PREFIX = "[";
   private static final String IPV6_HOSTNAME_SUFFIX = "]";

   /**
    * This path is appended directly after the (possibly bracketed) host name.
    */
   private static final String LIST_MANIFESTS_SCRIPT = "/cgi-bin/vm-support.cgi?listmanifests=1";

   private static final String AUTH_COOKIE_PREFIX = "vmware_cgi_ticket=";

   private final DataService _dataService;
   private final HostDatastoreClusterConnectivityInfoService _hostDsClusterConnectivityInfoService;
   private final MemoryAvailableForVmRetriever _memoryAvailableForVmRetriever;
   private final QueryExecutor _queryExecutor;

   /**
    * The connectivity service may be null, and the cluster lookup checks for that.
    */
   public HostPropertyProvider(DataService dataService,
         HostDatastoreClusterConnectivityInfoService hostClusterConnectivityInfoService,
         MemoryAvailableForVmRetriever memoryAvailableForVmRetriever,
         QueryExecutor queryExecutor) {
      _dataService = dataService;
      _hostDsClusterConnectivityInfoService = hostClusterConnectivityInfoService;
      _memoryAvailableForVmRetriever = memoryAvailableForVmRetriever;
      _queryExecutor = queryExecutor;
   }

   /**
    * Fetches the UnVerified SSL Thumbprint for the given host
    *
    * @param hostRef
    *        The managed object reference to the host for which the
    *        unverified SSL thumbprint should be retrieved
    * @return The unverified SSL Thumbprint for the given host
    * @throws Exception
    *         Thrown if the properties could not be retrieved
    */
   @type("HostSystem")
   public String getHostSslThumbprint(ManagedObjectReference hostRef)
         throws Exception {

      // This is returned as is when the host has no name, so no connection is attempted, or when
      // the certificate validates without error.
      String sslThumbprint = "";

      String hostSystemUrl = retrieveHostSystemUrl(hostRef);

      // A null URL means the name property was absent, so no service instance is built.
      if (hostSystemUrl != null) {
         // Create a LoginSpec instance that will be passed to the VcService constructor:
         try {
            // Create a VcService instance with the values held in the LoginSpec object. The VcService
            // will intentionally fail on certificate validations to acquire the thumbprint instead:
            LoginSpec spec = new LoginSpec();
            spec.serviceUrl = hostSystemUrl;
            // The constructor is called only for its side effect. When the host certificate fails
            // validation, the thrown exception carries the thumbprint, which is the value wanted.
            // If validation passes, no exception is thrown and the method returns the empty
            // string. Any other exception propagates to the caller.
            new VcServiceImpl(spec);
         } catch (CertificateValidationException ex) {
            // We want to fail the VcService constructor, in order to acquire the thumbprint:
            sslThumbprint = ex.getThumbprint();
         }
      }

      return sslThumbprint;
   }


   /**
    * Gets a list of the available datastores for the given registered Host.
    *
    * @param hostSystemRef
    *        The MoRef of the host system for which the available datastores should be
    *        retrieved
    *
    * @throws Exception
    *         Thrown if the datastores could not be fetched.
    */
   @type("HostSystem")
   public DatastoreInfo[] getConfigTargetDatastoreInfo(ManagedObjectReference hostSystemRef)
            throws Exception {
      HostDataRetriever hdr = new HostDataRetrieverDsImpl(_dataService, hostSystemRef);

      try {
         EnvironmentBrowser environmentBrowser = hdr.getEnvironmentBrowser();
         ConfigTarget configTarget = environmentBrowser.queryConfigTarget(hostSystemRef);
         return configTarget.datastore;
      } catch (HostDataRetrieverException e) {
         logError(hostSystemRef, e);
         return null;
      }
   }

   /**
    * Retrieve the dns Configuration object for a given host.
    *
    * @param hostRef
    *        - the host for the DNS configuration
    *
    * @return DNSConfig
    *              - is the DNSConfig object if exists for a given host, null otherwise
    */
   @type("HostSystem")
   public DnsConfig getDnsConfig(ManagedObjectReference hostRef) throws Exception {
      LOG.debug("Retrieving DnsConfig info for " + hostRef.getValue());

      HostDataRetriever hdr = new HostDataRetrieverDsImpl(_dataService, hostRef);
      try {
         DnsConfig dnsConfig = hdr.getDnsConfig();
         return dnsConfig;
      } catch (HostDataRetrieverException ex) {
         logError(hostRef, ex);
         return null;
      }
   }

   /**
    * Retrieves the Hyper-Threading info for the given host.
    *
    * @param hostRef
    *        The MoRef of the host for which the Hyper-Threading info should be
    *        retrieved.
    *
    * @return The Hyper-Threading info for the given host (available, active etc.)
    *
    * @throws Exception
    *         Thrown if the Hyper-Threading info could not be retrieved.
    */
   @type("HostSystem")
   public CpuSchedulerSystem.HyperThreadScheduleInfo getHyperthreadingInfo(ManagedObjectReference hostRef)
         throws Exception {
      HostDataRetriever hdr = new HostDataRetrieverDsImpl(_dataService, hostRef);

      try {
         return hdr.getHyperThreadScheduleInfo();
      } catch (Exception ex) {
         logError(hostRef, ex);
         return null;
      }
   }

   /**
    * Builds the host memory breakdown in megabytes. It prefers the perf metric and falls back to
    * reservation properties.
    */
   @type("HostSystem")
   public MemoryConfigInfo getMemoryConfigInfo(ManagedObjectReference hostRef) throws Exception {
      MemoryConfigInfo retVal = new MemoryConfigInfo();

      try {
         // DataService will return a NULL when the memory size is 0, so this cast will be invalid.
         long memorySizeInBytes = 0;
         Number memorySizeAsObject = (Number)_queryExecutor.getProperty(hostRef,
                                                       "hardware.memorySize");
         if (memorySizeAsObject != null) {
            memorySizeInBytes = memorySizeAsObject.longValue();
         }

         // Bytes are converted to megabytes with integer division, so partial megabytes are
         // dropped. For example, 8589934592 bytes gives 8192. A missing property leaves capacity
         // 0.
         retVal.capacity = memorySizeInBytes / (1024 * 1024);

         // The perfstats metric may not be supported by the host, so handle the
         // unsupported metric (-1) and get the data from systemResource config property.
         double memoryAvailableForVm = _memoryAvailableForVmRetriever.getMemoryAvailableForVm(
               this.getPerformanceManager(hostRef), hostRef);

         // -1 is the retriever's marker for an unsupported metric. Any other value, including 0,
         // is taken as the memory available for virtual machines.
         if (memoryAvailableForVm != -1.0) {
            // Compute data now
            // All values are in Megabytes
            retVal.virtualMachines = memoryAvailableForVm;

            retVal.serviceConsole = 0;

            retVal.system = 0;
            if (retVal.capacity > 0) {
               // System memory is whatever capacity is not available to VMs. For example, 8192 -
               // 6000 = 2192. It stays 0 when capacity is unknown (0).
               retVal.system = retVal.capacity - retVal.virtualMachines;
            }
         }
         else {
            // Try to get the reservation info manually.
            double serviceConsoleReservedB = 0;

            // DataService will return a NULL when the memory reservation is 0, so this cast will be invalid.
            Number virtualMachinesAsObject = (Number)_queryExecutor.getProperty(hostRef,
                                  "systemResources.config.memoryAllocation.reservation");
            if (virtualMachinesAsObject != null) {
               // The reservation is used without conversion, so it is treated as megabytes
               // alongside capacity.
               retVal.virtualMachines = virtualMachinesAsObject.doubleValue();
            } else {
               retVal.virtualMachines = 0;
            }

            // This is null for hosts that are not connected or when the retriever fails. In that
            // case the console share stays 0.
            MemoryManagerSystem.ServiceConsoleReservationInfo consoleInfo = this.getConsoleReservationInfo(hostRef);
            if (consoleInfo != null) {
               serviceConsoleReservedB = (double)consoleInfo.getServiceConsoleReserved();
            }

            // Service Console reservation By User, in Megabytes
            retVal.serviceConsole = serviceConsoleReservedB / (1024.0 * 1024.0);

            retVal.system = 0;
            if (retVal.capacity > 0) {
               // For example, 8192 - 300 - 6000 = 1892. It stays 0 when capacity is 0.
               retVal.system = retVal.capacity - retVal.serviceConsole - retVal.virtualMachines;
            }
         }
      } catch (Exception e) {
         // Any failure discards the partial breakdown and returns null.
         LOG.fatal("Exception caught when retrieving data for " + hostRef.getValue(), e);
         return null;
      }

      return retVal;
   }

   /**
    * Retrieves the current date and time on the host machine.
    *
    * @param hostSystemRef
    *        The MoRef of the host for which the time should be retrieved.
    * @return The date and time on the host machine.
    * @throws Exception
    * TODO: test if it is worth it to create HostVersionDescriptor
    * and do host version check beforehand
    */
   @type("HostSystem")
   public Calendar getCurrentTimeOnHost(ManagedObjectReference hostSystemRef) throws Exception {
      HostDataRetriever hdr = new HostDataRetrieverDsImpl(_dataService, hostSystemRef);

      // Any exception, including a missing date-time system, gives null. The exception itself is
      // not logged.
      try {
         DateTimeSystem dtSystem = hdr.getDateTimeSystem();
         Calendar date = dtSystem.queryDateTime();
         return date;
      } catch (Exception ex) {
         LOG.error("Exception caught when retrieving currentTimeOnHost for " + hostSystemRef.getValue());
         return null;
      }
   }

   /**
    * Get the advanced settings from the {@link OptionValue} objects.
    * The entries are sorted alphabetically.
    */
   @ModelMetadata(type="HostSystem", property="advancedSettings") //$NON-NLS-1$
   public DynamicObject getAdvancedSettingsValues(ManagedObjectReference hostRef) {
      DynamicObject result = new DynamicObject();
      try {
         OptionManager optionManager = Util.getHostOptionManager(hostRef);
         // A host without an option manager gives null. A failure gives an object with no
         // properties.
         if (optionManager == null) {
            return null;
         }

         OptionValue[] optionValues = optionManager.getSetting();
         // Sorting happens in place before conversion, so the pairs come out alphabetically.
         AdvancedSettingsUtil.sortOptionValues(optionValues);
         NameValuePair[] nameValuePairs = AdvancedSettingsUtil.createNameValuePairsFromOptionValues(optionValues);
         result.properties = nameValuePairs;
      } catch (Exception ex){
         LOG.error("Exception caught when retrieving advancedSettings for " + hostRef.getValue());
         result.properties = new NameValuePair[0];
      }
      return result;
   }

   /**
    * Get the metadata of the advanced settings from the {@link OptionDef} objects.
    * The entries are sorted alphabetically for deterministic results.
    */
   @ModelMetadata(type="HostSystem", property="advancedSettings.@info") //$NON-NLS-1$
   public TypeNodeDescriptor getAdvancedSettingsMetadata(ManagedObjectReference hostRef) {
      TypeNodeDescriptor result = new TypeNodeDescriptor();
      try {
         OptionManager optionManager = Util.getHostOptionManager(hostRef);
         // The same split applies here: null for no option manager, and an empty descriptor list
         // on failure.
         if (optionManager == null) {
            return null;
         }

         OptionDef[] optionDefs = optionManager.getSupportedOption();
         // Sorting first makes the metadata order deterministic.
         AdvancedSettingsUtil.sortOptionDefs(optionDefs);
         result.properties =
            AdvancedSettingsUtil.createMetadataFromOptionDefs(optionDefs, true, true);
      } catch (Exception e) {
         LOG.error("Exception caught when retrieving advancedSettings.@info for " + hostRef.getValue());
         result.properties = new PropertyNodeDescriptor[0];
      }

      return result;
   }

   /**
    * Gets the list of manifests from host
    *
    * @param hostRef
    *           The MoRef of the host for which the manifests should be retrieved
    * @throws IOException
    *           Thrown if the IOException occurs when processing input/output
    * @throws Exception
    *           Thrown if the list of mainfests could not be fetched
    *
    * TODO - Validate if need to acquire ticket and cache it
    */
   @type("HostSystem")
   public HostManifestInfo getManifestArray(ManagedObjectReference hostRef)
         throws IOException, Exception {
      /*
       * Acquire the hostName, version and connection state in order to construct
       * a remote URL. Acquire the host thumbprint in order to instantiate the
       * Verified/Unverified SSL client.
       */
      PropertyValue[] propertyResult = QueryUtil.getProperties(_dataService, hostRef, new String[] {
            HOST_NAME_PROPERTY, HOST_VERSION, CONN_STATE, HOST_THUMBPRINT_PROPERTY });

      String hostName = null;
      String version = null;
      String thumbprint = null;
      HostSystem.ConnectionState connectionState = null;

      for (PropertyValue prop : propertyResult) {
         if (prop.propertyName.equals(HOST_NAME_PROPERTY)) {
            hostName = prop.value.toString();
            if (IPAddressUtil.isIPv6LiteralAddress(hostName)) {
               StringBuilder ipv6HostName = new StringBuilder();

               hostName = ipv6HostName
                     .append(IPV6_HOSTNAME_PREFIX)
                     .append(hostName)
                     .append(IPV6_HOSTNAME_SUFFIX)
                     .toString();
            }
         }
         else if (prop.propertyName.equals(HOST_VERSION)) {
            version = prop.value.toString();
         }
         else if (prop.propertyName.equals(CONN_STATE)) {
            connectionState = (HostSystem.ConnectionState)prop.value;
         } else if (prop.propertyName.equals(HOST_THUMBPRINT_PROPERTY)) {
            // Keep in mind that we cannot set thumbprint value as the client has no way to know which certificate
            // is valid, in case of dual-stack hosts.
            // Thus we are fetching and setting an empty string for the thumbprint value.
            if (Util.isEsxVersionEqualOrHigher(version, VERSION_6_0_0)) {
               thumbprint = "";
            }
            else {
               thumbprint = prop.value.toString();
            }
         }
      }

      /*
       * Build remote URL - URLs built against 5.0 hosts will have the following format:
       * https://hostName/cgi-bin/vm-support.cgi?listmanifests=1
       */
      if (Util.isEsxVersionEqualOrHigher(version, VERSION_5_0_0)
            && HostSystem.ConnectionState.connected.equals(connectionState)) {
         StringBuilder remoteURL = new StringBuilder();
         // No port is added here, so the request goes to the default https port whatever
         // summary.config.port says.
         remoteURL.append(HOST_URL_PROTOCOL).append(hostName).append(LIST_MANIFESTS_SCRIPT);
         return getManifestArray(hostRef, remoteURL.toString(), thumbprint);
      } else {
         // Return an empty manifest info by default
         return new HostManifestInfo();
      }
   }

   private HostManifestInfo getManifestArray(ManagedObjectReference hostRef, String remoteURL,
         String thumbprint) throws IOException, Exception {
      HostManifestInfo hostManifest = new HostManifestInfo();

      // Acquire VC generic service ticket so that we gain access to hostd's CGI protected pages:
      SessionManager.GenericServiceTicket ticket = VcServiceUtil.acquireGenericServiceTicket(null, remoteURL,
            hostRef.getServerGuid());

      // Setup HTTP communication by building AUTH headers and cookie params, that were
      // set by VC during Generic ticket acquiring for CGI resources:
      Map<String, String> headers = new HashMap<String, String>();
      // The CGI pages authenticate by this cookie. The header becomes "vmware_cgi_ticket="
      // followed by the ticket id.
      headers.put("Cookie", AUTH_COOKIE_PREFIX + ticket.getId());

      Map<String, String> params = new HashMap<String, String>();
      // This tells the HTTP client which cookie specification to apply to the cookie header above.
      params.put("http.protocol.cookie-policy", "rfc2109");

      HttpClient httpClient = null;
      // An empty thumbprint, which is always the case for 6.0.0 and later hosts, selects a client
      // built from the key store. Otherwise the client is built from the host thumbprint.
      if (StringUtil.isNullOrEmpty(thumbprint)) {
         httpClient = SslUtil.getHttpClient(KeystoreUtil.getKeyStore());
      } else {
         httpClient = SslUtil.getHttpClient(thumbprint);
      }

      // Download host XML resource:
      try {
         byte[] xmlBytes = httpClient.executeMethodResponseAsBytes(remoteURL, params, headers);
         // The bytes are decoded with the platform default charset.
         String XmlString = new String(xmlBytes);
         hostManifest.manifest = XmlString;
         return hostManifest;
      }
      catch (Exception ex) {
         LOG.error("Error fetching manifests from host " + hostRef + " at " + remoteURL, ex);
         // Any download error yields null rather than an empty manifest, so callers must handle
         // both.
         return null;
      }
   }

   /**
    * Gets the power system capability of the given host.
    *
    * @param hostRef
    *        The MoRef of the host for which the power system capability should be retrieved.
    * @return  The power system capability of the given host, with its
    *   "availablePolicy" entries localized where possible.
    * @throws Exception
    *         Thrown if the power system capability could not be fetched.
    */
   @type("HostSystem")
   public PowerSystem.Capability getPowerSystemCapability(ManagedObjectReference hostRef) throws Exception {
      // A missing config or capability gives null instead of an empty capability.
      ConfigInfo config = (ConfigInfo)QueryUtil.getProperty(this._dataService, hostRef, "config");
      if (config == null) {
         return null;
      }

      PowerSystem.Capability capability = config.powerSystemCapability;
      if (capability == null) {
         return null;
      }

      // Go through the policies and if there are localization resources use them. Otherwise use the original object.

      PowerSystem.PowerPolicy[] localizedPolicies = new PowerSystem.PowerPolicy[capability.availablePolicy.length];

      for (int i=0; i<capability.availablePolicy.length; i++) {
         PowerSystem.PowerPolicy policy = capability.availablePolicy[i];
         PowerSystem.PowerPolicy localizedPolicy = Util.localizePowerPolicy(policy);

         if (localizedPolicy != null) {
            localizedPolicies[i] = localizedPolicy;
         }
         else if (policy != null) {
            localizedPolicies[i] = policy;
         }
      }

      // A new Capability is returned, so the object inside config is left unchanged.
      return new PowerSystem.Capability(localizedPolicies);
   }

   /**
    * Retrieves the bootable devices for the given host.
    *
    * @param hostSystemRef
    *        The MoRef of the host for which the devices should be retrieved.
    * @return The boot devices info for the given host machine.
    * @throws Exception
    *         Thrown if the devices could not be fetched or no devices found.
    */
   @type("HostSystem")
   public BootDeviceInfo getBootDeviceInfo(ManagedObjectReference hostSystemRef) throws Exception {
      HostDataRetriever hdr = new HostDataRetrieverDsImpl(_dataService, hostSystemRef);

      try {
         BootDeviceSystem bds = hdr.getBootDeviceSystem();

         // A null boot device system, or a retriever failure, falls through to the blank result,
         // so callers never get null here. Other exceptions propagate.
         if (bds != null) {
            return bds.queryBootDevices();
         }
      } catch (HostDataRetrieverException e) {
         logError(hostSystemRef, e);
      }

      // Return blank device info
      BootDeviceInfo blankDevice = new BootDeviceInfo();
      blankDevice.currentBootDeviceKey = "";
      blankDevice.bootDevices = new BootDeviceSystem.BootDevice[]{};

      return blankDevice;
   }

   /**
    * Retrieves a data object describing how many datastores and datastore managed
    * storage pods exist on the given host
    *
    * @param hostSystemRef
    *        The MoRef of the Host for which the storage counts should be retrieved
    */
   @type("HostSystem")
   public StorageCountInfo getStorageCountInfo(ManagedObjectReference hostSystemRef) throws Exception {
      HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostSystemRef);
      ManagedObjectReference[] datastores = host.getDatastore();
      StorageCountInfo retVal = new StorageCountInfo();
      ArrayList<String> storagePodList = new ArrayList<String>();

      // With no datastores, both counts are returned as first constructed.
      if (datastores == null || datastores.length == 0) {
         LOG.debug("GetStorageCountInfo: Host has no attached datastores: " + hostSystemRef);
         return retVal;
      }

      // The parent of every datastore is fetched in one query, keyed by the string form of each
      // reference.
      Map<String, List<ResultItem>> _properties = QueryDataUtil.getProperties(_dataService,
               datastores, new String[]{"parent"});

      for (ManagedObjectReference dsRef : datastores) {
         String dsString = ManagedObjectUtil.morefToString(dsRef);
         List<ResultItem> dsProps = _properties.get(dsString);

         // A datastore with no returned properties is counted in neither total.
         if (dsProps == null || dsProps.isEmpty()) {
            LOG.error("No properties received for datastore: " + dsString);
            continue;
         }

         // Determine if the datastore is in a storage pod or not
         ManagedObjectReference parentRef = (ManagedObjectReference)QueryUtil.findPropertyValueIn("parent", dsProps);

         // A datastore whose parent is a StoragePod counts toward that pod, and each pod is
         // counted once by its value. For example, three datastores with two in one pod and one
         // outside give storagePodCount 1 and standaloneDatastoreCount 1.
         if (parentRef.getType().equals("StoragePod")) {
            // It's in a storage pod, so if we haven't seen the storage pod yet, add it to the list

            if (!storagePodList.contains(parentRef.getValue())) {
               storagePodList.add(parentRef.getValue());
            }
         } else {
            // Not a storage pod, so it's a standalone datastore
            retVal.standaloneDatastoreCount++;
         }
      }

      // Get the number of managed storagepods
      retVal.storagePodCount = storagePodList.size();

      return retVal;
   }

   /**
    * Retrieves a data object describing the host secondary state,
    * i.e. is the host in standby/exiting standby, and the standby supported info
    *
    * @param hostRef
    *          The MoRef for the Host Object
    *
    * @return the current standby state and what operations are supported
    */
   @type("HostSystem")
   public HostStandbyInfo getHostStandbyInfo(ManagedObjectReference hostRef) throws Exception {
      return Util.getHostStandbyInfo(hostRef);
   }

   /**
    * Returns true if host supports lockdown mode.
    * False otherwise.
    */
   @type("HostSystem")
   public Boolean getSupportsLockDownMode(ManagedObjectReference hostSystemRef) throws Exception {
      String productLineIdPropertyPath = "summary.config.product.productLineId";
      Object productLineId = QueryUtil.getProperty(this._dataService, hostSystemRef, productLineIdPropertyPath);
      // Only the product line id "embeddedEsx" reports support. A missing value reports false.
      if ("embeddedEsx".equals(productLineId)) {
         return Boolean.TRUE;
      } else {
         return Boolean.FALSE;
      }
   }

   /**
    * Checks if firewall service is running on host, returns true, if it is.
    *
    * @param hostSystemRef
    *        The MoRef of the Host for which the firewall service status should be retrieved.
    *
    * @return whether firewall service is running on host
    */
   @type("HostSystem")
   public Boolean getFirewallEnabled(ManagedObjectReference hostSystemRef) throws Exception {
      String firewallConfigPropertyPath = "config.firewall";
      Object fInfo = QueryUtil.getProperty(this._dataService, hostSystemRef, firewallConfigPropertyPath);
      // Only the presence of the firewall config is checked, not whether the service is running.
      if (null == fInfo) {
         return Boolean.FALSE;
      } else {
         return Boolean.TRUE;
      }
   }

   /**
    * Checks if there are services running on the host, returns true, if there are.
    *
    * @param hostSystemRef
    *        The MoRef of the Host for which the status should be retrieved.
    *
    * @return whether there are services running on the host.
    */
   @type("HostSystem")
   public Boolean getServiceEnabled(ManagedObjectReference hostSystemRef) throws Exception {
      String servicesConfigPropertyPath = "config.service";
      Object sInfo = QueryUtil.getProperty(this._dataService, hostSystemRef, servicesConfigPropertyPath);
      // Likewise, only the presence of the service config is checked.
      if (null == sInfo) {
         return Boolean.FALSE;
      } else {
         return Boolean.TRUE;
      }
   }

   /**
    * Returns true if the host has an image config manager.
    */
   @type("HostSystem")
   public Boolean getImageProfileEnabled(ManagedObjectReference hostSystemRef) throws Exception {
      try {
         // A missing image config manager and a retriever failure both report false.
         boolean icmEnabled = this.getImageConfigManager(hostSystemRef) != null;
         return icmEnabled;
      } catch (HostDataRetrieverException e) {
         logError(hostSystemRef, e);
         return false;
      }
   }

   /**
    * Returns the image profile name as a string.
    */
   @type("HostSystem")
   public String getImageProfileName(ManagedObjectReference hostSystemRef) {
      try {
         ImageConfigManager icm = this.getImageConfigManager(hostSystemRef);
         if (icm == null) {
            return null;
         }

         ImageConfigManager.ImageProfileSummary summary = icm.queryHostImageProfile();
         if (summary == null) {
            return null;
         }

         return summary.name;
      } catch (Exception ex) {
         LOG.error(" Exception while getting Image profile name", ex);
         return null;
      }
   }

   /**
    * Get the Image Acceptance Level as a string.
    */
   @type("HostSystem")
   public String getImageAcceptanceLevel(ManagedObjectReference hostSystemRef) {
      try {
         ImageConfigManager icm = this.getImageConfigManager(hostSystemRef);
         if (icm == null) {
            return null;
         }

         String level = icm.queryHostAcceptanceLevel();
         return level;
      } catch (Exception e) {
         LOG.error(" Exception while getting Image profile acceptance level", e);
         return null;
      }
   }

   /**
    * Check if the host supports services that use the directory service configuration.
    * Returns true only if the host product version is 4.1 or higher.
    */
   @type("HostSystem")
   public Boolean getSupportsAuthServices(ManagedObjectReference hostSystemRef)
         throws Exception {
      Object productVersion = QueryUtil.getProperty(this._dataService, hostSystemRef,
            HOST_VERSION);

      // A missing version reports false.
      if (productVersion != null && Util.isEsxVersion41OrHigher((String)productVersion)) {
         return Boolean.TRUE;
      }

      return Boolean.FALSE;
   }

   /**
    * Returns true if the host provides an Active Directory authentication object.
    */
   @type("HostSystem")
   public Boolean getIsProxyAuthenticationSupported(ManagedObjectReference hostSystemRef) throws Exception {
      ActiveDirectoryAuthentication ada = Util.getActiveDirectoryAuthentication(hostSystemRef, _queryExecutor);
      return (ada != null);
   }

   /**
    * Returns true iff the host uses Active Directory for user authentication.
    * If there is no attached authentication store, or the attached store does not use Active Directory, false is returned.
    */
   @type("HostSystem")
   public Boolean getIsActiveDirectoryAuthenticationUsed(ManagedObjectReference hostRef)
         throws Exception {
      Object[] hostAuthenticationStoreInfos = (Object[]) QueryUtil.getProperty(
            this._dataService, hostRef, HOST_AUTH_CONFIG_PROPERTY);
      if (hostAuthenticationStoreInfos == null) {
         return false;
      }

      for (Object hasi : hostAuthenticationStoreInfos) {
         if (hasi instanceof ActiveDirectoryInfo) {
            // The first Active Directory entry decides the result, and later entries are ignored.
            // A list with no such entry gives false.
            return ((ActiveDirectoryInfo) hasi).enabled;
         }
      }

      return false;
   }

   /**
    * Returns true iff the host is configured to use smart card authentication.
    * If there is no attached authentication store, or the attached store does not use Active Directory, false is returned.
    */
   @type("HostSystem")
   public Boolean getIsSmartCardAuthenticationEnabled(ManagedObjectReference hostRef)
         throws Exception {
      Object[] hostAuthenticationStoreInfos = (Object[]) QueryUtil.getProperty(
            this._dataService, hostRef, HOST_AUTH_CONFIG_PROPERTY);
      if (hostAuthenticationStoreInfos == null) {
         return false;
      }

      for (Object hasi : hostAuthenticationStoreInfos) {
         if (hasi instanceof ActiveDirectoryInfo) {
            // As above, the first Active Directory entry decides.
            return ((ActiveDirectoryInfo) hasi).smartCardAuthenticationEnabled;
         }
      }

      return false;
   }

   /**
    * Retrieves a list of X509Spec objects that represent the smart card trust anchors configured for the host.
    * @param hostRef The MoRef of the host.
    * @return X509Spec[] An array of X509Spec objects that represent the smart card trust anchors.
    */
   @type("HostSystem")
   public X509Spec[] getSmartCardTrustAnchors(ManagedObjectReference hostRef) throws Exception
   {
      ActiveDirectoryAuthentication activeDirAuth =
            Util.getActiveDirectoryAuthentication(hostRef, _queryExecutor);
      if (activeDirAuth == null) {
         LOG.warn("Unable to retrieve ActiveDirectoryAuthentication instace.");
         return new X509Spec[0];
      }
      // A null anchor list becomes an empty result.
      String[] tmpArr = activeDirAuth.listSmartCardTrustAnchors();
      if (tmpArr == null) {
         tmpArr = new String[0];
      }
      X509Spec[] result = new X509Spec[tmpArr.length];
      for (int i = 0; i < result.length; i++) {
         // Each anchor string is decoded through its bytes in the platform default charset. A
         // decode failure propagates and loses the whole array.
         X509Certificate certificate = CertificateUtil.decodeCertificate(tmpArr[i].getBytes());
         result[i] = new X509Spec(certificate);
      }
      return result;
   }

   @type("HostSystem")
   public FileSystemMountInfo[] getFileSystemMountInfo(ManagedObjectReference hostRef) throws Exception
   {
      HostDataRetriever hdr = new HostDataRetrieverDsImpl(_dataService, hostRef);
      // Retriever failures are not caught here, so they reach the caller.
      FileSystemMountInfo[] fsmi = hdr.getFileSystemMountInfo();
      return fsmi;
   }

   /**
    * Retrieve boolean value indicating whether the system swap is supported on this host.
    */
   @type("HostSystem")
   public boolean getSystemSwapSupported(ManagedObjectReference hostRef) throws Exception {
      Object productVersion = QueryUtil.getProperty(this._dataService, hostRef,
            HOST_VERSION);

      if (productVersion != null && Util.isEsxVersionEqualOrHigher((String)productVersion,
            SYSTEM_SWAP_MINIMAL_VERSION)) {
         return true;
      }
      return false;
   }


   /**
    * Get the available datastores for a given host.
    *
    * @param hostMoRef
    *        The host MoRef.
    *
    * @return The available names of the datastores in the host. An empty
    *         array is returned if no data could be fetched.
    */
   @type("HostSystem")
   public String[] getAvailableDatastoreNames(ManagedObjectReference hostMoRef) {
      ArrayList<String> result = new ArrayList<String>();

      try {
         // Create a relational constraint based on the host "datastore" property.
         RelationalConstraint dsRelation = QueryUtil.createRelationalConstraint(HOST_DATASTORE_PROPERTY,
                                                                                QueryUtil.createObjectIdentityConstraint(hostMoRef),
                                                                                true,
                                                                                "Datastore");

         // Build a query spec with the name and info properties.
         QuerySpec querySpec = QueryUtil.buildQuerySpec(dsRelation, new String[] { "name", "info" });
         // Get data by the built query spec.
         ResultSet resultSet = QueryUtil.getData(_dataService, querySpec);

         if (resultSet.items != null) {
            // Go through each result and push the name in the result array.
            for (ResultItem resultItem : resultSet.items) {
               String name = null;
               Object info = null;

               // Get name and info of the current datastore.
               for (PropertyValue property : resultItem.properties) {
                  if ("info".equals(property.propertyName)) {
                     info = property.value;
                  }

                  if ("name".equals(property.propertyName)) {
                     name = (String)property.value;
                  }
               }

               // Add only local, VMFS and NAS datastores.
               if ((info instanceof LocalDatastoreInfo) || (info instanceof VmfsDatastoreInfo) || (info instanceof NasDatastoreInfo)) {
                  if (name != null) {
                        result.add(name);
                     }
                  }
            }
         }
      } catch (Exception e) {
         // Errors are logged, and the names collected so far are still returned.
         LOG.error("Error while retrieving host datastores", e);
      }

      // The result is never null. It is empty when nothing matched or the query failed early.
      return result.toArray(new String[result.size()]);
   }

   /**
    * Gets the iscsi manager info from a host object
    *
    * @param hostSystemRef
    *        The MoRef of the host that should be queried
    *
    * @return Returns true if the ISCSI manager exists, false otherwise
    *
    * @throws Exception
    *         Thrown if the information could not be fetched.
    */
   @type("HostSystem")
   public Boolean getIscsiManagerSupported(ManagedObjectReference hostSystemRef)
         throws Exception {
      ManagedObjectReference iscsiManagerRef = (ManagedObjectReference)QueryUtil.getProperty(
            this._dataService, hostSystemRef, "configManager.iscsiManager");
      if (iscsiManagerRef == null) {
         return Boolean.FALSE;
      }

      // Does the reference actually point to a valid Iscsi manager?
      IscsiManager iscsiManager = (IscsiManager)ManagedObjectUtil.getManagedObject(iscsiManagerRef);
      return iscsiManager != null;
   }

   /**
    * Retrieves whether the info about the graphics is available from the host.
    *
    * @param hostSystemRef
    *        The MoRef of the Host system to query for the graphics info.
    * @return Returns true if info exists, false otherwise.
    * @throws Exception Thrown if fetching the info property failed.
    */
   @type("HostSystem")
   public Boolean getIsGraphicsInfoAvailable(ManagedObjectReference hostSystemRef)
         throws Exception {
      GraphicsInfo[] graphics = (GraphicsInfo[])QueryUtil.getProperty(this._dataService,
            hostSystemRef, "config.graphicsInfo");

      return graphics != null;
   }

   /**
    * This assumes that the input array of hosts is not empty.
    *
    * @param clusterRef
    *        The cluster reference to check for disconnected datastores.
    * @param hostRefs
    *        The list of connected hosts to the cluster.
    * @return DatastoreClusterConnectivityInfo instances for all disconnected
    *         datastores from the cluster, or null if the connectivity
    *         service is not available
    */
   @type("ClusterComputeResource")
   public HostDatastoreClusterConnectivityInfo[] getDsClusterDatastoresNotConnectedToHosts(
         ManagedObjectReference clusterRef, Object[] hostRefs) throws Exception {

      // A null result, not an empty array, tells callers the connectivity service is absent.
      if (_hostDsClusterConnectivityInfoService == null) {
         return null;
      }

      HostDatastoreClusterConnectivityInfo[] result =
            _hostDsClusterConnectivityInfoService
                  .getConnectivityInfoForHosts(clusterRef, hostRefs);
      return result;
   }

   /**
    * Check if DefaultHwVersion info can be edited for given host.
    *
    * @param hostRef
    *        The MoRef of the Host system to update the VMs default hw version
    *
    * @return true if can, otherwise false
    */
   @type("HostSystem")
   public boolean getCanEditDefaultHwVersionAction(ManagedObjectReference hostRef) throws Exception {

      PropertyValue[] result = this._queryExecutor.getProperties(hostRef,
            new String[] {
                  CONN_STATE,
                  HOST_IS_STANDALONE_PROP
            });

      // No result at all means the action is not allowed.
      if (result == null) {
         return false;
      }

      // Both flags start true, so a property missing from the result does not block the action.
      // Only a returned value can turn a flag false.
      boolean isConnected = true;
      boolean isStandalone = true;

      for (PropertyValue pVal : result) {
         if (pVal.propertyName.equals(CONN_STATE)) {
            // Any state other than connected, such as disconnected or notResponding, makes the
            // action unavailable.
            isConnected = HostSystem.ConnectionState.connected.equals(pVal.value);
         }
         else if (pVal.propertyName.equals(HOST_IS_STANDALONE_PROP)) {
            isStandalone = (Boolean) pVal.value;
         }
      }

      return isConnected && isStandalone;
   }

   /**
    * Retrieves the host system URL
    *
    * @param hostRef
    *        The MoRef of the host for which the system URL should be retrieved
    */
   private String retrieveHostSystemUrl(ManagedObjectReference hostRef) throws Exception {

      // Get the hostname and port and build the unverified/secure url.
      String hostSystemUrl = null;
      PropertyValue[] propertyResult = QueryUtil.getProperties(_dataService, hostRef, new String[]{
            HOST_NAME_PROPERTY, HOST_PORT_PROPERTY });

      String host = null;
      // This stays 443 when the port property is not returned.
      int port = DEFAULT_HOST_PORT;

      for (PropertyValue prop : propertyResult) {
         if (prop.propertyName.equals(HOST_NAME_PROPERTY)) {
            host = prop.value.toString();
         } else if (prop.propertyName.equals(HOST_PORT_PROPERTY)) {
            // The port property is read through Number, so any numeric boxed type is accepted.
            port = ((Number) prop.value).intValue();
         }
      }

      if (host != null) {
         hostSystemUrl = host;
         // Port 0 and the default 443 are left out, so only a non-default port is appended. For
         // example, port 8443 gives "host:8443" and port 443 gives "host". The result holds no
         // scheme.
         if (port != 0 && port != DEFAULT_HOST_PORT) {
            hostSystemUrl += ":" + port;
         }
      }

      return hostSystemUrl;
   }

   private PerformanceManager getPerformanceManager(ManagedObjectReference hostRef) throws Exception {
      // Find PerformanceManager MoRef through the ServiceInstance.content.
      VcService vcService = VimSessionUtil.getService(hostRef.getServerGuid());
      ServiceInstanceContent content = vcService.getServiceInstanceContent();

      PerformanceManager perfManager =
            (PerformanceManager)ManagedObjectUtil.getManagedObject(content
                  .getPerfManager());

      return perfManager;
   }

   private MemoryManagerSystem.ServiceConsoleReservationInfo getConsoleReservationInfo(ManagedObjectReference hostRef) throws Exception {
      HostSystem.ConnectionState connectionState = Util.getConnectionStateForHost(hostRef, this._dataService);

      MemoryManagerSystem.ServiceConsoleReservationInfo retVal = null;
      // The console reservation is only requested from connected hosts. Otherwise the result is
      // null.
      if (connectionState == HostSystem.ConnectionState.connected) {
         HostDataRetriever hdr = new HostDataRetrieverDsImpl(_dataService, hostRef);
         try {
            retVal = hdr.getServiceConsoleReservationInfo();
         } catch (HostDataRetrieverException e) {
            logError(hostRef, e);
         }
      }
      return retVal;
   }

   private ImageConfigManager getImageConfigManager(ManagedObjectReference host)
         throws HostDataRetrieverException {
      // A new retriever is built on each call, so nothing is cached between calls.
      return new HostDataRetrieverDsImpl(_dataService, host).getImageConfigManager();
   }

   private void logError(ManagedObjectReference host, Exception e) {
      LOG.error("Exception caught when retrieving data for " + host.getValue(), e);
   }
}
