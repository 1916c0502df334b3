/*
 * Carries out host changes requested by the client and adds hosts to a datacenter, folder or
 * cluster, either at once or as a scheduled task. Maintenance, standby, power, connection and
 * certificate operations are handed to dedicated managers. Swap, lockdown, services, firewall,
 * image acceptance, encryption, IPMI, advanced options and graphics are changed by direct calls on
 * the host's managed objects. Most apply methods build an OperationResult whose entity is the
 * target, run their calls inside a try, and put any exception into the result's error rather than
 * throwing it. Validation methods check connection details before an add, including an EVC check
 * for clusters, and gather per-host data before hosts enter standby. The four injected services
 * are shared by all methods, and none is replaced after construction.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.cluster.ConfigSpec;
import com.vmware.vim.binding.vim.cluster.EVCManager;
import com.vmware.vim.binding.vim.fault.GatewayToHostTrustVerifyFault;
import com.vmware.vim.binding.vim.fault.HostConnectFault;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.SSLVerifyFault;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.ConnectInfo;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.FirewallSystem;
import com.vmware.vim.binding.vim.host.GatewaySpec;
import com.vmware.vim.binding.vim.host.GraphicsConfig;
import com.vmware.vim.binding.vim.host.GraphicsManager;
import com.vmware.vim.binding.vim.host.HostAccessManager;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vim.binding.vim.host.IpmiInfo;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vim.binding.vim.host.SystemResourceInfo;
import com.vmware.vim.binding.vim.host.SystemSwapConfiguration;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.advancedsettings.AdvancedSettingsUtil;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.CommandExecutionEngine;
import com.vmware.vsphere.client.common.compositecommand.CommandFactory;
import com.vmware.vsphere.client.common.util.RpUtil;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.host.HostStandbyInfo;
import com.vmware.vsphere.client.host.HostStandbyValidationResult;
import com.vmware.vsphere.client.host.add.HostAddSpec;
import com.vmware.vsphere.client.host.add.HostConnectionSpec;
import com.vmware.vsphere.client.host.add.HostConnectionValidationResult;
import com.vmware.vsphere.client.host.add.MhmValidationSpec;
import com.vmware.vsphere.client.host.certificates.HostCertificateOpManager;
import com.vmware.vsphere.client.host.certificates.HostCertificateOpSpec;
import com.vmware.vsphere.client.host.compositecommand.factory.HostCommandFactory;
import com.vmware.vsphere.client.host.compositecommand.specs.ReconfigureHostDasCommandSpec;
import com.vmware.vsphere.client.host.compositecommand.specs.SetClusterAdvancedOptionsCommandSpec;
import com.vmware.vsphere.client.host.config.HostAdvancedSettingsSpec;
import com.vmware.vsphere.client.host.config.HostEncryptionModeSpec;
import com.vmware.vsphere.client.host.config.HostLockdownModeUpdateSpec;
import com.vmware.vsphere.client.host.config.HostSwapFileReconfigureSpec;
import com.vmware.vsphere.client.host.config.ImageProfileAcceptanceLevelSpec;
import com.vmware.vsphere.client.host.config.ReconfigureDasSpec;
import com.vmware.vsphere.client.host.config.RefreshServicesSpec;
import com.vmware.vsphere.client.host.config.RulesetEnableSpec;
import com.vmware.vsphere.client.host.config.RulesetSpec;
import com.vmware.vsphere.client.host.config.ServiceActionSpec;
import com.vmware.vsphere.client.host.config.ServicePolicySpec;
import com.vmware.vsphere.client.host.config.SuppressHostNoRedundantManagementNetworkWarningSpec;
import com.vmware.vsphere.client.host.connection.HostConnectionOpManager;
import com.vmware.vsphere.client.host.connection.api.HostConnectionStateSpec;
import com.vmware.vsphere.client.host.maintenance.HostMaintenanceOpManager;
import com.vmware.vsphere.client.host.maintenance.HostMaintenanceSpec;
import com.vmware.vsphere.client.host.powerops.HostPowerOpManager;
import com.vmware.vsphere.client.host.powerops.HostPowerSpec;
import com.vmware.vsphere.client.host.standby.HostStandbyOpManager;
import com.vmware.vsphere.client.host.standby.HostStandbySpec;
import com.vmware.vsphere.client.host.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data Provider for host mutation operations.
 */
public class HostMutationProvider implements MutationProvider {

   /**
    * Property names read through QueryUtil by retrieveRelatedObject: the datacenter of a
    * container, the host folder of a datacenter, and the root resource pool of a cluster.
    */
   private static final String DC_PROPERTY_NAME              = "dc";
   private static final String HOST_FOLDER_PROPERTY_NAME     = "hostFolder";
   private static final String RESOURCE_POOL_PROPERTY_NAME   = "resourcePool";
   /**
    * Property path read in addHostToCluster to decide whether an immediate add must be waited on;
    * the type filter selects the extended cluster configuration, whose DAS flag is read.
    */
   private static final String CLUSTER_HA_ENABLED_PROP_NAME  =
      "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.enabled";
   /**
    * Cluster advanced option set to the string "true" when the no-redundant-management-network
    * warning is suppressed, together with a DAS reconfigure of each host in the cluster.
    */
   private static final String CLUSTER_IGNORE_REDUNDANT_NET_WARNING_OPTION_NAME  =
         "das.ignoreRedundantNetWarning";
   /**
    * Typed zero-length array passed to toArray so the list of standby results comes back as
    * ValidationResult[]; sharing it is harmless because a zero-length array holds nothing.
    */
   private static final ValidationResult[] EMPTY_VALIDATION_RESULTS = new ValidationResult[0];
   /**
    * Version compared in isEsx60OrHigher; a host whose product version is equal to or higher than
    * it yields true.
    */
   private static final String HOST_VERSION_SUPPORTING_VMCA = "6.0"; // 6.0 and higher
   private static final Log _logger = LogFactory.getLog(HostMutationProvider.class);

   /**
    * Collaborators set once by the constructor. The data service also feeds the QueryUtil lookups,
    * the composite command engine, the standby data fetch and scheduled-task creation.
    */
   private final DataService _dataService;
   /**
    * Used to wait until a server task finishes: after an immediate cluster add, for the EVC check,
    * and when removing a resource pool.
    */
   private final TaskMonitor _taskMonitor;
   /**
    * Used only by removeEntity, to delete a resource pool created for an add that failed.
    */
   private final MutationService _mutationService;
   /**
    * Used only to read the host's cluster and that cluster's hosts when the redundant network
    * warning is suppressed.
    */
   private final QueryExecutor _queryExecutor;

