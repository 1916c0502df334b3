/*
 * Applies changes to distributed virtual switches through overloaded apply methods and one add
 * method, each picked by the type of spec the caller passes. Some overloads call the switch
 * managed object directly and return an OperationResult holding the created task or the converted
 * fault. Others hand the spec to a CommandExecutionEngine built with a NetworkCommandFactory and
 * the injected DataService, and return the engine's result. The LACP upgrade overload queries the
 * DataService, then builds a tree of dependent command specs: version upgrade, LAG creation,
 * per-port-group and per-host steps, legacy config removal, then final teaming per port group. The
 * DataService passed to the constructor is the only state shared across calls.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.ProductSpecOperationType;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpApiVersion;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.CommandExecutionEngine;
import com.vmware.vsphere.client.common.compositecommand.CommandFactory;
import com.vmware.vsphere.client.common.compositecommand.DummyCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.network.NetworkCommandFactory;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupReconfigureCommandSpec;
import com.vmware.vsphere.client.dvs.DvsConfigSpec;
import com.vmware.vsphere.client.dvs.ProductSpecWrapperSpec;
import com.vmware.vsphere.client.dvs.lacp.LacpUpgradeSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpLegacyConfigRemoveCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpPhysicalNicReassignCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LagCreateCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsAddNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.DvsApplyProductSpecCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsCreateCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsHostRectifySpec;
import com.vmware.vsphere.client.dvs.specs.DvsHostRemoveSpec;
import com.vmware.vsphere.client.dvs.specs.DvsReconfigureCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsRemoveNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.DvsResControlUpgradeSpec;
import com.vmware.vsphere.client.dvs.specs.DvsUpdateHealthCheckSpec;
import com.vmware.vsphere.client.dvs.specs.DvsUpdateNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.LacpConfigSpec;
import com.vmware.vsphere.client.networking.util.I18nUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for mutation that creates and updates DVS entities.
 */
public class DvsMutationProvider implements MutationProvider {

   //Relations
   private static final String RELATION_DVS_PORT_GROUP = "portgroup";

   // Properties
   private static final String PROP_DVS_UUID = "uuid";
   /**
    * Property path for the switch's current config version. Only
    * createLacpVersionUpgradeCommandSpec reads it, to seed the root spec of the LACP upgrade
    * chain.
    */
   private static final String PROP_DVS_CONFIG_VERSION = "config.configVersion";
   /**
    * Property path for the switch's host members. The value read is cast to
    * ManagedObjectReference[] in createLacpReassignmentHostSpecs.
    */
   private static final String PROP_DVS_HOSTS = "host";
   /**
    * Same path string as PROP_DVS_CONFIG_VERSION, but queried on port groups. The mixed-mode
    * builder reads it back with the equal literal "config.configVersion", so both must change
    * together.
    */
   private static final String PROP_PORT_GROUP_CONFIG_VERSION = "config.configVersion";
   /**
    * The type filter selects the uplink teaming policy only when the default port config is a
    * VMwareDVSPortSetting. The mixed-mode builder casts the value it reads to
    * UplinkPortTeamingPolicy.
    */
   private static final String PROP_PORT_GROUP_TEAMING = "config.defaultPortConfig[@type='VMwareDVSPortSetting'].uplinkTeamingPolicy";

   private static final Log _logger = LogFactory.getLog(DvsMutationProvider.class);

   /**
    * Set once by the constructor. It is handed to every command engine and used for all property
    * queries in the LACP upgrade path.
    */
   private DataService _dataService;

   /**
    * The data service is stored unchecked; a null one only surfaces when an engine or a query uses
    * it.
    */
   public DvsMutationProvider(DataService dataService) {
      super();

      _dataService = dataService;
   }

