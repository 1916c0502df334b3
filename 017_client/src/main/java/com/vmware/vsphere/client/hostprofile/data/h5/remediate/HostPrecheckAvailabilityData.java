/*
 * Host query binding that reports whether a remediation precheck has finished and when the last
 * remediation operation happened. It reads the host's remediation state and its stored precheck
 * result, and subclasses build on both.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;

import java.util.Calendar;

@QueryBinding("HostSystem")
public class HostPrecheckAvailabilityData extends IdentifiableQueryBinding {
   /**
    * Protected so that subclasses can pass it to the compliance utilities.
    */
   @Property("HostSystem/remediationState")
   protected HostSystem.RemediationState remediationState;
   
   @Property("HostSystem/precheckRemediationResult")
   public transient ProfileManager.ApplyHostConfigSpec precheckRemediationResult;

   /**
    * True only when both fields are populated and the state string equals the name of
    * precheckRemediationComplete or precheckRemediationFailed, so a failed precheck still counts
    * as an available result.
    */
   public boolean isPrecheckResultAvailable() {
      return (remediationState != null && precheckRemediationResult != null)
            && (remediationState.getState().equals(
                  HostSystem.RemediationState.State.precheckRemediationComplete.name()) || remediationState
                  .getState().equals(HostSystem.RemediationState.State.precheckRemediationFailed.name()));
   }

   /**
    * Returns the operation time of the remediation state, or null when no state was read.
    */
   public Calendar getPrecheckResultTime() {
      return remediationState != null ? remediationState.getOperationTime()
            : null;
   }
   
}
