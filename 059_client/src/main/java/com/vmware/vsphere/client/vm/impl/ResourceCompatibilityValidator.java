/*
 * Pre-checks whether a VM or template can be cloned onto a chosen placement target (cluster, host,
 * resource pool or vApp) and, on success, returns a prepared clone spec plus a parent-type tag.
 * validate dispatches on the target's managed object type. When the caller already supplied a
 * resource pool, it skips the inventory queries and builds the success result directly. Otherwise
 * it queries the target's compute resource and hosts through the query executor and requires at
 * least one usable host. Failures become a CompatibilityResult holding a localized message from
 * the "vmservice" bundle; successes carry a VmCloneSpec whose test list depends on provisioning
 * type and datastore. Both collaborators are held in final fields, so an instance keeps no mutable
 * state between calls.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.check.TestType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.VmProvisioningType;
import com.vmware.vsphere.client.vm.util.CompatibilityCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validator for resource compatibility for activities pre-check
 */
public class ResourceCompatibilityValidator implements CompatibilityValidator {

   /**
    * Vapp property name used for a resource pool if that resource pool belongs to a vApp
    */
   public static final String PROPERTY_IS_RP_IN_VAPP = "isInVApp";

   /**
    * Indentifies that a result contains a vApp information as parent
    */
   public static final String PARENT_VAPP = "vapp";

   /**
    * Indentifies that a result contains a folder information as parent
    */
   public static final String PARENT_FOLDER = "folder";

   /**
    * Runs property fetches and query specs against the inventory; each run*PreCheck method and the
    * vApp-membership lookup go through it.
    */
   private final QueryExecutor _queryExecutor;
   /**
    * Builds the relationship constraints and query specs used to reach a target's owning or parent
    * compute resource.
    */
   private final QuerySpecBuilder _querySpecBuilder;

