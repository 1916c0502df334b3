/*
 * Query binding that reads a cluster's HA, DRS, host monitoring, VM monitoring, VM component
 * protection and Proactive HA settings and turns them into failure condition rows for display.
 * buildFailureConditionItems wraps the VM settings it is given in a VmResponseControlModel,
 * derives whether restart priority is disabled, and passes these with the cluster fields to
 * FailureConditionItemFactory for each row. getItems runs that build on the cluster's default VM
 * settings.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo;
import com.vmware.vim.binding.vim.cluster.DasVmSettings;
import com.vmware.vim.binding.vim.cluster.InfraUpdateHaConfigInfo;
import com.vmware.vsphere.client.clusterui.ha.FailureConditionItemFactory;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("ClusterComputeResource")
public class FailureConditionData extends IdentifiableQueryBinding {

   @Property("ClusterComputeResource/configurationEx/dasConfig/enabled")
   transient public boolean haEnabled;

   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   transient public boolean drsEnabled;

   @Property("ClusterComputeResource/configurationEx/dasConfig/hostMonitoring")
   transient public String hostMonitoring;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings")
   transient public DasVmSettings defaultVmSettings;

   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig")
   transient public InfraUpdateHaConfigInfo proactiveHaConfigInfo;

   @Property("ClusterComputeResource/configurationEx/dasConfig/vmMonitoring")
   transient public String vmMonitoring;

   @Property("ClusterComputeResource/configurationEx/dasConfig/vmComponentProtecting")
   transient public String vmComponentProtecting;

   /**
    * Treats VM component protection as supported, so only the cluster's vmComponentProtecting
    * state decides the storage rows.
    */
   public FailureConditionItem[] getItems() {
      return buildFailureConditionItems(defaultVmSettings, true);
   }

   /**
    * The parameter shadows the field of the same name, so callers can build rows for VM settings
    * other than the cluster default while still using this cluster's HA, DRS and monitoring
    * fields.
    */
   public FailureConditionItem[] buildFailureConditionItems(DasVmSettings defaultVmSettings, boolean isVmcpSupportedForVm) {
      List<FailureConditionItem> listFailureItems = new ArrayList<FailureConditionItem>(6);

      VmResponseControlModel vmResponseControlModel = new VmResponseControlModel(defaultVmSettings);

      FailureConditionItem hostItem =
         FailureConditionItemFactory.createHostFailureItem(
            haEnabled, hostMonitoring, vmResponseControlModel.getRestartPriority());

      FailureConditionItem guestNotHeartbeating =
         FailureConditionItemFactory.createGuestNotHeartbeatingItem(haEnabled, vmMonitoring);

      // Computed once and passed to the isolation, PDL and APD rows.
      boolean vmRestartPriorityDisabled = DasVmSettings.RestartPriority.disabled
         .equals(vmResponseControlModel.getRestartPriority());

      FailureConditionItem hostIsolationResponse =
         FailureConditionItemFactory.createHostIsolationResponseItem(
            haEnabled, hostMonitoring, vmResponseControlModel.getIsolationResponse(), vmRestartPriorityDisabled);

      // Rows are added in a fixed order: host failure, Proactive HA, host isolation, PDL, APD,
      // guest not heartbeating; the array keeps that order, so reordering changes what callers see
      // at each index.
      listFailureItems.add(hostItem);

      FailureConditionItem proactiveHa = FailureConditionItemFactory.createProactiveHaItem(proactiveHaConfigInfo, drsEnabled);
      listFailureItems.add(proactiveHa);

      listFailureItems.add(hostIsolationResponse);

      FailureConditionItem dsWithProtectionDeviceLoss = createDsWithPdlOrApdItem(true, vmResponseControlModel, vmRestartPriorityDisabled, isVmcpSupportedForVm);
      listFailureItems.add(dsWithProtectionDeviceLoss);

      FailureConditionItem dsWithAllPathsDown = createDsWithPdlOrApdItem(false, vmResponseControlModel, vmRestartPriorityDisabled, isVmcpSupportedForVm);
      listFailureItems.add(dsWithAllPathsDown);

      listFailureItems.add(guestNotHeartbeating);

      return listFailureItems.toArray(new FailureConditionItem[0]);
   }

   /**
    * Shares the enable checks between the PDL and APD rows; isPdlItem picks the factory method and
    * which storage protection setting of the model is passed.
    */
   private FailureConditionItem createDsWithPdlOrApdItem(boolean isPdlItem, VmResponseControlModel vmResponseControlModel, boolean vmRestartPriorityDisabled, boolean isVmcpSupportedForVm) {
      FailureConditionItem item;

      // Compares the state string with the enum constant's name, so a null or differently spelled
      // hostMonitoring counts as disabled.
      boolean hostMonitoringEnabled = DasConfigInfo.ServiceState.enabled.name().equals(hostMonitoring);
      // VM component protection is on only when the caller says the VM supports it and the cluster
      // state equals enabled.
      boolean vmComponentProtectingEnabled = isVmcpSupportedForVm && DasConfigInfo.ServiceState.enabled.name().equals(vmComponentProtecting);

      if (isPdlItem) {
         item =
            FailureConditionItemFactory.createDsWithPermanentDeviceLossItem(
               haEnabled, hostMonitoringEnabled, vmRestartPriorityDisabled, vmComponentProtectingEnabled,
               vmResponseControlModel.getVmStorageProtectionForPDL());
      } else {
         item =
            FailureConditionItemFactory.createDsWithAllPathsDownItem(
               haEnabled, hostMonitoringEnabled, vmRestartPriorityDisabled, vmComponentProtectingEnabled,
               vmResponseControlModel.getVmStorageProtectionForAPD());
      }
      return item;
   }
}
