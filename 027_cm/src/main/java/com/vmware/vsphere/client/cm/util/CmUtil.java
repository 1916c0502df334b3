/*
 * Static helpers for the component manager code. They turn SCA and vMon service states, health
 * values and startup types into the client's own ServiceStatus, HealthState and ServiceStartupType
 * enums. They also localize messages and build MethodFaults, list SSO-registered computers as
 * InternalServerInfo, and query vMon services over vAPI for a given host. Every vMon query first
 * calls newInvocationConfig. It resolves the host name to a node id through the linked VC groups
 * held by the shared VimSessionHelper singleton, and throws IllegalStateException when no group
 * knows the host. The class also holds string constants for service ids and property names.
 */
package com.vmware.vsphere.client.cm.util;

import com.google.common.collect.Sets;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.services.Service;
import com.vmware.vcenter.services.ServiceTypes;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.sca.control.ServiceState;
import com.vmware.vim.binding.sca.control.StartupType;
import com.vmware.vim.binding.sso.admin.ComputerManagementService;
import com.vmware.vim.binding.sso.admin.VmHost;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.common.vapi.localization.VapiLocalizationUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionHelper;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.cm.HealthState;
import com.vmware.vsphere.client.cm.ServiceStartupType;
import com.vmware.vsphere.client.cm.ServiceStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class with methods that are used throughout the codebase to perform
 * common tasks.
 *
 */
public final class CmUtil {

   // Service type id of vCenter Server
   public static final String VCENTER_SERVICE_TYPE_ID = "vcenterserver";

   // Service id of the Appliance Management System Common Agent (System
   // Configuration Agent) in vCenter system provide by photon.
   public static final String APPLMGMT_SCA_ID = "applmgmt";
   /**
    * The vpxd service uses this id on the photon-based SCA, while the Windows SCA id and the vMon
    * id are both "vpxd".
    */
   public static final String CLOUDVM_VPXD_SCA_ID = "vmware-vpxd";
   // Service id of the Appliance Management System Common Agent (System
   // Configuration Agent) in vCenter system provide by Windows.
   public static final String CISWIN_VPXD_SCA_ID = "vpxd";

   // Service id of vpxd in vmon
   public static final String VPXD_VMON_ID = "vpxd";

   // Service id of vsphere client in vCenter system provide by Windows.
   public static final String VSPHERE_CLIENT_SCA_ID = "vsphere-client";

   // Service id of vSphere HVC in vCenter system provide by photon.
   public static final String HVC_SCA_ID = "vmware-hvc";

   // Service id of vSphere HVC VMON
   public static final String HVC_VMON_ID = "hvc";

   /**
    * Property names kept in this set: "id", "labelIds" and "primaryIconId".
    */
   public static final Set<String>  UNHANDLED_PROPERTIES_TO_IGNORE =
            Sets.newHashSet("id", "labelIds", "primaryIconId");

   /**
    * Property name strings; each constant's value is the literal key text, which differs from the
    * constant name in several cases, such as VC_SERVICE_ROOT_FOLDER_PROP being "relatedVc".
    */
   public static final String NAME_PROP = "name";
   public static final String SERVER_ICON_ID_PROP = "serverIconId";
   public static final String HEALTH_MESSAGES_PROP = "healthMessages";
   public static final String SERVER_NAME_PROP = "serverName";
   public static final String SERVICE_ID_PROP = "serviceId";
   public static final String SERVICE_SHORT_NAME_PROP = "shortName";
   public static final String SERVICE_HEALTH_PROP = "health";
   public static final String SERVICE_STARTUP_TYPE_PROP = "startupType";
   public static final String SERVICE_TYPE_PROP = "serviceType";
   public static final String SERVICE_STATUS_PROP = "status";
   public static final String SERVICE_IS_STARTABLE = "isStartable";
   public static final String SERVICE_IS_STOPPABLE = "isStoppable";
   public static final String SERVICE_IS_RESTARTABLE = "isRestartable";
   public static final String SERVICE_STARTUP_TYPE_EDITABLE_PROP = "startupTypeEditable";
   public static final String SERVICE_AUTO_STARTUP_TYPE_SUPPORTED_PROP = "autoStartupTypeSupported";
   public static final String SERVICE_MANUAL_STARTUP_TYPE_SUPPORTED_PROP = "manualStartupTypeSupported";
   public static final String SERVICE_DISABLED_STARTUP_TYPE_SUPPORTED_PROP = "disabledStartupTypeSupported";
   public static final String SERVICE_DESCRIPTION_PROP = "description";
   public static final String SERVER_PROP = "server";
   public static final String SERVICES_PROP = "services";
   public static final String SERVER_SERVICE_INFOS_PROP = "serviceInfos";
   public static final String SERVER_IS_APPLIANCE_MANAGED_PROP = "isApplianceManaged";
   public static final String SERVER_APPLMGMT_DOWN_PROP = "applmgmtExistsAndDown";
   public static final String SERVER_APPLMGMT_UP_PROP = "applmgmtExistsAndUp";
   public static final String SERVER_IS_UNREACHABLE_PROP = "isUnreachable";
   //Server type, is domain managed or not.
   public static final String SERVER_IS_DOMAIN_CONTROLLER = "isDomainController";

