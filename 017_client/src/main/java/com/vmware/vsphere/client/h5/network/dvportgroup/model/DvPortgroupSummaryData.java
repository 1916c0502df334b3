/*
 * Supplies the rows of a portgroup summary view. Query-bound fields carry the portgroup config,
 * host and VM counts and NSX data, and a nested switch bean carries the switch name, icon, PVLAN
 * map and VM vNIC resource pools. getSummaryItems builds an ordered list of label-key and value
 * pairs from these, and showNrp gates both the resource-pool row and the resource-pool reference
 * lookup. getDvsRef, getDvsIconId and getNrpRef read the nested switch bean, so they need it
 * filled.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.IntPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.h5.network.dvportgroup.DvPortgroupVlanConfig;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DvPortgroupSummaryData} is a wrapper class that is used to get distributed virtual
 * portgroup related data for the portgroup summary.
 */
@QueryBinding("DistributedVirtualPortgroup")
public final class DvPortgroupSummaryData extends BaseSummaryData {
   /**
    * Whole config object; getSummaryItems reads the type, autoExpand, backingType,
    * defaultPortConfig and the NSX ids from it.
    */
   @Property("DistributedVirtualPortgroup/config")
   protected DistributedVirtualPortgroup.ConfigInfo config;

   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;

   @NestedQueryBinding
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public DvPortgroupSwitchSummaryData dvsSummaryData;

   @Property("DistributedVirtualPortgroup/summary/ipPoolName")
   public String ipPoolName;

   /**
    * VM count taken from the length of the normal-or-primary-FT VM list, not by fetching the VMs.
    */
   @Property("DistributedVirtualPortgroup/allNormalVMOrPrimaryFTVM/length")
   public int numVms;

   @Property("DistributedVirtualPortgroup/host/length")
   public int numHosts;

   @Property("DistributedVirtualPortgroup/config/vmVnicNetworkResourcePoolKey")
   public String resourcePoolKey;

   /**
    * Primitive int, compared against 3 in showNrp.
    */
   @Property("DistributedVirtualPortgroup/networkResourceManagementVersion")
   public int niocVersion;

   @Property("DistributedVirtualPortgroup/nsxManagerUrl")
   public String nsxManagerUrl;

   @Property("DistributedVirtualPortgroup/isNsxPortgroup")
   public Boolean isNsxPortgroup;

   @Property("DistributedVirtualPortgroup/dvsNetworkOffloadsEnabled")
   public Boolean isDvsNetworkOffloadEnabled;

   /**
    * Casts the nested switch bean's provider to a managed object reference; getNrpRef relies on
    * the same cast.
    */
   public ManagedObjectReference getDvsRef() {
      return (ManagedObjectReference) dvsSummaryData.provider;
   }

   public String getDvsIconId() {
      return dvsSummaryData.switchIconId;
   }

