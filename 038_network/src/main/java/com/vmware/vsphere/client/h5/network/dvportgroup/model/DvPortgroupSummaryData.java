/*
 * Summary-panel model of a portgroup that turns bound portgroup and switch data into a port-usage
 * meter and a short label/value list. getResourceMeters works from the configured and available
 * port counts, and only when switch summary data with a name is present. getSummaryItems builds
 * its labels from config, isUplink and defaultPortConfig, and uses the nested switch data only for
 * its PVLAN map. Displayed text is looked up by key through NetworkStringUtil.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceMeterData;
import com.vmware.vsphere.client.commonservice.util.Util;
import com.vmware.vsphere.client.h5.network.dvportgroup.DvPortgroupVlanConfig;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("DistributedVirtualPortgroup")
public final class DvPortgroupSummaryData extends BaseSummaryData
      implements ResourceMeterData {

   /**
    * Casts the inherited provider field; a value that is not a ManagedObjectReference fails with
    * ClassCastException.
    */
   private ManagedObjectReference getProviderRef() {
      return (ManagedObjectReference) provider;
   }

   @Override
   public ResourceMeter[] getResourceMeters() {

      // Returns null, not an empty array, when the switch data or its name is missing; otherwise
      // it returns exactly one port meter.
      if (dvsSummaryData != null
            && !StringUtil.isNullOrEmpty(dvsSummaryData.switchName)) {
         int totalPortCount = config.getNumPorts();
         // Used ports are derived by subtraction: 128 configured ports with 120 available gives 8
         // used.
         int usedPortCount = totalPortCount - availablePortsCount;

         return new ResourceMeter[] { new ResourceMeter(
               "PortResourceDataItem.PortLabel",
               Integer.toString(availablePortsCount),
               Integer.toString(usedPortCount),
               Integer.toString(totalPortCount),
               Util.getPercentageUsage(usedPortCount, totalPortCount)) };
      } else {
         return null;
      }
   }

   @Override
   public LabelValue[] getSummaryItems() {

      // With no config there are no items, and the result is an empty array rather than null.
      if (config == null) {
         return new LabelValue[0];
      }

      boolean isPortAllocationAllowed = isPortAllocationAllowed(config.getType());

      // The capacity of 3 matches the most entries that can be added: type, allocation and VLAN.
      List<LabelValue> listLabels = new ArrayList<LabelValue>(3);
      listLabels.add(
            new LabelValue("DvPortgroupSummaryView.pgType", getPortgroupType(config.getType())));
      // The allocation label is shown only for static (earlyBinding) portgroups that are not
      // uplinks.
      if (isPortAllocationAllowed) {
         listLabels.add(
               new LabelValue("DvPortgroupSummaryView.pgAlloc", getPortAllocationType(config.getAutoExpand())));
      }

      // The VLAN entry needs a VMware port config policy; any other setting type adds nothing.
      // Without switch data, the PVLAN map passed in is null.
      if (defaultPortConfig != null
            && defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) {
         DvPortgroupVlanConfig vlanConfig = new DvPortgroupVlanConfig(
               ((VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) defaultPortConfig).getVlan(),
               dvsSummaryData != null
                     ? dvsSummaryData.pvlanConfigs : null);
         String vlanTypeNameKey = vlanConfig.getVlanTypeNameKey();
         String vlanTypeValue = vlanConfig.getVlanTypeValueLocalized();
         listLabels.add(new LabelValue(vlanTypeNameKey, vlanTypeValue));
      }

      return listLabels.toArray(new LabelValue[listLabels.size()]);
   }

   private String getPortgroupType(String type) {
      // Enum.valueOf is case-sensitive. It throws IllegalArgumentException for a name that matches
      // no constant, and NullPointerException for null.
      DistributedVirtualPortgroup.PortgroupType pgType =
            Enum.valueOf(DistributedVirtualPortgroup.PortgroupType.class, type);
      switch (pgType) {
      case lateBinding:
         return NetworkStringUtil.getString("dvpg.type.lateBinding");
      case earlyBinding:
         return NetworkStringUtil.getString("dvpg.type.earlyBinding");
      case ephemeral:
         return NetworkStringUtil.getString("dvpg.type.ephemeral");
      // Any constant without a case here yields null.
      default:
         return null;
      }
   }

   private String getPortAllocationType(boolean isAutoExpand) {
      return isAutoExpand
            ? NetworkStringUtil.getString("dvpg.pgAlloc.autoExpand.true")
            : NetworkStringUtil.getString("dvpg.pgAlloc.autoExpand.false");
   }

   private boolean isPortAllocationAllowed(String type) {
      // This compare ignores case, unlike the exact match in getPortgroupType. Negating isUplink
      // unboxes it, so isUplink must be non-null.
      boolean isStaticPortBinding =
            type.equalsIgnoreCase((DistributedVirtualPortgroup.PortgroupType.earlyBinding.toString()));
      return isStaticPortBinding && !isUplink;
   }

   @Property("DistributedVirtualPortgroup/config")
   protected DistributedVirtualPortgroup.ConfigInfo config;
   @Property("DistributedVirtualPortgroup/config/defaultPortConfig")
   protected DistributedVirtualPort.Setting defaultPortConfig;
   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;
   /**
    * A primitive int that getResourceMeters subtracts from the configured port count.
    */
   @Property("DistributedVirtualPortgroup/availablePorts")
   protected int availablePortsCount;

   /**
    * Nested binding of the portgroup's switch, checked for null. When it is null there is no meter
    * and no PVLAN map is passed on.
    */
   @NestedQueryBinding
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public DvPortgroupSwitchSummaryData dvsSummaryData;
}