   /**
    * Apply changes to existing DVS.
    *
    * @param mor
    *           DVS managed object reference
    * @param spec
    *           configuration specification containing all desired changes
    * @return operation result containing information about task that was created
    *         while trying to apply the given changes to DVS. The caller is
    *         responsible to process and monitor this task.
    */
   public OperationResult apply(ManagedObjectReference mor, DvsConfigSpec spec) {
      // These assertions run only when the JVM has assertions enabled; otherwise no argument check
      // happens here.
      assert mor != null;
      assert spec != null;

      // The entity is set before the try block so a failed call still reports which switch it was
      // aimed at.
      OperationResult result = new OperationResult();
      result.entity = mor;

      try {
         // The cast to the VMware-specific switch type is required because
         // enableNetworkResourceManagement is called on it below. The other overloads cast only to
         // the base DistributedVirtualSwitch.
         VmwareDistributedVirtualSwitch dvs = (VmwareDistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(mor);

         // Both parts of the spec are optional. With configSpec null no reconfigure is started and
         // result.task stays unset. If reconfigure throws, the resource-management step is skipped
         // entirely.
         if (spec.configSpec != null) {
            result.task = dvs.reconfigure(spec.configSpec);
         }

         if (spec.enableResourceManagement != null) {
            // This runs after the reconfigure task has been started, and its return value is not
            // recorded. If it throws, result.task is already set, so the caller gets both a task
            // and an error.
            dvs.enableNetworkResourceManagement(spec.enableResourceManagement);
         }
      } catch (Exception ex) {
         _logger.error("Cannot perform a DVS operation. ", ex);
         // MixedUtil converts whatever was thrown into a method fault for the caller. Some other
         // overloads store the raw exception instead.
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Reconfigures DVS using given ConfigSpec instance
    *
    * @param dvsRef
    *           - managed object reference to be reconfigured
    * @param spec
    *           - instance of DistributedVirtualSwitch.ConfigSpec
    * @return OperationResult that contains the task instance which is
    *         necessary for monitoring the operation
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DistributedVirtualSwitch.ConfigSpec spec) {
      assert dvsRef != null;
      assert spec != null;

      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      try {
         // The base switch type is enough here because only reconfigure is used. This overload
         // therefore works for any switch kind, not just the VMware one.
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);

         // The reconfigure call only starts a task. The result carries that task reference, and
         // the caller must monitor it to learn the final outcome.
         ManagedObjectReference task = dvs.reconfigure(spec);

         result.task = task;

      } catch (Exception e) {
         _logger.error("Could not reconfigure DVS "
               + ManagedObjectUtil.morefToString(dvsRef), e);

         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Applies reconfiguration command spec for any Network folder element.
    *
    * @param dvsRef
    *           managed object reference of the target element that will be
    *           reconfigured (reconfiguration is to be expressed in the spec
    *           below)
    * @param dvsReconfigCommandSpec
    *           the reconfiguration command spec
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsReconfigureCommandSpec dvsReconfigCommandSpec) {
      // The engine receives only the command spec, the data service and the factory. The command's
      // target comes from the spec itself, and the engine's result is returned as is.
      CommandFactory commandFactory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(dvsReconfigCommandSpec, _dataService,
            commandFactory);
      engine.execute();

      return engine.getResult();
   }

   /**
    * Reconfigure the DVport level policy of a DistributedVirtualSwitch
    *
    * @return OperationResult that contains the task instance which is
    *         necessary for monitoring the operation
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DistributedVirtualPort.ConfigSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(dvsRef);

         // reconfigurePort takes a batch, so the single port spec is wrapped in a one-element
         // array.
         ManagedObjectReference task = dvs.reconfigurePort(new DistributedVirtualPort.ConfigSpec[] { spec });
         result.task = task;
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Add a new DVS
    *
    * @param spec
    *           - Create DVS spec
    */

   public OperationResult add(DvsCreateCommandSpec spec) {
      // Creation goes through the same engine path as the command-spec overloads, so the new
      // switch's details are all carried by the spec.
      CommandFactory commandFactory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(spec, _dataService, commandFactory);
      engine.execute();

      return engine.getResult();
   }

   /**
    * Apply new product spec to the DVS
    * @deprecated Use {@link #apply(ManagedObjectReference, DvsApplyProductSpecCommandSpec)} instead
    */
   @Deprecated
   public OperationResult apply(ManagedObjectReference dvsRef, ProductSpec productSpec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(dvsRef);

         // The upgrade operation type is sent by its enum name, together with the caller's product
         // spec.
         ManagedObjectReference task = dvs.performProductSpecOperation(
               ProductSpecOperationType.upgrade.toString(), productSpec);
         result.task = task;
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Apply new product spec to the DVS using command spec.
    *
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsApplyProductSpecCommandSpec commandSpec) {
      // This is the command-spec replacement for the deprecated direct product spec call above;
      // execution is delegated to the engine.
      CommandFactory commandFactory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(commandSpec, _dataService,
            commandFactory);
      engine.execute();

      return engine.getResult();
   }

   /**
    * Confirm new product spec for the DVS
    * @deprecated
    */
   @Deprecated
   public OperationResult apply(ManagedObjectReference dvsRef, ProductSpecWrapperSpec wrappedProductSpec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(dvsRef);

         // This sends the proceedWithUpgrade operation, passing the product spec unwrapped from
         // the wrapper. A null wrapper fails on this dereference, and the resulting exception is
         // caught and reported below.
         ManagedObjectReference task = dvs.performProductSpecOperation(
               ProductSpecOperationType.proceedWithUpgrade.toString(), wrappedProductSpec.dvsProductSpec);
         result.task = task;
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Removes hosts from DVS
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsHostRemoveSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      // This null check and the hosts check below return an invalid-entity fault without
      // contacting the server, so result.task stays unset.
      if (spec == null) {
         _logger.error("DvsHostRemoveSpec cannot be null");
         result.error = MixedUtil.getInvalidEntityFault();
         return result; // No need to proceed. Irrecoverable error
      }
      if (spec.hosts == null) {
         _logger.error("DvsHostRemoveSpec.hosts cannot be null");
         result.error = MixedUtil.getInvalidEntityFault();
         return result; // No need to proceed. Irrecoverable error
      }

      try {
         DistributedVirtualSwitch dvs
               = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);

         // The switch's current config is fetched only to copy its configVersion into the request.
         // This makes the removal apply against the version just read.
         DistributedVirtualSwitch.ConfigInfo dvsConfig = dvs.getConfig();
         if (dvsConfig == null) {
            _logger.error("The config spec of the dvs cannot be null");
            result.error = MixedUtil.getInvalidEntityFault();
            return result; // No need to proceed. Irrecoverable error
         }

         DistributedVirtualSwitch.ConfigSpec dvsConfigSpec
               = new DistributedVirtualSwitch.ConfigSpec();
         dvsConfigSpec.configVersion = dvsConfig.configVersion;

         // One remove operation is built per host, and no other part of the config spec is filled.
         // For example, hosts [h1, h2] yields two HostMember.ConfigSpec entries, both with
         // operation "remove". An empty hosts array still sends a reconfigure with an empty host
         // list.
         ArrayList<HostMember.ConfigSpec> hostSpecs = new ArrayList<>(spec.hosts.length);
         for (ManagedObjectReference hostSystem : spec.hosts) {
            HostMember.ConfigSpec hostSpec = new HostMember.ConfigSpec();
            hostSpec.host = hostSystem;
            hostSpec.operation = ConfigSpecOperation.remove.toString();
            hostSpecs.add(hostSpec);
         }
         dvsConfigSpec.host = hostSpecs.toArray(new HostMember.ConfigSpec[hostSpecs.size()]);
         result.task = dvs.reconfigure(dvsConfigSpec);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Rectifies DVS on hosts.
    *
    * @param dvsRef The DVS
    * @param spec  DvsHostRectifySpec
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsHostRectifySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      if (spec == null) {
         _logger.error("DvsHostRectifySpec cannot be null");
         result.error = MixedUtil.getInvalidEntityFault();
         return result; // No need to proceed. Irrecoverable error
      }
      try {
         DistributedVirtualSwitch dvs
               = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);

         // Unlike host removal, spec.hosts is passed to rectifyHost without a null check here.
         result.task = dvs.rectifyHost(spec.hosts);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Adding a network resource pool is delegated to the engine. The update and remove overloads
    * below follow the same pattern with their own spec types.
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsAddNetworkResourcePoolSpec spec) {

      CommandFactory commandFactory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(spec,  _dataService, commandFactory);
      engine.execute();

      return engine.getResult();
   }

   /**
    * Updating a network resource pool is delegated to the engine in the same way; the spec carries
    * the details.
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsUpdateNetworkResourcePoolSpec spec) {

      CommandFactory commandFactory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(spec,  _dataService, commandFactory);
      engine.execute();

      return engine.getResult();
   }

   /**
    * Removing a network resource pool is delegated to the engine in the same way.
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsRemoveNetworkResourcePoolSpec spec) {

      CommandFactory commandFactory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(spec,  _dataService, commandFactory);
      engine.execute();

      return engine.getResult();
   }

   /**
    * Reconfigures existing user Vnic Resource Pool using given ConfigSpec instance
    *
    * @param dvsRef
    *           - managed object reference of the dvs
    * @param spec
    *           - instance of VmVnicNetworkResourcePool.ConfigSpec
    * @return OperationResult that contains the error, if any
    */
   public OperationResult apply(ManagedObjectReference dvsRef, VmVnicNetworkResourcePool.ConfigSpec spec) {
      assert dvsRef != null;
      assert spec != null;

      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);

         // reconfigureVmVnicNetworkResourcePool takes an array, so the single spec is wrapped in a
         // one-element array.
         VmVnicNetworkResourcePool.ConfigSpec[] configSpecs = { spec };

         // The call's return value is not stored. The result therefore carries only the entity
         // and, on failure, the error, with no task to monitor.
         dvs.reconfigureVmVnicNetworkResourcePool(configSpecs);

      } catch (Exception ex) {
         _logger.error("Cannot update VM Vnic Resource Pool. ", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Creates and executes command from spec
    *
    * @param contextObjectRef
    *           the context managed object. Cannot be null.
    * @param rootCommandSpec
    *           the root of the composite command spec. Cannot be null.
    * @return operation result instance with the task from the execution for the
    *         composite command.
    */
   public OperationResult apply(ManagedObjectReference contextObjectRef,
                                DummyCommandSpec rootCommandSpec) {

      // The DummyCommandSpec serves as the root of a composite command tree, and the engine
      // executes the whole tree from it.
      CommandFactory commandFactory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(rootCommandSpec, _dataService, commandFactory);
      engine.execute();
      OperationResult operationResult = engine.getResult();

      return operationResult;
   }

   /**
    * Updates Health Check configuration.
    *
    * @param contextObjectRef
    *           the context managed object to which the spec should be applied.
    *           Cannot be null.
    * @param spec
    *           the spec for the operation used to update the Health Check
    *           configuration.
    * @return operation result instance with the task from the execution.
    */
   public OperationResult apply(ManagedObjectReference contextObjectRef, DvsUpdateHealthCheckSpec spec) {

      OperationResult result = new OperationResult();
      result.entity = contextObjectRef;
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(contextObjectRef);

         DistributedVirtualSwitch.HealthCheckConfig[] config = spec.config;
         // A null or empty health check config skips the server call. The result then has neither
         // a task nor an error.
         if (config != null && config.length > 0) {
            result.task = dvs.updateHealthCheckConfig(spec.config);
         }

      } catch (Exception e) {
         _logger.error(e.getMessage());
         // The raw exception is stored as the error without conversion through
         // MixedUtil.getMethodFault.
         result.error = e;
      }
      return result;
   }

   /**
    * Updates LACP group configuration.
    *
    * @param contextObjectRef
    *           the context managed object to which the spec should be applied.
    *           Cannot be null.
    * @param spec
    *           the spec for the operation used to update the LACP group
    *           configuration.
    * @return operation result instance with the error, if any.
    */
   public OperationResult apply(ManagedObjectReference contextObjectRef, LacpConfigSpec spec) {

      OperationResult result = new OperationResult();
      result.entity = contextObjectRef;
      try {
         VmwareDistributedVirtualSwitch dvs = (VmwareDistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(contextObjectRef);

         // The groups array is passed through unchanged, and no task is recorded. A null spec
         // fails here and is reported through the raw exception below.
         dvs.updateLacpGroupConfig(spec.groups);

      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = e;
      }
      return result;
   }

   /**
    * Performs DVS Resource Control upgrade.
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsResControlUpgradeSpec spec) {
      try {
         // Building the command spec can itself throw, for example on a failed query. That failure
         // lands in the catch block below and is reported as the error.
         BaseCommandSpec commandSpec = new DvsResControlUpgradeCommandBuilder(_dataService, dvsRef, spec).build();

         CommandFactory commandFactory = new NetworkCommandFactory();
         CommandExecutionEngine engine = new CommandExecutionEngine(commandSpec, _dataService, commandFactory);
         engine.execute();

         OperationResult result = engine.getResult();
         // When the engine reports the execution as unsuccessful, result.error is overwritten with
         // a localized message. Any error the engine had placed there is replaced.
         if (!engine.isExecutionSuccessful()) {
            result.error = new Exception(I18nUtil.text("resControl.upgrade.commandFaiure"));
         }

         return result;
      } catch (Exception ex) {
         _logger.error(ex);

         // A fresh result is built in the catch block because no engine result exists at this
         // point. The entity is still set so the caller knows which switch failed.
         OperationResult opResult = new OperationResult();
         opResult.entity = dvsRef;
         opResult.error = ex;

         return opResult;
      }
   }

   /**
    * Performs DVS upgrade to the LACP.
    */
   public OperationResult apply(ManagedObjectReference dvsRef, LacpUpgradeSpec spec) {
      try {
         // Building the spec runs DataService queries. Any failure, including a missing or
         // ambiguous switch record, is caught below and returned as the error.
         BaseCommandSpec commandSpec = buildLacpUpgradeCommandSpec(dvsRef, spec);

         CommandFactory commandFactory = new NetworkCommandFactory();
         CommandExecutionEngine engine = new CommandExecutionEngine(commandSpec, _dataService, commandFactory);
         engine.execute();

         OperationResult result = engine.getResult();
         // When the engine reports the execution as unsuccessful, result.error is overwritten with
         // a localized LACP failure message.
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
    * Builds the command chain: version upgrade, then LAG creation, then the
    * mixed-mode port group and host reassignment specs, then legacy config
    * removal, and finally the recommended teaming port group specs.
    */
   private BaseCommandSpec buildLacpUpgradeCommandSpec(ManagedObjectReference dvsRef,
         LacpUpgradeSpec spec) throws Exception {
      // The version upgrade spec is the root of the chain and is returned even when spec.lag is
      // null. In that case only the API version upgrade runs.
      LacpUpgradeVersionCommandSpec versionUpgradeSpec = createLacpVersionUpgradeCommandSpec(dvsRef);

      if (spec.lag != null) {
         LagCreateCommandSpec lagCreateSpec = new LagCreateCommandSpec();
            lagCreateSpec.mor = dvsRef;
            lagCreateSpec.lag = spec.lag;
            // LAG creation is a dependent of the version upgrade, so it runs only after the switch
            // has moved to the multipleLag API version.
            versionUpgradeSpec.dependentSpecs = new BaseCommandSpec[] { lagCreateSpec };

            // The port groups are queried once and reused for both the mixed-mode and the
            // recommended specs. Both sets therefore target the same port groups.
            Map<Object, Map<String, Object>> rs = retrievePortGroupTeaming(dvsRef);

         List<DvPortgroupReconfigureCommandSpec> mixedModeTeamingPgSpecs = createLacpMixedModeTeamingDvPortgroupSpecs(rs, spec.lag.name);
         List<LacpPhysicalNicReassignCommandSpec> hostSpecs = createLacpReassignmentHostSpecs(dvsRef, spec.lag.name);
         // Port group specs come first, then host specs. chainCommandSpecs links them into one
         // linear sequence in that order.
         List<BaseCommandSpec> mergedSpecs = new ArrayList<>(mixedModeTeamingPgSpecs.size() + hostSpecs.size());
         mergedSpecs.addAll(mixedModeTeamingPgSpecs);
         mergedSpecs.addAll(hostSpecs);
         chainCommandSpecs(mergedSpecs);

         LacpLegacyConfigRemoveCommandSpec legacyConfigRemoveSpec = new LacpLegacyConfigRemoveCommandSpec();
         legacyConfigRemoveSpec.mor = dvsRef;

         // Worked example: with two port groups and three hosts, the order is LAG create, pg1,
         // pg2, h1, h2, h3, legacy removal. If there are no port groups and no hosts, LAG creation
         // leads straight to legacy removal.
         if (!mergedSpecs.isEmpty()) {
            lagCreateSpec.dependentSpecs = new BaseCommandSpec[] { mergedSpecs.get(0) };
            mergedSpecs.get(mergedSpecs.size() - 1).dependentSpecs = new BaseCommandSpec[] { legacyConfigRemoveSpec };
         } else {
            lagCreateSpec.dependentSpecs = new BaseCommandSpec[] { legacyConfigRemoveSpec };
         }

         DvPortgroupReconfigureCommandSpec[] recommendedTeamingPgSpecs = toArray(
               createLacpRecommendedTeamingDvPortgroupSpecs(rs, spec.lag.name));
         // The recommended teaming specs all become direct dependents of the legacy removal spec.
         // Unlike the earlier steps, they are not chained to one another.
         legacyConfigRemoveSpec.dependentSpecs = recommendedTeamingPgSpecs;
      }

      return versionUpgradeSpec;
   }

   private Map<Object, Map<String, Object>> retrievePortGroupTeaming(ManagedObjectReference dvsRef)
         throws Exception {
      // The simple class name is used as the query's target type for port groups.
      String pgType = DistributedVirtualPortgroup.class.getSimpleName();
      Constraint dvsConstraint = QueryUtil.createObjectIdentityConstraint(dvsRef);
      // Selects the port groups that are related to this one switch through the portgroup
      // relation.
      Constraint dvsPortGroupConstraint = QueryUtil.createRelationalConstraint(RELATION_DVS_PORT_GROUP, dvsConstraint,
         true, pgType);
      // Uplink port groups are excluded, so only non-uplink port groups receive teaming changes.
      Constraint nonUplinkConstraint = QueryUtil.createPropertyConstraint(pgType, "isUplinkPortgroup",
         Comparator.EQUALS, false);
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] { dvsPortGroupConstraint,
         nonUplinkConstraint }, Conjoiner.AND);
      // Each port group row returns its config version and its uplink teaming policy.
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] { PROP_PORT_GROUP_CONFIG_VERSION,
         PROP_PORT_GROUP_TEAMING });

      // The map is keyed by the port group reference object, with each value mapping property path
      // to value. The builders later cast these keys to ManagedObjectReference.
      Map<Object, Map<String, Object>> rs = Util.resultSetToMap(QueryUtil.getData(_dataService, query));
      return rs;
   }

   public DvPortgroupReconfigureCommandSpec[] toArray(List<DvPortgroupReconfigureCommandSpec> specList) {
      // A typed array is needed because dependentSpecs is assigned an array, not a list.
      return specList.toArray(new DvPortgroupReconfigureCommandSpec[specList.size()]);
   }

   /**
    * Links each spec to the next by replacing its dependentSpecs with a one-element array. The
    * last spec's dependents are left untouched for the caller to set. An empty or single-element
    * list changes nothing.
    */
   private static void chainCommandSpecs(Iterable<BaseCommandSpec> specList) {
      BaseCommandSpec previousSpec = null;
      for (BaseCommandSpec spec : specList) {
         if (previousSpec != null) {
            previousSpec.dependentSpecs = new BaseCommandSpec[] { spec };
         }

         previousSpec = spec;
      }
   }

   private List<DvPortgroupReconfigureCommandSpec> createLacpMixedModeTeamingDvPortgroupSpecs(
         Map<Object, Map<String, Object>> rs, String lagName) throws Exception {
      // One reconfigure spec is built per queried port group, in the map's iteration order.
      List<DvPortgroupReconfigureCommandSpec> specs = new ArrayList<DvPortgroupReconfigureCommandSpec>(rs.size());

      for (Entry<Object, Map<String, Object>> ri : rs.entrySet()) {
          VmwarePortConfigPolicy portConfig = new VmwarePortConfigPolicy();
          // The teaming policy object from the query result is modified in place. This does not
          // affect the recommended specs, which only read the map's keys. A missing policy is
          // replaced with a new empty one.
          portConfig.uplinkTeamingPolicy = (UplinkPortTeamingPolicy) ri.getValue().get(PROP_PORT_GROUP_TEAMING);
          if (portConfig.uplinkTeamingPolicy == null) {
             portConfig.uplinkTeamingPolicy = new UplinkPortTeamingPolicy();
          }
          // Marking both the teaming policy and the port order as not inherited makes the port
          // group use its own settings instead of the switch default.
          portConfig.uplinkTeamingPolicy.inherited = false;
          if (portConfig.uplinkTeamingPolicy.uplinkPortOrder == null) {
             portConfig.uplinkTeamingPolicy.uplinkPortOrder = new UplinkPortOrderPolicy();
          }
          portConfig.uplinkTeamingPolicy.uplinkPortOrder.inherited = false;
          // The LAG is appended to the existing standby list, and the active uplinks are kept. For
          // example, standby [u2] becomes [u2, lagName], and a null list becomes [lagName].
          // Duplicates are not checked, so a LAG already listed would appear twice.
          String[] standbyUplinks = portConfig.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort;
          List<String> standbyUplinkList;
          if (standbyUplinks == null) {
             standbyUplinkList = new ArrayList<String>();
          } else {
             standbyUplinkList = new ArrayList<String>(Arrays.asList(standbyUplinks));
          }
          standbyUplinkList.add(lagName);
         portConfig.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort = standbyUplinkList
               .toArray(new String[standbyUplinkList.size()]);
         DvPortgroupReconfigureCommandSpec spec = new DvPortgroupReconfigureCommandSpec();
         spec.mor = (ManagedObjectReference) ri.getKey();
         // This spec keeps the configVersion read by the query. That version was current when the
         // upgrade chain was built.
         spec.discardExistingConfigVersion = false;
         spec.configSpec = new DistributedVirtualPortgroup.ConfigSpec();
         spec.configSpec.configVersion = (String) ri.getValue().get("config.configVersion");
         spec.configSpec.defaultPortConfig = portConfig;

         specs.add(spec);
      }

      return specs;
   }

   private List<LacpPhysicalNicReassignCommandSpec> createLacpReassignmentHostSpecs(
         ManagedObjectReference dvsRef, String lagName) throws Exception {
      // Reads the switch's uuid and host list. Anything other than exactly one result row throws,
      // which aborts building the whole upgrade.
      Map<Object, Map<String, Object>> rs = Util.propertyValuesToMap(QueryUtil.getProperties(_dataService, dvsRef,
            new String[] { PROP_DVS_UUID, PROP_DVS_HOSTS }));
      if (rs == null || rs.size() != 1) {
         throw new Exception("Could not retrieve DVS data.");
      } else {
         Map.Entry<Object, Map<String, Object>> dvsEntry = rs.entrySet().iterator().next();
         Map<String, Object> props = dvsEntry.getValue();
         String uuid = (String) props.get(PROP_DVS_UUID);
         ManagedObjectReference[] hostRefs = (ManagedObjectReference[]) props.get(PROP_DVS_HOSTS);

         // A switch with no host members yields an empty list, so the chain then has no
         // reassignment steps.
         if (hostRefs == null) {
            return Collections.emptyList();
         } else {
            List<LacpPhysicalNicReassignCommandSpec> specs = new ArrayList<LacpPhysicalNicReassignCommandSpec>(
                  hostRefs.length);
            for (ManagedObjectReference hostRef : hostRefs) {
               // Each spec targets one host and carries the switch uuid and LAG name the
               // reassignment command needs.
               LacpPhysicalNicReassignCommandSpec spec = new LacpPhysicalNicReassignCommandSpec();
               spec.dvsUuid = uuid;
               spec.lagName = lagName;
               spec.mor = hostRef;

               specs.add(spec);
            }

            return specs;
         }
      }
   }

   private List<DvPortgroupReconfigureCommandSpec> createLacpRecommendedTeamingDvPortgroupSpecs(
         Map<Object, Map<String, Object>> rs, String lagName) throws Exception {
      List<DvPortgroupReconfigureCommandSpec> specs = new ArrayList<DvPortgroupReconfigureCommandSpec>(
            rs.size());

      // The final teaming makes the LAG the only active uplink with an empty standby list. For
      // example, active [u1] and standby [u2, lagName] end as active [lagName] and standby [].
      for (Object rawPgRef : rs.keySet()) {
         VmwarePortConfigPolicy portConfig = new VmwarePortConfigPolicy();
         portConfig.uplinkTeamingPolicy = new UplinkPortTeamingPolicy();
         portConfig.uplinkTeamingPolicy.inherited = false;
         portConfig.uplinkTeamingPolicy.uplinkPortOrder = new UplinkPortOrderPolicy();
         portConfig.uplinkTeamingPolicy.uplinkPortOrder.inherited = false;
         portConfig.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort = new String[] { lagName };
         portConfig.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort = new String[0];

         DvPortgroupReconfigureCommandSpec spec = new DvPortgroupReconfigureCommandSpec();
         spec.mor = (ManagedObjectReference) rawPgRef;
         // No configVersion is copied here. The version read by the query predates the mixed-mode
         // reconfigure of the same port group earlier in the chain.
         spec.discardExistingConfigVersion = true;
         spec.configSpec = new DistributedVirtualPortgroup.ConfigSpec();
         spec.configSpec.defaultPortConfig = portConfig;

         specs.add(spec);
      }

      return specs;
   }

   private LacpUpgradeVersionCommandSpec createLacpVersionUpgradeCommandSpec(ManagedObjectReference dvsRef)
         throws Exception {
      // The config version is read when the chain is built, not when it executes. The version
      // upgrade therefore targets the switch state seen at build time.
      String configVersion = (String) QueryUtil.getProperty(_dataService, dvsRef,
            PROP_DVS_CONFIG_VERSION);

      LacpUpgradeVersionCommandSpec commandSpec = new LacpUpgradeVersionCommandSpec();
      commandSpec.mor = dvsRef;
      commandSpec.configVersion = configVersion;
      // Requests the multipleLag API version by its enum name, which LAG creation depends on.
      commandSpec.apiVersion = LacpApiVersion.multipleLag.name();

      return commandSpec;
   }
}
