/*
 * Checks whether a virtual machine or other source object can be cloned or provisioned into a
 * chosen target, and returns either a localized error or a ready clone specification. The validate
 * method dispatches on the target type: clusters, hosts, and resource pools or vApps each have
 * their own pre-check. Each pre-check reads inventory properties through the query executor,
 * confirms host availability and, for clusters with extended configuration, that DRS is enabled.
 * It then builds a VmCloneSpec with a resource pool, optional host, datastore, folder and the
 * vCenter test types to run. The result also carries a parent type, telling the caller whether the
 * new VM belongs under a vApp or a folder.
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
 * Implements pre-check of VM compatibility against a target resource.
 */
public class ResourceCompatibilityValidator implements CompatibilityValidator {

   /**
    * Boolean property read from a resource pool target to decide whether its parent type is a vApp
    * or a folder.
    */
   public static final String PROPERTY_IS_RP_IN_VAPP = "isInVApp";
   /**
    * Parent type values stored in successful results; host and cluster checks always report the
    * folder value.
    */
   public static final String PARENT_VAPP = "vapp";
   public static final String PARENT_FOLDER = "folder";

   /**
    * Used for every property and relationship lookup; the pre-checks make several round trips per
    * validation.
    */
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;

   public ResourceCompatibilityValidator(QueryExecutor queryExecutor,
                                         QuerySpecBuilder querySpecBuilder) {

      ValidationUtil.paramsNotNull(queryExecutor, querySpecBuilder);

      this._queryExecutor = queryExecutor;
      this._querySpecBuilder = querySpecBuilder;
   }


   @Override
   public CompatibilityResult validate(ManagedObjectReference objRef, CompatibilityCheck preCheckSpec)
         throws Exception {

      // The target reference is also required because the dispatch below depends on its type.
      ValidationUtil.paramsNotNull(objRef, preCheckSpec, preCheckSpec.targetRef);

      ManagedObjectReference targetRef = preCheckSpec.targetRef;

      if (ManagedObjectUtil.isOfType(targetRef, ClusterComputeResource.class)) {
         return runClusterPreCheck(objRef, preCheckSpec);

      } else if (ManagedObjectUtil.isOfType(targetRef, HostSystem.class)) {
         return runHostPreCheck(objRef, preCheckSpec);

      } else if (ManagedObjectUtil.isOfType(targetRef, ResourcePool.class)) {
         return runResourcePoolOrVappPreCheck(objRef, preCheckSpec);

      } else if (ManagedObjectUtil.isOfType(targetRef, VirtualApp.class)) {
         return runResourcePoolOrVappPreCheck(objRef, preCheckSpec);

      } else {
         // Any other target type, such as a datastore or folder, is rejected with the
         // resource-pool-only message.
         return error("compatibilityError.SelectRPOnly");
      }
   }

   /**
    * Querying several hosts at once returns one flat array of values, with each value tagged by
    * its host in resourceObject. This method regroups the values by host and returns true at the
    * first available host. An empty array gives false.
    */
   private boolean isOneHostConnected(PropertyValue[] hostsProperties) {

      Map<ManagedObjectReference, List<PropertyValue>> map = new HashMap<>();
      for (PropertyValue pv : hostsProperties) {
         List<PropertyValue> propertyValues = map.get(pv.resourceObject);
         if (propertyValues == null) {
            List<PropertyValue> values = new ArrayList<>();
            values.add(pv);
            map.put((ManagedObjectReference) pv.resourceObject, values);
         } else {
            propertyValues.add(pv);
         }
      }

      for (Map.Entry<ManagedObjectReference, List<PropertyValue>> entry : map.entrySet()) {
         // Each host is judged only on its own three properties, so one host's maintenance flag
         // cannot affect another.
         if (isHostAvailable(entry.getValue().toArray(new PropertyValue[0]))) {
            return true;
         }
      }

      return false;
   }

   /**
    * A property that is absent keeps its default. A missing connection state therefore counts as
    * not connected, while missing maintenance or disabled-method values count as no restriction.
    */
   private boolean isHostAvailable(PropertyValue[] hostProperties) {
      boolean isHostConnected = false;
      boolean isHostInMaintenanceMode = false;
      boolean isHostInTransition = false;

      for (PropertyValue pv : hostProperties) {
         if (pv.propertyName.equals("runtime.connectionState")) {
            isHostConnected = pv.value == HostSystem.ConnectionState.connected;
         } else if (pv.propertyName.equals("runtime.inMaintenanceMode")) {
            isHostInMaintenanceMode = (Boolean) pv.value;
         } else if (pv.propertyName.equals("disabledMethod")) {
            String[] disabledMethods = (String[]) pv.value;
            List<String> arrayList = Arrays.asList(disabledMethods);
            // A host is treated as changing maintenance state only when both the enter and exit
            // tasks are disabled. For example, disabling only EnterMaintenanceMode_Task leaves the
            // host available.
            isHostInTransition = arrayList.contains("EnterMaintenanceMode_Task")
                  && arrayList.contains("ExitMaintenanceMode_Task");

         }
      }

      return isHostConnected && !isHostInMaintenanceMode && !isHostInTransition;

   }

