package com.vmware.vsphere.client.cm.impl;

import com.vmware.appliance.Shutdown;
import com.vmware.appliance.access.Consolecli;
import com.vmware.appliance.access.Shell;
import com.vmware.appliance.access.Ssh;
import com.vmware.appliance.networking.dns.Domains;
import com.vmware.appliance.networking.dns.Hostname;
import com.vmware.appliance.networking.dns.Servers;
import com.vmware.appliance.techpreview.networking.Ipv4;
import com.vmware.appliance.techpreview.networking.Ipv6;
import com.vmware.appliance.techpreview.networking.firewall.addr.Inbound;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vim.binding.sso.admin.SystemManagementService;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.cloudvm.IPv4Config;
import com.vmware.vise.vim.cloudvm.PowerOperationConfig;
import com.vmware.vise.vim.security.certificates.PasswordVerifySpec;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vise.vim.vmca.VmcaService;
import com.vmware.vsphere.client.cm.ServerActiveDirectorySpec;
import com.vmware.vsphere.client.cm.ServerEditAccessSpec;
import com.vmware.vsphere.client.cm.ServerEditFirewallSpec;
import com.vmware.vsphere.client.cm.ServerEditNetworkingSpec;
import com.vmware.vsphere.client.cm.ServerOperationSpec;
import com.vmware.vsphere.client.cm.ServersEditSpec;
import com.vmware.vsphere.client.cm.applmgmt.VapiToXmlRpcConverter;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;
import com.vmware.vsphere.client.cm.util.CmUtil;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Arrays;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MutationProvider implementation for Server entities. Handles:
 *  - restarting server
 *  - modify server settings, access settings, networking and firewall
 */
public class ServersMutationProvider implements MutationProvider {
   /** Logger */
   private static final Log _logger = LogFactory.getLog(ServersMutationProvider.class);

   private final VapiConnectionManager _apiGwBasedConnectionManager;
   private final VmcaService _vmcaService;
   private SsoServiceManager _ssoServiceManager;

   /**
    * Constructor.
    *
    * @param apiGwBasedConnectionManager
    * @param vmcaService
    */
   public ServersMutationProvider(VapiConnectionManager apiGwBasedConnectionManager, VmcaService vmcaService) {
      _apiGwBasedConnectionManager = apiGwBasedConnectionManager;
      _vmcaService = vmcaService;
   }

   /**
    * @param ssoServiceManager
    */
   public void setSsoServiceManager(SsoServiceManager ssoServiceManager) {
      _ssoServiceManager = ssoServiceManager;
   }

   /**
    *
    * @param target - reference of the machine to be operated on
    * @param spec the server operation spec: operation and reason
    * @return the operation result
    */
   public OperationResult apply(URI target, ServerOperationSpec spec) {
      OperationResult result = new OperationResult();
      try {
         // If spec is null this throws before result.entity is set, so the returned result then
         // carries only the error.
         Validate.notNull(spec, "The spec must not be null");
         result.entity = target;
         // Built before the stub and switch so that the reason is taken from the spec whatever the
         // operation; the delay is fixed here, not by the caller.
         PowerOperationConfig powerOpConfig = getPowerOpConfig(spec);
         final ServerOperationSpec.Operation op = spec.operation;
         // The server id from the target URI addresses the call to that appliance; every stub call
         // below must pass this config.
         final InvocationConfig invConfig =
            CmUtil.newInvocationConfig(CmReferenceUtil.getServerId(target));
         final Shutdown shutdown = _apiGwBasedConnectionManager
               .createServiceStub(Shutdown.class);
         switch (op) {
         case RESTART:
            shutdown.reboot(powerOpConfig.delay, powerOpConfig.reason, invConfig);
            break;
         default:
            // Only RESTART is handled; any other operation ends in result.error through the catch
            // below, not as a thrown exception.
            throw new UnsupportedOperationException("Unknown server operation: " + op);
         }
      } catch (Exception e) {
         _logger.error(e.getMessage());
         // All failures, including validation and unsupported operations, are returned as a
         // MethodFault in the result and never thrown to the caller.
         result.error = getMethodFault(e);
      }
      return result;
   }