   public HostMutationProvider(final DataService dataService,
                               final TaskMonitor taskMonitor,
                               final MutationService mutationService,
                               final QueryExecutor queryExecutor) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _mutationService = mutationService;
      _queryExecutor = queryExecutor;
   }

   /**
    * Maintenance, standby and power operations are passed whole to static managers, and the result
    * they build is returned unchanged.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
                                HostMaintenanceSpec spec) {
      return HostMaintenanceOpManager.applyMaintenanceOp(hostRef, spec);
   }

   public OperationResult apply(ManagedObjectReference hostRef,
                                HostStandbySpec spec) {
      return HostStandbyOpManager.applyStandbyOp(hostRef, spec);
   }

   public OperationResult apply(ManagedObjectReference hostRef,
                                HostPowerSpec spec) {
      return HostPowerOpManager.applyPowerOp(hostRef, spec);
   }

   /**
    * Sets where virtual machine swap files go. For hostLocal, the host's datastore system is first
    * given spec.datastore as its local swap datastore, so that datastore is set before the compute
    * resource switches placement. The compute resource reconfigure runs only when reconfigure is
    * set, and its task goes into the result.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         HostSwapFileReconfigureSpec hspec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         // The compute resource is resolved before either step, so a bad reference fails even when
         // reconfigure is false and no swap change was asked for.
         ComputeResource cr = (ComputeResource)ManagedObjectUtil.getManagedObject(
               hspec.computeResource);
         // equals is called on the spec's type string, so the type must be non-null; a null type
         // throws here and is returned as the result's error.
         if (hspec.swapFileLocationType.equals(
               ConfigInfo.SwapPlacementType.hostLocal.name())) {
            DatastoreSystem ds = Util.getHostDatastoreSystem(hostRef);
            ds.updateLocalSwapDatastore(hspec.datastore);
         }
         if (hspec.reconfigure) {
            // With reconfigure false and a non-local type, nothing is changed on the server and
            // the result carries neither a task nor an error.
            applyComputeResourceReconfigure(hspec.swapFileLocationType, cr, opResult);
         }
      } catch (Exception e) {
         _logger.error("Error when applying swap file spec to host", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Pushes the given system resource settings to the host. The call returns nothing to track, so
    * a delayed effect is put on the result instead of a task, and only after the update returns.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
                                SystemResourceInfo info) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         HostSystem hs = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
         hs.updateSystemResources(info);
         opResult.effect = OperationEffect.newDelayedEffect();
      } catch (Exception e) {
         _logger.error("Error Updating System resource info on host.", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Suppresses the no-redundant-management-network warning for every host in the given host's
    * cluster. It reads the cluster and then its hosts, and runs one composite command that sets
    * the cluster option and reconfigures DAS on each host. The spec's contents are not read.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
                                SuppressHostNoRedundantManagementNetworkWarningSpec spec) {
      ManagedObjectReference clusterRef = null;
      ManagedObjectReference[] hostsRefs = null;

      // retrieve Host's cluster ref
      try {
         // A failure reading either property returns at once with the host as entity, so no
         // command starts on partial data.
         clusterRef = (ManagedObjectReference)_queryExecutor.getProperty(hostRef, "cluster");
      } catch (Exception e) {
         _logger.error("Error fetching host's cluster.", e);
         OperationResult opResult = new OperationResult();
         opResult.entity = hostRef;
         opResult.error = MixedUtil.getMethodFault(e);
         return opResult;
      }
      try {
         // retrieve all hostsRefs from the cluster
         hostsRefs = (ManagedObjectReference[])_queryExecutor.getProperty(clusterRef, "host");
      } catch (Exception e) {
         _logger.error("Error fetching cluster child hosts.", e);
         OperationResult opResult = new OperationResult();
         opResult.entity = hostRef;
         opResult.error = MixedUtil.getMethodFault(e);
         return opResult;
      }
      // execute a reconfigure
      BaseCommandSpec[] hostsCommandsSpecs = new BaseCommandSpec[hostsRefs.length];

      // reconfigure all hosts of this cluster
      for (int i = 0; i < hostsRefs.length; i++) {
         ReconfigureHostDasCommandSpec hostCommandSpec = new ReconfigureHostDasCommandSpec();
         hostCommandSpec.mor = hostsRefs[i];
         hostsCommandsSpecs[i] = hostCommandSpec;
      }

      // set cluster advanced option
      SetClusterAdvancedOptionsCommandSpec clusterCommandSpec = new SetClusterAdvancedOptionsCommandSpec();
      clusterCommandSpec.mor = clusterRef;
      // Attaching the host specs as dependents of the cluster spec lets one engine run cover the
      // cluster option and every host reconfigure.
      clusterCommandSpec.dependentSpecs = hostsCommandsSpecs;
      clusterCommandSpec.options = new HashMap<String, Object>();
      clusterCommandSpec.options.put(
               CLUSTER_IGNORE_REDUNDANT_NET_WARNING_OPTION_NAME,
               Boolean.TRUE.toString());

      // launch composite command
      CommandFactory commandFactory = new HostCommandFactory();
      // The engine gets the root spec, the data service and a host command factory, and its result
      // is returned as is. execute is not wrapped in a try here, so anything it throws reaches the
      // caller.
      CommandExecutionEngine engine = new CommandExecutionEngine(clusterCommandSpec, _dataService, commandFactory);

      engine.execute();
      return engine.getResult();
   }

   /**
    * Starts DAS reconfiguration on the host and returns the task so the caller can follow it.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
                                ReconfigureDasSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         HostSystem hs = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
         opResult.task = hs.reconfigureDAS();
      } catch (Exception e) {
         _logger.error("Error reconfiguring Das on host.", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Updates lockdown mode. A host with no access manager goes to the legacy path on HostSystem,
    * which ignores the exception users. Otherwise the exception users are set first and then the
    * mode is changed, so the exceptions are in place when the new mode takes effect.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
                                HostLockdownModeUpdateSpec hspec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         HostAccessManager hostAccessMgr = Util.getHostAccessManager(hostRef);
         if (hostAccessMgr == null) {
            // The legacy path returns the result with neither task nor error, even when the mode
            // only logged a warning.
            setLegacyHostLockdownMode(hostRef, hspec);
            return opResult;
         }
         hostAccessMgr.updateLockdownExceptions(hspec.exceptionUsers);
         hostAccessMgr.changeLockdownMode(getLockdownModeFor(hspec.lockdownMode));
      } catch(Exception e) {
         _logger.error("Error performing host lock down", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Maps the spec's mode name, ignoring case, to entering or leaving lockdown; lockdownStrict or
    * any other value only logs a warning and changes nothing.
    */
   private void setLegacyHostLockdownMode(ManagedObjectReference hostRef,
         HostLockdownModeUpdateSpec hspec) throws Exception {
      HostSystem hs = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      if (HostAccessManager.LockdownMode.lockdownNormal.name().equalsIgnoreCase(hspec.lockdownMode)) {
         hs.enterLockdownMode();
      } else if (HostAccessManager.LockdownMode.lockdownDisabled.name().equalsIgnoreCase(hspec.lockdownMode)) {
         hs.exitLockdownMode();
      } else {
         _logger.warn("Lockdown mode " + hspec.lockdownMode +
               " is not applicable for host " + hs.getName());
      }
   }

   /**
    * Case-insensitive mapping from the spec string to the enum. For example, "LOCKDOWNSTRICT"
    * gives lockdownStrict, and any value that matches neither normal nor strict, null included,
    * gives lockdownDisabled.
    */
   private HostAccessManager.LockdownMode getLockdownModeFor(String mode) {
      if(HostAccessManager.LockdownMode.lockdownNormal.toString().equalsIgnoreCase(mode)) {
         return HostAccessManager.LockdownMode.lockdownNormal;
      } else if(HostAccessManager.LockdownMode.lockdownStrict.toString().equalsIgnoreCase(mode)) {
         return HostAccessManager.LockdownMode.lockdownStrict;
      } else {
         return HostAccessManager.LockdownMode.lockdownDisabled;
      }
   }

   /**
    * Performs a service action such as Start, Stop or Restart on the specified host.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
                                ServiceActionSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;

      ConfigManager cm = null;
      ServiceSystem ss = null;
      try {
         cm = Util.getHostConfigManager(hostRef);
         // ss stays null only if resolving the config manager or the service system failed, and
         // the running-state read below depends on that.
         ss = (ServiceSystem)ManagedObjectUtil.getManagedObject(cm.serviceSystem);

         if (spec.action.equals(ServiceActionSpec.Action.start)) {
            ss.start(spec.serviceKey);
         } else if (spec.action.equals(ServiceActionSpec.Action.stop)) {
            ss.stop(spec.serviceKey);
         } else if (spec.action.equals(ServiceActionSpec.Action.restart)) {
            ss.restart(spec.serviceKey);
         }
      } catch (Exception e) {
         _logger.error("Error when performing Service action", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      // Set the result to the new running status
      if (ss != null) {
         Service[] services = ss.getServiceInfo().service;
         for (Service service : services) {
            // No early exit, so if several services share the key the last one wins; if none
            // matches, the result stays null.
            if (service.key.equals(spec.serviceKey)) {
               opResult.result = service.running;
            }
         }
      }
      return opResult;
   }

   /**
    * Performs a request to the host to get updated service information from the
    * registry.
    */
   public OperationResult apply(ManagedObjectReference hostRef, RefreshServicesSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         ManagedObjectReference serviceSystemMor = (ManagedObjectReference) QueryUtil.getProperty(
               _dataService, hostRef, "configManager.serviceSystem");
         ServiceSystem serviceSystem = (ServiceSystem) ManagedObjectUtil
               .getManagedObject(serviceSystemMor);
         serviceSystem.refresh();
      } catch (Exception e) {
         _logger.error("Error when performing refresh services action", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Enables or disables a specified ruleset on the given host.
    */
   public OperationResult apply(ManagedObjectReference hostRef, RulesetEnableSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;

      try {
         ConfigManager cm = Util.getHostConfigManager(hostRef);
         FirewallSystem fs = (FirewallSystem)ManagedObjectUtil.getManagedObject(cm.firewallSystem);

         if (spec.enabled) {
            fs.enableRuleset(spec.rulesetKey);
         }
         else {
            fs.disableRuleset(spec.rulesetKey);
         }
      } catch (Exception e) {
         _logger.error("Error when enable ruleset", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Updates a Service's Policy.
    */
   public OperationResult apply(ManagedObjectReference hostRef, ServicePolicySpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;

      try {
         ConfigManager cm = Util.getHostConfigManager(hostRef);
         ServiceSystem ss = (ServiceSystem)ManagedObjectUtil.getManagedObject(cm.serviceSystem);

         ss.updatePolicy(spec.serviceKey, spec.policy.name());
      }
      catch (Exception e) {
         _logger.error("Error when updating service policy", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Update ruleset for a specific firewall ruleset ID on the specific host.
    */
   public OperationResult apply(ManagedObjectReference hostRef, RulesetSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;

      try {
         ConfigManager cm = Util.getHostConfigManager(hostRef);
         FirewallSystem fs = (FirewallSystem)ManagedObjectUtil.getManagedObject(cm.firewallSystem);

         fs.updateRuleset(spec.rulesetKey, spec.rulesetSpec);
      }
      catch (Exception e) {
         _logger.error("Error when updating ruleset spec", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Updates the acceptance level of the host image profile.
    */
   public OperationResult apply(ManagedObjectReference hostRef, ImageProfileAcceptanceLevelSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         HostSystem hs = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
         ManagedObjectReference imgConfigMgrRef = hs.getConfigManager().getImageConfigManager();
         ImageConfigManager imgMgr = (ImageConfigManager)ManagedObjectUtil.getManagedObject(imgConfigMgrRef);
         imgMgr.updateAcceptanceLevel(spec.acceptanceLevel.name());
      } catch (Exception e) {
         _logger.debug("Error when updating Host image profile acceptance level", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Sets the encrytion mode of the host.
    */
    public OperationResult apply(ManagedObjectReference hostRef, HostEncryptionModeSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         // only the safe mode is applied here
         if (HostSystem.CryptoState.safe.name().equals(spec.encryptionMode)) {
            HostSystem hs = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
            hs.configureCryptoKey(null);
         }
      } catch (Exception e) {
         _logger.debug("Error when updating host encryption mode", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Sets the ipmi information on the host system
    */
   public OperationResult apply(ManagedObjectReference hostRef, IpmiInfo ipmiInfo) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
         host.updateIpmi(ipmiInfo);
      } catch (Exception e) {
         _logger.error("Error when updating a host's ipmi info", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Executes a connect/disconnect op on a host
    */
   public OperationResult apply(ManagedObjectReference hostRef, HostConnectionStateSpec spec) {
      return HostConnectionOpManager.applyConnectionOp(hostRef, spec);
   }

   /**
    * Executes reconfigure advanced settings operation on a host.
    */
   public OperationResult apply(ManagedObjectReference hostRef, HostAdvancedSettingsSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      try {
         if (spec == null || spec.hostSettingsChangeset == null) {
            throw new IllegalArgumentException("No advanced settings specified for edit.");
         }
         OptionManager optionManager = Util.getHostOptionManager(hostRef);
         OptionValue[] optionValues = spec.hostSettingsChangeset;
         // The supported definitions are fetched on every edit so the conversion follows the
         // host's own option list.
         OptionDef[] optionDefs = optionManager.getSupportedOption();
         optionValues = AdvancedSettingsUtil.transformAdvancedSettingsValueTypes(optionValues, optionDefs);
         optionManager.updateValues(optionValues);
      } catch (Exception e) {
         _logger.error("Error when editing a host advanced settings", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Unlike the other apply methods, the delayed effect is set before the call, so it stays on the
    * result even when the update fails and an error is set.
    */
   public OperationResult apply(ManagedObjectReference hostRef, SystemSwapConfiguration spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      opResult.effect = OperationEffect.newDelayedEffect();
      try {
         HostSystem hs = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
         hs.updateSystemSwapConfiguration(spec);
      } catch (Exception e) {
         _logger.error("Error updating system swap policy.", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Updates the host graphics config.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         GraphicsConfig spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      ConfigManager cm = null;
      GraphicsManager gm = null;
      try {
         cm = Util.getHostConfigManager(hostRef);
         gm = (GraphicsManager) ManagedObjectUtil.getManagedObject(cm.graphicsManager);
         gm.updateGraphicsConfig(spec);
         opResult.effect = OperationEffect.newDelayedEffect();
      } catch(Exception e) {
         _logger.error("Error invoking GraphicsManager.updateGraphicsConfig(...)", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Immediate add: with no schedule, processAdd returns the running add task in result.task.
    */
   public OperationResult add(HostAddSpec spec) {
      return processAdd(spec, null);
   }

   /**
    * Checks the spec, sends the add to the datacenter, folder or cluster path according to the
    * container's type name, and places the returned reference by mode. A missing container or any
    * other type becomes the result's error.
    */
   private OperationResult processAdd(HostAddSpec spec, ScheduledTaskSpec scheduleSpec) {
      OperationResult opResult = new OperationResult();
      try {
         if (spec == null || spec.container == null) {
            throw new IllegalArgumentException("No target container hostAddSpecified for the host to add.");
         }

         // The container is the entity unless a schedule is given; in that case the branch below
         // replaces it with the scheduled task.
         opResult.entity = spec.container;
         ManagedObjectReference task = null;

         if (spec.container.getType().equals(Datacenter.class.getSimpleName())) {
            task = addHostToDatacenter(spec, scheduleSpec);
         } else if (spec.container.getType().equals(Folder.class.getSimpleName())) {
            task = addHostToFolder(spec, scheduleSpec);
         } else if (spec.container.getType().equals(ClusterComputeResource.class.getSimpleName())) {
            task = addHostToCluster(spec, scheduleSpec);
         } else {
            throw new IllegalArgumentException("Unexpected container type provided.");
         }
         // With no schedule the reference is the running add task; with a schedule it is the
         // scheduled task object, which becomes the entity.
         if (scheduleSpec == null) {
            opResult.task = task;
         } else {
            opResult.entity = task;
         }
      } catch (Exception e) {
         _logger.error("Error when adding a host", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Reads the session value under the given key and compares it with Boolean.TRUE by identity, so
    * any other value, null included, gives false. The spec is not read.
    */
   public ValidationResult validate(final MhmValidationSpec spec) {

      final ValidationResult validationResult = new ValidationResult();
      validationResult.result = (SessionUtil.getData("com.vmware.mhm") == Boolean.TRUE);
      return validationResult;
   }

   /**
    * Checks that the host can be reached with the given details before it is added. The datacenter
    * is resolved first, then connection info is queried and stored in the result; for a cluster
    * target an EVC check may then set the error.
    */
   public ValidationResult validate(final ManagedObjectReference container,
                                    final HostConnectionSpec spec) {
      final ValidationResult validationResult = new ValidationResult();
      validationResult.entity = container;
      HostConnectionValidationResult hostConnectionValidationResult = new HostConnectionValidationResult();
      validationResult.result = hostConnectionValidationResult;
      Datacenter dc = null;
      try {
         // retrieveDc runs before the null checks below, so a null container already fails here
         // and is reported through this branch with no entity check.
         dc = retrieveDc(container);
      } catch (Exception e) {
         _logger.error("Error retrieving DC while validating host connection", e);
         validationResult.error = MixedUtil.getMethodFault(e);
         return validationResult;
      }
      try {
         if (container == null) {
            throw new IllegalArgumentException("No target container specified for the host to validate.");
         }

         if (spec == null) {
            throw new IllegalArgumentException("No host connection details specified.");
         }
         // A hypervisor type switches to the full-spec query so a gateway spec can be carried;
         // otherwise the plain query is used with an empty password in place of null or empty.
         if(!StringUtil.isNullOrEmpty(spec.hypervisorType)) {
            hostConnectionValidationResult.connectInfo =
                  queryConnectionInfoViaSpec(dc, spec.hostName,
                                             spec.hostPort,
                                             spec.userName,
                                             spec.password,
                                             spec.sslThumbprint,
                                             spec.hypervisorType,
                                             spec.trustVerificationToken);
         } else {
            hostConnectionValidationResult.connectInfo = dc.queryConnectionInfo(spec.hostName,
                spec.hostPort, spec.userName,
                StringUtil.isNullOrEmpty(spec.password) ? "" : spec.password,
                spec.sslThumbprint);
         }
         // Reached only when the connection query succeeded, so an EVC message is the only error
         // this path can set.
         String evcValidationError = checkAddHostToCluster(container, spec);
         if (!StringUtil.isNullOrEmpty(evcValidationError)) {
            validationResult.error = MixedUtil.getRuntimeFault(evcValidationError);
         }
      } catch (SSLVerifyFault e) {
         logConnectionFault(spec, e);
         hostConnectionValidationResult.isEsx60OrHigher = isEsx60OrHigher(spec, dc, e.getThumbprint());
         validationResult.error = MixedUtil.getMethodFault(e);
      } catch (GatewayToHostTrustVerifyFault e) {
         logConnectionFault(spec, e);
         validationResult.error = MixedUtil.getMethodFault(e);
      } catch (Exception e) {
         _logger.error("Error when validating host connection", e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }
      return validationResult;
   }

   public ValidationResult[] validateOnMultiEntity(
            ManagedObjectReference[] hostRefs,
            HostConnectionStateSpec spec) {
      // Connection-state validation for several hosts is handed whole to the connection manager.
      return HostConnectionOpManager.validateOnMultiEntity(_dataService, hostRefs, spec);
   }

   /**
    * For each host entity in queryResults updates the number of hosts
    * for which a standby will be issued in the host's parent cluster.
    */
   private static void countHostsByCluster(
         final Collection<EnterStandbyQueryObject> dataQueryResults) {
      assert (dataQueryResults != null);
      // map of cluster id to number of hosts which will enter standby
      Map<String, Integer> hostCountByClusterId = new HashMap<String, Integer>(dataQueryResults.size());
      // First pass: counts hosts per cluster uid and skips hosts with no cluster entity.
      for (EnterStandbyQueryObject queryResult : dataQueryResults) {
         Object clusterRef = queryResult.clusterEntity;
         if (clusterRef == null) {
            continue;
         }

         String objUid = QueryUtil.getReferenceUid(clusterRef);
         if (hostCountByClusterId.containsKey(objUid)) {
            int hostCount = hostCountByClusterId.get(objUid);
            hostCountByClusterId.put(objUid, hostCount + 1);
         } else {
            hostCountByClusterId.put(objUid, 1);
         }
      }

      // Second pass: each host in a cluster gets that cluster's total. For example, hosts A and B
      // in C1 and host D in C2 receive 2, 2 and 1; hosts without a cluster keep a null count.
      for (EnterStandbyQueryObject queryResult : dataQueryResults) {
         Object clusterRef = queryResult.clusterEntity;
         if (clusterRef == null) {
            continue;
         }

         String objUid = QueryUtil.getReferenceUid(clusterRef);
         queryResult.clusterHostsEnteringStandby = hostCountByClusterId.get(objUid);
      }
   }

   /**
    * Checks if the provided cluster is compromised.
    * Look at the data model to see if the HA properties are set and if they are then
    * do the following:
    * Failover tolerance = cluster controller configuredFailoverLevel - currentFailoverLevel
    * Cluster HA compromised = if failover tolerance < number of hosts entering standby.
    */
   private static boolean isHighAvailabilityCompromise(final EnterStandbyQueryObject queryResult) {
      // HA off or unknown means not compromised, but once HA is on, any missing failover level or
      // standby count counts as compromised.
      assert(queryResult != null);
      Boolean clusterHaEnabled  = queryResult.clusterHaEnabled;
      if (clusterHaEnabled == null || !clusterHaEnabled) {
         return false;
      }

      Integer configuredFailoverLevel = queryResult.clusterConfiguredFailoverLevel;
      if (configuredFailoverLevel == null) {
         return true;
      }

      Integer currentFailoverLevel = queryResult.clusterCurrentFailoverLevel;
      if (currentFailoverLevel == null) {
         return true;
      }

      Integer hostStandbyCount = queryResult.clusterHostsEnteringStandby;
      if (hostStandbyCount == null) {
         return true;
      }

      // Example: configured level 3 and current level 1 give a tolerance of 2, so 3 hosts entering
      // standby returns true and 2 returns false.
      int failoverTolerance = (configuredFailoverLevel) - (currentFailoverLevel);
      return  hostStandbyCount > failoverTolerance;
   }

   /**
    * Calculates if DRS is enabled and the cluster has more effective hosts than
    * hosts entering standby.
    */
   private static boolean isDrsEnabled(final EnterStandbyQueryObject queryResult) {
      // Missing data gives false here, the opposite of the HA check.
      assert(queryResult != null);
      // Is DRS enabled on the cluster
      Boolean clusterDrsEnabled = queryResult.clusterDrsEnabled;
      if (clusterDrsEnabled == null || !clusterDrsEnabled) {
         return false;
      }

      Integer numEffectiveHosts = queryResult.clusterNumberOfEffectiveHosts;
      if (numEffectiveHosts == null) {
         return false;
      }
      Integer hostStandbyCount = queryResult.clusterHostsEnteringStandby;
      if (hostStandbyCount == null) {
         return false;
      }

      // Example: 4 effective hosts with 3 entering standby gives true; 3 with 3 gives false.
      return numEffectiveHosts > hostStandbyCount;
   }

   /**
    * Copies names and VM data from the query object, and leaves the HA and DRS flags false for a
    * host that is not in a cluster. The last standby exit is marked uncertain when no standby info
    * exists or the last exit did not succeed.
    */
   private static HostStandbyValidationResult generateHostStandbyResponseData(
         final EnterStandbyQueryObject queryResult, HostStandbyInfo hostStandbyInfo) {
      assert(queryResult != null);

      HostStandbyValidationResult validationResultData = new HostStandbyValidationResult();
      validationResultData.parentClusterName = queryResult.clusterName;
      validationResultData.hostName = queryResult.hostName;
      if(queryResult.hostVmsPoweredOn != null) {
         validationResultData.vmsPoweredOn = queryResult.hostVmsPoweredOn;
      }
      // vmsCount stays at its default when the host has no VM list.
      if (queryResult.vms != null) {
         validationResultData.vmsCount = queryResult.vms.length;
      }
      // by default
      validationResultData.drsEnabled = false;
      validationResultData.highAvailabilityCompromise = false;

      Object clusterRef = queryResult.clusterEntity;
      if (clusterRef != null) {
         validationResultData.highAvailabilityCompromise = isHighAvailabilityCompromise(queryResult);
         validationResultData.drsEnabled = isDrsEnabled(queryResult);
      }
      if (hostStandbyInfo == null) {
         validationResultData.lastStandbyExitUncertain = true;
      } else {
         validationResultData.lastStandbyExitUncertain = !hostStandbyInfo.lastExitSucceeded;
      }
      return validationResultData;
   }

   /**
    * Fetches the standby query data for all hosts in one command and builds one result per fetched
    * row. A uid-to-reference map matches each row, identified by its provider, back to the
    * caller's reference so standby info can be looked up.
    */
   private static ValidationResult[] processValidateHostEnterStandby(
         ManagedObjectReference[] hostRefs,
         DataService dataService) throws Exception {
      assert(hostRefs != null);
      for (ManagedObjectReference hostRef : hostRefs) {
         assert(hostRef != null);
         assert(ManagedObjectUtil.isOfType(hostRef, HostSystem.class));
      }

      assert(dataService != null);
      // assemble map for reference of host id (string) to hostRef
      Map<String, ManagedObjectReference> hostRefsByUid = new HashMap<String, ManagedObjectReference>(hostRefs.length);
      for (ManagedObjectReference hostRef : hostRefs) {
         String hostRefUid = QueryUtil.getReferenceUid(hostRef);
         hostRefsByUid.put(hostRefUid, hostRef);
      }

      // for each host fetch data
      Class<EnterStandbyQueryObject> queryDataModel = EnterStandbyQueryObject.class;
      DataFetchCommand fetchService = DataFetchCommandFactory.getDataFetchCommand(dataService);
      Collection<EnterStandbyQueryObject> dataQueryResults = fetchService.execute(queryDataModel, hostRefs);
      List<ValidationResult> validationResults = new ArrayList<ValidationResult>(hostRefs.length);
      //update data with count of of host enter standby per cluster
      countHostsByCluster(dataQueryResults);
      // Results follow the order of the fetched collection, not of hostRefs, and a host that the
      // fetch did not return gets no result.
      for (EnterStandbyQueryObject queryResult : dataQueryResults) {
         String hostRefUid = QueryUtil.getReferenceUid(queryResult.provider);
         ManagedObjectReference morHostRef = hostRefsByUid.get(hostRefUid);
         HostStandbyInfo hostStandbyInfo = Util.getHostStandbyInfo(morHostRef);
         HostStandbyValidationResult validationResultData = generateHostStandbyResponseData(queryResult, hostStandbyInfo);
         // data for each host is stored as the result of its ValidationResult
         ValidationResult validationResult = new ValidationResult();
         // The provider of the row, not the caller's reference, is the entity of each result.
         validationResult.entity = queryResult.provider;
         validationResult.result = validationResultData;
         validationResults.add(validationResult);
      }

      ValidationResult[] resultDataContainer = validationResults.toArray(EMPTY_VALIDATION_RESULTS);
      return resultDataContainer;
   }

   /**
    * Null or empty input returns an empty array with a warning. Otherwise every entity must be a
    * non-null HostSystem and the operation must be enter.
    */
   public ValidationResult[] validateOnMultiEntity(ManagedObjectReference[] entities, HostStandbySpec spec) {

      if (entities == null) {
         _logger.warn("Null entities passed to validateOnMultiEntity");
         return new ValidationResult[0];
      }

      if (entities.length == 0) {
         _logger.warn("Empty entities passed to validateOnMultiEntity");
         return new ValidationResult[0];
      }
      try {
         // validate params
         for (ManagedObjectReference hostRef : entities) {
            // Any failure in the checks or the fetch is reported as a one-element array whose
            // entry holds the error and no entity, rather than one result per host.
            if (hostRef == null) {
               throw new IllegalArgumentException("Null host ref.");
            }
            if (!HostSystem.class.getSimpleName().equals(hostRef.getType())) {
               throw new IllegalArgumentException("Expecting entity of type host system.");
            }
         }

         if (spec == null) {
            throw new IllegalArgumentException("No host connection details specified.");
         }

         // extract and assemble other data
         if (!spec.standbyOpType.equals(HostStandbySpec.StandbyOpType.enter)) {
		     throw new UnsupportedOperationException("not supported for op type" + spec.standbyOpType);
         }

         ValidationResult[] validationResults = processValidateHostEnterStandby(entities, _dataService);
         return validationResults;
      }
      catch (Exception e) {
         _logger.error("Error when host enter standby", e);
         // a single error result is returned for all hosts

         ValidationResult[] errorResult = new ValidationResult[] {
                  new ValidationResult()
         };
         errorResult[0].error = MixedUtil.getMethodFault(e);
         return errorResult;
      }
   }

   /**
    * Certificate operations on several hosts are handed whole to the certificate manager.
    */
   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] entities,
         HostCertificateOpSpec spec) {
      OperationResult[] result = HostCertificateOpManager.applyCertificateOp(entities, spec);
      return result;
   }

   /**
    * A datacenter's hosts go into its host folder, read as a property, so the datacenter path
    * reuses the folder path with that folder.
    */
   private ManagedObjectReference addHostToDatacenter(HostAddSpec spec, ScheduledTaskSpec scheduleSpec) throws Exception {
      ManagedObjectReference hostFolderMoref = retrieveRelatedObject(spec.container, HOST_FOLDER_PROPERTY_NAME);
      return addHostToFolder(spec, hostFolderMoref, scheduleSpec);
   }

   private ManagedObjectReference addHostToFolder(HostAddSpec spec, ScheduledTaskSpec scheduleSpec) throws Exception {
      return addHostToFolder(spec, spec.container, scheduleSpec);
   }

   /**
    * Builds the connect spec, then picks one of four calls from lockdown and schedule. Immediate
    * adds call the folder and return its task; scheduled adds create a scheduled task on the
    * folder with the same arguments. All four pass a null compute resource config and true for
    * adding the host connected.
    */
   private ManagedObjectReference addHostToFolder(HostAddSpec spec, ManagedObjectReference hostFolderRef,
         ScheduledTaskSpec scheduleSpec) throws Exception {
      Folder hostFolder = (Folder)ManagedObjectUtil.getManagedObject(hostFolderRef);
      ConnectSpec connectSpec = createConnectSpec(spec);
      ManagedObjectReference addHostTask = null;
      if (spec.enableLockDownMode) {
         if (scheduleSpec == null) {
            addHostTask = hostFolder.addStandaloneHostWithAdminDisabled(connectSpec, null, true, spec.licenseKey);
         } else {
            addHostTask = addStandaloneHostWithAdminDisabledScheduled(
                  connectSpec, null, true, spec.licenseKey, scheduleSpec, hostFolderRef);
         }
      } else {
         if (scheduleSpec == null) {
            addHostTask = hostFolder.addStandaloneHost(connectSpec, null, true, spec.licenseKey);
         } else {
            addHostTask = addStandaloneHostScheduled(connectSpec, null, true, spec.licenseKey, scheduleSpec, hostFolderRef);
         }
      }
      return addHostTask;
   }

   /**
    * Reads whether HA is on, creates the named child resource pool first when one is requested,
    * and adds the host into that pool. Scheduled adds return at once; a pool created beforehand
    * stays whatever the later task does.
    */
   private ManagedObjectReference addHostToCluster(HostAddSpec spec, ScheduledTaskSpec scheduleSpec) throws Exception {
      ManagedObjectReference clusterRef = spec.container;
      ClusterComputeResource cluster = (ClusterComputeResource)ManagedObjectUtil.getManagedObject(clusterRef);
      Boolean clusterHaEnabled = (Boolean)QueryUtil.getProperty(_dataService, clusterRef,
            CLUSTER_HA_ENABLED_PROP_NAME);
      ConnectSpec connectSpec = createConnectSpec(spec);
      ManagedObjectReference rp = null;
      if (!StringUtil.isNullOrEmpty(spec.newRpName)) {
         rp = createChildResourcePool(cluster, spec.newRpName);
      }
      ManagedObjectReference addHostTask = null;
      if (spec.enableLockDownMode) {
         if (scheduleSpec == null) {
            addHostTask = cluster.addHostWithAdminDisabled(connectSpec, true, rp, spec.licenseKey);
            // An immediate add is waited on only when HA is on or a pool was created; if the
            // finished task has an error, the new pool is removed so no empty pool is left behind.
            if (clusterHaEnabled || rp != null) {
               TaskInfo taskInfo = null;
               try {
                  taskInfo = _taskMonitor.monitorTask(addHostTask);
               } catch (Exception e) {
                  _logger.error("Error monitoring cluster.addHostWithAdminDisabledtask", e);
               }
               // remove the newly created resource pool if adding the host failed
               if (rp != null && taskInfo != null && taskInfo.error != null) {
                  removeEntity(rp);
               }
            }
         } else {
            addHostTask = addHostWithAdminDisabledScheduled(connectSpec, true, rp, spec.licenseKey, scheduleSpec, spec.container);
         }
      } else {
         if (scheduleSpec == null) {
            addHostTask = cluster.addHost(connectSpec, true, rp, spec.licenseKey);
            if (clusterHaEnabled || rp != null) {
               TaskInfo taskInfo = null;
               try {
                  taskInfo = _taskMonitor.monitorTask(addHostTask);
               } catch (Exception e) {
                  _logger.error("Error monitoring cluster.addHost task", e);
               }
               // remove the newly created resource pool if adding the host failed
               if (rp != null && taskInfo != null && taskInfo.error != null) {
                  removeEntity(rp);
               }
            }
         } else {
            addHostTask = addHostScheduled(connectSpec, true, rp, spec.licenseKey, scheduleSpec, spec.container);
         }
      }
      return addHostTask;
   }

   /**
    * Tests whether the host will be added with in the target cluster if the supplied connection details
    * are used. The validation is performed via VC EVCManager.
    */
   private String checkAddHostToCluster(ManagedObjectReference container, HostConnectionSpec spec) throws Exception {
      // perform add host check only when target for add is a cluster
      if (!container.getType().equals(ClusterComputeResource.class.getSimpleName())) {
         return null;
      }

      ClusterComputeResource cluster = (ClusterComputeResource)ManagedObjectUtil.getManagedObject(container);
      ClusterComputeResource.Summary clusterSummary = (ClusterComputeResource.Summary) cluster.getSummary();
      if (clusterSummary.currentEVCModeKey == null) {
         return null;
      }

      ConnectSpec connectSpec = createConnectSpec(spec);
      return checkAddHostViaEvcManager(cluster, connectSpec);
   }

   /**
    * Runs the EVC add-host check as a task and waits for it. A task error returns its message;
    * otherwise each check result's error message is joined with newlines, so two failures give
    * "msgA\nmsgB". A null or empty result array returns null.
    */
   private String checkAddHostViaEvcManager(ClusterComputeResource cluster,
                                            ConnectSpec connectSpec) throws Exception
   {
      EVCManager evcManager = (EVCManager)ManagedObjectUtil.getManagedObject(cluster.evcManager());
      ManagedObjectReference checkAddHostTask = evcManager.checkAddHostEvc(connectSpec);
      TaskInfo checkAddHostTaskInfo = _taskMonitor.monitorTask(checkAddHostTask);
      if (checkAddHostTaskInfo.error != null) {
         return checkAddHostTaskInfo.error.getMessage();
      }
      EVCManager.CheckResult[] result = (EVCManager.CheckResult[])checkAddHostTaskInfo.result;
      if (!ArrayUtil.isNullOrEmpty(result)) {
         StringBuffer errors = new StringBuffer();
         for (EVCManager.CheckResult checkResult : result) {
            // The separator goes before every message except the first.
            if (!StringUtil.isNullOrEmpty(errors.toString())) {
               errors.append("\n");
            }
            errors.append(checkResult.error.getMessage());
         }
         return errors.toString();
      }
      return null;
   }

   /**
    * Creates the pool under the cluster's root resource pool with the spec from RpUtil; the
    * reference returned is what the cluster add receives and what removeEntity deletes after a
    * failure.
    */
   private ManagedObjectReference createChildResourcePool(
                                    ClusterComputeResource cluster,
                                    String rpName) throws Exception
   {
      ManagedObjectReference rpMoref = retrieveRelatedObject(cluster._getRef(), RESOURCE_POOL_PROPERTY_NAME);
      ResourcePool rootRp = (ResourcePool)ManagedObjectUtil.getManagedObject(rpMoref);
      ResourceConfigSpec rpSpec = RpUtil.createChildResourcePoolSpec();
      ManagedObjectReference childRpMoref = rootRp.createResourcePool(rpName, rpSpec);
      return childRpMoref;
   }
   /**
    * Retrieves the DC to perform operations on
    */
   private Datacenter retrieveDc(ManagedObjectReference container) throws Exception {
      ManagedObjectReference dcMoref = null;
      if (container.getType().equals(Datacenter.class.getSimpleName())) {
         dcMoref = container;
      } else {
         dcMoref = retrieveRelatedObject(container, DC_PROPERTY_NAME);
      }
      Datacenter dc = (Datacenter)ManagedObjectUtil.getManagedObject(dcMoref);
      return dc;
   }

   /**
    * Turns a missing property into an exception naming the property and the object, so callers
    * never receive null.
    */
   private ManagedObjectReference retrieveRelatedObject(ManagedObjectReference serverObject, String property) throws Exception {
      ManagedObjectReference relatedObject = (ManagedObjectReference)QueryUtil.getProperty(
                                                _dataService,
                                                serverObject,
                                                property);
      if (relatedObject == null) {
         throw new Exception(String.format("Failed to retrieve %1s for %2s",
                  property,
                  serverObject.toString()));
      }
      return relatedObject;
   }

   /**
    * A port of -1 means unset and leaves the spec's default. An empty password becomes "", and
    * force is always true. A hypervisor type adds a gateway spec with its trust token.
    */
   private ConnectSpec createConnectSpec(HostAddSpec hostAddSpec) throws Exception {
      ConnectSpec connectSpec = new ConnectSpec();
      connectSpec.hostName = hostAddSpec.hostName;
      if (hostAddSpec.hostPort != -1) {
         connectSpec.port = hostAddSpec.hostPort;
      }
      connectSpec.userName = hostAddSpec.userName;
      connectSpec.password = StringUtil.isNullOrEmpty(hostAddSpec.password) ? "" : hostAddSpec.password;
      connectSpec.sslThumbprint = hostAddSpec.sslThumbprint;
      connectSpec.vmFolder = hostAddSpec.vmFolder;
      connectSpec.force = true;
      // Lockdown mode is copied only when the host reports host access manager support, which
      // needs an extra connection query to the host while the spec is built.
      if (isHostAccessManagerSupported(hostAddSpec)) {
         connectSpec.lockdownMode = hostAddSpec.lockdownMode;
      }
      if (!StringUtil.isNullOrEmpty(hostAddSpec.hypervisorType)) {
         connectSpec.setHostGateway(createGatewaySpec(hostAddSpec.hypervisorType, hostAddSpec.trustVerificationToken));
      }
      return connectSpec;
   }

   /**
    * Same mapping as the add variant but without the VM folder or lockdown mode, and it queries no
    * server.
    */
   private static ConnectSpec createConnectSpec(HostConnectionSpec hostConnectionSpec) {
      ConnectSpec connectSpec = new ConnectSpec();
      connectSpec.hostName = hostConnectionSpec.hostName;
      if (hostConnectionSpec.hostPort != -1) {
         connectSpec.port = hostConnectionSpec.hostPort;
      }
      connectSpec.userName = hostConnectionSpec.userName;
      connectSpec.password = StringUtil.isNullOrEmpty(hostConnectionSpec.password) ? "" : hostConnectionSpec.password;
      connectSpec.sslThumbprint = hostConnectionSpec.sslThumbprint;
      connectSpec.force = true;
      if (!StringUtil.isNullOrEmpty(hostConnectionSpec.hypervisorType)) {
         connectSpec.setHostGateway(
               createGatewaySpec(hostConnectionSpec.hypervisorType,
               hostConnectionSpec.trustVerificationToken));
      }
      return connectSpec;
   }

   /**
    * Pairs the hypervisor type with its trust token; every path that reaches a host through a
    * gateway builds its gateway spec here.
    */
   private static GatewaySpec createGatewaySpec(String hypervisorType, String trustVerificationToken) {
      GatewaySpec gatewaySpec = new GatewaySpec();
      gatewaySpec.setGatewayType(hypervisorType);
      gatewaySpec.setTrustVerificationToken(trustVerificationToken);
      return gatewaySpec;
   }

   /**
    * Sets only the swap placement and passes true for modify, which in the vim API applies the
    * spec as an incremental change, so other compute resource settings stay as they are. The task
    * goes into the caller's result.
    */
   private void applyComputeResourceReconfigure(String type,
                                                ComputeResource cr,
                                                OperationResult opResult) throws Exception {
      ComputeResource.ConfigSpec spec = new ComputeResource.ConfigSpec();
      spec.vmSwapPlacement = type;
      opResult.task = cr.reconfigureEx(spec, true);
   }

   /**
    * Scheduled add; processAdd already turns its exceptions into the result's error, so this catch
    * only covers what escapes it.
    */
   public OperationResult addDeferred(HostAddSpec hostAddSpec, ScheduledTaskSpec scheduleSpec) {
      OperationResult result = new OperationResult();
      try {
         result = processAdd(hostAddSpec, scheduleSpec);
      } catch (Exception ex) {
         _logger.error("Exception in addDeferred:" + ex.getMessage());
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Wraps the named server method and its arguments in a method action on a new scheduled task
    * spec. If the client spec already refers to a scheduled task, that task is updated; otherwise
    * a new one is created on the given container. Either way its reference is returned.
    */
   private ManagedObjectReference createAddHostScheduledTask(
         String methodName,
         Object[] vcMethodArgs,
         ScheduledTaskSpec scheduleSpec,
         ManagedObjectReference hostMoref) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

      MethodAction action = SchedulingUtil.newMethodAction(
            methodName, vcMethodArgs);

      vcTaskSpec.action = action;
      ManagedObjectReference taskRef = null;

      if (scheduleSpec.scheduledTask != null) {
         taskRef = SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
      } else {
         taskRef = SchedulingUtil.createVcScheduledTask(_dataService, hostMoref, vcTaskSpec);
      }

      return taskRef;
   }

   private ManagedObjectReference addHostScheduled(
                                    ConnectSpec spec,
                                    boolean asConnected,
                                    ManagedObjectReference rp,
                                    String licenseKey,
                                    ScheduledTaskSpec scheduleSpec,
                                    ManagedObjectReference hostContainer) throws Exception {
      // Argument order must match AddHost_Task: connect spec, asConnected, resource pool, license
      // key.
      Object[] vcMethodArgs = {
            spec,
            asConnected,
            rp,
            licenseKey
      };
      return createAddHostScheduledTask("AddHost_Task",
            vcMethodArgs, scheduleSpec, hostContainer);
   }

   private ManagedObjectReference addHostWithAdminDisabledScheduled(
         ConnectSpec spec,
         boolean asConnected,
         ManagedObjectReference rp,
         String licenseKey,
         ScheduledTaskSpec scheduleSpec,
         ManagedObjectReference hostContainer) throws Exception {
      // Same argument order as AddHost_Task, sent to the admin-disabled variant used when lockdown
      // is requested.
      Object[] vcMethodArgs = {
            spec,
            asConnected,
            rp,
            licenseKey
      };
      return createAddHostScheduledTask("AddHostWithAdminDisabled_Task",
            vcMethodArgs, scheduleSpec, hostContainer);
   }

   /**
    *
    * @param moRef
    *            entity to remove
    */
   private void removeEntity(ManagedObjectReference moRef) {

      OperationResult result = _mutationService.remove(moRef, null);
      if (result.error != null) {
         _logger.error("Error when removing entity, no task started.");
         return;
      }
      // The task is read only when the remove call reported no error.
      ManagedObjectReference removeEntityTaskRef = (ManagedObjectReference)result.task;

      try {
         TaskInfo removeEntityTaskInfo =  _taskMonitor.monitorTask(removeEntityTaskRef);
         if (removeEntityTaskInfo.error != null) {
            _logger.error("Error when removing entity", removeEntityTaskInfo.error);
         }
      } catch (Exception ex) {
         _logger.error("Error when removing entity", ex);
      }

   }

   private ManagedObjectReference addStandaloneHostScheduled(
                                    ConnectSpec spec,
                                    ConfigSpec compResSpec,
                                    boolean addConnected,
                                    String licenseKey,
                                    ScheduledTaskSpec scheduleSpec,
                                    ManagedObjectReference hostContainer) throws Exception {
      // Argument order follows AddStandaloneHost_Task: connect spec, compute resource config,
      // addConnected, license key; every caller here passes a null config.
      Object[] vcMethodArgs = {
            spec,
            compResSpec,
            addConnected,
            licenseKey
      };
      return createAddHostScheduledTask("AddStandaloneHost_Task",
            vcMethodArgs, scheduleSpec, hostContainer);
   }

   private ManagedObjectReference addStandaloneHostWithAdminDisabledScheduled(
         ConnectSpec spec,
         ConfigSpec compResSpec,
         boolean addConnected,
         String licenseKey,
         ScheduledTaskSpec scheduleSpec,
         ManagedObjectReference hostContainer) throws Exception {
      // Same argument order as the standalone add, sent to the admin-disabled variant used when
      // lockdown is requested.
      Object[] vcMethodArgs = {
            spec,
            compResSpec,
            addConnected,
            licenseKey
      };
      return createAddHostScheduledTask("AddStandaloneHostWithAdminDisabled_Task",
            vcMethodArgs, scheduleSpec, hostContainer);
   }

   /**
    * Repeats the connection query with the thumbprint taken from the SSL fault and compares the
    * product version with HOST_VERSION_SUPPORTING_VMCA; any failure on the way gives false.
    */
   private boolean isEsx60OrHigher(final HostConnectionSpec spec,
                          final Datacenter dc,
                          String thumbprint) {
      boolean result = false;
      try {
         ConnectInfo connectInfo = dc.queryConnectionInfo(spec.hostName,
                                                          spec.hostPort, spec.userName,
                                                                         StringUtil.isNullOrEmpty(spec.password) ? "" : spec.password,
                                                                         thumbprint);
         result = Util.isEsxVersionEqualOrHigher(connectInfo.host.config.product.version, HOST_VERSION_SUPPORTING_VMCA);
      } catch (Exception e) {
         _logger.error("Error when getting host connection information", e);
      }
      return result;
   }

   /**
    * Queries the host through the container's datacenter with the same gateway rule as validation;
    * returns true only when the connect info has a capability with hostAccessManagerSupported set.
    * Query failures propagate and end the add.
    */
   private boolean isHostAccessManagerSupported(HostAddSpec spec) throws Exception {
      Datacenter dc = retrieveDc(spec.container);
      ConnectInfo connectInfo;
      if (!StringUtil.isNullOrEmpty(spec.hypervisorType)) {
         connectInfo = queryConnectionInfoViaSpec(dc,
               spec.hostName, spec.hostPort, spec.userName,
               spec.password, spec.sslThumbprint,
               spec.hypervisorType, spec.trustVerificationToken);
      } else {
         connectInfo = dc.queryConnectionInfo(spec.hostName,
               spec.hostPort, spec.userName,
               StringUtil.isNullOrEmpty(spec.password) ? "" : spec.password,
               spec.sslThumbprint);
      }
      return connectInfo != null
            && connectInfo.capability != null
            && connectInfo.capability.hostAccessManagerSupported;
   }

   /**
    * Queries the connection info through a full ConnectSpec, which can carry
    * a gateway spec for the given hypervisor type.
    */
   private ConnectInfo queryConnectionInfoViaSpec(
         Datacenter dc,
         String hostName,
         Integer port,
         String userName,
         String password,
         String sslThumbprint,
         String hypervisorType,
         String trustVerificationToken)
         throws InvalidLogin, HostConnectFault {
      ConnectSpec connectSpec = new ConnectSpec();
      connectSpec.hostName = hostName;
      // The port is copied as given; there is no -1 check here, unlike in createConnectSpec.
      connectSpec.port = port;
      connectSpec.userName = userName;
      connectSpec.password = StringUtil.isNullOrEmpty(password) ? "" : password;
      connectSpec.sslThumbprint = sslThumbprint;
      if(!StringUtil.isNullOrEmpty(hypervisorType)) {
         connectSpec.setHostGateway(createGatewaySpec(hypervisorType, trustVerificationToken));
      }

      return dc.queryConnectionInfoViaSpec(connectSpec);
   }

   /**
    * Logs host, port, thumbprint and user name at info level together with the fault, since a
    * fault on the first connection attempt is routine.
    */
   private void logConnectionFault(HostConnectionSpec spec, MethodFault fault) {
      String hostInfo = spec.hostName
            + ":"
            + spec.hostPort
            + ", thumbprint: "
            + spec.sslThumbprint
            + ", username: "
            + spec.userName;
      _logger.info("Host connection fault thrown for: "
            + hostInfo
            + "\n"
            + "This is OK on the first connection attempt."
            + "\n", fault);
   }
}