   /**
    * Host is null for cluster, pool and vApp targets, so the clone location names only the pool,
    * and host selection is left to the pool's owner.
    */
   private VmCloneSpec createVmCloneSpec(ManagedObjectReference objRef, CompatibilityCheck preCheckSpec,
         ManagedObjectReference host, ManagedObjectReference pool) {

      VmCloneSpec vmCloneSpec = new VmCloneSpec();

      // A source that is not a VirtualMachine, such as a library item, leaves vm unset.
      vmCloneSpec.vm = ManagedObjectUtil.isOfType(objRef, VirtualMachine.class) ? objRef : null;
      vmCloneSpec.name = preCheckSpec.vmName;
      vmCloneSpec.cloneSpec = new CloneSpec();

      vmCloneSpec.cloneSpec.template = isTemplate(preCheckSpec.vmProvisioningType);

      vmCloneSpec.cloneSpec.location = new RelocateSpec();
      vmCloneSpec.cloneSpec.location.pool = pool;
      vmCloneSpec.cloneSpec.location.host = host;
      vmCloneSpec.cloneSpec.location.datastore = preCheckSpec.datastoreRef;
      // The test set depends on both the provisioning type and whether a datastore was chosen.
      vmCloneSpec.testsToRun = getVcTestTypeToRun(preCheckSpec.vmProvisioningType, preCheckSpec.datastoreRef);

      vmCloneSpec.folder = preCheckSpec.folderRef;

      return vmCloneSpec;
   }

   private boolean isTemplate(VmProvisioningType type) {
      return type == VmProvisioningType.cloneTemplateToTemplate || type == VmProvisioningType.cloneVmToTemplate;
   }

   private TestType[] getVcTestTypeToRun(VmProvisioningType type, ManagedObjectReference dsRef) {

      // When a datastore is given, only datastore tests run, whatever the provisioning type.
      if (ManagedObjectUtil.isOfType(dsRef, Datastore.class)) {
         return new TestType[] { TestType.datastoreTests };
      }

      // Cloning to a VM adds resource pool tests. Cloning to a template runs the same set without
      // them.
      if (type == VmProvisioningType.cloneTemplateToVm || type == VmProvisioningType.cloneVmToVm) {
         return new TestType[] { TestType.sourceTests, TestType.resourcePoolTests, TestType.hostTests,
               TestType.networkTests };
      }

      if (type == VmProvisioningType.cloneTemplateToTemplate || type == VmProvisioningType.cloneVmToTemplate) {
         return new TestType[] { TestType.sourceTests, TestType.hostTests, TestType.networkTests };
      }

      // Any other provisioning type yields an empty test array.
      return new TestType[] {};
   }

   private CompatibilityResult runHostPreCheck(ManagedObjectReference objRef, CompatibilityCheck preCheckSpec)
         throws Exception {

      ManagedObjectReference targetRef = preCheckSpec.targetRef;

      // The pool lookup runs before the availability check. A host with no parent compute resource
      // pool throws IllegalStateException instead of returning an error result.
      ManagedObjectReference pool = getHostResourcePool(targetRef);

      PropertyValue[] props = _queryExecutor.getProperties(targetRef, new String[]{
            "runtime.connectionState",
            "runtime.inMaintenanceMode",
            "disabledMethod"
      });
      // A single host target must be available itself. There is no fallback to other hosts.
      if (!isHostAvailable(props)) {
         return error("compatibilityError.HostNotConnected");
      }

      if (!isTemplate(preCheckSpec.vmProvisioningType)) {
         // capacity is not checked here
      }

      // The host is pinned as the clone location, and the pool is its parent compute resource's
      // root pool.
      VmCloneSpec vmCloneSpec = createVmCloneSpec(objRef, preCheckSpec, preCheckSpec.targetRef, pool);
      return success(vmCloneSpec, PARENT_FOLDER);
   }

   private CompatibilityResult runClusterPreCheck(ManagedObjectReference objRef, CompatibilityCheck preCheckSpec)
         throws Exception {

      // The cluster's own properties are read directly, unlike the pool path, which must first
      // find its owning compute resource.
      PropertyValue[] properties = _queryExecutor.getProperties(preCheckSpec.targetRef, new String[]{
            "resourcePool",
            "host",
            "configurationEx"
      });

      ComputeResourceData crData = getComputeResourceDataProperties(properties);

      // A cluster with a null or empty host list is rejected before any host query.
      if (crData.hosts == null || crData.hosts.length == 0) {
         return error("compatibilityError.NoHostsFound");
      }

      PropertyValue[] hostsProperties = _queryExecutor.getProperties(crData.hosts, new String[]{
            "runtime.connectionState",
            "runtime.inMaintenanceMode",
            "disabledMethod"
      });

      // One available host is enough for the cluster to pass.
      if (!isOneHostConnected(hostsProperties)) {
         return error("compatibilityError.NoConnectedHostsFound");
      }

      // DRS is required only when the configuration is the extended type. Other configurations
      // skip this check.
      if ((crData.config instanceof ConfigInfoEx) && !((ConfigInfoEx) crData.config).drsConfig.enabled) {
         return error("compatibilityError.nonDrsCluster");
      }

      if (!isTemplate(preCheckSpec.vmProvisioningType)) {
         // capacity is not checked here
      }

      // The cluster's root resource pool is used, with no host pinned.
      VmCloneSpec vmCloneSpec = createVmCloneSpec(objRef, preCheckSpec, null, crData.resourcePool);
      return success(vmCloneSpec, PARENT_FOLDER);
   }

