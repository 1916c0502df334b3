/*
 * Performs portgroup changes for the data service. Two apply overloads reconfigure an existing
 * portgroup, from a plain config spec or from a restore spec, and add creates a portgroup on a
 * switch. Each one escapes special characters in the name in place before the call and records the
 * target reference as the result entity. On failure it logs and stores the method fault instead of
 * throwing.
 */
package com.vmware.vsphere.client.dvportgroup.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupApplyRestoreSpec;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupCreateSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DvPortgroupMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(DvPortgroupMutationProvider.class);

   /**
    * The spec's name is overwritten with its escaped form, so the caller's object is changed; the
    * task reference is returned without waiting for the task.
    */
   public OperationResult apply(ManagedObjectReference mor, DistributedVirtualPortgroup.ConfigSpec data) {
      OperationResult result = new OperationResult();
      result.entity = mor;

      try {
         DistributedVirtualPortgroup portgroup = (DistributedVirtualPortgroup) ManagedObjectUtil
               .getManagedObject(mor);

         String escapedName = MixedUtil.escapeVimEntityNameSpecialChars(data.name);
         data.name = escapedName;

         result.task = portgroup.reconfigure(data);
      }
      catch (Exception ex) {
         _logger.error("Cannot reconfigure dvPortGroup.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Same as the plain apply, but takes the config spec from the restore wrapper.
    */
   public OperationResult apply(ManagedObjectReference mor, DvPortgroupApplyRestoreSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = mor;

      try {
         DistributedVirtualPortgroup portgroup = (DistributedVirtualPortgroup) ManagedObjectUtil
               .getManagedObject(mor);

         String escapedName = MixedUtil.escapeVimEntityNameSpecialChars(spec.configSpec.name);
         spec.configSpec.name = escapedName;

         result.task = portgroup.reconfigure(spec.configSpec);
      }
      catch (Exception ex) {
         _logger.error("Cannot reconfigure dvPortGroup.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   public OperationResult add(DvPortgroupCreateSpec spec) {
      // The list is built before escaping but holds the same spec object, so the escaped name
      // still reaches addPortgroups. The result entity is the switch, not the new portgroup.
      DistributedVirtualPortgroup.ConfigSpec[] specList = new DistributedVirtualPortgroup.ConfigSpec[] { spec.configSpec };

      OperationResult result = new OperationResult();
      result.entity = spec.switchRef;
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject(spec.switchRef);

         spec.configSpec.name = MixedUtil.escapeVimEntityNameSpecialChars(spec.configSpec.name);

         result.task = dvs.addPortgroups(specList);
      }
      catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }
}
