/*
 * Resolves the networks attached to a virtual machine or a host when a relational query asks for
 * objects of type AnyNetwork. getRelatedObjects unpacks the query constraint into the requested
 * target type and the reference of the related object. It then picks one of two lookups by that
 * object's type, and each lookup loads the managed object through ManagedObjectUtil and returns
 * its network list. An unhandled target type, an unhandled related type or a failed lookup each
 * yields null.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * AnyNetworkDataAdapter class is responsible for implementing the <br>
 * - relation between vm or host with Network .
 *
 */

@type("AnyNetwork")
public class AnyNetworkDataAdapter extends HostClientDataAdapterBase
                                   implements DataProviderAdapter {

   private static final String ANY_NETWORK_TYPE = "AnyNetwork";

   private static final Log _logger = LogFactory.getLog(AnyNetworkDataAdapter.class);

   public AnyNetworkDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      ManagedObjectReference[] managedObjRefs = null;
      // The query must carry a RelationalConstraint whose related-object constraint is an
      // ObjectIdentityConstraint on a ManagedObjectReference. The casts run before the target-type
      // check, so any other shape throws ClassCastException even for target types this adapter
      // would decline.
      RelationalConstraint relConstraint = (RelationalConstraint) querySpec.resourceSpec.constraint;
      ObjectIdentityConstraint identityConstraint = (ObjectIdentityConstraint)relConstraint.constraintOnRelatedObject;
      ManagedObjectReference relatedObject = (ManagedObjectReference)identityConstraint.target;

      if (!ANY_NETWORK_TYPE.equals(relConstraint.targetType)) {
         return managedObjRefs;
      }
      // Types are compared by simple class name, e.g. "VirtualMachine". Any other related type,
      // such as a Datacenter, leaves the result null.
      if (VirtualMachine.class.getSimpleName().equals(relatedObject.getType())) {
         managedObjRefs = getNetworkForVm(relatedObject);
      } else if (HostSystem.class.getSimpleName().equals(relatedObject.getType())) {
         managedObjRefs = getNetworkForHost(relatedObject);
      }

      return managedObjRefs;
   }

   private ManagedObjectReference[] getNetworkForVm(ManagedObjectReference relatedObject) {
      _logger.info("Handling the vm-nw relation.");
      // Any exception from loading the VM or reading its networks is logged and turned into a null
      // result, so the caller never sees the error.
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil
               .getManagedObject(relatedObject);
         return vm.getNetwork();
      } catch (Exception e) {
         _logger.error("Error occured while handling vm-nw relation.", e);
      }
      return null;
   }

   private ManagedObjectReference[] getNetworkForHost(ManagedObjectReference relatedObject) {
      _logger.info("Handling the host-nw relation.");
      try {
         HostSystem host = (HostSystem) ManagedObjectUtil
            .getManagedObject(relatedObject);
         // Returns the host's network references as the managed object reports them, without
         // filtering by network type.
         return host.getNetwork();
      } catch (Exception e) {
         _logger.error("Error occured while handling host-nw relation.", e);
      }
      return null;
   }
}
