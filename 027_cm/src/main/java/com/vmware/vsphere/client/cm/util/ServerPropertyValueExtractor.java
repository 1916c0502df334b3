/*
 * Computes per-server property values for a server-management view on top of a caching property
 * extractor, identifying each server by its hostname. Values come from the InternalServerInfo
 * itself, from vAPI service stubs made by the API-gateway connection manager and aimed at one host
 * through an InvocationConfig, from the VMCA and SSO admin services, and from a data-service query
 * or an HTTPS request for VM and log-manifest data. Several lookups first check a shared
 * unreachable-server cache and, for an unreachable server, return an empty or default value
 * without calling the server. Some properties are derived from others through the inherited
 * getValuesPerProperty, for example systemHealth from applmgmtControlState and the icon id from
 * deploymentType. sanitizeValues replaces leftover nulls with defaults for a few properties.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.appliance.Monitoring;
import com.vmware.appliance.MonitoringTypes.FunctionType;
import com.vmware.appliance.MonitoringTypes.IntervalType;
import com.vmware.appliance.MonitoringTypes.MonitoredItem;
import com.vmware.appliance.MonitoringTypes.MonitoredItemData;
import com.vmware.appliance.MonitoringTypes.MonitoredItemDataRequest;
import com.vmware.appliance.access.Consolecli;
import com.vmware.appliance.access.Dcui;
import com.vmware.appliance.access.Shell;
import com.vmware.appliance.access.Ssh;
import com.vmware.appliance.health.Load;
import com.vmware.appliance.health.Mem;
import com.vmware.appliance.health.Storage;
import com.vmware.appliance.health.Swap;
import com.vmware.appliance.networking.Interfaces;
import com.vmware.appliance.networking.dns.Domains;
import com.vmware.appliance.networking.dns.Hostname;
import com.vmware.appliance.networking.dns.Servers;
import com.vmware.appliance.system.Uptime;
import com.vmware.appliance.system.Version;
import com.vmware.appliance.techpreview.networking.Ipv4;
import com.vmware.appliance.techpreview.networking.Ipv6;
import com.vmware.appliance.techpreview.networking.Routes;
import com.vmware.appliance.techpreview.networking.firewall.addr.Inbound;
import com.vmware.cis.common.sso.SsoOverRestHelper;
import com.vmware.cis.services.common.sso.SsoOverRestRequest;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vcenter.services.ServiceTypes;
import com.vmware.vim.binding.sso.admin.ActiveDirectoryJoinInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.http.Request;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.cloudvm.CpuStats;
import com.vmware.vise.vim.cloudvm.IPv4Config;
import com.vmware.vise.vim.cloudvm.IPv6Address;
import com.vmware.vise.vim.cloudvm.IPv6Config;
import com.vmware.vise.vim.cloudvm.MemStats;
import com.vmware.vise.vim.cloudvm.NetStats;
import com.vmware.vise.vim.cloudvm.NetworkInterfaceInfo;
import com.vmware.vise.vim.cloudvm.StorageStats;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vise.vim.vmca.VmcaService;
import com.vmware.vsphere.client.cm.ActiveDirectoryInfo;
import com.vmware.vsphere.client.cm.HealthState;
import com.vmware.vsphere.client.cm.LogManifestInfo;
import com.vmware.vsphere.client.cm.ServerDeploymentType;
import com.vmware.vsphere.client.cm.ServiceStatus;
import com.vmware.vsphere.client.cm.VmInfo;
import com.vmware.vsphere.client.cm.applmgmt.VapiToXmlRpcConverter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.URIBuilder;

public class ServerPropertyValueExtractor extends
      CachingPropertyValueExtractor<InternalServerInfo> {
   /**
    * Simple class name of the VirtualMachine binding. It is used both as the target type of the VM
    * query and as the object type in each guest IP constraint, so the two always match.
    */
   private static final String VM_TYPE = VirtualMachine.class.getSimpleName();
   private static final String SCA_SUPPORT_BUNDLE_PATH = "/supportbundle";
   private static final Log _logger = LogFactory.getLog(ServerPropertyValueExtractor.class);

   /**
    * Placeholder that sanitizeValues puts in place of a null applmgmtControlState: unknown running
    * state, unknown health and an empty, non-null message array.
    */
   private static final ApplmgmtControlState UNKOWN_APPLMGMT_CONTROL_STATE =
         new ApplmgmtControlState(ServiceStatus.UNKNOWN, HealthState.UNKNOWN, new String[0]);

   private final DataService _dataService;

   private final KeystoreService _ksService;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final VmcaService _vmcaService;
   /**
    * Property names answered from local data or from other properties, without a direct call to
    * the server. The set is filled once in the constructor and only read afterwards.
    */
   private final Set<String> _propertiesNotNeedingRemoteCall;
   /**
    * Not final and not set by the constructor, so it must be supplied through setSsoServiceManager
    * before activeDirectoryInfo or activeDirectoryJoined is requested. If it is left unset,
    * getActiveDirectoryInfo fails inside its try block, logs the error and returns null.
    */
   private SsoServiceManager _ssoServiceManager;
   /**
    * Source of every stub made by createStub, and the connection passed to the CmUtil vmon service
    * lookups.
    */
   private final VapiConnectionManager _apiGwBasedConnectionManager;
   /**
    * Hostnames marked as unreachable. isUnreachable only checks whether an entry exists, so the
    * stored value itself never matters here.
    */
   private final PropertyCache<String> _unreachableServerCache;
   private final SidecarUrlService _sidecarUrlService;


   /**
    * The property cache, the set of cacheable property names and the executor go to the
    * superclass. The remaining services are kept for the lookups below.
    */
   public ServerPropertyValueExtractor(DataService dataService,
         KeystoreService ksService,
         SSLConfigurationProvider sslConfigProvider,
         VmcaService vmcaService,
         VapiConnectionManager apiGwBasedConnectionManager,
         PropertyCache<InternalServerInfo> propertyCache,
         Set<String> cacheableProperties,
         PropertyCache<String> unreachableServerCache,
         Executor executor,
         SidecarUrlService sidecarUrlService
         ) {
      super(propertyCache, cacheableProperties, executor);

      _dataService = dataService;
      _ksService = ksService;
      _sslConfigurationProvider = sslConfigProvider;
      _vmcaService = vmcaService;
      _apiGwBasedConnectionManager = apiGwBasedConnectionManager;
      _sidecarUrlService = sidecarUrlService;

      _unreachableServerCache = unreachableServerCache;

      // Seven names in total. Two are read from InternalServerInfo (name, isDomainController), two
      // are built locally (supportBundleUrl, isUnreachable), and three are derived from other
      // properties (services, systemHealth, healthMessages).
      _propertiesNotNeedingRemoteCall = new HashSet<String>();
      _propertiesNotNeedingRemoteCall.add("name");
      _propertiesNotNeedingRemoteCall.add("services");
      _propertiesNotNeedingRemoteCall.add("isDomainController");
      _propertiesNotNeedingRemoteCall.add("systemHealth");
      _propertiesNotNeedingRemoteCall.add("supportBundleUrl");
      _propertiesNotNeedingRemoteCall.add("healthMessages");
      _propertiesNotNeedingRemoteCall.add("isUnreachable");
   }

   /**
    * Wires in the SSO service manager after construction; see the field for what happens if it is
    * never set.
    */
   public void setSsoServiceManager(SsoServiceManager ssoServiceManager) {
      _ssoServiceManager = ssoServiceManager;
   }

   /**
    * Builds a property-major table: result[p][s] holds property propertyNames[p] for servers[s],
    * so two properties and three servers give a 2 by 3 array. Each row is replaced by the array
    * returned from the inherited per-property lookup, so the inner arrays allocated on the first
    * line are discarded.
    */
   public Object[][] getValues(InternalServerInfo[] servers, String[] propertyNames) {
      Object[][] result = new Object[propertyNames.length][servers.length];

      for (int i = 0; i < propertyNames.length; i++) {
         result[i] = getValuesPerProperty(servers, propertyNames[i]);
      }

      return result;
   }

   /**
    * Gives the superclass the hostname as each server's identity.
    */
   @Override
   protected String getServerId(InternalServerInfo info) {
      return info.getHostname();
   }

   /**
    * Every name outside the seven local ones counts as remote, including unknown names and the
    * vmca:* properties.
    */
   @Override
   protected boolean propertyNeedsRemoteCall(String propertyName) {
      return !_propertiesNotNeedingRemoteCall.contains(propertyName);
   }

   /**
    * Computes one property for every server and returns one entry per server, in input order. The
    * property is matched by string comparison. Properties answered by helper methods are checked
    * first; the rest are vAPI stub calls aimed at the server's hostname.
    */
   @Override
   protected Object[] getValuesPerPropertyDirectly(InternalServerInfo[] servers,
         String propertyName,
         boolean objectsAreOnSameServer) {

      Object[] propertyValue = new Object[servers.length];
      for (int i = 0; i < servers.length; i++) {
         try {
            if ("name".equals(propertyName)) {
               propertyValue[i] = servers[i].getHostname();
            } else if ("serverIconId".equals(propertyName)) {
               propertyValue[i] = getPrimaryIconId(servers[i]);
            } else if ("hostname".equals(propertyName)) {
               propertyValue[i] = getHostname(servers[i]);
            } else if ("serviceInfos".equals(propertyName)) {
               propertyValue[i] = getRelatedServiceInfos(servers[i]);
            } else if ("services".equals(propertyName)) {
               propertyValue[i] = getRelatedServices(servers[i]);
            } else if ("isApplianceManaged".equals(propertyName)) {
               propertyValue[i] = isApplmgmtServiceAvailable(servers[i]);
            } else if ("isDomainController".equals(propertyName)) {
               propertyValue[i] = isDomainController(servers[i]);
            } else if ("applmgmtExistsAndDown".equals(propertyName)) {
               // Passes false, so the value is true when applmgmt exists and is not running, and
               // also for any unreachable server.
               propertyValue[i] = hasApplmgmtAndInRunningState(servers[i], false);
            } else if ("applmgmtExistsAndUp".equals(propertyName)) {
               propertyValue[i] = hasApplmgmtAndInRunningState(servers[i], true);
            } else if ("isUnreachable".equals(propertyName)) {
               propertyValue[i] = isUnreachable(servers[i]);
            } else if ("systemHealth".equals(propertyName)) {
               propertyValue[i] = getHealth(servers[i]);
            } else if ("applmgmtControlState".equals(propertyName)) {
               propertyValue[i] = getApplmgmtControlState(servers[i]);
            } else if ("manifestArray".equals(propertyName)) {
               propertyValue[i] = getManifestArrays(servers[i]);
            } else if ("supportBundleUrl".equals(propertyName)) {
               // If the URI could not be built, the slot gets null instead of a string.
               URI supportBundleUri = getSupportBundleUrl(servers[i]);
               propertyValue[i] = supportBundleUri != null ?
                     supportBundleUri.toString() : null;
            } else if ("deploymentType".equals(propertyName)) {
               propertyValue[i] = getDeploymentType(servers[i]);
            } else if ("activeDirectoryInfo".equals(propertyName)) {
               propertyValue[i] = getActiveDirectoryInfo(servers[i]);
            } else if ("activeDirectoryJoined".equals(propertyName)) {
               propertyValue[i] = getActiveDirectoryJoined(servers[i]);
            } else if ("uptime".equals(propertyName)) {
               propertyValue[i] = getUptime(servers[i]);
            } else if ("vmca:activeCertificates".equals(propertyName)) {
               // The vmca:* properties and isvmcainitialized pass only the hostname string to
               // VmcaService, not the InternalServerInfo.
               propertyValue[i] = getActiveCertificates(servers[i].getHostname());
            } else if ("vmca:revokedCertificates".equals(propertyName)) {
               propertyValue[i] = getRevokedCertificates(servers[i].getHostname());
            } else if ("vmca:expiredCertificates".equals(propertyName)) {
               propertyValue[i] = getExpiredCertificates(servers[i].getHostname());
            } else if ("vmca:rootCertificates".equals(propertyName)) {
               propertyValue[i] = getRootCertificates(servers[i].getHostname());
            } else if ("isvmcainitialized".equals(propertyName)) {
               propertyValue[i] = isVMCAClientAvailable(servers[i].getHostname());
            } else {
               // Built from this server's hostname and passed to whichever stub call below matches
               // the property.
               InvocationConfig invConfig = CmUtil.newInvocationConfig(servers[i].getHostname());

               // Here, all of the props should be names of other Vcm related services calls
               if ("consoleCliEnabled".equals(propertyName)) {
                  Consolecli consolecli = createStub(Consolecli.class);
                  propertyValue[i] = consolecli.get(invConfig);

               } else if ("dcuiEnabled".equals(propertyName)) {
                  Dcui dcui = createStub(Dcui.class);
                  propertyValue[i] = dcui.get(invConfig);

               } else if ("shellConfig".equals(propertyName)) {
                  Shell shell = createStub(Shell.class);
                  // Structured results are converted from vAPI types to the cloudvm value types by
                  // VapiToXmlRpcConverter. Simple getters such as consolecli, dcui and ssh store
                  // their result as returned.
                  propertyValue[i] = VapiToXmlRpcConverter.fromVapiStruct(shell.get(invConfig));

               } else if ("sshEnabled".equals(propertyName)) {
                  Ssh ssh = createStub(Ssh.class);
                  propertyValue[i] = ssh.get(invConfig);

               } else if ("domains".equals(propertyName)) {
                  Domains domains = createStub(Domains.class);
                  propertyValue[i] = VapiToXmlRpcConverter.toStringArray(domains.list(invConfig));

               } else if ("dnsConfig".equals(propertyName)) {
                  Servers dnsServers = createStub(Servers.class);
                  propertyValue[i] = VapiToXmlRpcConverter.fromVapiStruct(dnsServers.get(invConfig));

               } else if ("nics".equals(propertyName)) {
                  Interfaces interfaces = createStub(Interfaces.class);
                  propertyValue[i] = VapiToXmlRpcConverter.fromVapiList(interfaces.list(invConfig));

               } else if ("ipv4Config".equals(propertyName)) {
                  Ipv4 ipv4 = createStub(Ipv4.class);
                  propertyValue[i] = VapiToXmlRpcConverter.fromVapiIpv4List(ipv4.list(invConfig));

               } else if ("ipv6Config".equals(propertyName)) {
                  Ipv6 ipv6 = createStub(Ipv6.class);
                  propertyValue[i] = VapiToXmlRpcConverter.fromVapiIpv6ConfigList(ipv6.list(invConfig));

               } else if ("firewallRules".equals(propertyName)) {
                  Inbound inbound = createStub(Inbound.class);
                  propertyValue[i] = VapiToXmlRpcConverter.fromVapiFirewallRuleList(inbound.list(invConfig));

               } else if ("routes".equals(propertyName)) {
                  Routes routes = createStub(Routes.class);
                  propertyValue[i] = VapiToXmlRpcConverter.fromVapiRouteList(routes.list(invConfig));

               } else if ("storageHealth".equals(propertyName)) {
                  Storage storage = createStub(Storage.class);
                  // The four health properties store the enum constant's name as a string, not the
                  // enum value itself.
                  propertyValue[i] = storage.get(invConfig).name();

               } else if ("memHealth".equals(propertyName)) {
                  Mem mem = createStub(Mem.class);
                  propertyValue[i] = mem.get(invConfig).name();

               } else if ("loadHealth".equals(propertyName)) {
                  Load load = createStub(Load.class);
                  propertyValue[i] = load.get(invConfig).name();

               } else if ("swapHealth".equals(propertyName)) {
                  Swap swap = createStub(Swap.class);
                  propertyValue[i] = swap.get(invConfig).name();

               } else if ("cpuStats".equals(propertyName)) {
                  propertyValue[i] = getCpuStats(invConfig);

               } else if ("memStats".equals(propertyName)) {
                  propertyValue[i] = getMemStats(invConfig);

               } else if ("netStats".equals(propertyName)) {
                  propertyValue[i] = listNetStats(invConfig);

               } else if ("storageStats".equals(propertyName)) {
                  propertyValue[i] = listStorageStats(invConfig);

               } else if ("vmInfo".equals(propertyName)) {
                  propertyValue[i] = getVmInfo(invConfig);

               } else if ("healthMessages".equals(propertyName)) {
                  propertyValue[i] = getHealthMessages(servers[i]);

               } else if ("version".equals(propertyName)) {
                  Version versioninfo = createStub(Version.class);
                  propertyValue[i] = versioninfo.get(invConfig).getVersion();

               } else {
                  // An unrecognised property is logged unless CmUtil lists it as ignorable. The
                  // break then leaves the for loop at once, so every entry for this property stays
                  // null, not just the current server's.
                  if (!CmUtil.UNHANDLED_PROPERTIES_TO_IGNORE.contains(propertyName)) {
                     _logger.warn("Unknown server property: " + propertyName);
                  }
                  break;
               }
            }
         } catch (Exception e) {
            // Only this server's slot is affected: it stays null and the loop continues with the
            // next server. For the properties that sanitizeValues covers, such a null can be
            // replaced there by a default.
            _logger.error(e.getMessage(), e);
         }
      }

      return propertyValue;
   }

   /**
    * Replaces null entries in place with defaults for six properties. uptime becomes -1.0,
    * systemHealth and deploymentType become UNKNOWN, isApplianceManaged and applmgmtExistsAndDown
    * become false, and applmgmtControlState becomes the shared unknown placeholder. Non-null
    * entries and all other properties are left unchanged, so applmgmtExistsAndUp, for one, can
    * still be null.
    */
   @Override
   protected void sanitizeValues(final String propertyName, Object[] results) {
      assert results != null;
      if ("uptime".equals(propertyName)) {
         for (int i = 0; i < results.length; i++) {
            if (results[i] == null) {
               // -1 is the same value getUptime returns for an unreachable server, so callers see
               // one sentinel for both a failed lookup and an unreachable server.
               results[i] = Double.valueOf(-1);
            }
         }
      } else if ("systemHealth".equals(propertyName)) {
         for (int i = 0; i < results.length; i++) {
            if (results[i] == null) {
               results[i] = HealthState.UNKNOWN;
            }
         }
      } else if ("deploymentType".equals(propertyName)) {
         for (int i = 0; i < results.length; i++) {
            if (results[i] == null) {
               results[i] = ServerDeploymentType.UNKNOWN;
            }
         }
      } else if ("isApplianceManaged".equals(propertyName)) {
         // Null means that applmgmt is not installed/initialized
         for (int i = 0; i < results.length; i++) {
            if (results[i] == null) {
               results[i] = Boolean.FALSE;
            }
         }
      } else if ("applmgmtExistsAndDown".equals(propertyName)) {
         for (int i = 0; i < results.length; i++) {
            if (results[i] == null) {
               results[i] = Boolean.FALSE;
            }
         }
      } else if ("applmgmtControlState".equals(propertyName)) {
         for (int i = 0; i < results.length; i++) {
            if (results[i] == null) {
               // Every null slot receives the same shared instance. Its fields are neither private
               // nor final, so changing it would change every slot that holds it.
               results[i] = UNKOWN_APPLMGMT_CONTROL_STATE;
            }
         }
      }
   }

   /**
    * Fetches the hostname of the server by calling the DNS hostname service on the server in
    * question
    *
    * @param server
    * @return hostname reported by the server, or its known hostname if the server is unreachable
    */
   private String getHostname(InternalServerInfo server) {
      assert server != null;

      String serverHostName = server.getHostname();

      // An unreachable server skips the remote Hostname call. The result can therefore differ from
      // server.getHostname() only for a server that answered.
      if (!isUnreachable(server)) {
         InvocationConfig invConfig = CmUtil.newInvocationConfig(serverHostName);
         Hostname hostname = createStub(Hostname.class);
         return hostname.get(invConfig);
      } else {
         return serverHostName;
      }
   }

   /**
    * Fetches the root certificates of the server
    *
    * @param hostName
    * @return Root certificates
    */
   private X509Spec[][] getRootCertificates(String hostName) {
      // Each VMCA helper forwards the hostname directly to VmcaService. Root certificates come
      // back as a two-dimensional array; the other kinds come back as flat arrays.
      X509Spec[][] certChain = _vmcaService.getRootCertificate(hostName);
      return certChain;
   }

   /**
    * Fetches the active certificates of the server
    *
    * @param hostName
    * @return active certificates
    */
   private X509Spec[] getActiveCertificates(String hostName) {
      X509Spec[] certs = _vmcaService.getActiveCertificates(hostName);
      return certs;
   }

   /**
    * Fetches the revoked certificates of the server
    *
    * @param hostName
    * @return revoked certificates
    */
   private X509Spec[] getRevokedCertificates(String hostName) {
      X509Spec[] certs = _vmcaService.getRevokedCertificates(hostName);
      return certs;
   }

   /**
    * Fetches the expired certificates of the server
    *
    * @param hostName
    * @return expired certificates
    */
   private X509Spec[] getExpiredCertificates(String hostName) {
      X509Spec[] certs = _vmcaService.getExpiredCertificates(hostName);
      return certs;
   }

   /**
    * Returns the primary "object icon" for Server object. It is based only on deployment type.
    *
    * @param server
    * @return the id of the icon to be used
    */
   private String getPrimaryIconId(InternalServerInfo server) {
      // Looks up deploymentType through the inherited getValuesPerProperty, using a one-element
      // array and taking element 0. It then puts the prefix "CmUiImages:" in front of that type's
      // iconId.
      ServerDeploymentType deploymentType = (ServerDeploymentType) getValuesPerProperty(
            new InternalServerInfo[] { server }, "deploymentType")[0];

      return "CmUiImages:"
            + deploymentType.iconId;
   }

   /**
    * Finds the VM that hosts the server by matching VM guest IP addresses against the server's own
    * addresses. It lists the interfaces that are up, asks the Ipv4 and Ipv6 services about those
    * interfaces, and turns every non-empty address into an EQUALS constraint on guest.ipAddress.
    * The constraints are ORed and the data service is queried for VirtualMachine objects with
    * their name. Returns null when no address is found, when the query fails or when nothing
    * matches.
    */
   private VmInfo getVmInfo(InvocationConfig invConfig) {
      List<PropertyConstraint> propConstraints = new ArrayList<PropertyConstraint>();

      String[] nicNames = getNicNames(invConfig);

      // Add IPv4 address filters
      Ipv4 ipv4 = createStub(Ipv4.class);
      // The same list of up-interface names is passed to both the IPv4 and the IPv6 lookup.
      IPv4Config[] listIPv4 = VapiToXmlRpcConverter.fromVapiIpv4List(ipv4.get(VapiToXmlRpcConverter.toVapiList(nicNames), invConfig));
      for (IPv4Config iPv4Config : listIPv4) {
         if (!StringUtils.isEmpty(iPv4Config.address)) {
            PropertyConstraint pc = getPropConstraintForVmPerIp(iPv4Config.address);
            propConstraints.add(pc);
         }
      }

      // Add IPv6 address filters
      Ipv6 ipv6 = createStub(Ipv6.class);
      IPv6Config[] listIPv6Config = VapiToXmlRpcConverter.fromVapiIpv6ConfigList(ipv6.get(VapiToXmlRpcConverter.toVapiList(nicNames), invConfig));
      // An IPv6 config can hold several addresses or none. A null address array is skipped, and so
      // is each empty address string.
      for (int i = 0; i < listIPv6Config.length; i++) {
         if (listIPv6Config[i].addresses != null) {
            IPv6Address[] listIPv6 = listIPv6Config[i].addresses;
            for (IPv6Address iPv6Address : listIPv6) {
               if (!StringUtils.isEmpty(iPv6Address.address)) {
                  PropertyConstraint pc = getPropConstraintForVmPerIp(iPv6Address.address);
                  propConstraints.add(pc);
               }
            }
         }
      }

      // With no constraints there is nothing to OR together, so the query is not sent at all.
      if (propConstraints.size() < 1) {
         _logger.info("Server IP addresses were not found.");
         return null;
      }

      // Get the VM associated with the server
      CompositeConstraint constraint = QueryUtil.createCompositeConstraint(propConstraints
            .toArray(new PropertyConstraint[propConstraints.size()]), Conjoiner.OR);
      constraint.targetType = VM_TYPE;
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] { "name" });
      ResultSet result = null;
      // A failing query is logged and leaves result null, which leads to the not-found path below.
      try {
         result = QueryUtil.getData(_dataService, query);
      } catch (Exception e) {
         _logger.error(e.getMessage(), e);
      }

      // An error reported inside the result set is only logged; any items that came back are still
      // used.
      if ((result != null) && (result.error != null)) {
         _logger.error(result.error.getMessage(), result.error);
      }

      if ((result != null) && !ArrayUtils.isEmpty(result.items)) {
         VmInfo vmInfo = new VmInfo();
         // When several VMs match, only the first item is used. Its name comes from the first
         // requested property, "name", and stays unset if the item carries no properties.
         vmInfo.vm = (ManagedObjectReference) result.items[0].resourceObject;
         if (!ArrayUtils.isEmpty(result.items[0].properties)) {
            vmInfo.name = result.items[0].properties[0].value.toString();
         }

         return vmInfo;
      }

      _logger.info("Server VM was not found.");
      return null;
   }

   /**
    *
    * @param invConfig
    * @return the names of the up networks interfaces
    */
   @SuppressWarnings("deprecation")
   private String[] getNicNames(InvocationConfig invConfig) {
      Interfaces interfaces = createStub(Interfaces.class);
      NetworkInterfaceInfo[] nicsInfo = VapiToXmlRpcConverter.fromVapiList(interfaces.list(invConfig));
      List<String> nicNames = new ArrayList<String>();
      for (NetworkInterfaceInfo nicInfo : nicsInfo) {
         // Interfaces in any status other than UP are dropped, so a server with no up interface
         // gives an empty array.
         if (nicInfo.status == NetworkInterfaceInfo.NetworkInterfaceStatus.UP) {
            nicNames.add(nicInfo.name);
         }
      }
      return nicNames.toArray(new String[nicNames.size()]);
   }

   private PropertyConstraint getPropConstraintForVmPerIp(String ipAddress) {
      // Requires an exact string match on the VM's guest.ipAddress property; one constraint is
      // built per address.
      return QueryUtil.createPropertyConstraint(VM_TYPE, "guest.ipAddress",
            Comparator.EQUALS, ipAddress);
   }

   private Collection<InternalServiceInfo> getRelatedServiceInfos(InternalServerInfo server) {
      assert server != null;

      // An unreachable server gets an empty, mutable list without any vmon lookup.
      if (isUnreachable(server)) {
         return new ArrayList<InternalServiceInfo>();
      }

      return CmUtil.getVmonServicesForServer(_apiGwBasedConnectionManager, server.getHostname());
   }

   private URI[] getRelatedServices(InternalServerInfo server) {
      assert server != null;

      if (isUnreachable(server)) {
         return new URI[0];
      }

      // The service infos come from the serviceInfos property through the inherited lookup with a
      // one-element array. Each info is then turned into a service reference URI in iteration
      // order, so three infos give a three-element array.
      Collection<InternalServiceInfo> services = (Collection<InternalServiceInfo>) getValuesPerProperty(
            new InternalServerInfo[] { server }, "serviceInfos")[0];

      // Transform to service references
      URI[] result = new URI[services.size()];

      Iterator<InternalServiceInfo> it = services.iterator();
      int i = 0;
      while (it.hasNext()) {
         InternalServiceInfo service = it.next();
         result[i++] = CmReferenceUtil.getServiceReference(service);
      }

      return result;
   }

   private HealthState getHealth(InternalServerInfo server) {
      assert server != null : "Null server info provided";

      // isApplmgmtServiceAvailable always returns true, so this test in effect checks
      // reachability. A reachable server gets the health of the applmgmt vmon service; an
      // unreachable one gets UNSUPPORTED.
      if (isApplmgmtServiceAvailable(server) && !isUnreachable(server) ) {
         ApplmgmtControlState applmgmtState = (ApplmgmtControlState) getValuesPerProperty(
               new InternalServerInfo[] { server }, "applmgmtControlState")[0];
         return applmgmtState.healthState;
      } else {
         return HealthState.UNSUPPORTED;
      }
   }

   private String[] getHealthMessages(InternalServerInfo server) {
      assert server != null : "Null server info provided";

      // Same test as getHealth, but an unreachable server yields null instead of a default message
      // array.
      if (isApplmgmtServiceAvailable(server) && !isUnreachable(server) ) {
         ApplmgmtControlState applmgmtState = (ApplmgmtControlState) getValuesPerProperty(
               new InternalServerInfo[] { server }, "applmgmtControlState")[0];
         return applmgmtState.localizedHealthMessages;
      } else {
         return null;
      }
   }

   private ApplmgmtControlState getApplmgmtControlState(InternalServerInfo server) {
      // Queries vmon for the service named "applmgmt" on the server's hostname and wraps its
      // state, health and messages. An unreachable server gives null, which sanitizeValues maps to
      // the unknown placeholder.
      if (isApplmgmtServiceAvailable(server) && !isUnreachable(server) ) {
         ServiceTypes.Info si = CmUtil.getVmonServiceInfo(_apiGwBasedConnectionManager,
               server.getHostname(), "applmgmt");
         assert si != null;
         return new ApplmgmtControlState(si);
      } else {
         return null;
      }
   }

   /**
    * @param server
    * @param isRunning
    *           whether it returns true to applmgmt with running state or with stopped state
    * @return true if server has applmgmt and its in state specified as second param
    */
   private boolean hasApplmgmtAndInRunningState(InternalServerInfo server,
         boolean isRunning) {

      // An unreachable server counts as having applmgmt in the stopped state: with isRunning false
      // the result is true, and with isRunning true it is false.
      if (isUnreachable(server)) {
         return !isRunning;
      }

      InternalServerInfo[] serverSingleton = { server };

      // isApplianceManaged is read back through the inherited lookup and unboxed. Since
      // isApplmgmtServiceAvailable returns true, a normal lookup continues to the running-state
      // comparison.
      boolean hasApplmgmt = (Boolean) getValuesPerProperty(serverSingleton,
            "isApplianceManaged")[0];
      if (!hasApplmgmt) {
         return false;
      }

      ApplmgmtControlState applmgmtState = (ApplmgmtControlState) getValuesPerProperty(
            serverSingleton, "applmgmtControlState")[0];
      // Compares the vmon running flag with the requested one. For example, a running applmgmt
      // gives true for applmgmtExistsAndUp and false for applmgmtExistsAndDown.
      return applmgmtState.runningState.isRunningState() == isRunning;
   }

   private boolean isUnreachable(InternalServerInfo server) {
      assert server != null;

      boolean result = false;

      // Checks the unreachable cache under the server's hostname with the fixed key "__singleton".
      // Any non-null value there marks the server unreachable.
      if (_unreachableServerCache.getProperty(server.getHostname(),
            "__singleton") != null) {
         result = true;
      }

      return result;
   }

   /**
    * Classifies a reachable server by its domain-controller flag and by which vmon services exist
    * on it. An unreachable server stays UNKNOWN.
    */
   private ServerDeploymentType getDeploymentType(InternalServerInfo server) {
      ServerDeploymentType result = ServerDeploymentType.UNKNOWN;

      if (isUnreachable(server)) {
         return result;
      }

      if (!server.isDomainController()) {
         // It can be either vCenter 'mgmt' host, or vCenter XL 'gateway' host,
         // but we cannot know without looking at its services
         String hostName = server.getHostname();
         boolean isVpxdAvailable = isVpxdServiceAvailable(hostName);
         boolean isHvcAvailable = isHvcServiceAvailable(hostName);

         // Only a server that has hvc and lacks vpxd is a cloud gateway. A server with both
         // services, or with neither, gives MANAGEMENT.
         if (isHvcAvailable && !isVpxdAvailable) {
            result = ServerDeploymentType.CLOUDGATEWAY;
         } else {
            result = ServerDeploymentType.MANAGEMENT;
         }
      } else {
         // A domain controller that also runs vpxd is EMBEDDED; one without vpxd is
         // INFRASTRUCTURE.
         result = isVpxdServiceAvailable(server.getHostname()) ?
               ServerDeploymentType.EMBEDDED :
               ServerDeploymentType.INFRASTRUCTURE;
      }

      return result;
   }

   /**
    * Asks the local SSO domain's admin service for the server's Active Directory join status. It
    * returns info only when that status string equals the name of the domain-joined constant, and
    * null otherwise. Any failure, including an unset SSO service manager, is logged and also
    * yields null, so a failed lookup and a non-joined server look the same.
    */
   private ActiveDirectoryInfo getActiveDirectoryInfo(InternalServerInfo server) {

      if (isUnreachable(server)) {
         return null;
      }

      // Built outside the try so the catch block can name the server in its log message.
      URI serverReference = CmReferenceUtil.getServerReference(server);
      try {
         SsoAdminService ssoAdminService = _ssoServiceManager.getAdminService(
               serverReference, SsoDomainHelper.getLocal());
         ActiveDirectoryJoinInfo adJoinInfo = ssoAdminService
               .getSystemManagementService()
               .getActiveDirectoryJoinStatus();
         ActiveDirectoryInfo result = null;
         if (ActiveDirectoryJoinInfo.JoinStatus.ACTIVE_DIRECTORY_JOIN_STATUS_DOMAIN.name().equals(
               adJoinInfo.joinStatus)) {
            result = new ActiveDirectoryInfo();
            result.domain = adJoinInfo.name;

            if (StringUtils.isNotBlank(adJoinInfo.dn)) {
               // Keeps everything after the first comma of the distinguished name, so
               // "CN=host,OU=Servers,DC=example,DC=com" gives "OU=Servers,DC=example,DC=com". With
               // no comma, indexOf returns -1, the start index becomes 0 and the whole string is
               // kept.
               result.organizationalUnit = adJoinInfo.dn.substring(adJoinInfo.dn.indexOf(',') + 1);
            }
         }
         return result;
      } catch (Exception e) {
         // log error without failing the call
         _logger.error("Cannot get Active Directory join info for " + serverReference.toString(), e);
         return null;
      }
   }

   /**
    * True only when getActiveDirectoryInfo returns a value, so lookup errors count as not joined.
    * It repeats the SSO call rather than reusing the activeDirectoryInfo value.
    */
   private boolean getActiveDirectoryJoined(InternalServerInfo server) {
      return getActiveDirectoryInfo(server) != null;
   }

   /**
    * Fetches the support bundle manifest list from the server over HTTPS. The request is signed
    * with the current session's SSO token for the local domain and sent through a sidecar URL
    * built from the manifest URL with the VECS certificate authority. The response text after its
    * first blank line becomes the manifest. I/O and SSO signing errors propagate to the caller,
    * which logs them.
    */
   private LogManifestInfo getManifestArrays(InternalServerInfo server) throws IOException,
         SsoOverRestHelper.SsoOverRestHelperException {
      LogManifestInfo logManifest = new LogManifestInfo();
      URI manifestsUrl = getManifestUrl(server);

      if (manifestsUrl == null) {
         return null;
      }
      // The auth headers are computed for a GET on the original manifest URL, before the request
      // is sent to the sidecar URL built from it.
      SsoOverRestRequest req = new SsoOverRestRequest(Request.Method.GET, manifestsUrl.toURL(), null);
      // The token comes from the current authenticated session for the local SSO domain. If it has
      // no private key, null is passed to the header calculation.
      SamlTokenEx tokenEx = AuthSessionUtil.getSsoTokenEx(SsoDomainHelper.getLocal());
      final Map<String, String> authHeaders = com.vmware.cis.services.common.sso.SsoOverRestHelper.calcAuthHeader(req,
         (PrivateKey) tokenEx.getPrivateKey().orElse(null), tokenEx.getToken(), 1024);

      // The client is built from the configured SSL settings, with the keystore from
      // KeystoreService added as a trust store.
      HttpClient httpClient = new SSLBuilder()
         .sslConfigurationProvider(_sslConfigurationProvider)
         .addTrustStore(_ksService.getKeyStore())
         .buildHttpClientIgnoreErrors();

      URI sidecarUri = _sidecarUrlService.createSidecarUrl(manifestsUrl,
         SidecarUrlService.CertificateAuthority.VECS);
      String httpResponse = httpClient.executeMethod(sidecarUri.toString(), null, authHeaders);

      // A null response is logged and handled like a missing manifest.
      if (httpResponse == null) {
         _logger.error("Null manifest list retrieved from server" + server.getHostname());
         return null;
      }

      // Splits once at the first blank line, with either LF or CRLF line endings, and keeps the
      // rest unchanged. For example, "header\n\n<manifests/>" gives "<manifests/>". A response
      // without a blank line yields a single part and is rejected.
      String[] splitHttpResponse = httpResponse.split("(\n\n|\r\n\r\n)", 2);
      if (splitHttpResponse.length != 2) {
         _logger.error("Invalid manifest list retrieved from server" + server.getHostname());
         return null;
      }
      logManifest.manifest = splitHttpResponse[1];
      return logManifest;
   }

   private URI getSupportBundleUrl(InternalServerInfo server) {
      String host = server.getHostname();

      try {
         URI manifestUrl = new URI("https://" + host);
         URIBuilder builder = new URIBuilder(manifestUrl);
         builder.setPath(SCA_SUPPORT_BUNDLE_PATH);
         return builder.build();
      } catch (URISyntaxException e) {
         return null;
      }
   }

   /**
    * Adds the params query parameter to the support bundle URL. A null base URL or a build failure
    * gives null, which makes getManifestArrays return null.
    */
   private URI getManifestUrl(InternalServerInfo server) {
      URI supportBundleUrl = getSupportBundleUrl(server);
      URI result = null;
      if (supportBundleUrl != null) {
         try {
            result = new URIBuilder(supportBundleUrl)
            .setParameter("params", "--listmanifests%20--xmloutput")
            .build();
         } catch (URISyntaxException e) {
            // an exception is acceptable here
         }
      }
      return result;
   }

   /**
    * Returns -1 for an unreachable server; otherwise it returns what the remote Uptime service
    * reports. Any remote error propagates to the caller.
    */
   private double getUptime(InternalServerInfo server) {
      assert server != null;

      double result = -1;

      if (isUnreachable(server)) {
         return result;
      }

      InvocationConfig invConfig = CmUtil.newInvocationConfig(server.getHostname());
      Uptime uptime = createStub(Uptime.class);
      result = uptime.get(invConfig);

      return result;
   }

   private boolean isApplmgmtServiceAvailable(InternalServerInfo server) {
      // Applmgmt is assumed to be available on every server.
      return true;
   }

   private boolean isDomainController(InternalServerInfo server) {
      return server.isDomainController();
   }

   /**
    * Synchronized on this extractor. The result is true only when VmcaService's client map exists
    * and has an entry under the exact hostname; a null map reads as not initialized.
    */
   private synchronized boolean isVMCAClientAvailable(String hostName) {
      boolean result = false;
      ConcurrentHashMap<?, ?> vmcaClientHashMap = _vmcaService.getVmcaClientMap();
      if (vmcaClientHashMap != null) {
         result = vmcaClientHashMap.containsKey(hostName);
      }
      return result;
   }

   /**
    * The test is whether vmon returns a non-null info for the named service; the service's state
    * is not examined.
    */
   private boolean isVpxdServiceAvailable(String hostName) {
      ServiceTypes.Info vcService = CmUtil.getVmonServiceInfo(
            _apiGwBasedConnectionManager, hostName, "vpxd");
      return vcService != null;
   }

   private boolean isHvcServiceAvailable(String hostName) {
      ServiceTypes.Info hvcService = CmUtil.getVmonServiceInfo(
            _apiGwBasedConnectionManager, hostName, "hvc");
      return hvcService != null;
   }

   /**
    * Asks the API-gateway connection manager for a stub of the requested vAPI interface. The cast
    * is unchecked, so it relies on the manager returning that type.
    */
   @SuppressWarnings("unchecked")
   private <C extends Service> C createStub(Class<C> type) {
      return (C) _apiGwBasedConnectionManager.createServiceStub(type);
   }

   /**
    * Queries the appliance monitoring service for the 5-minute averages of cpu.util and
    * cpu.totalfrequency over the last five minutes. The first data point of each is stored as used
    * and total. An item missing from the reply leaves its field unset, and an empty data list or a
    * non-numeric value throws.
    */
   public CpuStats getCpuStats(InvocationConfig invConfig) {
      Monitoring monSvc = createStub(Monitoring.class);

      MonitoredItemDataRequest cpuDataRequest = new MonitoredItemDataRequest();
      cpuDataRequest.setNames(Arrays.asList("cpu.util",
            "cpu.totalfrequency"));
      cpuDataRequest.setFunction(FunctionType.AVG);
      cpuDataRequest.setInterval(IntervalType.MINUTES5);

      setRequestIntervalLastNMinutes(cpuDataRequest, 5);

      List<MonitoredItemData> results = monSvc.query(cpuDataRequest, invConfig);

      CpuStats result = new CpuStats();
      result.timeIntervalMins = 5; // TODO: explicitly ask for least fine-granular data (1-hr) or
                                   // parse for
                                   // granularity directly somehow

      for (MonitoredItemData data : results) {
         if ("cpu.util".equals(data.getName())) {
            // Only the first data point of each item is read; any later points are ignored.
            result.used = Double.parseDouble(data.getData().get(0));
         } else if ("cpu.totalfrequency".equals(data.getName())) {
            result.total = Double.parseDouble(data.getData().get(0));
         }
      }

      return result;
   }

   // Sets the request's time range to the last given number of minutes, ending now
   private void setRequestIntervalLastNMinutes(MonitoredItemDataRequest request, int minutes) {
      // One clock reading serves as both ends, so the range is exactly the given length: 5 minutes
      // gives a start 300000 ms before the end, and 30 minutes gives 1800000 ms. The product is
      // computed in int, which holds for values up to 35791 minutes.
      long now = System.currentTimeMillis();

      Calendar start = Calendar.getInstance();
      start.setTimeInMillis(now - minutes * 60 * 1000);

      Calendar end = Calendar.getInstance();
      end.setTimeInMillis(now);

      request.setStartTime(start);
      request.setEndTime(end);
   }

   /**
    * Uses the same request shape as getCpuStats, for mem.util and mem.total. Both values are
    * parsed as doubles and truncated to long, and free is total minus used: total 8192.9 and util
    * 3000.4 give total 8192 and free 5192. If mem.util is missing it counts as 0, so free equals
    * total.
    */
   public MemStats getMemStats(InvocationConfig invConfig) {
      Monitoring monSvc = createStub(Monitoring.class);

      MonitoredItemDataRequest memDataRequest = new MonitoredItemDataRequest();
      memDataRequest.setNames(Arrays.asList("mem.util",
            "mem.total"));
      memDataRequest.setFunction(FunctionType.AVG);
      memDataRequest.setInterval(IntervalType.MINUTES5);

      setRequestIntervalLastNMinutes(memDataRequest, 5);

      List<MonitoredItemData> results = monSvc.query(memDataRequest, invConfig);

      MemStats result = new MemStats();
      long memUtil = 0;

      for (MonitoredItemData data : results) {
         if ("mem.util".equals(data.getName())) {
            memUtil = (long) Double.parseDouble(data.getData().get(0));
         } else if ("mem.total".equals(data.getName())) {
            result.total = (long) Double.parseDouble(data.getData().get(0));
         }
      }

      result.free = result.total - memUtil;

      return result;
   }

   /**
    * Collects per-NIC network statistics. It lists every monitored item and keeps those in the
    * network category whose id starts with one of four prefixes. It then queries their 5-minute
    * averages over the last five minutes and groups the replies by each item's instance name,
    * producing one NetStats per NIC.
    */
   public NetStats[] listNetStats(InvocationConfig invConfig) {
      Monitoring monSvc = createStub(Monitoring.class);

      List<MonitoredItem> allMonitoredItems = monSvc.list(invConfig);

      Map<String, MonitoredItem> statsToGet = new HashMap<String, MonitoredItem>();
      Map<String, NetStats> statsByNic = new HashMap<String, NetStats>();

      for (MonitoredItem i : allMonitoredItems) {
         if (i.getCategory().equals("com.vmware.applmgmt.mon.cat.network") &&
               (i.getId().startsWith("net.rx.activity") ||
                     i.getId().startsWith("net.tx.activity") ||
                     i.getId().startsWith("net.rx.packetRate") ||
                     i.getId().startsWith("net.tx.packetRate"))) {
            // Keyed by item id so that each reply, whose name is that id, can be mapped back to
            // its item and instance.
            statsToGet.put(i.getId(), i);
         }
      }

      MonitoredItemDataRequest request = new MonitoredItemDataRequest();

      request.setNames(new ArrayList<String>(statsToGet.keySet()));
      request.setInterval(IntervalType.MINUTES5);
      request.setFunction(FunctionType.AVG);

      setRequestIntervalLastNMinutes(request, 5);

      List<MonitoredItemData> results = monSvc.query(request, invConfig);

      for (MonitoredItemData resultData : results) {
         String itemId = resultData.getName();
         MonitoredItem requestData = statsToGet.get(itemId);
         // A reply for an id that was not requested is logged and skipped instead of creating a
         // NIC entry.
         if (requestData == null) {
            _logger.warn("Received data that wasn't requested: " + itemId);
            continue;
         }

         String nicName = requestData.getInstance();

         NetStats statsForNic;
         // The first reply for a NIC creates its entry with all four counters at -1. Later replies
         // for the same instance fill in the other counters, and a counter whose item never
         // arrives stays -1.
         if (!statsByNic.containsKey(nicName)) {
            statsForNic = new NetStats();
            statsForNic.nic = nicName;
            statsForNic.rxBytes = -1;
            statsForNic.rxPackets = -1;
            statsForNic.txBytes = -1;
            statsForNic.txPackets = -1;

            statsByNic.put(nicName, statsForNic);
         } else {
            statsForNic = statsByNic.get(nicName);
         }

         // Byte counters scale the average by 5 * 60 * 1024 * 1024, so 0.5 becomes 0.5 * 300 *
         // 1048576 = 157286400. Packet counters scale by 60 * 5 * 1E06, so 0.002 becomes 600000.
         // Both results are truncated to long.
         if (requestData.getId().startsWith("net.rx.activity")) {
            // Scale the average rate over the 5-minute interval to a total
            statsForNic.rxBytes = (long) (Double.parseDouble(resultData.getData().get(0))
                  * 5 * 60.0 * 1024 * 1024);
         } else if (requestData.getId().startsWith("net.tx.activity")) {
            statsForNic.txBytes = (long) (Double.parseDouble(resultData.getData().get(0))
                  * 5 * 60.0 * 1024 * 1024);
         } else if (requestData.getId().startsWith("net.rx.packetRate")) {
            // There's a little rounding error here as no guarantee that the packet rate is an
            // integral number
            statsForNic.rxPackets = (long) (Double.parseDouble(resultData.getData().get(0))
                  * 60 * 5 * 1E06);
         } else if (requestData.getId().startsWith("net.tx.packetRate")) {
            statsForNic.txPackets = (long) (Double.parseDouble(resultData.getData().get(0))
                  * 60 * 5 * 1E06);
         }
      }

      // The order of the returned array follows the HashMap and is not sorted.
      return statsByNic.values().toArray(new NetStats[0]);
   }

   /**
    * Follows the same pattern as listNetStats, for storage. It selects items in the storage
    * category whose id starts with storage.totalsize or storage.used and asks for their maximum
    * over the last 30 minutes at 30-minute granularity. Replies are grouped by instance into one
    * StorageStats per partition, with -1 in any size that did not come back.
    */
   public StorageStats[] listStorageStats(InvocationConfig invConfig) {
      Monitoring monSvc = createStub(Monitoring.class);

      List<MonitoredItem> allMonitoredItems = monSvc.list(invConfig);

      Map<String, MonitoredItem> statsToGet = new HashMap<String, MonitoredItem>();
      Map<String, StorageStats> statsByPartition = new HashMap<String, StorageStats>();

      // Find the proper monitored items we need to request from the monitoring interface
      for (MonitoredItem i : allMonitoredItems) {
         if (i.getCategory().equals("com.vmware.applmgmt.mon.cat.storage") &&
               (i.getId().startsWith("storage.totalsize") ||
                     i.getId().startsWith("storage.used"))) {
            statsToGet.put(i.getId(), i);
         }
      }

      MonitoredItemDataRequest request = new MonitoredItemDataRequest();

      request.setNames(new ArrayList<String>(statsToGet.keySet()));
      request.setInterval(IntervalType.MINUTES30);
      request.setFunction(FunctionType.MAX);

      setRequestIntervalLastNMinutes(request, 30);

      List<MonitoredItemData> results = monSvc.query(request, invConfig);

      // Get the actual stats
      for (MonitoredItemData resultData : results) {
         String itemId = resultData.getName();
         MonitoredItem requestData = statsToGet.get(itemId);
         if (requestData == null) {
            _logger.warn("Received data that wasn't requested: " + itemId);
            continue;
         }

         String partitionName = requestData.getInstance();

         StorageStats statsForPartition;
         if (!statsByPartition.containsKey(partitionName)) {
            statsForPartition = new StorageStats();
            statsForPartition.name = partitionName;
            statsForPartition.totalKBytes = -1;
            statsForPartition.usedKBytes = -1;

            statsByPartition.put(partitionName, statsForPartition);
         } else {
            statsForPartition = statsByPartition.get(partitionName);
         }

         // Values are truncated from double to long, so "1048576.0" becomes 1048576.
         if (requestData.getId().startsWith("storage.totalsize")) {
            statsForPartition.totalKBytes = (long) Double.parseDouble(resultData.getData().get(0));
         } else if (requestData.getId().startsWith("storage.used")) {
            statsForPartition.usedKBytes = (long) Double.parseDouble(resultData.getData().get(0));
         }
      }

      // Keep only the partitions for which both used and total sizes were received
      ArrayList<StorageStats> statsToDisplay = new ArrayList<StorageStats>();
      for (StorageStats ss : statsByPartition.values()) {
         if (ss.usedKBytes != -1 && ss.totalKBytes != -1) {
            statsToDisplay.add(ss);
         }
      }

      return statsToDisplay.toArray(new StorageStats[0]);
   }

   /**
    * Snapshot of the applmgmt vmon service: running status, health and localized messages. One
    * constructor builds it from a vmon Info; the other takes explicit values and is used for the
    * unknown placeholder.
    */
   private static class ApplmgmtControlState {
      ServiceStatus runningState;
      HealthState healthState;
      String[] localizedHealthMessages;

      ApplmgmtControlState(ServiceTypes.Info vmonServiceInfo) {
         // Each field is converted by a CmUtil helper from the matching part of the vmon Info, so
         // the Info must not be null.
         this.runningState = CmUtil.vmonCodeToServiceStatus(vmonServiceInfo.getState());
         this.healthState = CmUtil.healthStateFromVmonHealthStatus(vmonServiceInfo
               .getHealth());
         this.localizedHealthMessages = CmUtil.extractHealthMessages(vmonServiceInfo);
      }

      ApplmgmtControlState(ServiceStatus status, HealthState healthState,
            String[] localizedHealthMessages) {
         this.runningState = status;
         this.healthState = healthState;
         this.localizedHealthMessages = localizedHealthMessages;
      }
   }
}