   public ResourceCompatibilityValidator(
         QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder) {

      // Guards against null collaborators at construction rather than at the first query.
      ValidationUtil.paramsNotNull(queryExecutor, querySpecBuilder);
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   /**
    * A supplied resPoolRef bypasses the live host checks. For example, a cluster target with
    * resPoolRef set goes straight to buildSuccessClusterPreCheckResult with that pool. Any target
    * that is not a cluster, host, resource pool or vApp, such as a folder, falls through to a
    * "select a resource pool" error.
    */
   @Override
   public CompatibilityResult validate(ManagedObjectReference objRef,
         CompatibilityCheck preCheckSpec) throws Exception {
      // targetRef is checked together with the spec because every branch below dereferences it.
      ValidationUtil.paramsNotNull(objRef, preCheckSpec, preCheckSpec.targetRef);

      ManagedObjectReference targetRef = preCheckSpec.targetRef;

      if (ManagedObjectUtil.isOfType(targetRef, ClusterComputeResource.class)) {
         return preCheckSpec.resPoolRef == null ?
               runClusterPreCheck(objRef, preCheckSpec) :
               buildSuccessClusterPreCheckResult(objRef, preCheckSpec, preCheckSpec.resPoolRef);
      } else if (ManagedObjectUtil.isOfType(targetRef, HostSystem.class)) {
         return preCheckSpec.resPoolRef == null ?
            runHostPreCheck(objRef, preCheckSpec) :
            buildSuccessHostPreCheckResult(objRef, preCheckSpec, preCheckSpec.resPoolRef);
      } else if (ManagedObjectUtil.isOfType(targetRef, ResourcePool.class) ||
                 ManagedObjectUtil.isOfType(targetRef, VirtualApp.class)) {
         return preCheckSpec.resPoolRef == null ?
         runResourcePoolOrVappPreCheck(objRef, preCheckSpec) :
         buildSuccessResPoolOrVappPreCheckResult(objRef, preCheckSpec, preCheckSpec.resPoolRef);
      }

      // Template variants get their own message key; every other provisioning type, including
      // null, uses the generic key.
      boolean isCloneToTemplate =
         preCheckSpec.vmProvisioningType == VmProvisioningType.cloneVmToTemplate
         || preCheckSpec.vmProvisioningType == VmProvisioningType.cloneTemplateToTemplate;

      String selectRpOnlyKey = isCloneToTemplate ?
         "compatibilityError.cloneVmToTemplate.SelectRPOnly" : "compatibilityError.SelectRPOnly";

      return error(selectRpOnlyKey);
   }

   /**
    * Groups the flat property array, which mixes the values of all hosts, by owning host so each
    * host's three values can be judged together. It returns true on the first available host and
    * false for an empty array. For example, if host A is in maintenance but host B is connected
    * and not transitioning, B makes the result true. HashMap order only changes which host is
    * found first, not the outcome.
    */
   private boolean isOneHostConnected(PropertyValue[] hostsProperties) {
      Map<ManagedObjectReference, List<PropertyValue>> map =
         new HashMap<ManagedObjectReference, List<PropertyValue>>();

      for (PropertyValue pv : hostsProperties) {
         List<PropertyValue> propertyValues = map.get(pv.resourceObject);
         if (propertyValues == null) {
            List<PropertyValue> values = new ArrayList<PropertyValue>();
            values.add(pv);
            map.put((ManagedObjectReference) pv.resourceObject, values);
         } else {
            propertyValues.add(pv);
         }

      }

      for (Map.Entry<ManagedObjectReference, List<PropertyValue>> entry : map.entrySet()) {
         if (isHostAvailable(entry.getValue().toArray(new PropertyValue[0]))) {
            return true;
         }
      }

      return false;
   }

   /**
    * A host counts as available only when connected, not in maintenance mode, and not in
    * transition. A property missing from the array keeps its default, so an absent connection
    * state means not connected. For example, connected, inMaintenanceMode=false and
    * disabledMethod=["Destroy_Task"] yields true.
    */
   private boolean isHostAvailable(PropertyValue[] hostProperties) {
      boolean isHostConnected = false;
      boolean isHostInMaintenanceMode = false;
      boolean isHostInTransition = false;

      for (PropertyValue pv : hostProperties) {
         if (
            pv.propertyName.equals("runtime.connectionState")) {
               isHostConnected =
                  (pv.value == HostSystem.ConnectionState.connected);
         } else if (pv.propertyName.equals("runtime.inMaintenanceMode")) {
            isHostInMaintenanceMode = (Boolean) pv.value;
         } else if (pv.propertyName.equals("disabledMethod")) {
            String[] disabledMethods = (String[]) pv.value;
            List<String> arrayList = Arrays.asList(disabledMethods);
            // Transition is inferred only when both the enter and the exit maintenance methods are
            // disabled at once; either one alone does not count.
            isHostInTransition = arrayList.contains("EnterMaintenanceMode_Task") &&
                                 arrayList.contains("ExitMaintenanceMode_Task");
         }
      }

      return isHostConnected && !isHostInMaintenanceMode && !isHostInTransition;
   }

   /**
    * Builds the spec handed back for the actual clone. vm is set only when the source reference is
    * a VirtualMachine, otherwise null. host is null for cluster, pool and vApp targets, so there
    * the pool alone places the clone. Folder and datastore pass through from the pre-check spec
    * unchanged.
    */
   private VmCloneSpec createVmCloneSpec(ManagedObjectReference objRef,
         CompatibilityCheck preCheckSpec,
         ManagedObjectReference host,
         ManagedObjectReference pool) {
      VmCloneSpec vmCloneSpec = new VmCloneSpec();
      vmCloneSpec.vm = ManagedObjectUtil.isOfType(objRef, VirtualMachine.class) ? objRef : null;
      vmCloneSpec.name = preCheckSpec.vmName;

      vmCloneSpec.cloneSpec = new CloneSpec();
      // True only for cloneTemplateToTemplate and cloneVmToTemplate.
      vmCloneSpec.cloneSpec.template = isTemplate(preCheckSpec.vmProvisioningType);
      vmCloneSpec.cloneSpec.location = new RelocateSpec();
      vmCloneSpec.cloneSpec.location.pool = pool;
      vmCloneSpec.cloneSpec.location.host = host;
      vmCloneSpec.cloneSpec.location.datastore = preCheckSpec.datastoreRef;

      vmCloneSpec.testsToRun = getVcTestTypeToRun(preCheckSpec.vmProvisioningType,
         preCheckSpec.datastoreRef);
      vmCloneSpec.folder = preCheckSpec.folderRef;

      return vmCloneSpec;
   }

   private boolean isTemplate(VmProvisioningType type) {
      return type == VmProvisioningType.cloneTemplateToTemplate
         || type == VmProvisioningType.cloneVmToTemplate;
   }

   /**
    * A Datastore reference takes priority over provisioning type, and then only datastore tests
    * run. Without one, clone-to-VM runs source, resource pool, host and network tests.
    * Clone-to-template runs the same minus resource pool tests. Any other type yields an empty
    * array.
    */
   private TestType[] getVcTestTypeToRun(VmProvisioningType type, ManagedObjectReference dsRef) {
      if (ManagedObjectUtil.isOfType(dsRef, Datastore.class)) {
         return new TestType[] { TestType.datastoreTests };
      } else if (type == VmProvisioningType.cloneTemplateToVm
            || type == VmProvisioningType.cloneVmToVm) {
         return new TestType[] {TestType.sourceTests, TestType.resourcePoolTests,
               TestType.hostTests, TestType.networkTests };
      } else if (type == VmProvisioningType.cloneTemplateToTemplate
            || type == VmProvisioningType.cloneVmToTemplate) {
         return new TestType[] {TestType.sourceTests, TestType.hostTests, TestType.networkTests };
      } else {
         return new TestType[] {};
      }
   }

   /**
    * Resolves the host's resource pool first, through its parent compute resource, so a host
    * without one raises IllegalStateException before its state is even queried. It then fails with
    * HostNotConnected if the host is disconnected, in maintenance or transitioning. On success the
    * host itself becomes the clone host.
    */
   private CompatibilityResult runHostPreCheck(ManagedObjectReference objRef,
         CompatibilityCheck preCheckSpec) throws Exception {
      ManagedObjectReference targetRef = preCheckSpec.targetRef;
      ManagedObjectReference rpRef = getHostResourcePool(targetRef);

      PropertyValue[] props = _queryExecutor.getProperties(targetRef, new String[]
         {
            "runtime.connectionState",
            "runtime.inMaintenanceMode",
            "disabledMethod"
         });

      if (!isHostAvailable(props)) {
         return error("compatibilityError.HostNotConnected");
      }

      if (!isTemplate(preCheckSpec.vmProvisioningType)) {
         // Host compatibility is not checked for clone to VM or template
      }

      return buildSuccessHostPreCheckResult(objRef, preCheckSpec, rpRef);
   }

   /**
    * Host placement pins both the target host and the pool, and the parent type is always folder.
    */
   private CompatibilityResult buildSuccessHostPreCheckResult(ManagedObjectReference objRef,
         CompatibilityCheck preCheckSpec, ManagedObjectReference rpRef) {
      final VmCloneSpec vmCloneSpec =
         createVmCloneSpec(objRef, preCheckSpec, preCheckSpec.targetRef, rpRef);
      return success(vmCloneSpec, PARENT_FOLDER);
   }

   /**
    * Checks run in order: the cluster has hosts, at least one host is available, and DRS is
    * enabled when the config is a ConfigInfoEx. The first failing check decides the message. The
    * cluster's root resource pool becomes the clone pool.
    */
   private CompatibilityResult runClusterPreCheck(ManagedObjectReference objRef,
         CompatibilityCheck preCheckSpec) throws Exception {
      PropertyValue[] properties = _queryExecutor.getProperties(preCheckSpec.targetRef,
            new String[] {"resourcePool", "host", "configurationEx"});

      ComputeResourceData crData = getComputeResourceDataProperties(properties);

      if (crData.hosts == null || crData.hosts.length == 0) {
         return error("compatibilityError.NoHostsFound");
      }

      PropertyValue[] hostsProperties = _queryExecutor.getProperties(crData.hosts, new String[]
         {
            "runtime.connectionState",
            "runtime.inMaintenanceMode",
            "disabledMethod"
         });

      if (!isOneHostConnected(hostsProperties)) {
         return error("compatibilityError.NoConnectedHostsFound");
      }

      // Only an extended config is inspected; a plain ConfigInfo or a null config skips the DRS
      // test, since instanceof is false for them.
      if (crData.config instanceof ConfigInfoEx && !((ConfigInfoEx) crData.config).drsConfig.enabled) {
         return error("compatibilityError.nonDrsCluster");
      }

      if (!isTemplate(preCheckSpec.vmProvisioningType)) {
         // Host compatibility is not checked for clone to VM or template
      }

      return buildSuccessClusterPreCheckResult(objRef, preCheckSpec, crData.resourcePool);
   }

   /**
    * Cluster placement leaves host null so the pool alone chooses where the clone runs; the parent
    * type is folder.
    */
   private CompatibilityResult buildSuccessClusterPreCheckResult(ManagedObjectReference objRef,
         CompatibilityCheck preCheckSpec, ManagedObjectReference rpRef) {
      final VmCloneSpec vmCloneSpec = createVmCloneSpec(objRef, preCheckSpec, null, rpRef);
      return success(vmCloneSpec, PARENT_FOLDER);
   }

   /**
    * Reaches the compute resource that owns the pool or vApp through the "owner" relationship and
    * reads the same three properties as the cluster case from the first result item. Unlike the
    * cluster path there is no DRS check. On success the clone pool is the owner's root resource
    * pool taken from crData, not the target pool itself.
    */
   private CompatibilityResult runResourcePoolOrVappPreCheck(
         ManagedObjectReference objRef, CompatibilityCheck preCheckSpec) throws Exception {

      Constraint constraint = this._querySpecBuilder
            .createConstraintForRelationship(preCheckSpec.targetRef, "owner", ComputeResource.class.getSimpleName());
      String[] properties = new String[] {
         "resourcePool",
         "host",
         "configurationEx"
      };
      QuerySpec querySpec =
            this._querySpecBuilder.buildQuerySpec(constraint, properties);
      ResultSet data = this._queryExecutor.getData(querySpec);

      ComputeResourceData crData = getComputeResourceDataProperties(data.items[0].properties);

      if (crData.hosts == null || crData.hosts.length == 0) {
         return error("compatibilityError.NoHostsFound");
      }

      PropertyValue[] hostsProperties = _queryExecutor.getProperties(crData.hosts, new String[]
         {
            "runtime.connectionState",
            "runtime.inMaintenanceMode",
            "disabledMethod"
         });
      if (!isOneHostConnected(hostsProperties)) {
         String key = "";
         // ConfigInfoEx must be tested first: it is a subtype of ComputeResource.ConfigInfo, so a
         // cluster owner would also match the second test and get the standalone-host message.
         if (crData.config instanceof ConfigInfoEx) {
            key = "compatibilityError.ParentClusterNoConnectedHostsFound";
         } else if (crData.config instanceof ComputeResource.ConfigInfo) {
            key = "compatibilityError.ParentHostNotConnected";
         }

         return error(key);
      }

      return buildSuccessResPoolOrVappPreCheckResult(objRef, preCheckSpec, crData.resourcePool);
   }

   /**
    * Template provisioning always yields folder. A vApp target keeps the vapp default. A resource
    * pool target asks the inventory for isInVApp, so a pool inside a vApp yields vapp and a
    * top-level pool yields folder. Host is left null in the clone spec.
    */
   private CompatibilityResult buildSuccessResPoolOrVappPreCheckResult(ManagedObjectReference objRef,
         CompatibilityCheck preCheckSpec, ManagedObjectReference rpRef) throws Exception {
      String parentType = PARENT_VAPP;

      if (isTemplate(preCheckSpec.vmProvisioningType)) {
         parentType = PARENT_FOLDER;
      } else if (ManagedObjectUtil.isOfType(preCheckSpec.targetRef, ResourcePool.class)) {
         // This extra query runs only for non-template clones into a plain resource pool.
         boolean isInVapp = (Boolean) _queryExecutor.getProperty(
               preCheckSpec.targetRef, PROPERTY_IS_RP_IN_VAPP);
         parentType = isInVapp ? PARENT_VAPP : PARENT_FOLDER;
      }

      final VmCloneSpec vmCloneSpec = createVmCloneSpec(objRef, preCheckSpec, null, rpRef);

      return success(vmCloneSpec, parentType);
   }

   /**
    * Returns the resourcePool value of the first result item that carries one. If no item has it,
    * including when the result is empty, it throws IllegalStateException, which propagates out of
    * validate.
    */
   private ManagedObjectReference getHostResourcePool(ManagedObjectReference targetRef) throws Exception {
      Constraint constraint = this._querySpecBuilder
            .createConstraintForRelationship(targetRef, "parent", ComputeResource.class.getSimpleName());
      String[] properties = new String[] {
         "resourcePool" };
      QuerySpec querySpec =
            this._querySpecBuilder.buildQuerySpec(constraint, properties);
      ResultSet data = this._queryExecutor.getData(querySpec);
      for (ResultItem item : data.items) {
         for (PropertyValue pv : item.properties) {
            if (pv.propertyName.equals("resourcePool")) {
               return (ManagedObjectReference) pv.value;
            }
         }
      }

      throw new IllegalStateException("resource pool for host could not be found!");
   }

   /**
    * Picks the three properties out by name; unrecognized names are ignored and absent ones stay
    * null. Callers treat a null or empty host array as "no hosts found".
    */
   private ComputeResourceData getComputeResourceDataProperties(PropertyValue[] properties) {
      ManagedObjectReference rootResourcePool = null;
      ManagedObjectReference[] hosts = null;
      ComputeResource.ConfigInfo config = null;
      for (PropertyValue pv : properties) {
          if (pv.propertyName.equals("resourcePool")) {
              rootResourcePool = (ManagedObjectReference) pv.value;
          } else if (pv.propertyName.equals("host")) {
              hosts = (ManagedObjectReference[]) pv.value;
          } else if (pv.propertyName.equals("configurationEx")) {
              config = (ComputeResource.ConfigInfo) pv.value;
          }
      }

      ComputeResourceData result = new ComputeResourceData();
      result.config = config;
      result.hosts = hosts;
      result.resourcePool = rootResourcePool;

      return result;
   }

   /**
    * Holds the three values read from one compute resource so a pre-check can inspect hosts,
    * config and root pool without further queries.
    */
   private static final class ComputeResourceData {
      public ComputeResource.ConfigInfo config;
      public ManagedObjectReference resourcePool;
      public ManagedObjectReference[] hosts;
   }

   /**
    * Looks up the key in the "vmservice" bundle with this class's loader and returns a result
    * holding only that message, with no clone spec or parent type set.
    */
   private CompatibilityResult error(String message) {
      CompatibilityResult compatibilityResult = new CompatibilityResult();
      compatibilityResult.addErrorMessage(
            ResourceUtil.getString("vmservice", message, getClass().getClassLoader()));
      return compatibilityResult;
   }

   /**
    * Same as the private overload, but substitutes the given parameters into the localized
    * message.
    */
   public CompatibilityResult error(String key, String[] parameters) {
      CompatibilityResult compatibilityResult = new CompatibilityResult();
      compatibilityResult.addErrorMessage(
            ResourceUtil.getString("vmservice", key, parameters, getClass().getClassLoader()));

      return compatibilityResult;
   }

   /**
    * Builds a result with no error messages; every caller here passes PARENT_FOLDER or PARENT_VAPP
    * as the parent type.
    */
   private CompatibilityResult success(VmCloneSpec cloneSpec, String parentType ) {
      CompatibilityResult compatibilityResult = new CompatibilityResult();
      compatibilityResult.vmCloneSpec = cloneSpec;
      compatibilityResult.parentType = parentType;

      return compatibilityResult;
   }
}
