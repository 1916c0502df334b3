/*
 * Applies create and edit requests for a distributed virtual switch (DVS), its ports, hosts,
 * resource pools and port groups, with one overload per request spec type. Simple requests fetch
 * the managed object through ManagedObjectUtil, make one vSphere API call and return an
 * OperationResult whose task holds the returned task reference and whose error holds the fault.
 * Composite requests go to a CommandExecutionEngine built with a NetworkCommandFactory, which runs
 * a tree of command specs linked through dependentSpecs. For the LACP upgrade, this class builds
 * that tree itself from data-service queries. The data service serves both property reads and
 * every engine, while the task monitor is used only to wait on a reconfigure before NIOC is
 * toggled.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.compositecommand.CommandExecutionEngine;
import com.vmware.vsphere.client.common.compositecommand.CommandFactory;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.network.NetworkCommandFactory;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupReconfigureCommandSpec;
import com.vmware.vsphere.client.dvs.ProductSpecWrapperSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsApplyProductSpecCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsConfigSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsCreateCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsHostRemoveSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsReconfigureCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsResControlUpgradeSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsUpdateHealthCheckSpec;
import com.vmware.vsphere.client.dvs.api.spec.LacpUpgradeSpec;
import com.vmware.vsphere.client.dvs.api.spec.LacpUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpLegacyConfigRemoveCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpPhysicalNicReassignCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LagCreateCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsAddNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.DvsHostRectifySpec;
import com.vmware.vsphere.client.dvs.specs.DvsRemoveNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.DvsUpdateNetworkResourcePoolSpec;
import com.vmware.vsphere.client.h5.network.dvs.lacp.spec.LacpConfigSpec;
import com.vmware.vsphere.client.networking.util.I18nUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client data model provider class responsible for DVS and distributed port group create/edit
 * mutation operations.
 */
public class DvsMutationProvider implements MutationProvider {

   /**
    * Relation followed from the DVS to its port groups when retrievePortGroupTeaming builds its
    * query.
    */
   private static final String RELATION_DVS_PORT_GROUP = "portgroup";
   private static final String PROP_DVS_UUID = "uuid";
   /**
    * The DVS and port group config versions share the same property path, but are kept as separate
    * constants for the two object types.
    */
   private static final String PROP_DVS_CONFIG_VERSION = "config.configVersion";
   private static final String PROP_DVS_HOSTS = "host";
   private static final String PROP_PORT_GROUP_CONFIG_VERSION = "config.configVersion";
   /**
    * The type filter reads the teaming policy only from a VMwareDVSPortSetting default port
    * config.
    */
   private static final String PROP_PORT_GROUP_TEAMING =
         "config.defaultPortConfig[@type='VMwareDVSPortSetting'].uplinkTeamingPolicy";
   /**
    * Compared case-insensitively, so "none", "NONE" or a null offload spec id all count as offload
    * disabled.
    */
   private static final String NONE_NETWORK_OFFLOAD = "none";

   private static final Log _logger = LogFactory.getLog(DvsMutationProvider.class);

   /**
    * Used for config version and property queries, and handed to every CommandExecutionEngine this
    * class creates.
    */
   private final DataService _dataService;
   /**
    * Used only by the DvsConfigSpec overload, to learn the outcome of the reconfigure task before
    * NIOC is changed.
    */
   private final TaskMonitor _taskMonitor;


