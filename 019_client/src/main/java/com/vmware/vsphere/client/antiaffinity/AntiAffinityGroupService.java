/*
 * Declares anti-affinity group operations on virtual machines: create or delete a group from a
 * policy, list a group's members, detach machines from groups, and find anti-affined machines on a
 * host.
 */
package com.vmware.vsphere.client.antiaffinity;

import com.vmware.vcenter.pbm.provisioning.SinglePolicyParams;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Set;

public interface AntiAffinityGroupService {

   public abstract String create(AntiAffinityPolicy antiAffinityPolicy);

   public abstract void delete(String policyName);

   public abstract Set<String> getAntiAffiniyGroupVms(String policyName);

   public abstract void deleteVmsAntiAffinityGroups(List<VmData> vms);

   /**
    * Unlike the list-based delete above, this one declares a checked Exception that callers must
    * catch or rethrow.
    */
   public abstract void deleteVmAntiAffinityGroup(ManagedObjectReference vmRef) throws Exception;

   public abstract String getAntiAffinityPolicyId() throws Exception;

   public abstract void addToAntiAffinityGroup(List<VmData> vms, SinglePolicyParams policy);

   public abstract Set<String> getAntiAffinedVms(ManagedObjectReference hostRef) throws Exception;

}
