/*
 * Checks, for each VM reference, whether all the given privileges are granted on the root folder
 * of the vCenter that owns the VM. The VMs are first reduced to their distinct root folders, so
 * one query service call fetches the granted privileges for every vCenter. The answers are then
 * mapped back to the VMs.
 */
package com.vmware.vsphere.client.h5.spbm.util;

import com.vmware.cis.data.api.QueryService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods for SPBM service privilege checks.
 */
public class SpbmPrivilegeUtil {

   private static final Log _logger = LogFactory.getLog(SpbmPrivilegeUtil.class);

   /**
    * Returns one Boolean per VM, in the collection's iteration order. For example, three VMs on
    * two vCenters query two root folders and yield three entries. A vCenter missing from the query
    * answer gives false for its VMs, and any exception gives an all-false list of the same size.
    */
   public static List<Boolean> hasRequiredPrivileges(QueryService _queryService,
         Collection<ManagedObjectReference> vmRefs, String... privileges) {

      HashSet<ManagedObjectReference> vmVcs = new HashSet<ManagedObjectReference>();
      List<Boolean> result = new ArrayList<Boolean>();

      // Collect the distinct VCs the VMs belong to, the privileges are
      // checked on the VC root folders
      for (ManagedObjectReference vmRef : vmRefs) {
         // The root folder is derived only from the VM's server guid, so VMs of the same vCenter
         // collapse into one set entry.
         ManagedObjectReference vcRef = ManagedObjectUtil
               .getRootFolder(vmRef.getServerGuid());
         vmVcs.add(vcRef);
      }

      try {
         Map<ManagedObjectReference, Map<String, Object>> vcPrivilieges = QueryServiceUtil
               .queryPropertiesForMultipleObjects(_queryService, vmVcs,
                     new String[] { "grantedPrivileges" } );

         for (ManagedObjectReference vmRef : vmRefs) {
            ManagedObjectReference vcRef = ManagedObjectUtil
                  .getRootFolder(vmRef.getServerGuid());

            Map<String, Object> vcProps = vcPrivilieges.get(vcRef);
            if (vcProps == null) {
               result.add(false);
               continue;
            }
            String[] allPrivileges = (String[]) vcProps.get(
                  "grantedPrivileges");

            boolean hasAllRequiredPrivileges = AuthorizationUtil
                  .isPrivilegeGranted(privileges, allPrivileges);

            result.add(hasAllRequiredPrivileges);
         }

         return result;
      } catch (Exception e) {
         _logger.warn("Failed to query granted privileges", e);
         return getFalseList(vmRefs);
      }
   }

   /**
    * Keeps the result the same length as vmRefs so callers can still pair entries with VMs after a
    * failure.
    */
   private static List<Boolean> getFalseList(
         Collection<ManagedObjectReference> vmRefs) {
      List<Boolean> result = new ArrayList<Boolean>();
      for (int i = 0; i < vmRefs.size(); i++) {
         result.add(false);
      }
      return result;
   }
}