   public DvsMutationProvider(final DataService dataService,
              final TaskMonitor taskMonitor) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
   }

   /**
    * Reconfigures the DVS and toggles network I/O control (NIOC), where the order depends on
    * network offload. When offload is on and NIOC is to be turned off, NIOC is disabled before the
    * reconfigure. Otherwise any NIOC change waits for the reconfigure task to succeed. Example:
    * configSpec null and enableResourceManagement true gives no task, so NIOC is enabled at once.
    */
   public OperationResult apply(final ManagedObjectReference mor, final DvsConfigSpec spec) {
      assert mor != null;
      assert spec != null;

      OperationResult result = new OperationResult();
      result.entity = mor;

      try {
         // A switch that is not a VmwareDistributedVirtualSwitch fails this cast; the catch below
         // turns that into the returned fault.
         VmwareDistributedVirtualSwitch dvs = (VmwareDistributedVirtualSwitch)
               ManagedObjectUtil.getManagedObject(mor);

         // Reconfigure dvs with specified config specs if any
         boolean isNiocUpdated = false;
         if (spec.configSpec != null) {
            // Example: networkOffloadSpecId "NONE" gives false, and any other non-null id gives
            // true.
            boolean isNetworkOffloadEnabled = spec.configSpec.networkOffloadSpecId != null &&
                  !spec.configSpec.networkOffloadSpecId.equalsIgnoreCase(NONE_NETWORK_OFFLOAD);

            // When NetworkOffload is enabled at the DVS and NIOC is requested to be disabled,
            // NIOC is disabled first.
            if (isNetworkOffloadEnabled && spec.enableResourceManagement != null &&
                  !spec.enableResourceManagement) {
               dvs.enableNetworkResourceManagement(false);
               // Disabling NIOC changes the switch config, so the version is read again; the
               // reconfigure that follows then carries the version produced by that change, not
               // any version the caller supplied.
               spec.configSpec.configVersion = (String) QueryUtil.getProperty(
                     _dataService, mor, PROP_DVS_CONFIG_VERSION);
               // Marks NIOC as handled so the later block does not apply the same setting a second
               // time.
               isNiocUpdated = true;
            }

            // This is the basic reconfiguration part that is performed always
            if (spec.configSpec.configVersion == null) {
               // Fills the version only when the caller left it null; a caller-supplied version is
               // sent unchanged.
               spec.configSpec.configVersion = (String) QueryUtil.getProperty(_dataService, mor,
                     PROP_DVS_CONFIG_VERSION);
            }
            result.task = dvs.reconfigure(spec.configSpec);
         }

         // NIOC update should wait for the main previous task to be completed.
         if (spec.enableResourceManagement != null && !isNiocUpdated) {
            TaskInfo taskInfo = null;
            if (result.task != null) {
               // result.task is the reference returned by reconfigure; its TaskInfo decides
               // whether the NIOC step runs.
               taskInfo = _taskMonitor.monitorTask(
                     (ManagedObjectReference) (result.task));
            }

            // With no task (configSpec was null), NIOC is applied directly; if the reconfigure
            // fails, NIOC is left as it is and the result still holds only the reconfigure task.
            if (taskInfo == null ||
                  taskInfo.state == TaskInfo.State.success) {
               dvs.enableNetworkResourceManagement(spec.enableResourceManagement);
            }
         }
      } catch (Exception ex) {
         // Any failure here, including one from the NIOC call after a successful reconfigure, is
         // reported through result.error, while result.task may already be set.
         _logger.error("Cannot perform a DVS operation. ", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Edit the Dvs object.
    *
    * @param dvsRef
    *       The dvs object reference.
    * @param spec
    *       The new config spec of the dvs.
    */
   public OperationResult apply(final ManagedObjectReference dvsRef,
         final DistributedVirtualSwitch.ConfigSpec spec) {
      // The asserts only check their input when assertions are enabled. The task reference comes
      // back right away, without waiting for the reconfigure to finish.
      assert dvsRef != null;
      assert spec != null;

      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(dvsRef);
         ManagedObjectReference task = dvs.reconfigure(spec);
         result.task = task;
         return result;
      } catch (Exception e) {
         _logger.error("Could not reconfigure DVS " + ManagedObjectUtil.morefToString(dvsRef), e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   public OperationResult apply(final ManagedObjectReference dvsRef,
         final DvsReconfigureCommandSpec spec) {
      // The whole operation is defined by the command spec; this method neither sets result.entity
      // nor catches exceptions, and returns whatever result the engine builds.
      CommandFactory commandFactory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(spec, _dataService, commandFactory);
      engine.execute();
      return engine.getResult();
   }

   public OperationResult apply(final ManagedObjectReference dvsRef,
         final DistributedVirtualPort.ConfigSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)
               ManagedObjectUtil.getManagedObject(dvsRef);
         // A single port spec is wrapped in a one-element array, because reconfigurePort takes a
         // batch.
         result.task = dvs.reconfigurePort(new DistributedVirtualPort.ConfigSpec[] { spec });
      } catch (Exception e) {
         // Only the exception message is logged; the fault itself goes back to the caller in
         // result.error.
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Creates a Dvs according to the given spec.
    *
    * @param spec
    *       The spec of the new Dvs.
    * @return Result of the operation.
    */
   public OperationResult add(DvsCreateCommandSpec spec) {
      // Creation runs as a command tree, so the engine's result describes the whole create
      // sequence.
      CommandFactory commandFactory =  new NetworkCommandFactory();
      CommandExecutionEngine engine =
            new CommandExecutionEngine(spec, _dataService, commandFactory);
      engine.execute();
      return engine.getResult();
   }

   @Deprecated
   public OperationResult apply(final ManagedObjectReference dvsRef,
         final ProductSpec productSpec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(dvsRef);
         // Runs the product spec operation in its "upgrade" mode on the given product spec and
         // returns the resulting task.
         result.task = dvs.performProductSpecOperation(
               DistributedVirtualSwitch.ProductSpecOperationType.upgrade.toString(), productSpec);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   public OperationResult apply(final ManagedObjectReference dvsRef,
         final DvsApplyProductSpecCommandSpec commandSpec) {
      // The current way to apply a product spec, through the command engine, next to the older
      // direct overloads.
      CommandFactory commandFactory =  new NetworkCommandFactory();
      CommandExecutionEngine engine =
            new CommandExecutionEngine(commandSpec, _dataService, commandFactory);
      engine.execute();
      return engine.getResult();
   }

   @Deprecated
   public OperationResult apply(final ManagedObjectReference dvsRef,
         final ProductSpecWrapperSpec wrappedProductSpec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(dvsRef);
         // Uses the proceedWithUpgrade mode with the product spec taken from the wrapper.
         result.task = dvs.performProductSpecOperation(
               DistributedVirtualSwitch.ProductSpecOperationType.proceedWithUpgrade.toString(),
               wrappedProductSpec.dvsProductSpec);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Remove hosts from a DVS.
    *
    * @param dvsRef
    *       The dvs object reference.
    * @param spec
    *       Contains data relevant to host remove process.
    * @return Operation result.
    */
   public OperationResult apply(final ManagedObjectReference dvsRef, final DvsHostRemoveSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      // A null spec or a null host array returns an invalid-entity fault with no task, before the
      // switch is contacted.
      if (spec == null) {
         _logger.error("DvsHostRemoveSpec cannot be null");
         result.error = MixedUtil.getInvalidEntityFault();
         return result;
      }

      if (spec.hosts == null) {
         _logger.error("DvsHostRemoveSpec.hosts cannot be null");
         result.error = MixedUtil.getInvalidEntityFault();
         return result;
      }

      try {
         DistributedVirtualSwitch dvs =
               (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);
         // The current config supplies the config version that the removal reconfigure must carry.
         DistributedVirtualSwitch.ConfigInfo dvsConfig = dvs.getConfig();
         if (dvsConfig == null) {
            _logger.error("The config spec of the dvs cannot be null");
            result.error = MixedUtil.getInvalidEntityFault();
            return result;
         }
         DistributedVirtualSwitch.ConfigSpec dvsConfigSpec = new DistributedVirtualSwitch.ConfigSpec();
         dvsConfigSpec.configVersion = dvsConfig.configVersion;

         // One HostMember spec with operation "remove" is built per host. Example: hosts {h1, h2}
         // gives two remove entries in a single reconfigure. An empty array gives a reconfigure
         // with an empty host list.
         ArrayList<HostMember.ConfigSpec> hostSpecs =
               new ArrayList<HostMember.ConfigSpec>(spec.hosts.length);
         for (ManagedObjectReference hostSystem : spec.hosts) {
            HostMember.ConfigSpec hostSpec = new HostMember.ConfigSpec();
            hostSpec.host = hostSystem;
            hostSpec.operation = ConfigSpecOperation.remove.toString();
            hostSpecs.add(hostSpec);
         }

         dvsConfigSpec.host = hostSpecs.toArray(new HostMember.ConfigSpec[hostSpecs.size()]);
         // All hosts are removed by one reconfigure task, not by one task per host.
         result.task = dvs.reconfigure(dvsConfigSpec);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * rectify hosts of a DVS.
    *
    * @param dvsRef
    *       The dvs object reference.
    * @param spec
    *       Contains data relevant to host rectify process.
    * @return Operation result.
    */
   public OperationResult apply(final ManagedObjectReference dvsRef, final DvsHostRectifySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      // spec.hosts is passed through unchecked, so what a null or empty array does is left to
      // rectifyHost.
      if (spec == null) {
         _logger.error("DvsHostRectifySpec cannot be null");
         result.error = MixedUtil.getInvalidEntityFault();
         return result;
      }
      try {
         DistributedVirtualSwitch dvs =
               (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);
         result.task = dvs.rectifyHost(spec.hosts);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Adds a network resource pool to the Dvs.
    *
    * @param dvsRef
    *       The dvs object reference.
    * @param spec
    *       Contains data relevant to adding a new resource network pool.
    * @return Operation result.
    */
   public OperationResult apply(final ManagedObjectReference dvsRef,
         final DvsAddNetworkResourcePoolSpec spec) {
      // The add, update and remove resource pool overloads below differ only in the spec type they
      // hand to the engine.
      CommandFactory commandFactory =  new NetworkCommandFactory();
      CommandExecutionEngine engine =
            new CommandExecutionEngine(spec, _dataService, commandFactory);
      engine.execute();
      return engine.getResult();
   }

   /**
    * Updates an existing network resource pool of the Dvs.
    *
    * @param dvsRef
    *       The dvs object reference.
    * @param spec
    *       Contains data relevant to updating an existing resource network pool.
    * @return Operation result.
    */
   public OperationResult apply(final ManagedObjectReference dvsRef,
         final DvsUpdateNetworkResourcePoolSpec spec) {
      CommandFactory commandFactory =  new NetworkCommandFactory();
      CommandExecutionEngine engine =
            new CommandExecutionEngine(spec, _dataService, commandFactory);
      engine.execute();
      return engine.getResult();
   }

   /**
    * Remove a network resource pool from the Dvs.
    *
    * @param dvsRef
    *       The dvs object reference.
    * @param spec
    *       Contains data relevant to removing an existing resource network pool.
    * @return Operation result.
    */
   public OperationResult apply(final ManagedObjectReference dvsRef,
         final DvsRemoveNetworkResourcePoolSpec spec) {
      CommandFactory commandFactory =  new NetworkCommandFactory();
      CommandExecutionEngine engine =
            new CommandExecutionEngine(spec, _dataService, commandFactory);

      engine.execute();
      return engine.getResult();
   }


   /**
    * Reconfigures a VM vnic network resource pool of the Dvs.
    *
    * @param dvsRef
    *       The dvs object reference.
    * @param configSpec
    *       The new config spec of the VM vnic network resource pool.
    */
   public OperationResult apply(final ManagedObjectReference dvsRef,
         final VmVnicNetworkResourcePool.ConfigSpec configSpec) {
      // The asserts take effect only when assertions are enabled.
      assert dvsRef != null;
      assert configSpec != null;

      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)
               ManagedObjectUtil.getManagedObject(dvsRef);
         VmVnicNetworkResourcePool.ConfigSpec[] configSpecs =
               new VmVnicNetworkResourcePool.ConfigSpec[] { configSpec };
         // The value returned by this call is not stored, so the result carries no task and holds
         // only an error on failure.
         dvs.reconfigureVmVnicNetworkResourcePool(configSpecs);
      } catch (Exception ex) {
         _logger.error("Cannot update VM Vnic Resource Pool. ", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Applies a dummy command spec through the CommandExecutionEngine.
    *
    * @return Operation result.
    */
   public OperationResult apply(ManagedObjectReference contextObjectRef, DummyCommandSpec rootCommandSpec) {
      // The context reference is not used; the dummy spec acts as the root that holds the specs
      // the engine runs.
      CommandFactory commandFactory =  new NetworkCommandFactory();
      CommandExecutionEngine engine =
            new CommandExecutionEngine(rootCommandSpec, _dataService, commandFactory);
      engine.execute();

      OperationResult operationResult = engine.getResult();

      return operationResult;
   }


   public OperationResult apply(ManagedObjectReference contextObjectRef, DvsUpdateHealthCheckSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = contextObjectRef;
      try {
         DistributedVirtualSwitch dvs =
               (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(contextObjectRef);
         // A null spec throws here and is caught below.
         DistributedVirtualSwitch.HealthCheckConfig[] config = spec.config;

         // A null or empty config array makes no call, and the result then has neither task nor
         // error.
         if((config != null) && (config.length > 0)){
            result.task = dvs.updateHealthCheckConfig(spec.config);
         }
      }catch(Exception e){
          _logger.error(e.getMessage());
          // Unlike the overloads above, the raw exception is stored, not a fault from
          // MixedUtil.getMethodFault.
          result.error = e;
      }
      return result;
   }


   public OperationResult apply(ManagedObjectReference contextObjectRef, LacpConfigSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = contextObjectRef;

      try {
         VmwareDistributedVirtualSwitch dvs =
               (VmwareDistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(contextObjectRef);
         // The LAG group update returns nothing that is stored here, so the result holds an error
         // or nothing.
         dvs.updateLacpGroupConfig(spec.groups);
      } catch (Exception e) {
          _logger.error(e.getMessage());
          result.error = e;
      }

      return result;
   }


   public OperationResult apply(final ManagedObjectReference dvsRef,
         final DvsResControlUpgradeSpec spec) {

      try {
         // The builder queries the DVS to build the command tree, so a failure while building
         // lands in the catch below just like an engine failure.
         BaseCommandSpec commandSpec =
               new DvsResControlUpgradeCommandBuilder(_dataService, dvsRef, spec).build();

         CommandFactory commandFactory =  new NetworkCommandFactory();
         CommandExecutionEngine engine =
               new CommandExecutionEngine(commandSpec, _dataService, commandFactory);

         engine.execute();

         OperationResult result = engine.getResult();
         // When execution is not fully successful, the engine's error is replaced with one
         // localized message.
         if (!engine.isExecutionSuccessful()) {
            result.error = new Exception(I18nUtil.text("resControl.upgrade.commandFaiure"));
         }

         return result;
      } catch(Exception ex) {
         _logger.error(ex);

         // A fresh result is made because the engine result may never have been created; the
         // entity is set so the caller can still tell which switch failed.
         OperationResult opResult = new OperationResult();
         opResult.entity = dvsRef;
         opResult.error = ex;
         return opResult;
      }
   }


   public OperationResult apply(final ManagedObjectReference dvsRef, final LacpUpgradeSpec spec) {
      try {
         // Building the spec runs several data-service queries, so a lookup failure is caught
         // below before any command runs.
         BaseCommandSpec commandSpec = buildLacpUpgradeCommandSpec(dvsRef, spec);

         CommandFactory commandFactory =  new NetworkCommandFactory();
         CommandExecutionEngine engine =
               new CommandExecutionEngine(commandSpec, _dataService, commandFactory);

         engine.execute();

         OperationResult result = engine.getResult();
         // Replaces any error the engine set with one localized LACP upgrade failure message.
         if (!engine.isExecutionSuccessful()) {
            result.error = new Exception(I18nUtil.text("lacp.upgrade.commandFailure"));
         }

         return result;
      } catch (Exception ex) {
         _logger.error(ex);

         OperationResult opResult = new OperationResult();
         opResult.entity = dvsRef;
         opResult.error = ex;
         return opResult;
      }
   }


   /**
    * Builds the LACP upgrade tree, with the API version upgrade always at its root. With no LAG,
    * the version upgrade is the whole tree. With a LAG the chain is version upgrade, LAG create,
    * mixed-mode teaming per port group, NIC reassignment per host, legacy config removal, then
    * recommended teaming. Example with port groups p1, p2 and hosts h1, h2, h3: version, lag, p1,
    * p2, h1, h2, h3, legacy removal, then both recommended port group specs as dependents of the
    * legacy removal.
    */
   private BaseCommandSpec buildLacpUpgradeCommandSpec(final ManagedObjectReference dvsRef,
         final LacpUpgradeSpec spec) throws Exception {

      LacpUpgradeVersionCommandSpec versionUpgradeSpec = createLacpVersionUpgradeCommandSpec(dvsRef);

      if (spec.lag != null) {
         //
         // A LAG is given, so additional commands are chained:
         //

         // 1. LagCreateCommand to actually create the LACP configuration
         LagCreateCommandSpec lagCreateSpec = new LagCreateCommandSpec();
         lagCreateSpec.mor = dvsRef;
         lagCreateSpec.lag = spec.lag;

         versionUpgradeSpec.dependentSpecs = new BaseCommandSpec[] {lagCreateSpec};

         // 2. Reassign uplinks to LACP LAG in mixed mode
         Map<Object, Map<String, Object>> rs = retrievePortGroupTeaming(dvsRef);

         List<DvPortgroupReconfigureCommandSpec> mixedModeTeamingPgSpecs =
               createLacpMixedModeTeamingDvPortgroupSpecs(rs, spec.lag.name);

         List<LacpPhysicalNicReassignCommandSpec> hostSpecs = createLacpReassignmentHostSpecs(
               dvsRef, spec.lag.name);

         // Port group specs come before host specs, so every port group lists the LAG as standby
         // before any host NIC is moved to it.
         List<BaseCommandSpec> mergedSpecs = new ArrayList<BaseCommandSpec>(mixedModeTeamingPgSpecs.size() + hostSpecs.size());
         mergedSpecs.addAll(mixedModeTeamingPgSpecs);
         mergedSpecs.addAll(hostSpecs);

         // Links the merged specs one after another; the ends are attached to the LAG create and
         // legacy removal specs below.
         chainCommandSpecs(mergedSpecs);

         // 3. Remove legacy LACP config
         LacpLegacyConfigRemoveCommandSpec legacyConfigRemoveSpec =
               new LacpLegacyConfigRemoveCommandSpec();
         legacyConfigRemoveSpec.mor = dvsRef;

         // With no non-uplink port groups and no hosts, the legacy removal follows straight after
         // LAG creation.
         if (!mergedSpecs.isEmpty()) {
            lagCreateSpec.dependentSpecs = new BaseCommandSpec[] { mergedSpecs.get(0) };
            mergedSpecs.get(mergedSpecs.size() - 1).dependentSpecs =
                  new BaseCommandSpec[] { legacyConfigRemoveSpec };
         } else {
            lagCreateSpec.dependentSpecs = new BaseCommandSpec[] { legacyConfigRemoveSpec };
         }

         // 4. Reassign uplinks to LACP LAG in recommended mode
         DvPortgroupReconfigureCommandSpec[] recommendedTeamingPgSpecs =
               toArray(createLacpRecommendedTeamingDvPortgroupSpecs(rs, spec.lag.name));
         // All recommended port group specs are direct dependents of the legacy removal, not
         // chained to one another.
         legacyConfigRemoveSpec.dependentSpecs = recommendedTeamingPgSpecs;
      }

      return versionUpgradeSpec;
   }

   /**
    * Queries the non-uplink port groups of this DVS for their config version and teaming policy.
    * The result is keyed by port group reference and maps each property path to its value. Uplink
    * port groups are left out, so their teaming is never rewritten.
    */
   private Map<Object, Map<String, Object>> retrievePortGroupTeaming(
         final ManagedObjectReference dvsRef) throws Exception {
      String pgType = DistributedVirtualPortgroup.class.getSimpleName();
      Constraint dvsConstraint = QueryUtil.createObjectIdentityConstraint(dvsRef);

      Constraint dvsPortGroupConstraint = QueryUtil.createRelationalConstraint(
            RELATION_DVS_PORT_GROUP, dvsConstraint, true, pgType);

      Constraint nonUplinkConstraint = QueryUtil.createPropertyConstraint(pgType,
            "isUplinkPortgroup", Comparator.EQUALS, false);

      Constraint constraint = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { dvsPortGroupConstraint, nonUplinkConstraint }, Conjoiner.AND);

      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] {
            PROP_PORT_GROUP_CONFIG_VERSION, PROP_PORT_GROUP_TEAMING});

      Map<Object, Map<String, Object>> rs = Util.resultSetToMap(
            QueryUtil.getData(_dataService, query));

      return rs;
   }

   public DvPortgroupReconfigureCommandSpec[] toArray(final List<DvPortgroupReconfigureCommandSpec> specList) {
      // The array is sized to the list, so an empty list gives an empty array.
      return specList.toArray(new DvPortgroupReconfigureCommandSpec[specList.size()]);
   }

   /**
    * Makes each spec the only dependent of the one before it, overwriting that spec's
    * dependentSpecs. The last spec's dependents are left as they were. Example: [a, b, c] gives a
    * to b and b to c, with c unchanged.
    */
   private static void chainCommandSpecs(final Iterable<BaseCommandSpec> specList) {
      BaseCommandSpec previousSpec = null;
      for (BaseCommandSpec spec : specList) {
         if (previousSpec != null) {
            previousSpec.dependentSpecs = new BaseCommandSpec[] { spec };
         }

         previousSpec = spec;
      }
   }

   /**
    * Builds the mixed-mode step: each port group keeps its current teaming, with the LAG appended
    * to the standby uplinks. The teaming object is taken from rs and changed in place. The
    * recommended step reads only the keys of rs, so it is not affected.
    */
   private List<DvPortgroupReconfigureCommandSpec> createLacpMixedModeTeamingDvPortgroupSpecs(
         final Map<Object, Map<String, Object>> rs, final String lagName) throws Exception {
      List<DvPortgroupReconfigureCommandSpec> specs =
            new ArrayList<DvPortgroupReconfigureCommandSpec>(rs.size());

      for (Map.Entry<Object, Map<String, Object>> ri : rs.entrySet()) {
         VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy portConfig =
               new VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy();
         portConfig.uplinkTeamingPolicy =
               (VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy) ri.getValue().get(
               PROP_PORT_GROUP_TEAMING);

         // A port group without a teaming policy gets an empty one, so the LAG can still be added
         // as a standby uplink.
         if (portConfig.uplinkTeamingPolicy == null) {
            portConfig.uplinkTeamingPolicy = new VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy();
         }
         // Both inherited flags are cleared so the teaming and port order are applied as explicit
         // port group settings.
         portConfig.uplinkTeamingPolicy.inherited = false;

         if (portConfig.uplinkTeamingPolicy.uplinkPortOrder == null) {
            portConfig.uplinkTeamingPolicy.uplinkPortOrder =
                  new VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy();
         }
         portConfig.uplinkTeamingPolicy.uplinkPortOrder.inherited = false;

         String[] standbyUplinks = portConfig.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort;
         List<String> standbyUplinkList;
         // Arrays.asList gives a fixed-size list, which is copied into an ArrayList so the add
         // below does not throw. Example: standby ["uplink3"] becomes ["uplink3", lag]; a null
         // array becomes [lag].
         if (standbyUplinks == null) {
            standbyUplinkList = new ArrayList<String>();
         } else {
            standbyUplinkList = new ArrayList<String>(Arrays.asList(standbyUplinks));
         }

         standbyUplinkList.add(lagName);

         portConfig.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort =
               standbyUplinkList.toArray(new String[standbyUplinkList.size()]);

         DvPortgroupReconfigureCommandSpec spec = new DvPortgroupReconfigureCommandSpec();
         spec.mor = (ManagedObjectReference) ri.getKey();
         // Keeps the queried config version, so this reconfigure is checked against the port group
         // state read when the tree was built.
         spec.discardExistingConfigVersion = false;

         spec.configSpec = new DistributedVirtualPortgroup.ConfigSpec();
         spec.configSpec.configVersion = (String) ri.getValue().get(
               PROP_PORT_GROUP_CONFIG_VERSION);
         spec.configSpec.defaultPortConfig = portConfig;

         specs.add(spec);
      }

      return specs;
   }

   private List<LacpPhysicalNicReassignCommandSpec> createLacpReassignmentHostSpecs(
         final ManagedObjectReference dvsRef, final String lagName) throws Exception {
      // Reads the DVS uuid and member hosts in one query and expects exactly one result entry; any
      // other count fails the whole upgrade build.
      Map<Object, Map<String, Object>> rs = Util.propertyValuesToMap(QueryUtil.getProperties(
            _dataService, dvsRef, new String[] {PROP_DVS_UUID, PROP_DVS_HOSTS}));

      if (rs == null || rs.size() != 1) {
         throw new Exception("Could not retrieve DVS data.");
      }

      Map<String, Object> props = rs.values().iterator().next();
      String uuid = (String) props.get(PROP_DVS_UUID);
      ManagedObjectReference[] hostRefs = (ManagedObjectReference[]) props.get(PROP_DVS_HOSTS);
      // A DVS without hosts gives no reassignment specs, and the tree then goes straight from the
      // port group specs to legacy removal.
      if (hostRefs == null) {
         return Collections.emptyList();
      }

      List<LacpPhysicalNicReassignCommandSpec> specs =
            new ArrayList<LacpPhysicalNicReassignCommandSpec>(hostRefs.length);
      // One reassignment spec per host, each carrying the switch uuid and LAG name, with the host
      // itself as target.
      for (ManagedObjectReference hostRef : hostRefs) {
         LacpPhysicalNicReassignCommandSpec spec = new LacpPhysicalNicReassignCommandSpec();
         spec.dvsUuid = uuid;
         spec.lagName = lagName;
         spec.mor = hostRef;

         specs.add(spec);
      }

      return specs;
   }

   /**
    * Builds the final teaming for each port group: the LAG is the only active uplink and there are
    * no standby uplinks. A fresh policy is built, so no other teaming settings from the query are
    * carried over.
    */
   private List<DvPortgroupReconfigureCommandSpec> createLacpRecommendedTeamingDvPortgroupSpecs(
         final Map<Object, Map<String, Object>> rs, final String lagName) throws Exception {
      List<DvPortgroupReconfigureCommandSpec> specs =
            new ArrayList<DvPortgroupReconfigureCommandSpec>(rs.size());

      for (Object rawPgRef : rs.keySet()) {
         VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy portConfig =
               new VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy();
         portConfig.uplinkTeamingPolicy = new VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy();
         portConfig.uplinkTeamingPolicy.inherited = false;

         portConfig.uplinkTeamingPolicy.uplinkPortOrder =
               new VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy();
         portConfig.uplinkTeamingPolicy.uplinkPortOrder.inherited = false;

         // Active contains the LAG name.
         portConfig.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort = new String[] { lagName };
         // Standby contains nothing.
         portConfig.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort = new String[0];

         DvPortgroupReconfigureCommandSpec spec = new DvPortgroupReconfigureCommandSpec();
         spec.mor = (ManagedObjectReference) rawPgRef;
         // The mixed-mode step has already changed each port group by the time this runs, so the
         // version read at build time would be out of date.
         spec.discardExistingConfigVersion = true;

         spec.configSpec = new DistributedVirtualPortgroup.ConfigSpec();
         // Do not set config version - discardExistingConfigVersion solves versioning.
         spec.configSpec.defaultPortConfig = portConfig;

         specs.add(spec);
      }

      return specs;
   }

   private LacpUpgradeVersionCommandSpec createLacpVersionUpgradeCommandSpec(
         final ManagedObjectReference dvsRef) throws Exception {
      // The version is read when the tree is built, and the root command sends it along with the
      // multipleLag API version.
      String configVersion = (String) QueryUtil.getProperty(_dataService, dvsRef,
            PROP_DVS_CONFIG_VERSION);

      LacpUpgradeVersionCommandSpec commandSpec = new LacpUpgradeVersionCommandSpec();
      commandSpec.mor = dvsRef;
      commandSpec.configVersion = configVersion;
      commandSpec.apiVersion = VmwareDistributedVirtualSwitch.LacpApiVersion.multipleLag.name();

      return commandSpec;
   }
}
