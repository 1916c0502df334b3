/*
 * Defines derived properties for VirtualMachine, Folder and ResourcePool objects as query
 * constraints instead of computed values. Each annotated method builds a Constraint tree, and the
 * ContextConstraint singleton stands for the object whose property is being evaluated. The alias
 * methods return only that context plus a targetProperty, mapping a short name such as powerState
 * onto a nested path such as runtime.powerState. The other methods combine property tests or
 * relations with AND, OR or QueryUtil helpers, and the network ones follow the VM's network
 * relation and then filter by object type.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;

public class VmPropertyExpressionProvider implements ExpressionProvider {
   /**
    * This method and the seven that follow are pure aliases: the constraint is the context object
    * itself, and targetProperty names the real property to read, which here belongs to another
    * model type, VmVdcModel.
    */
   @PropertyExpression(type = "VirtualMachine", property = "vdc", targetProperty = "com.vmware.vcenter.vdcs.VmVdcModel/vdc")
   public Constraint getVmVdc() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(type = "VirtualMachine", property = "hwVersion", targetProperty = "config.version")
   public Constraint getVmHwVersion() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(type = "VirtualMachine", property = "usedSpace", targetProperty = "summary.storage.committed")
   public Constraint getVmUsedSpace() {
      return ContextConstraint.getInstance();
   }

   /**
    * The target is guest.toolsVersionStatus2, not a property with the same short name.
    */
   @PropertyExpression(type = "VirtualMachine", property = "toolsVersionStatus", targetProperty = "guest.toolsVersionStatus2")
   public Constraint getVmToolsVersionStatus() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(type = "VirtualMachine", property = "annotation", targetProperty = "config.annotation")
   public Constraint getVmAnnotation() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(type = "VirtualMachine", property = "ip", targetProperty = "guest.ipAddress")
   public Constraint getVmIp() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(type = "VirtualMachine", property = "guestOS", targetProperty = "config.guestFullName")
   public Constraint getVmGuestOs() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(type = "VirtualMachine", property = "powerState", targetProperty = "runtime.powerState")
   public Constraint getVmPowerState() {
      return ContextConstraint.getInstance();
   }

   /**
    * Check whether a virtual machine is a secondary VM.
    */
   @PropertyExpression(type = "VirtualMachine", property = "isSecondaryVM")
   public Constraint isSecondaryVM() {
      // Make sure the vm is not a template
      PropertyConstraint isVm = new PropertyConstraint();
      // getSimpleName() yields "VirtualMachine", the same type string used in the annotations.
      isVm.targetType = VirtualMachine.class.getSimpleName();
      isVm.propertyName = "config.template";
      isVm.comparator = Comparator.EQUALS;
      // A VM counts only if config.template equals false, so templates never match.
      isVm.comparableValue = false;

      // Make sure the fault tolerance role is > 1
      PropertyConstraint isSecondary = new PropertyConstraint();
      isSecondary.targetType = VirtualMachine.class.getSimpleName();
      isSecondary.propertyName = "config.ftInfo.role";
      isSecondary.comparator = Comparator.GREATER;
      // GREATER with 1 means role 1 fails and role 2 or higher passes.
      isSecondary.comparableValue = 1;

      CompositeConstraint cc = new CompositeConstraint();
      cc.nestedConstraints = new Constraint[] { isVm, isSecondary };
      // AND makes both tests required, so a template with a role above 1 still does not match.
      cc.conjoiner = Conjoiner.AND;

      return cc;
   }

   @PropertyExpression(type = "VirtualMachine", property = "dvPortGroup", targetProperty = "@resourceId")
   public Constraint getVmDvPortGroups() {
      // With hasInverseRelation set, the results are the objects that the context VM's network
      // property points to.
      RelationalConstraint rcAllVmNetworks = new RelationalConstraint();
      rcAllVmNetworks.relation = "network";
      rcAllVmNetworks.hasInverseRelation = true;
      rcAllVmNetworks.constraintOnRelatedObject = ContextConstraint.getInstance();

      Constraint cDvPortgroups = new Constraint();
      // A Constraint with only targetType matches every object of that type. ANDed with the
      // relation, it keeps only the VM's networks that are DistributedVirtualPortgroup objects.
      cDvPortgroups.targetType = "DistributedVirtualPortgroup";

      CompositeConstraint dvPgVmNw = new CompositeConstraint();
      dvPgVmNw.nestedConstraints = new Constraint[] { rcAllVmNetworks, cDvPortgroups };
      dvPgVmNw.conjoiner = Conjoiner.AND;

      return dvPgVmNw;
   }

   @PropertyExpression(type = "VirtualMachine", property = "opaquenetwork", targetProperty = "@resourceId")
   public Constraint getVmOpaqueNetworks() {
      // Same shape as getVmDvPortGroups, with OpaqueNetwork as the type filter.
      RelationalConstraint rcAllVmNetworks = new RelationalConstraint();
      rcAllVmNetworks.relation = "network";
      rcAllVmNetworks.hasInverseRelation = true;
      rcAllVmNetworks.constraintOnRelatedObject = ContextConstraint.getInstance();

      Constraint cOpaqueNw = new Constraint();
      cOpaqueNw.targetType = "OpaqueNetwork";

      CompositeConstraint opaqueVmNetworks = new CompositeConstraint();
      opaqueVmNetworks.nestedConstraints = new Constraint[] { rcAllVmNetworks, cOpaqueNw };
      opaqueVmNetworks.conjoiner = Conjoiner.AND;

      return opaqueVmNetworks;
   }
   
   @PropertyExpression(type = "Folder", property = "isRootFolder")
   public Constraint getRootFolder() {
      Constraint cServiceInstance = new Constraint();
      cServiceInstance.targetType = "ServiceInstance";
      
      // Selects Folders that some ServiceInstance references through content.rootFolder.
      RelationalConstraint rcRootFolder = new RelationalConstraint();
      rcRootFolder.targetType = "Folder";
      rcRootFolder.relation = "content.rootFolder";
      rcRootFolder.hasInverseRelation = true;      
      rcRootFolder.constraintOnRelatedObject = cServiceInstance;
      
      CompositeConstraint ccRootFolder = new CompositeConstraint();
      ccRootFolder.conjoiner = Conjoiner.AND;
      // ANDing with the context narrows the result to the folder being evaluated, so it matches
      // only when that folder is a ServiceInstance's root folder.
      ccRootFolder.nestedConstraints = new Constraint[] { ContextConstraint.getInstance(), rcRootFolder };
      
      return ccRootFolder;
   }
   
   /**
    * Check whether a ResourcePool is the root resource pool.
    */
   @PropertyExpression(type = "ResourcePool", property = "isRootRP")
   public Constraint getRootRp() {
      // Selects the object that the context pool's parent property points to.
      RelationalConstraint rcRpParent = new RelationalConstraint();
      rcRpParent.relation = "parent";
      rcRpParent.hasInverseRelation = true;
      rcRpParent.constraintOnRelatedObject = ContextConstraint.getInstance();

      Constraint cComputeRes = new Constraint();
      cComputeRes.targetType = "ComputeResource";

      Constraint cClusterComputeRes = new Constraint();
      cClusterComputeRes.targetType = "ClusterComputeResource";

      // A parent of either compute resource type qualifies.
      Constraint cComputeResOrClusterComputeRes = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { cComputeRes, cClusterComputeRes }, Conjoiner.OR);

      // Matches only when the context pool's parent is a ComputeResource or
      // ClusterComputeResource. A pool whose parent is another ResourcePool yields nothing.
      Constraint isRootRp = QueryUtil.combineIntoSingleConstraint(new Constraint[] { rcRpParent,
            cComputeResOrClusterComputeRes }, Conjoiner.AND);

      return isRootRp;
   }
}