   /**
    * Edit Server settings.
    *
    * @param target - reference of the machine to be operated on
    * @param spec the server edit settings spec
    * @return the operation result
    */
   public OperationResult apply(URI target, ServersEditSpec spec) {
      OperationResult result = new OperationResult();
      try {
         Validate.notNull(spec, "The spec must not be null");

         InvocationConfig invConfig =
            CmUtil.newInvocationConfig(CmReferenceUtil.getServerId(target));

         // Set access settings
         setAccessSpec(invConfig, spec.accessSpec);

         // Set networking settings
         setNetworkingSpec(invConfig, spec.netSpec);

         // Set firewall settings
         setFirewallSpec(invConfig, spec.firewallSpec);

         // Set only after all three groups succeed, so a failed edit returns a result with no
         // entity.
         result.entity = target;
      } catch (Exception e) {
         _logger.error(e.getMessage(), e);
         result.error = getMethodFault(e);
      }

      return result;
   }

   /**
    * Verifies the passed credentials by creating a VMware Certificate Authority client with them.
    *
    * @param target - reference of the machine (VC VM appliance) to be operated on
    * @param spec the spec with password, domain and user
    * to the VC VM appliance VMware Certificate Authority
    * @return the operation result
    */
   public OperationResult apply(URI target, PasswordVerifySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = target;
      try {
         Validate.notNull(spec, "The spec must not be null");
         String serverName = CmReferenceUtil.getServerId(target);

         String password = spec.password;
         String user = spec.user;
         String domain = spec.domain;

         // Success means only that client creation did not throw; the client itself is not kept.
         _vmcaService.createVmcaClient(serverName, user, password, domain);
      } catch (Exception e) {
         _logger.error(e.getMessage());

         result.error = getMethodFault(e);
         // Set to false only on failure; on success parameter stays at its default.
         result.parameter = false;
      }
      return result;
   }

   /**
    * Change access settings
    * @param invConfig
    * @param accessSpec
    */
   private void setAccessSpec(InvocationConfig invConfig,
      ServerEditAccessSpec accessSpec) {
      // A null group means "leave unchanged". Each non-null field below is its own call, so a
      // partial failure leaves the earlier fields changed.
      if (accessSpec == null) {
         return;
      }

      if (accessSpec.isConsoleCliEndabled != null) {
         Consolecli consolecli = _apiGwBasedConnectionManager
               .createServiceStub(Consolecli.class);
         consolecli.set(accessSpec.isConsoleCliEndabled, invConfig);
      }

      if (accessSpec.shellEnabledConfig != null) {
         Shell shell = _apiGwBasedConnectionManager.createServiceStub(Shell.class);
         shell.set(VapiToXmlRpcConverter.toVapiStruct(accessSpec.shellEnabledConfig), invConfig);
      }

      if (accessSpec.isSshEndabled != null) {
         Ssh ssh = _apiGwBasedConnectionManager.createServiceStub(Ssh.class);
         ssh.set(accessSpec.isSshEndabled, invConfig);
      }
   }

   /**
    * Change networking settings
    * @param invConfig
    * @param spec
    */
   private void setNetworkingSpec(InvocationConfig invConfig, ServerEditNetworkingSpec spec) {
      if (spec == null) {
         return;
      }

      if (spec.hostname != null) {
         Hostname hostname = _apiGwBasedConnectionManager.createServiceStub(Hostname.class);
         hostname.set(spec.hostname, invConfig);
      }

      // Only null skips this; an empty domains array is still sent.
      if (spec.domains != null) {
         Domains domains = _apiGwBasedConnectionManager.createServiceStub(Domains.class);
         domains.set(Arrays.asList(spec.domains), invConfig);
      }

      if (spec.dnsConfig != null) {
         Servers servers = _apiGwBasedConnectionManager.createServiceStub(Servers.class);
         servers.set(VapiToXmlRpcConverter.toVapiStruct(spec.dnsConfig), invConfig);
      }

      // A null or empty array leaves IPv4 settings unchanged; an empty array cannot be used to
      // clear them.
      if (spec.ipv4Config != null && spec.ipv4Config.length > 0) {
         for (IPv4Config ipv4CfgSpec : spec.ipv4Config) {
            // Null address and gateway are replaced with "" in the caller's own spec objects
            // before conversion, so the converter never sees null for these two fields.
            if (ipv4CfgSpec.address == null) {
               ipv4CfgSpec.address = "";
            }
            if (ipv4CfgSpec.defaultGateway == null) {
               ipv4CfgSpec.defaultGateway = "";
            }
         }

         Ipv4 ipv4 = _apiGwBasedConnectionManager.createServiceStub(Ipv4.class);
         ipv4.set(VapiToXmlRpcConverter.toVapiIpv4List(spec.ipv4Config), invConfig);
      }

      // As with IPv4, an empty array is skipped rather than sent.
      if (spec.ipv6Config != null && spec.ipv6Config.length > 0) {
         Ipv6 ipv6 = _apiGwBasedConnectionManager.createServiceStub(Ipv6.class);
         ipv6.set(VapiToXmlRpcConverter.toVapiIpv6List(spec.ipv6Config), invConfig);
      }
   }