   /**
    * Finds the switch's VM vNIC pool whose key equals resourcePoolKey and builds a
    * NetworkResourcePool reference for it, with the pool key as the third argument. Returns null
    * when showNrp is false, the pool list or key is missing, or no pool matches. The first match
    * wins.
    */
   public ManagedObjectReference getNrpRef() {
      if (showNrp() && dvsSummaryData.dvsResourcePools != null &&
            this.resourcePoolKey != null) {
         for (VmVnicNetworkResourcePool nrp : dvsSummaryData.dvsResourcePools) {
            if (nrp != null && this.resourcePoolKey.equals(nrp.key)) {
               ManagedObjectReference switchMor = (ManagedObjectReference) dvsSummaryData.provider;
               // The reference id joins the switch's server GUID and switch value with an
               // underscore, e.g. GUID g1 and value dvs-5 give g1_dvs-5.
               String switchIdentifier = String.format("%s_%s", switchMor.getServerGuid(),
                     switchMor.getValue());
               return new ManagedObjectReference(
                     "NetworkResourcePool", switchIdentifier, this.resourcePoolKey);
            }
         }
      }
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public LabelValue[] getSummaryItems() {
      // Without config no row can be built, so an empty array is returned rather than null.
      if (config == null) {
         return new LabelValue[0];
      }

      // Computed once; it also reads isUplink, so the allocation row appears only for
      // early-binding (static) non-uplink portgroups.
      boolean isPortAllocationAllowed = isPortAllocationAllowed(config.getType());
      List<LabelValue> listLabels = new ArrayList<LabelValue>();

      listLabels.add(new LabelValue("DvPortgroupSummaryView.pgType", getPortgroupType(config
            .getType())));

      if (isPortAllocationAllowed) {
         listLabels.add(new LabelValue("DvPortgroupSummaryView.pgAlloc",
               getPortAllocationType(config.getAutoExpand())));
      }

      boolean isNsxPortgroup = isNsxPortgroup(config.backingType);
      // The VNI or VLAN row is added only when the default port config is the VMware-specific
      // policy; any other setting type adds neither row.
      if (config.defaultPortConfig != null
            && config.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) {
         VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy portConfigPolicy =
               (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) config.defaultPortConfig;
         IntPolicy vni = portConfigPolicy.getVNI();

         // The VNI row appears only for NSX portgroups with a positive VNI. Every other case,
         // including NSX ones with a VNI of 0 or unset, shows the VLAN row instead.
         if (isNsxPortgroup && vni != null && vni.value != null && vni.value > 0) {
            listLabels.add(new LabelValue("DvPortgroupSummaryView.VNI", vni.value));
         } else {
            // The switch's PVLAN map goes in alongside the VLAN setting, and a missing switch bean
            // passes null. The row's label key and localized value both come from the resulting
            // config.
            DvPortgroupVlanConfig vlanConfig = new DvPortgroupVlanConfig(
                  portConfigPolicy.getVlan(),
                  dvsSummaryData != null ? dvsSummaryData.pvlanConfigs : null);

            String vlanTypeNameKey = vlanConfig.getVlanTypeNameKey();
            String vlanTypeValue = vlanConfig.getVlanTypeValueLocalized();

            listLabels.add(new LabelValue(vlanTypeNameKey, vlanTypeValue));
         }
      }

      // NSX portgroups get an id row, a transport zone row and, when known, an NSX manager row.
      // segmentId is preferred over the logical switch id when both exist.
      if (isNsxPortgroup) {
         if (config.segmentId != null) {
            listLabels.add(
                  new LabelValue("DvPortgroupSummaryView.segmentId", config.segmentId));
         } else {
            listLabels.add(
                  new LabelValue("DvPortgroupSummaryView.logicalSwitchId",
                        config.logicalSwitchUuid));
         }

         // A missing transport zone shows the localized networking.na string instead of a null
         // value.
         String transportZoneName = config.transportZoneName != null
               ? config.transportZoneName
               : ModulesApiUtil.getString("networking.na");

         listLabels.add(
               new LabelValue("DvPortgroupSummaryView.transportZone",
                     transportZoneName));

         if (nsxManagerUrl != null) {
            listLabels.add(
                  new LabelValue("DvPortgroupDetailsView.nsxManager",
                        nsxManagerUrl));
         }
      }

      listLabels.add(new LabelValue("DvPortgroupDetailsView.switch",
            dvsSummaryData.switchName));

      // Uplink portgroups skip the IP pool row; for other portgroups ipPoolName is added even when
      // it is null.
      if (!isUplink) {
         listLabels.add(new LabelValue("DvPortgroupDetailsView.ipPool", ipPoolName));
      }

      if (showNrp()) {
         listLabels.add(new LabelValue("DvPortgroupDetailsView.nrp", nrpName()));
      }

      listLabels.add(new LabelValue("DvPortgroupDetailsView.hosts", numHosts));
      listLabels.add(new LabelValue("DvPortgroupDetailsView.vms", numVms));

      // Rows follow the order of the add calls above: type, allocation, VNI or VLAN, NSX rows,
      // switch, IP pool, resource pool, hosts, VMs.
      return (LabelValue[]) listLabels.toArray(new LabelValue[listLabels.size()]);
   }

   /**
    * Example: niocVersion 3 with offloads null or false gives true; niocVersion 3 with offloads
    * true, or niocVersion 2, gives false.
    */
   private boolean showNrp() {

      boolean dvsNetworkOffloadEnabled = this.isDvsNetworkOffloadEnabled != null
            && this.isDvsNetworkOffloadEnabled;

      // Hide NRP name when nioc v2 is used
      // Hide NRP name when nioc v3 is used and the DVS portgroup has "enable offloads" enabled

      return ! dvsNetworkOffloadEnabled && niocVersion >= 3;
   }

   /**
    * Same lookup as getNrpRef, but returns the matching pool's name. When showNrp is true and no
    * pool matches, the resource-pool row is still added, with a null value.
    */
   private String nrpName() {
      if (showNrp() && dvsSummaryData.dvsResourcePools != null &&
            this.resourcePoolKey != null) {
         for (VmVnicNetworkResourcePool nrp : dvsSummaryData.dvsResourcePools) {
            if (nrp != null && this.resourcePoolKey.equals(nrp.key)) {
               return nrp.name;
            }
         }
      }
      return null;
   }

   /**
    * Enum.valueOf matches the exact constant name, so a differently cased name or a null type
    * throws instead of returning null.
    */
   private String getPortgroupType(String type) {
      DistributedVirtualPortgroup.PortgroupType pgType =
            Enum.valueOf(DistributedVirtualPortgroup.PortgroupType.class, type);
      switch (pgType) {
      case lateBinding:
         return ModulesApiUtil.getString("dvpg.type.lateBinding");
      case earlyBinding:
         return ModulesApiUtil.getString("dvpg.type.earlyBinding");
      case ephemeral:
         return ModulesApiUtil.getString("dvpg.type.ephemeral");
      }

      // Reached only for a constant without a case above.
      return null;
   }

   private String getPortAllocationType(boolean isAutoExpand) {
      return isAutoExpand ? ModulesApiUtil.getString("dvpg.pgAlloc.autoExpand.true")
            : ModulesApiUtil.getString("dvpg.pgAlloc.autoExpand.false");
   }

   /**
    * Unlike getPortgroupType, this compares ignoring case. For example, "EARLYBINDING" on a
    * non-uplink portgroup gives true, while any uplink portgroup gives false.
    */
   private boolean isPortAllocationAllowed(String type) {
      boolean isStaticPortBinding = type.equalsIgnoreCase(
            DistributedVirtualPortgroup.PortgroupType.earlyBinding.toString());
      return isStaticPortBinding && !isUplink;
   }

   /**
    * The constant is compared first, so a null backingType simply gives false.
    */
   private boolean isNsxPortgroup(String backingType) {
      return DistributedVirtualPortgroup.BackingType.nsx.toString().equals(backingType);
   }
}
