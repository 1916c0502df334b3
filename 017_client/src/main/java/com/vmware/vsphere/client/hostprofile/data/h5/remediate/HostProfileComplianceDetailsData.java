/*
 * Host query binding that gathers the precheck spec, the remediation result, parent cluster DRS
 * settings and maintenance mode. It converts them into HostRemediateResult objects through
 * HostRemediateStatusUtil. One getter covers the precheck phase and the other the actual
 * remediation. Subclasses add version-specific compliance results.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.HostRemediateStatusUtil;

@QueryBinding("HostSystem")
public class HostProfileComplianceDetailsData extends IdentifiableQueryBinding {

   /**
    * Spec produced by the remediation precheck; it feeds getPrecheckResult.
    */
   @Property("HostSystem/precheckRemediationResult")
   private transient ProfileManager.ApplyHostConfigSpec precheckRemediationResult;
   
   /**
    * Outcome of an applied remediation; it feeds getRemediateResult.
    */
   @Property("HostSystem/remediationResult")
   private transient ProfileManager.ApplyHostConfigResult remediationResult;
   
   /**
    * Taken from the parent cluster's DRS config through the HostSystem/parent relationship; the
    * boxed type lets it remain null.
    */
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   @Relationship("HostSystem/parent")
   private transient Boolean clusterDrsEnabled;
   
   @Property("ClusterComputeResource/configurationEx/drsConfig/defaultVmBehavior")
   @Relationship("HostSystem/parent")
   private transient DrsConfigInfo.DrsBehavior defaultDrsBehavior;

   /**
    * Defaults to false if the query does not fill it.
    */
   @Property("HostSystem/runtime/inMaintenanceMode")
   private transient boolean inMaintenanceMode;
   
   /**
    * No-argument constructor; the 65 and 66 subclasses call it implicitly.
    */
   public HostProfileComplianceDetailsData() {
   }
   
   /**
    * Casts the inherited provider, so it relies on the provider being a ManagedObjectReference.
    */
   public ManagedObjectReference getHostMor() {
      return (ManagedObjectReference) provider;
   }
   
   /**
    * Uses the same util call and inputs as HostPrecheckResultData.getPrecheckResult.
    */
   public HostRemediateResult getPrecheckResult() {
      return HostRemediateStatusUtil.getPrecheckResult(precheckRemediationResult, clusterDrsEnabled, defaultDrsBehavior, inMaintenanceMode);
   }
   
   /**
    * Depends only on remediationResult; DRS and maintenance mode play no part here.
    */
   public HostRemediateResult getRemediateResult() {
      return HostRemediateStatusUtil.getRemediateResult(this.remediationResult);
   }

}
