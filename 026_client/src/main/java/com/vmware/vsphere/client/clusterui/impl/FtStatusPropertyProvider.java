/*
 * Builds the fault tolerance portlet model for one virtual machine. getFtData fetches the VM's
 * primary FT data through the query binding service. It then derives visibility flags,
 * localization keys, the secondary host location and the log bandwidth from the FT state and power
 * state. Three private helpers each map that state pair to a key or a flag, and getFtData combines
 * their results into one FtPortletData. The only field is the binding service, so calls do not
 * depend on each other.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.clusterui.model.FtPortletData;
import com.vmware.vsphere.client.clusterui.model.services.VmFTPrimaryData;

public class FtStatusPropertyProvider 
         implements PropertyProviderBean {
   
   private final QueryBindingService _queryBindingService;
   
   public FtStatusPropertyProvider(final QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }
   
   /**
    * Served as the ftportlet/ftdata property of a VirtualMachine, and the returned model is never
    * null. When no FT data or no FT state is found, the model keeps its default field values.
    */
   @ModelMetadata(type="VirtualMachine", 
         propertyNamespace="ftportlet",
         property="ftdata")
   public FtPortletData getFtData(ManagedObjectReference vmMor) {
      VmFTPrimaryData ftPrimaryVmData = _queryBindingService.prepare(
               VmFTPrimaryData.class)
            .fetch(vmMor);

      FtPortletData dataModel = new FtPortletData();
      
      // Both null cases stop here because every step below calls name() on ftState or switches
      // over it.
      if (ftPrimaryVmData == null || ftPrimaryVmData.ftState == null) {
         return dataModel;
      }
      
      // Example: enabled with poweredOff makes the image and state label visible, with the key
      // ftState.notRunning. Running hides both, and no state label key is set.
      if (isFtStateVisible(ftPrimaryVmData)) {
         dataModel.isFtStatusImageVisible = true;
         dataModel.isFtStateLabelVisible = true;
         dataModel.ftStateLabelKey = getFtStateLabelKey(ftPrimaryVmData);
      } else {
         dataModel.isFtStatusImageVisible = false;
         dataModel.isFtStateLabelVisible = false;
      }
      dataModel.ftStatusLabelKey = getStatusLabelKey(ftPrimaryVmData);
      
      // The location block is shown only for these four states, and only when at least one
      // secondary exists. The first secondary supplies both the host reference and the host name,
      // and needSecondary leaves the block hidden.
      boolean isLocationLinkVisible = false;
      String ftState = ftPrimaryVmData.ftState.name();
      switch(ftState) {
         case "starting":
         case "enabled":
         case "running":
         case "disabled":
            if (ftPrimaryVmData.secondaries != null	
               && ftPrimaryVmData.secondaries.length > 0) {
               dataModel.secondaryHost = ftPrimaryVmData.secondaries[0].host;
               isLocationLinkVisible = true;
               dataModel.secondaryLocationHost = ftPrimaryVmData.secondaries[0].hostName;
            }
            break;
      }
      dataModel.isLocationBlockVisible = isLocationLinkVisible;
      
      // Example: enabled with poweredOn gives ftStatusTooltip.enabledPoweredOn, while disabled
      // gives the suspended tooltip.
      dataModel.ftStatusDescription = getStatusDescriptionKey(
            ftPrimaryVmData.ftState, 
            ftPrimaryVmData.powerState);
      
      dataModel.logBandwidth = ftPrimaryVmData.ftLogBandwidth;
      
      return dataModel;
   }
   
   /**
    * Running counts as protected, and enabled counts as protected only while poweredOn. Disabled,
    * needSecondary and starting are not protected, and any other state returns null. A null power
    * state counts as not poweredOn.
    */
   private String getStatusLabelKey(final VmFTPrimaryData ftData) {
      String ftStatusLabel = null;
      String ftState = ftData.ftState.name();
      String powerState = ftData.powerState == null ? null : ftData.powerState.name();
      switch(ftState) {
         case "disabled":
         case "needSecondary":
         case "starting":
            ftStatusLabel = "ftStatus.notProtected";
            break;
         case "enabled":
            if ("poweredOn".equals(powerState)) {
               ftStatusLabel = "ftStatus.protected";
            } else {
               ftStatusLabel = "ftStatus.notProtected";
            }
            break;
         case "running":
            ftStatusLabel = "ftStatus.protected";
            break;
      }
      
      return ftStatusLabel;
   }
   
   /**
    * getFtData calls this only when isFtStateVisible is true, and the three cases there match the
    * three keys here. Enabled with poweredOn would return null, but getFtData never passes that
    * pair to this method.
    */
   private String getFtStateLabelKey(final VmFTPrimaryData ftData) {
      String ftStateLabel = null;
      String ftState = ftData.ftState.name();
      String powerState = ftData.powerState == null ? null : ftData.powerState.name();
      switch(ftState) {
         case "needSecondary":
            ftStateLabel = "ftState.needSecondary";
            break;   
         case "starting":
            ftStateLabel = "ftState.starting";
            break;		
         case "enabled":
            if (!"poweredOn".equals(powerState)) {
               ftStateLabel = "ftState.notRunning";
            }
            break;
      }
      
      return ftStateLabel;
   }
    
   /* 
   * Returns true if the ftState is needSecondary or starting, or if it is
   * enabled and the power state is not poweredOn.
   */
   private boolean isFtStateVisible(final VmFTPrimaryData ftData) {
      // Each equals call is made on the constant, so a null powerState counts as not poweredOn.
      VirtualMachine.FaultToleranceState ftState = ftData.ftState;
      VirtualMachine.PowerState powerState = ftData.powerState;

      boolean isVisible = false;

      if (VirtualMachine.FaultToleranceState.needSecondary.equals(ftState)
      	   || VirtualMachine.FaultToleranceState.starting.equals(ftState)
      	   || (VirtualMachine.FaultToleranceState.enabled.equals(ftState) 
               && !VirtualMachine.PowerState.poweredOn.equals(powerState))) {
   	       isVisible = true;
      }

      return isVisible;
   }
   
   /*
    * Return a localization key for the right description based on the 
    *    current fault tolerance state. 
    */
    private String getStatusDescriptionKey (
         VirtualMachine.FaultToleranceState ftState, 
         VirtualMachine.PowerState powerState) {
      
      // Returns the empty key for a null state. getFtData itself only passes states that are not
      // null.
      if (ftState == null) {
         return "";
      }
      
      String ftStatusTooltip;
      // Unlike the helpers above, this switches on the enum value itself rather than its name. Any
      // state not listed falls to the empty key.
      switch(ftState) {
         case disabled:
            ftStatusTooltip = "ftStatusTooltip.suspended";
            break;
         case needSecondary: 
            ftStatusTooltip = "ftStatusTooltip.needSecondary";
            break;
         case starting: 
            ftStatusTooltip = "ftStatusTooltip.starting";
            break;
         case enabled:
            if (!VirtualMachine.PowerState.poweredOn.equals(powerState)) {
               ftStatusTooltip = "ftStatusTooltip.enabledNotPoweredOn";
            } else {
               ftStatusTooltip = "ftStatusTooltip.enabledPoweredOn";
            }
            break;
         case running:
            ftStatusTooltip = "ftStatusTooltip.running";
            break;
         default:
            ftStatusTooltip = "";
            break;
      }
      
      return ftStatusTooltip;
   }

}