   private CompatibilityResult runResourcePoolOrVappPreCheck(ManagedObjectReference objRef,
         CompatibilityCheck preCheckSpec) throws Exception {

      // Follows the owner relationship from the pool or vApp up to the ComputeResource that
      // contains it, which may be a cluster or a standalone host.
      Constraint constraint = _querySpecBuilder.createConstraintForRelationship(preCheckSpec.targetRef, "owner",
            "ComputeResource");

      String[] properties = { "resourcePool", "host", "configurationEx" };

      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(constraint, properties);

      ResultSet data = _queryExecutor.getData(querySpec);

      // Only the first result item is read, as one owning compute resource is expected.
      ComputeResourceData crData = getComputeResourceDataProperties(data.items[0].properties);

      if (crData.hosts == null || crData.hosts.length == 0) {
         return error("compatibilityError.NoHostsFound");
      }

      PropertyValue[] hostsProperties = _queryExecutor.getProperties(crData.hosts, new String[] {
            "runtime.connectionState",
            "runtime.inMaintenanceMode",
            "disabledMethod"
      });

      if (!isOneHostConnected(hostsProperties)) {
         // A cluster configurationEx picks the cluster wording; otherwise the owner is reported
         // as a single host.
         String key = crData.config instanceof ConfigInfoEx ? "compatibilityError.ParentClusterNoConnectedHostsFound" :
               "compatibilityError.ParentHostNotConnected";
         return error(key);
      }

      // Defaults to the vApp parent, which stands for VirtualApp targets that are not template
      // clones. Templates always go to a folder. For example, a ResourcePool target with isInVApp
      // false and cloneVmToVm gives the folder value.
      String parentType = PARENT_VAPP;
      if (isTemplate(preCheckSpec.vmProvisioningType)) {
         parentType = PARENT_FOLDER;
      } else if (ManagedObjectUtil.isOfType(preCheckSpec.targetRef, ResourcePool.class)) {
         boolean isInVapp = (Boolean) _queryExecutor
               .getProperty(preCheckSpec.targetRef, PROPERTY_IS_RP_IN_VAPP);
         parentType = isInVapp ? PARENT_VAPP : PARENT_FOLDER;
      }

      // The pool placed in the spec is the owner's root pool from crData, not the selected pool or
      // vApp itself.
      VmCloneSpec vmCloneSpec = createVmCloneSpec(objRef, preCheckSpec, null, crData.resourcePool);
      return success(vmCloneSpec, parentType);
   }

   /**
    * Reads resourcePool from the host's parent ComputeResource and returns the first such value
    * among the result items. It throws when no item carries it.
    */
   private ManagedObjectReference getHostResourcePool(ManagedObjectReference targetRef) throws Exception {

      Constraint constraint = _querySpecBuilder.createConstraintForRelationship(targetRef, "parent", "ComputeResource");

      String[] properties = {"resourcePool"};

      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(constraint, properties);

      ResultSet data = _queryExecutor.getData(querySpec);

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
    * Properties missing from the array leave their fields null. If a name repeats, the last value
    * wins.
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
    * Holder for the three compute resource properties shared by the cluster and pool pre-checks.
    */
   private static final class ComputeResourceData {
      public ComputeResource.ConfigInfo config;
      public ManagedObjectReference resourcePool;
      public ManagedObjectReference[] hosts;
   }

   /**
    * Resolves the key in the vmservice bundle with this class's class loader. The result holds
    * only the message, without a clone spec or parent type.
    */
   private CompatibilityResult error(String message) {
      CompatibilityResult compatibilityResult = new CompatibilityResult();
      compatibilityResult.addErrorMessage(ResourceUtil.getString("vmservice", message,
            this.getClass().getClassLoader()));
      return compatibilityResult;
   }

   /**
    * Public variant that also substitutes parameters into the localized message.
    */
   public CompatibilityResult error(String key, String[] parameters) {
      CompatibilityResult compatibilityResult = new CompatibilityResult();
      compatibilityResult.addErrorMessage(ResourceUtil.getString("vmservice", key, parameters,
            this.getClass().getClassLoader()));
      return compatibilityResult;
   }

   /**
    * A success result carries no error message, only the spec and where the new VM should be
    * parented.
    */
   private CompatibilityResult success(VmCloneSpec spec, String parentType) {
      CompatibilityResult compatibilityResult = new CompatibilityResult();
      compatibilityResult.vmCloneSpec = spec;
      compatibilityResult.parentType = parentType;
      return compatibilityResult;
   }
}