   public static final String VC_SERVICE_ROOT_FOLDER_PROP = "relatedVc";
   public static final String SERVER_APPLMGMT_CONTROL_STATE_PROP = "applmgmtControlState";
   public static final String SERVER_DEPLOYMENT_TYPE_PROP = "deploymentType";
   public static final String SERVER_CONSOLE_CLI_ENABLED_PROP = "consoleCliEnabled";
   public static final String SERVER_DCUI_ENABLED_PROP = "dcuiEnabled";
   public static final String SERVER_SHELL_CONFIG_PROP = "shellConfig";
   public static final String SERVER_SSH_ENABLED_PROP = "sshEnabled";
   public static final String SERVER_CPU_STATS_PROP = "cpuStats";
   public static final String SERVER_MEM_STATS_PROP = "memStats";
   public static final String SERVER_NET_STATS_PROP = "netStats";
   public static final String SERVER_STORAGE_STATS_PROP = "storageStats";
   public static final String SERVER_SYSTEM_HEALTH_PROP = "systemHealth";
   public static final String SERVER_STORAGE_HEALTH_PROP = "storageHealth";
   public static final String SERVER_MEM_HEALTH_PROP = "memHealth";
   public static final String SERVER_LOAD_HEALTH_PROP = "loadHealth";
   public static final String SERVER_DNS_DOMAINS_PROP = "domains";
   public static final String SERVER_HOSTNAME_PROP = "hostname";
   public static final String SERVER_DNS_CONFIG_PROP = "dnsConfig";
   public static final String SERVER_NICS_PROP = "nics";
   public static final String SERVER_IPV4_CONFIG_PROP = "ipv4Config";
   public static final String SERVER_IPV6_CONFIG_PROP = "ipv6Config";
   public static final String SERVER_FIREWALL_RULES_PROP = "firewallRules";
   public static final String SERVER_ROUTES_PROP = "routes";
   public static final String SERVER_SWAP_HEALTH_PROP = "swapHealth";
   public static final String SERVER_UPTIME_PROP = "uptime";
   public static final String SERVER_LOG_MANIFEST_ARRAY ="manifestArray";
   public static final String SERVER_ACTIVE_DIRECTORY_INFO_RPOP = "activeDirectoryInfo";
   public static final String SERVER_ACTIVE_DIRECTORY_JOINED_RPOP = "activeDirectoryJoined";
   public static final String SERVER_SUPPORT_BUNDLE_URL_PROP = "supportBundleUrl";


   public static final String VM_INFO_PROP = "vmInfo";

   // The time in seconds to wait for the results of a "list SCA service
   // statuses" query(call).
   // This timeout is not configurable by the user, if it needs adjustment it
   // can only be modified in code.
   public static final long SCA_SERVICE_STATES_QUERY_TIMEOUT = 10; // seconds

   /**
    * Bundle name that getLocalizedString passes to ResourceUtil together with this class's class
    * loader.
    */
   private static final String RESOURCE_BUNDLE_NAME =
            "ComponentManagerService";

   public final static String SERVER_VMCA_CLIENTS_INITIALIZED_PROPERTY = "isvmcainitialized";
   public final static String SERVER_SYSTEM_VERSION_PROP               = "version";

   private static final Log _logger = LogFactory.getLog(CmUtil.class);

