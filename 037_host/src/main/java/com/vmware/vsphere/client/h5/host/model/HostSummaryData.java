/*
 * Holds HostSystem properties, each field bound by its @Property path, and turns them into the
 * label/value rows and badges of a host summary. getSummaryItems builds an ordered row list in
 * which the DPU, memory tiering and fault domain rows appear only under conditions. getHypervisor
 * supplies the first row. getBadges adds one badge per enabled feature flag. Package-private
 * setters let tests fill private fields that getSummaryItems reads.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vcint.DPUInfo;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.MemoryTieringType;
import com.vmware.vim.binding.vim.host.PartialMaintenanceModeRuntimeInfo;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ProviderSummaryData;
import com.vmware.vsphere.client.h5.host.util.HostFormatUtil;
import com.vmware.vsphere.client.h5.host.util.HostPropertiesUtil;
import com.vmware.vsphere.client.host.smartnic.DpuUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@QueryBinding("HostSystem")
public final class HostSummaryData extends ProviderSummaryData {

   @Property("HostSystem/summary/rebootRequired")
   public boolean rebootRequired;

   @Property("HostSystem/summary/gateway/gatewayType")
   private String gatewayType;

   @Property("HostSystem/config/product/name")
   private String productName;

   @Property("HostSystem/config/product/version")
   private String productVersion;

   @Property("HostSystem/config/product/build")
   private String productBuild;

   @Property("HostSystem/hardware/systemInfo/model")
   public String model;

   @Property("HostSystem/summary/hardware/cpuModel")
   public String cpuModel;

   @Property("HostSystem/hardware/cpuInfo/numCpuThreads")
   public int logicalCpuCount;

   /**
    * Marked transient, so Java serialization of this object skips it.
    */
   @Property("HostSystem/hardware/memoryTieringType")
   public transient String memoryTieringType;

   @Property("HostSystem/vsanFaultDomainName")
   private String vsanFaultDomain;

   @Property("HostSystem/summary/config/vmotionEnabled")
   private boolean vmotionEnabled;

   @Property("HostSystem/summary/config/faultToleranceEnabled")
   private boolean ftEnabled;

   @Property("HostSystem/summary/currentEVCModeKey")
   private String currentEVCMode;

   @Property("HostSystem/summary/hardware/numNics")
   public int nicCount;

   /**
    * Bound to the length of the allNormalVMOrPrimaryFTVM list, so it holds a count and not the
    * list.
    */
   @Property("HostSystem/allNormalVMOrPrimaryFTVM/length")
   public int vmCount;

   @Property("HostSystem/dpuInfos")
   private DPUInfo[] dpuInfos;

   @Property("HostSystem/powerState")
   private HostSystem.PowerState powerState;

   @Property("HostSystem/connectionState")
   public HostSystem.ConnectionState connectionState;

   @Property("HostSystem/runtime/inMaintenanceMode")
   private boolean inMaintenanceMode;

   @Property("HostSystem/summary/quickStats/uptime")
   public int uptimeInSeconds;

   @Property("HostSystem/isAttested")
   public boolean isAttested;

   @Property("HostSystem/runtime/partialMaintenanceMode")
   private PartialMaintenanceModeRuntimeInfo[] partMaintenanceInfos;

   @Override
   public BaseSummaryData.LabelValue[] getSummaryItems() {
      // The order of the add calls below is the order in which the rows appear.
      List<BaseSummaryData.LabelValue> summaryItemPairs = new ArrayList<>();

      summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.hypervisor", getHypervisor()));
      summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.modelLabel", model));
      summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.cpuTypeLabel", cpuModel));
      summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.cpuCountLabel", logicalCpuCount));

      // At most one DPU row is added, and it always shows 1 when findManagedDpu returns a DPU.
      // When it returns null, the row is left out entirely.
      DPUInfo dpuInfo = DpuUtil.findManagedDpu(dpuInfos);
      if (dpuInfo != null) {
         summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.dpuCountLabel", 1));
      }

      summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.nicCountLabel", nicCount));
      summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.vmCountLabel", vmCount));

      // The row appears only when the value equals the name of hardwareTiering or softwareTiering.
      // For example "softwareTiering" is shown, while null or any other string leaves the row out.
      if (MemoryTieringType.hardwareTiering.name().equals(memoryTieringType)
            || MemoryTieringType.softwareTiering.name().equals(memoryTieringType)) {
         summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.memoryTieringType", memoryTieringType));
      }

      // The partial maintenance flag is worked out first because the state label combines it with
      // the connection, maintenance and power states into one formatted value.
      boolean isInPartialMaintenanceMode = HostPropertiesUtil
            .getIsHostInPartMainMode(partMaintenanceInfos, connectionState);
      summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.stateLabel", HostFormatUtil
            .formatHostConnectionState(connectionState, inMaintenanceMode, powerState, isInPartialMaintenanceMode)));

      summaryItemPairs.add(new BaseSummaryData.LabelValue("summaryView.uptimeLabel",
            HostFormatUtil.formatUptime(uptimeInSeconds)));
      // Null and empty fault domain names both leave out the row.
      if (StringUtils.isNotEmpty(vsanFaultDomain)) {
         BaseSummaryData.LabelValue faultDomainItem =
               new BaseSummaryData.LabelValue("summaryView.faultDomain", vsanFaultDomain);
         summaryItemPairs.add(faultDomainItem);
      }
      // Passing a zero-length array makes toArray allocate an array of the exact size, so the
      // result is empty when no rows were added.
      return summaryItemPairs.toArray(new BaseSummaryData.LabelValue[0]);
   }

   @Override
   public BaseSummaryData.Badge[] getBadges() {
      // The badges are added in the order FT, vMotion, EVC, attestation, each with false as its
      // third argument. If no flag holds, the result is an empty array.
      List<BaseSummaryData.Badge> result = new ArrayList<>();

      // ft enabled badge
      if (ftEnabled) {
         result.add(new BaseSummaryData.Badge("icon-vSphere-ftEnabled", "summaryView.badge.ft", false));
      }

      // vmotion enabled badge
      if (vmotionEnabled) {
         result.add(new BaseSummaryData.Badge("icon-vSphere-vMotionEnabled", "summaryView.badge.vmotion", false));
      }

      // EVC enabled badge
      if (StringUtils.isNotEmpty(currentEVCMode)) {
         result.add(new BaseSummaryData.Badge("icon-vSphere-evcEnabled24", "badge.evcEnabled", false));
      }

      // Host attestation badge
      if (isAttested) {
         result.add(
               new BaseSummaryData.Badge("host-ui-icon-hostAttested", "summaryView.badge.hostAttested", false));
      }

      return result.toArray(new BaseSummaryData.Badge[0]);
   }

   /**
    * A non-empty gatewayType takes precedence over the product fields. If it is absent and any of
    * name, version or build is null, the result is "", so a product name of "X" with version
    * "1.0", build "42" gives "X, 1.0, 42".
    */
   public String getHypervisor() {

      if (StringUtils.isNotEmpty(gatewayType)) {
         return HostFormatUtil.formatHypervisorType(gatewayType);
      }
      // Without a gatewayType, compose hypervisor from productName, productVersion and productBuild
      return (productName != null && productVersion != null && productBuild != null)
            ? String.format("%s, %s, %s", productName, productVersion, productBuild)
            : "";
   }

   /**
    * These setters write the private fields directly, with no check.
    */
   @VisibleForTesting
   void setvSanProperties(String faultDomain) {
      vsanFaultDomain = faultDomain;
   }

   @VisibleForTesting
   void setDpuInfos(DPUInfo[] infos) {
      dpuInfos = infos;
   }

   @VisibleForTesting
   void setPartMaintenanceInfos(PartialMaintenanceModeRuntimeInfo[] infos) {
      partMaintenanceInfos = infos;
   }

   @VisibleForTesting
   void setPowerState(HostSystem.PowerState state) {
      powerState = state;
   }
}
