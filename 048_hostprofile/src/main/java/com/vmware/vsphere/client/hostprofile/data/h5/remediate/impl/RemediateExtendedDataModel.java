/*
 * Supplies derived properties for the data model: each static method takes the source properties
 * named in its annotation and computes a new value from them. getAssociatedHosts filters a host
 * profile's entities down to hosts. The two compliance methods build H5HostComplianceData, one
 * from a stored ComplianceResult and the other from the host's remediation and compliance-check
 * states.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.impl;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Server Extension is needed to extend the server side H5 data model
 */
public class RemediateExtendedDataModel {

   /**
    * Returns the associated hostMors to a particular HostProfile
    */
   @DerivedProperty("HostProfile/associatedHosts")
   public static ManagedObjectReference[] getAssociatedHosts(@SourceProperty("HostProfile/entity")
   final ManagedObjectReference[] entities) {

      // A set drops repeated references, so an entity listed twice yields one host; the order of
      // the returned array follows set iteration, not input order.
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      if (entities != null) {
         for (int i = 0; i < entities.length; i++) {
            // Only references whose type equals the simple class name of HostSystem are kept; for
            // example, entities [host-1 (HostSystem), c-1 (ClusterComputeResource)] give [host-1].
            if (HostSystem.class.getSimpleName().equals(entities[i].getType())) {
               result.add(entities[i]);
            }
         }
      }
      return result.toArray(new ManagedObjectReference[result.size()]);
   }

   /**
    * Gets the host compliance result from the host profile compliance.
    */
   @DerivedProperty("HostSystem/complianceResult65")
   public static H5HostComplianceData getComplianceResult65(
      @SourceProperty("HostSystem/hostProfileCompliance") ComplianceResult hostProfileCompliance)
   {
      // The compliance status fills both the first and the third constructor argument, with the
      // check time between them.
      H5HostComplianceData complianceData = new H5HostComplianceData(hostProfileCompliance.getComplianceStatus(),
         hostProfileCompliance.getCheckTime(), hostProfileCompliance.getComplianceStatus());

      return complianceData;
   }

   /**
    * Gets the host compliance result from the remediation and compliance check states.
    */
   @DerivedProperty("HostSystem/complianceResult66")
   public static H5HostComplianceData getComplianceResult66(
      @SourceProperty("HostSystem/remediationState") HostSystem.RemediationState remediationState,
      @SourceProperty("HostSystem/complianceCheckState") HostSystem.ComplianceCheckState complianceCheckState)
   {
      return HostProfileComplianceDataUtil.getHostProfileComplianceData(remediationState, complianceCheckState);
   }
}