   /**
    * Fetched once when the class loads and shared by every newInvocationConfig call; it supplies
    * the registry of linked VC groups.
    */
   private static final VimSessionHelper vimSessionHelper = VimSessionHelper
            .getInstance();

   /**
    * Builds a fault but does not throw it. The key is localized with args, wrapped in an
    * IllegalArgumentException, and MixedUtil converts that exception into a MethodFault, so the
    * fault text is the localized bundle string.
    */
   public static MethodFault getFault(String errorMsgKey, String... args) {
      String errorMsg = getLocalizedString(errorMsgKey, args);
      Exception ex = new IllegalArgumentException(errorMsg);
      MethodFault fault = MixedUtil.getMethodFault(ex);

      return fault;
   }

   /**
    * Returns the localized string from the resource bundle with the provided
    * key.
    *
    * @param key
    *           - the key
    * @param args
    *           - the arguments to replace the place holders with in the string
    */
   public static String getLocalizedString(String key, String... args) {
      // Uses CmUtil's class loader, so the bundle is resolved from this module's resources and not
      // from the caller's.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, args,
               CmUtil.class.getClassLoader());
   }
   /*
    * Gets the host/hostname of a service endpoint.
    */
   public static String getServerHostname(ServiceRegistration.Info server) {
      // Stays null only if the loop never assigns it, which the empty check below rules out.
      String hostname = null;

      // Checked only when assertions are enabled; otherwise a null server fails with a
      // NullPointerException on the next line.
      assert server != null;

      ServiceRegistration.Endpoint[] endpoints = server.getServiceEndpoints();
      // Covers both a null and a zero-length endpoint array, and returns an empty string rather
      // than null in that case.
      if (ArrayUtils.isEmpty(endpoints)) {
         _logger.warn("Unable to get the hostname for server. no endpoints available.");
         return "";
      }

      // The first endpoint whose URL has a non-empty host wins. With endpoints whose hosts are
      // null, then "a", then "b", the result is "a". If no endpoint has a host, the last
      // endpoint's value is returned, which can be null or empty.
      for (ServiceRegistration.Endpoint ep : endpoints) {
         hostname = ep.getUrl().getHost();
         if (StringUtils.isNotEmpty(hostname)) {
            break;
         }
      }

      return hostname;
   }

   /**
    * Passes a null filter, so every service vMon reports for the server is returned.
    */
   public static Collection<InternalServiceInfo> getVmonServicesForServer(
            VapiConnectionManager apiGwBasedVapiConnectionManager,
            String serverName) {
      return getVmonServicesForServer(apiGwBasedVapiConnectionManager, serverName, null);
   }

   /**
    * A null serviceIds keeps every service, while an empty array keeps none. Exceptions from
    * newInvocationConfig and from the vAPI call are not caught here and reach the caller.
    */
   public static Collection<InternalServiceInfo> getVmonServicesForServer(
            VapiConnectionManager apiGwBasedVapiConnectionManager,
            String serverName, String[] serviceIds) {
      assert apiGwBasedVapiConnectionManager != null;
      assert serverName != null;

      // Setup vapi stub
      InvocationConfig invConfig = newInvocationConfig(serverName);
      // The stub is not bound to a node; the node is chosen per call by the invocation config
      // built above.
      Service vmon = apiGwBasedVapiConnectionManager.createServiceStub(Service.class);

      // Get the remote services and the local service(if available)
      Map<String, ServiceTypes.Info> services = vmon.listDetails(invConfig);
      // A null map from vMon yields an immutable empty list, so callers must not add to the result
      // in that case.
      if (services == null) {
         return Collections.emptyList();
      }

      ArrayList<InternalServiceInfo> result = new ArrayList<>(services.size());
      for ( Map.Entry<String, ServiceTypes.Info> s : services.entrySet()) {
         // Linear search of serviceIds for each service. Ids listed twice still match once,
         // because the loop walks the map entries and not the filter.
         if (serviceIds != null && !ArrayUtils.contains(serviceIds, s.getKey())) {
            continue;
         }
         // Each entry is wrapped with its vMon service id as key and the server name it was
         // queried from.
         result.add(new InternalServiceInfo(s.getKey(), s.getValue(), serverName));
      }

      return result;
   }

   /**
    * Unlike getVmonServicesForServer, this returns null when the host cannot be resolved, when no
    * stub is created, or when vMon reports NotFound. Other vAPI errors still propagate.
    */
   public static ServiceTypes.Info getVmonServiceInfo(VapiConnectionManager apiGwBasedVapiConnectionManager,
                                                       String serverName, String serviceId) {

      // Get the remote services and the local service(if available)
      InvocationConfig invConfig;
      try {
         // newInvocationConfig throws IllegalStateException for an unknown host; catching
         // Exception here turns that into a logged error and a null result.
         invConfig = newInvocationConfig(serverName);
      } catch (Exception ex) {
         CmUtil._logger.error("Cannot create invocation config", ex);
         return null;
      }

      Service vmon = apiGwBasedVapiConnectionManager.createServiceStub(Service.class);

      if (vmon == null) {
         return null;
      }

      try {
         // Looks up a single service id on the node chosen by invConfig.
         return vmon.get(serviceId, invConfig);
      } catch (NotFound e) {
         return null;
      }
   }

   /**
    * Lists the computers known to SSO in the local domain and wraps each one's host name and
    * domain-controller flag. Any failure along the way, including a null service at any step, is
    * logged and yields an empty list, so callers cannot tell an error from a domain with no
    * computers.
    */
   public static Collection<InternalServerInfo> getServers(
         SsoServiceManager ssoServiceManager) {
      try {
         Collection<InternalServerInfo> servers = new ArrayList<>();

         SsoAdminService adminSvc = ssoServiceManager.getAdminService(null, SsoDomainHelper.getLocal());
         ComputerManagementService compMgmt = adminSvc.getComputerManagementService();
         VmHost[] hosts = compMgmt.getComputers(false);

         // nullToEmpty lets a null array from SSO produce an empty result instead of a
         // NullPointerException.
         for (VmHost host : ArrayUtils.nullToEmpty(hosts, VmHost[].class)) {
            // SSO is not really returning we want?
            // Just embed the information that SSO is returning
            // into an objects that's more cm compatible...
            InternalServerInfo serverInfo = new InternalServerInfo(
                  host.hostName,
                  host.domainController
                  );

            servers.add(serverInfo);
         }

         return servers;
      } catch (Exception e) {
         // Catch any exceptions thrown since if there is an error
         // the node list shall be empty.
         _logger.error("Cannot retrieve server nodes", e);
      }

      // Reached only after an exception; a fresh mutable list is returned.
      return new ArrayList<>();
   }

   /**
    * Compares the code case-insensitively with the SCA ControlStatus constants' text. A null or
    * unmatched code leaves UNKNOWN, because equalsIgnoreCase returns false for null. For example,
    * "running" gives RUNNING and "STOPPED_ABNORMAL" gives STOPPED_ABNORMAL.
    */
   public static ServiceStatus scaCodeToServiceStatus(String code) {
      ServiceStatus result = ServiceStatus.UNKNOWN;

      if (ServiceState.ControlStatus.RUNNING.toString().equalsIgnoreCase(code)) {
         result = ServiceStatus.RUNNING;
      } else if (ServiceState.ControlStatus.STOPPED.toString().equalsIgnoreCase(code)) {
         result = ServiceStatus.STOPPED_NORMAL;
      } else if (ServiceState.ControlStatus.STOPPED_ABNORMAL.toString().equalsIgnoreCase(
                  code)) {
         result = ServiceStatus.STOPPED_ABNORMAL;
      }

      return result;
   }

   /**
    * Only STOPPED maps to STOPPED_NORMAL. The transitional states STARTING and STOPPING, as well
    * as STARTED, all map to RUNNING, and a null or other state stays UNKNOWN. vMon has no
    * abnormal-stop mapping here.
    */
   public static ServiceStatus vmonCodeToServiceStatus(ServiceTypes.State state) {
      ServiceStatus result = ServiceStatus.UNKNOWN;

      if (ServiceTypes.State.STARTED.equals(state)) {
         result = ServiceStatus.RUNNING;
      } else if (ServiceTypes.State.STARTING.equals(state)) {
         result = ServiceStatus.RUNNING;
      } else if (ServiceTypes.State.STOPPED.equals(state)) {
         result = ServiceStatus.STOPPED_NORMAL;
      } else if (ServiceTypes.State.STOPPING.equals(state)) {
         result = ServiceStatus.RUNNING;
      }

      return result;
   }

   /**
    * Returns null, not an empty array, when scaStatus is null or has no messages. Otherwise
    * message j is localized from its key and args into slot j, keeping the order.
    */
   public static String[] extractHealthMessages(ServiceState scaStatus) {
      LocalizableMessage[] messages = scaStatus != null ? scaStatus.healthMessages : null;

      if (messages != null && messages.length > 0) {
         String[] localizedMessages = new String[messages.length];

         for (int j = 0; j < messages.length; j++) {
            localizedMessages[j] = LocalizationUtil.getLocalizedMessage(
               messages[j].getKey(),
               messages[j].getArg()
            );
         }

         return localizedMessages;
      }

      return null;
   }

   /**
    * The vAPI variant of the overload above. It also returns null for null info or an empty list,
    * and localizes each message in list order through VapiLocalizationUtil.
    */
   public static String[] extractHealthMessages(ServiceTypes.Info info) {
      List<com.vmware.vapi.std.LocalizableMessage> messages = info != null ? info.getHealthMessages() : null;

      if (messages != null && messages.size() > 0) {
         String[] localizedMessages = new String[messages.size()];

         for (int j = 0; j < messages.size(); j++) {
            localizedMessages[j] = VapiLocalizationUtil.getLocalizedMessage(messages.get(j));
         }

         return localizedMessages;
      }

      return null;
   }

   /**
    * A null or empty status means the service reports no health, which maps to UNSUPPORTED. GREEN,
    * YELLOW and RED map to GOOD, WARNING and CRITICAL, compared case-insensitively. HEALTH_UNKNOWN
    * and any unrecognised text both end as UNKNOWN.
    */
   public static HealthState healthStateFromScaHealthStatus(
            String healthStatus) {
      HealthState result = HealthState.UNKNOWN;

      if (StringUtils.isEmpty(healthStatus)) {
         result = HealthState.UNSUPPORTED;
      } else if (ServiceState.HealthStatus.GREEN.toString()
               .equalsIgnoreCase(healthStatus)) {
         result = HealthState.GOOD;
      } else if (ServiceState.HealthStatus.YELLOW.toString()
               .equalsIgnoreCase(healthStatus)) {
         result = HealthState.WARNING;
      } else if (ServiceState.HealthStatus.RED.toString().equalsIgnoreCase(healthStatus)) {
         result = HealthState.CRITICAL;
      } else if (ServiceState.HealthStatus.HEALTH_UNKNOWN.toString().equalsIgnoreCase(
               healthStatus)) {
         result = HealthState.UNKNOWN;
      }

      return result;
   }

   /**
    * Null maps to UNSUPPORTED, matching the SCA variant's empty-string case. HEALTHY,
    * HEALTHY_WITH_WARNINGS and DEGRADED map to GOOD, WARNING and CRITICAL, and any other value
    * stays UNKNOWN.
    */
   public static HealthState healthStateFromVmonHealthStatus(ServiceTypes.Health health) {
      HealthState result = HealthState.UNKNOWN;

      if (health == null) {
         result = HealthState.UNSUPPORTED;
      } else if (health.equals(ServiceTypes.Health.HEALTHY)) {
         result = HealthState.GOOD;
      } else if (health.equals(ServiceTypes.Health.HEALTHY_WITH_WARNINGS)) {
         result = HealthState.WARNING;
      } else if (health.equals(ServiceTypes.Health.DEGRADED)) {
         result = HealthState.CRITICAL;
      }

      return result;
   }

   /**
    * Matches the SCA choice text case-insensitively against the text of ServiceStartupType's own
    * constants, not against SCA constants. A null startup type, a null choice or unmatched text
    * gives UNKNOWN.
    */
   public static ServiceStartupType serviceStartupTypeFromScaStartupType(
            StartupType scaStartupType) {
      ServiceStartupType result = ServiceStartupType.UNKNOWN;

      if (scaStartupType != null) {
         if (ServiceStartupType.AUTOMATIC.toString().equalsIgnoreCase(
                  scaStartupType.choice)) {
            result = ServiceStartupType.AUTOMATIC;
         } else if (ServiceStartupType.MANUAL.toString().equalsIgnoreCase(
                  scaStartupType.choice)) {
            result = ServiceStartupType.MANUAL;
         } else if (ServiceStartupType.DISABLED.toString().equalsIgnoreCase(
                  scaStartupType.choice)) {
            result = ServiceStartupType.DISABLED;
         }
      }

      return result;
   }

   /**
    * Each vMon startup type maps to the same-named ServiceStartupType constant.
    * Constant.equals(null) is false, so a null input safely yields UNKNOWN.
    */
   public static ServiceStartupType serviceStartupTypeFromVmonStartupType(ServiceTypes.StartupType vmonStartupType) {
      ServiceStartupType result = ServiceStartupType.UNKNOWN;

      if (ServiceTypes.StartupType.AUTOMATIC.equals(vmonStartupType)) {
         result = ServiceStartupType.AUTOMATIC;
      } else if (ServiceTypes.StartupType.MANUAL.equals(vmonStartupType)) {
         result = ServiceStartupType.MANUAL;
      } else if (ServiceTypes.StartupType.DISABLED.equals(vmonStartupType)) {
         result = ServiceStartupType.DISABLED;
      }

      return result;
   }

   /**
    * Localizes the message, falling back to its default text when no
    * translation is found for its key.
    * @param localizableMessage
    * @return
    */
   public static String getLocalizedMessage(LocalizableMessage localizableMessage) {
      assert localizableMessage != null;
      // The lookup result equal to the key is taken as the sign that no translation exists, and
      // the message's own default text replaces it. Any other result is kept as the localized
      // text.
      String result = LocalizationUtil.getLocalizedMessage(localizableMessage.getKey(),localizableMessage.getArg());
      if (StringUtils.equals(result, localizableMessage.getKey())) {
         result = localizableMessage.getMessage();
      }
      return result;
   }

   /**
    * Produces a new MethodFault whose message is all localized vAPI messages joined with newline
    * characters. The error's own getMessage() is used only when its message list is null. An empty
    * list gives an empty string.
    */
   public static MethodFault transformVapiError(com.vmware.vapi.std.errors.Error e) {
      assert e != null;

      com.vmware.vim.binding.vmodl.MethodFault result =
               new com.vmware.vim.binding.vmodl.MethodFault();

      List<com.vmware.vapi.std.LocalizableMessage> messages = e.getMessages();
      if (messages != null) {
         List<String> localizedMessages = VapiLocalizationUtil.getLocalizedMessages(messages);

         result.setMessage(StringUtils.join(localizedMessages, "\n"));
      } else {
         result.setMessage(e.getMessage());
      }

      // Keeps the original vAPI error as the cause; this is safe to call because the fault was
      // just created and has no cause yet.
      result.initCause(e);
      return result;
   }

   /**
    * Finds the node id by host name in all the available linked vc groups.
    * @param hostName
    *        The name of the component manager.
    * @return a new {@link InvocationConfig} for it.
    */
   public static InvocationConfig newInvocationConfig(String hostName) {
      // Rejects a null host name with a NullPointerException before the registry is consulted.
      Validate.notNull(hostName);

      LinkedVcGroupRegistry linkedVcGroupRegistry =
            vimSessionHelper.getLinkedVcGroupRegistry();
      // linkedVcGroups - contain all the linkedVC groups to which the UI is
      // connected.
      LinkedVcGroup[] linkedVcGroups = linkedVcGroupRegistry
            .getLinkedVcGroups();
      // A null group array is an error, but an empty array falls through the loop to the exception
      // at the end.
      if (linkedVcGroups == null) {
         throw new IllegalStateException(String.format("Cannot find node id "
                 + "for host '%s' because the LinkedVcGroups are null.",
                 hostName));
      }

      // Groups are searched in registry order, and the first one that resolves the host name
      // supplies the node id for the returned config.
      for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
         String nodeId = linkedVcGroup.findNodeIdByHostName(hostName);
         if (nodeId != null) {
            return VapiUtil.newInvocationConfig(nodeId);
         }
      }

      // Thrown when no group knows the host; getVmonServicesForServer passes this exception on,
      // while getVmonServiceInfo turns it into null.
      throw new IllegalStateException(String.format("Cannot find node id "
              + "for host '%s' because couldn't find matching "
              + "service endpoint.", hostName));
   }
}
