/*
 * Defines navigable relationships between inventory objects as query constraints. Each annotated
 * method tells the data service how to reach the related objects from a source object of the named
 * type. Most methods are a single RelationalConstraint with hasInverseRelation set: the relation
 * property is read on the context (source) object, and the objects it points to are the results,
 * optionally filtered by targetType. The more involved relations combine these through QueryUtil
 * with AND, OR and EXCEPT. storage returns datastore clusters plus the datastores outside them,
 * and userResourcePool removes the VM's parent vApp and any pool whose parent is not a
 * ResourcePool.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;

public class VmRelationshipExpressionProvider implements ExpressionProvider {
   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "vdc")
   public Constraint getVdcByVm() {
      RelationalConstraint rcVdc = new RelationalConstraint();
      rcVdc.targetType = "com.vmware.vcenter.vdcs.Vdc";
      // The relation is the same model property that VmPropertyExpressionProvider exposes as vdc,
      // and the target is the vdc type itself.
      rcVdc.relation = "com.vmware.vcenter.vdcs.VmVdcModel/vdc";
      rcVdc.hasInverseRelation = true;
      rcVdc.constraintOnRelatedObject = ContextConstraint.getInstance();
      return rcVdc;
   }

   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "host")
   public Constraint getVmHost() {
      RelationalConstraint rcVmHost = new RelationalConstraint();
      rcVmHost.targetType = "HostSystem";
      // Follows the VM's runtime.host reference to its HostSystem.
      rcVmHost.relation = "runtime.host";
      rcVmHost.hasInverseRelation = true;
      rcVmHost.constraintOnRelatedObject = ContextConstraint.getInstance();

      return rcVmHost;
   }
   
   @SourceRelationshipExpression(sourceType = "HostSystem", property = "vm")
   public Constraint getHostVms() {
      RelationalConstraint rcHostVms = new RelationalConstraint();
      rcHostVms.targetType = "VirtualMachine";
      // From a host, the vm property lists its virtual machines. The same pattern serves the
      // VirtualApp and Datastore sources below.
      rcHostVms.relation = "vm";
      rcHostVms.hasInverseRelation = true;
      rcHostVms.constraintOnRelatedObject = ContextConstraint.getInstance();

      return rcHostVms;
   }

   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "vapp")
   public Constraint getParentVirtualApp() {
      RelationalConstraint rcVirtualApp = new RelationalConstraint();
      rcVirtualApp.targetType = "VirtualApp";
      rcVirtualApp.relation = "parentVApp";
      rcVirtualApp.hasInverseRelation = true;
      rcVirtualApp.constraintOnRelatedObject = ContextConstraint.getInstance();

      return rcVirtualApp;
   }

   @SourceRelationshipExpression(sourceType = "VirtualApp", property = "vm")
   public Constraint getVAppVms() {
      RelationalConstraint rcVAppVms = new RelationalConstraint();
      rcVAppVms.targetType = "VirtualMachine";
      rcVAppVms.relation = "vm";
      rcVAppVms.hasInverseRelation = true;
      rcVAppVms.constraintOnRelatedObject = ContextConstraint.getInstance();

      return rcVAppVms;
   }

   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "resourcePool")
   public Constraint getVmResourcePool() {
      RelationalConstraint rcVmRp = new RelationalConstraint();
      // No targetType is set, so whatever resourcePool points to is returned, whether a plain pool
      // or a vApp. userResourcePool narrows this down.
      rcVmRp.relation = "resourcePool";
      rcVmRp.hasInverseRelation = true;
      rcVmRp.constraintOnRelatedObject = ContextConstraint.getInstance();

      return rcVmRp;
   }

   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "datastore")
   public Constraint getVmDatastores() {
      RelationalConstraint rcVmDatastores = new RelationalConstraint();
      rcVmDatastores.targetType = "Datastore";
      rcVmDatastores.relation = "datastore";
      rcVmDatastores.hasInverseRelation = true;
      rcVmDatastores.constraintOnRelatedObject = ContextConstraint.getInstance();

      return rcVmDatastores;
   }

   @SourceRelationshipExpression(sourceType = "Datastore", property = "vm")
   public Constraint getDsVms() {
      RelationalConstraint rcDsVms = new RelationalConstraint();
      rcDsVms.targetType = "VirtualMachine";
      rcDsVms.relation = "vm";
      rcDsVms.hasInverseRelation = true;
      rcDsVms.constraintOnRelatedObject = ContextConstraint.getInstance();

      return rcDsVms;
   }   
   
   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "storage")
   public Constraint getVmDsClustersAndStandaloneDatastores() {
      // Get all datastores of VirtualMachines
      RelationalConstraint vmAllDatastores = new RelationalConstraint();
      // Datastore.class.getSimpleName() is "Datastore", the same string written literally in
      // getVmDatastores.
      vmAllDatastores.targetType = Datastore.class.getSimpleName();
      vmAllDatastores.relation = "datastore";
      vmAllDatastores.hasInverseRelation = true;
      vmAllDatastores.constraintOnRelatedObject = ContextConstraint.getInstance();

      // Get all datastore clusters for VirtualMachine datastores
      Constraint vmDsClusters = QueryUtil.createRelationalConstraint("childEntity",
            vmAllDatastores, false, StoragePod.class.getSimpleName());

      // Get all datastores in datastore clusters for those VirtualMachines
      Constraint vmNonStandaloneDatastores = QueryUtil.createRelationalConstraint("childEntity",
            vmDsClusters, true, Datastore.class.getSimpleName());

      // Get standalone datastores for those VirtualMachines =
      // vmAllDatastores - vmNonStandaloneDatastores
      Constraint vmStandaloneDatastores = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            vmAllDatastores, vmNonStandaloneDatastores }, Conjoiner.EXCEPT);

      // Example: the VM uses datastores A and B, and A sits in StoragePod P whose children are A
      // and C. The clusters are {P} and the clustered datastores are {A, C}. Standalone is {A, B}
      // EXCEPT {A, C} = {B}, so the OR returns {P, B}, and each datastore appears at most through
      // its cluster.
      Constraint vmDsClustersAndStandaloneDatastores = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { vmDsClusters, vmStandaloneDatastores }, Conjoiner.OR);

      return vmDsClustersAndStandaloneDatastores;
   }
   
   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "dvPortGroup")
   public Constraint getVmDvPortGroups() {
      RelationalConstraint rcVmNetworks = new RelationalConstraint();
      rcVmNetworks.relation = "network";
      rcVmNetworks.hasInverseRelation = true;
      rcVmNetworks.constraintOnRelatedObject = ContextConstraint.getInstance();

      Constraint c = new Constraint();
      c.targetType = "DistributedVirtualPortgroup";

      // The VM's networks ANDed with a type-only constraint keep just its distributed port groups.
      Constraint rcVmPortGroups = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            rcVmNetworks, c }, Conjoiner.AND);

      return rcVmPortGroups;
   }
   
   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "opaquenetwork")
   public Constraint getVmOpaqueNetworks() {
      RelationalConstraint rcVmNetworks = new RelationalConstraint();
      rcVmNetworks.relation = "network";
      rcVmNetworks.hasInverseRelation = true;
      rcVmNetworks.constraintOnRelatedObject = ContextConstraint.getInstance();

      Constraint c = new Constraint();
      c.targetType = "OpaqueNetwork";

      // Same pattern as the port group relation, with OpaqueNetwork as the type filter.
      Constraint rcVmPortGroups = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            rcVmNetworks, c }, Conjoiner.AND);

      return rcVmPortGroups;
   }   
   
   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "allNetwork")
   public Constraint getVmAllNetworks() {
      RelationalConstraint rcVmNetworks = new RelationalConstraint();
      rcVmNetworks.relation = "network";
      rcVmNetworks.hasInverseRelation = true;
      rcVmNetworks.constraintOnRelatedObject = ContextConstraint.getInstance();

      Constraint c = new Constraint();
      // Filters by the type name AnyNetwork instead of one specific network type.
      c.targetType = "AnyNetwork";

      Constraint rcVmPortGroups = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            rcVmNetworks, c }, Conjoiner.AND);

      return rcVmPortGroups;
   }   
   
   @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "userResourcePool")
   public Constraint getVmUserRp() {
      // Vms' resourcePools or vApps, but not both
      RelationalConstraint rcVmRpOrvApp = new RelationalConstraint();
      rcVmRpOrvApp.relation = "resourcePool";
      rcVmRpOrvApp.hasInverseRelation = true;
      rcVmRpOrvApp.constraintOnRelatedObject = ContextConstraint.getInstance();

      // The VM's parent vApp. It is subtracted below, so if resourcePool and parentVApp both point
      // to the same vApp, that vApp is dropped.
      RelationalConstraint parentVApp = new RelationalConstraint();
      parentVApp.relation = "parentVApp";
      parentVApp.hasInverseRelation = true;
      parentVApp.constraintOnRelatedObject = ContextConstraint.getInstance();

      // Get Vms' resourcePools
      Constraint rcVmRp = QueryUtil.combineIntoSingleConstraint(new Constraint[] { rcVmRpOrvApp,
            parentVApp }, Conjoiner.EXCEPT);

      // Type-only constraint matching every ResourcePool, used as the related side of the next
      // relation.
      Constraint allResourcePools = new Constraint();
      allResourcePools.targetType = "ResourcePool";

      RelationalConstraint allNonRootRp = new RelationalConstraint();
      allNonRootRp.relation = "parent";
      // A direct, not inverse, relation: it matches objects whose own parent property points to a
      // ResourcePool. A pool whose parent is a ComputeResource, like the root pool in getRootRp,
      // is therefore excluded.
      allNonRootRp.hasInverseRelation = false;
      allNonRootRp.constraintOnRelatedObject = allResourcePools;

      // Example: a VM in pool R2 under pool R1 yields R2. A VM whose resourcePool and parentVApp
      // are both vApp V yields nothing. A VM directly in a pool whose parent is a compute resource
      // also yields nothing.
      Constraint userRp = QueryUtil.combineIntoSingleConstraint(new Constraint[] { rcVmRp, allNonRootRp }, Conjoiner.AND);

      return userRp;
   }
}