   /**
    * Change firewall rules
    * @param invConfig
    * @param spec
    */
   private void setFirewallSpec(InvocationConfig invConfig, ServerEditFirewallSpec spec) {
      if (spec == null) {
         return;
      }

      // Only null skips the call; an empty rule list is still sent.
      if (spec.rules != null) {
         Inbound inbound = _apiGwBasedConnectionManager.createServiceStub(Inbound.class);
         inbound.set(VapiToXmlRpcConverter.toVapiFirewallRuleList(spec.rules), invConfig);
      }
   }

   /**
    * Join, or leave an Active Directory domain.
    */
   public OperationResult apply(URI target, ServerActiveDirectorySpec spec) {
      // There is no try here: a null spec throws to the caller instead of being returned in
      // result.error.
      OperationResult result;

      // Determine whether this is join or leave.
      if (StringUtils.isNotEmpty(spec.domain)) {
         result = this.joinActiveDirectory(target, spec);
      } else {
         result = this.leaveActiveDirectory(target, spec);
      }

      return result;
   }

   private OperationResult joinActiveDirectory(URI target, ServerActiveDirectorySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = target;

      try {
         // _ssoServiceManager is set only through the setter; if it was never set, the
         // NullPointerException is caught below and returned as a fault.
         SsoAdminService adminService =
            _ssoServiceManager.getAdminService(target, SsoDomainHelper.getLocal());
         SystemManagementService systemMgmt =
            adminService.getSystemManagementService();
         systemMgmt.joinActiveDirectory(spec.username, spec.password, spec.domain, spec.organizationalUnit);
      } catch (Exception e) {
         _logger.error(String.format("Error joining Active Directory for %s", CmReferenceUtil.getServerId(target)), e);
         result.error = getMethodFault(e);
      }

      return result;
   }

   private OperationResult leaveActiveDirectory(URI target, ServerActiveDirectorySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = target;

      try {
         SsoAdminService adminService =
            _ssoServiceManager.getAdminService(target, SsoDomainHelper.getLocal());
         SystemManagementService systemMgmt =
            adminService.getSystemManagementService();
         systemMgmt.leaveActiveDirectory(spec.username, spec.password);
      } catch (Exception e) {
         _logger.error(String.format("Error leaving Active Directory for %s", CmReferenceUtil.getServerId(target)), e);
         result.error = getMethodFault(e);
      }

      return result;
   }

   /**
    * Obtain the power operation config from the operation spec.
    *
    * @param spec
    */
   private static PowerOperationConfig getPowerOpConfig(ServerOperationSpec spec) {
      PowerOperationConfig result = new PowerOperationConfig();

      result.reason = spec.reason;
      // Delay is always -1
      result.delay = -1;

      return result;
   }

   /**
    * Obtains a MethodFault instance for an exception. The exception may be a
    * MethodFault, a vAPI error (com.vmware.vapi.std.errors.Error) or any other
    * exception. For an InvocationTargetException the cause is used instead.
    * @param e
    */
   private static MethodFault getMethodFault(Exception e) {
      // Returns null for null input, so result.error stays unset.
      if (e == null) {
         return null;
      }

      // vSphere exception
      if (e instanceof MethodFault) {
         return (MethodFault) e;
      }

      // vAPI error
      if (e instanceof com.vmware.vapi.std.errors.Error) {
         return CmUtil.transformVapiError((com.vmware.vapi.std.errors.Error) e);
      }

      // The cause of the method invocation exception is the actual error
      if (e instanceof InvocationTargetException) {
         Throwable cause = e.getCause();
         // The cause != e check stops self-recursion. A cause that is not an Exception, such as an
         // Error, is not unwrapped; the InvocationTargetException itself is wrapped below.
         if (cause != e && cause instanceof Exception) {
            return getMethodFault((Exception) cause);
         }
      }

      // Else we don't know much about this exception, just wrap it.
      MethodFault result = new MethodFault(e.getMessage());
      // Keeps the original exception as the cause so its stack trace is not lost.
      result.initCause(e);
      return result;
   }
}
