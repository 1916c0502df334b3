/*
 * Static derived-property functions for the data service, each computing a virtual property from
 * the source properties named on its parameters. associatedHosts filters a host profile's entities
 * down to hosts. complianceResult65 and complianceResult66 both produce H5HostComplianceData. The
 * first is built from a ComplianceResult, and the second from remediation and compliance-check
 * states through HostProfileComplianceDataUtil.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

import java.util.HashSet;
import java.util.Set;

public class RemediateExtendedDataModel {

   @DerivedProperty("HostProfile/associatedHosts")
   public static ManagedObjectReference[] getAssociatedHosts(
         @SourceProperty("HostProfile/entity") ManagedObjectReference[] entities) {
      // The set drops repeated references, so a host listed twice is returned once. The order of
      // the returned array is not defined.
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      if (entities != null) {
         for (int i = 0; i < entities.length; i++) {
            // Keeps only entities whose type equals "HostSystem", so clusters and other attached
            // types are left out. A null entity array yields an empty array.
            if (HostSystem.class.getSimpleName().equals(entities[i].getType())) {
               result.add(entities[i]);
            }
         }
      }

      return result.toArray(new ManagedObjectReference[result.size()]);
   }

   @DerivedProperty("HostSystem/complianceResult65")
   public static H5HostComplianceData getComplianceResult65(
         @SourceProperty("HostSystem/hostProfileCompliance") ComplianceResult hostProfileCompliance) {
      H5HostComplianceData complianceData =
            new H5HostComplianceData(hostProfileCompliance.getComplianceStatus(), hostProfileCompliance.getCheckTime(),
                  hostProfileCompliance.getComplianceStatus());

      return complianceData;
   }

   @DerivedProperty("HostSystem/complianceResult66")
   public static H5HostComplianceData getComplianceResult66(
         @SourceProperty("HostSystem/remediationState") HostSystem.RemediationState remediationState,
         @SourceProperty("HostSystem/complianceCheckState") HostSystem.ComplianceCheckState complianceCheckState) {
      return HostProfileComplianceDataUtil.getHostProfileComplianceData(remediationState, complianceCheckState);
   }
}
