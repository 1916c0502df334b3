/*
 * Performs distributed port group write operations and reports each one as an OperationResult:
 * reconfigure from a ConfigSpec or a restore spec, creation on a switch, and deletion of several
 * port groups. Each method first sets the target entity, then resolves the managed object and
 * escapes the name in the caller's spec. It then starts the server operation and stores the
 * returned task. Exceptions are logged and turned into a method fault in the result's error
 * instead of being thrown.
 */
package com.vmware.vsphere.client.dvportgroup.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvportgroup.DvPortGroupDeleteSpec;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupCreateSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvPortgroupApplyRestoreSpec;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DvPortgroupMutationProvider implements MutationProvider {
   /**
    * Read only by the ConfigSpec overload of apply, to fill in a missing configVersion.
    */
   DataService _dataService;

   public DvPortgroupMutationProvider(DataService dataService) {
      this._dataService = dataService;
   }

   private static final Log _logger = LogFactory
         .getLog(DvPortgroupMutationProvider.class);

   public OperationResult apply(final ManagedObjectReference mor,
         final DistributedVirtualPortgroup.ConfigSpec spec) {

      OperationResult result = new OperationResult();
      // Set before the try block so that a failed result still identifies its target.
      result.entity = mor;
      try {
         DistributedVirtualPortgroup portgroup = (DistributedVirtualPortgroup) ManagedObjectUtil
               .getManagedObject(mor);
         // The caller's spec is modified in place: its name is replaced by the escaped form.
         String escapedName = MixedUtil.escapeVimEntityNameSpecialChars(spec.name);
         spec.name = escapedName;
         // When the caller leaves configVersion null, the port group's current version is read
         // through the data service. A non-null value is sent unchanged.
         if (spec.configVersion == null) {
            spec.configVersion = (String) QueryUtil.getProperty(_dataService, mor, "config.configVersion");
         }
         // The task is stored and returned without waiting for it to finish.
         result.task = portgroup.reconfigure(spec);
      } catch (Exception ex) {
         _logger.error("Cannot reconfigure dvPortGroup.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(final ManagedObjectReference mor,
                                final DvPortgroupApplyRestoreSpec spec) {

      OperationResult result = new OperationResult();
      result.entity = mor;
      try {
         DistributedVirtualPortgroup portgroup = (DistributedVirtualPortgroup) ManagedObjectUtil
               .getManagedObject(mor);
         // Unlike the other overload, no configVersion is filled in here; apart from the escaped
         // name, configSpec is sent exactly as given.
         String escapedName = MixedUtil.escapeVimEntityNameSpecialChars(spec.configSpec.name);
         spec.configSpec.name = escapedName;
         result.task = portgroup.reconfigure(spec.configSpec);
      } catch (Exception ex) {
         _logger.error("Cannot reconfigure dvPortGroup.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult add(final DvPortgroupCreateSpec spec) {
      // The array holds the same configSpec object, so the name escaped later on is what
      // addPortgroups receives.
      DistributedVirtualPortgroup.ConfigSpec[] specList = {spec.configSpec};
      OperationResult result = new OperationResult();
      // The entity is the parent switch, because the new port group has no reference until the
      // task runs.
      result.entity = spec.switchRef;
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(spec.switchRef);
         spec.configSpec.name = MixedUtil.escapeVimEntityNameSpecialChars(spec.configSpec.name);
         result.task = dvs.addPortgroups(specList);
      } catch (Exception e) {
         // Only the exception message is logged here, without the stack trace.
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   public OperationResult[] removeOnMultiEntity(ManagedObjectReference[] dvpgMors,
                                                final DvPortGroupDeleteSpec spec) {
      ArrayList<OperationResult> results = new ArrayList<OperationResult>();
      // Each port group gets its own result, in input order. A failure is recorded in that result
      // and the loop moves on to the next port group.
      for (ManagedObjectReference dvpgMor : dvpgMors) {
         OperationResult result = new OperationResult();
         result.entity = dvpgMor;
         try {
            DistributedVirtualPortgroup distributedVirtualPortgroup = (DistributedVirtualPortgroup) ManagedObjectUtil
                  .getManagedObject(dvpgMor);
            distributedVirtualPortgroup.destroy();
         } catch (Exception e) {
            _logger.error("The distributed port group could not be removed. ", e);
            result.error = MixedUtil.getMethodFault(e);
         }
         results.add(result);
      }
      return results.toArray(new OperationResult[results.size()]);
   }
}
