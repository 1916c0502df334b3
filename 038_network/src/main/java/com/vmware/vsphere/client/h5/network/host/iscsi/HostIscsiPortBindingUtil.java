package com.vmware.vsphere.client.h5.network.host.iscsi;

import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.h5.network.host.iscsi.model.IscsiPortInfoItem;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import org.apache.commons.lang3.StringUtils;

public class HostIscsiPortBindingUtil {

   /**
    * Gets a descriptive text for what's attached to the VMkernel: the port
    * group name, or the opaque network name if there is no port group name,
    * together with the switch name when both are known.
    */
   public static String getPortGroupName(IscsiManager.IscsiPortInfo portInfo) {
      // The opaque network name is used only when the port group name is null or empty. It may
      // itself be null or empty.
      String portGroupName = StringUtils.isEmpty(portInfo.portgroupName) ? portInfo.opaqueNetworkName
            : portInfo.portgroupName;
      // Without both a name and a switch name, the bare name is returned as is (possibly null or
      // empty) rather than the combined text.
      if (StringUtils.isEmpty(portGroupName) || StringUtils.isEmpty(portInfo.switchName)) {
         return portGroupName;
      }
      return NetworkStringUtil.getString("portbinding.portgroupNameAndSwitch",
            portGroupName, portInfo.switchName);
   }


   /**
    * Determines what the backing type of the vNIC is.
    */
   public static IscsiPortInfoItem.VNICBackingType getVNICBackingType(VirtualNic vnic) {
      // A null vnic or spec gives unknown rather than throwing.
      if (vnic == null || vnic.spec == null) {
         return IscsiPortInfoItem.VNICBackingType.unknown;
      }
      // The checks run in order, so a spec with both a port group and a distributed port reports
      // standard.
      if (vnic.spec.portgroup != null) {
         return IscsiPortInfoItem.VNICBackingType.standard;
      }
      if (vnic.spec.distributedVirtualPort != null) {
         return IscsiPortInfoItem.VNICBackingType.distributed;
      }
      if (vnic.spec.opaqueNetwork != null) {
         return IscsiPortInfoItem.VNICBackingType.opaque;
      }
      return IscsiPortInfoItem.VNICBackingType.unknown;
   }

   /**
    * Gets a descriptive text for the physical network adapter. (e.g. vmnic(#) (######
    * MB/s, full or half)) If the link speed is not present, it will only
    * display the vmnic(#).
    */
   public static String getPhysicalNetworkAdapterInfo(IscsiManager.IscsiPortInfo info) {
      // Returns null when pnicDevice is empty, even if pnic details are present.
      if (StringUtils.isEmpty(info.pnicDevice)) {
         return null;
      }
      String result = info.pnicDevice;
      // Without a link speed or a pnic device name, only pnicDevice is shown. Otherwise
      // pnic.device is shown with the formatted speed, and duplex true selects the full label.
      if (info.pnic != null && info.pnic.linkSpeed != null && !StringUtils.isEmpty(info.pnic.device)) {
         result = NetworkStringUtil.getString("portbinding.physicalNetworkAdapter",
               info.pnic.device,
               FormatUtil.getBitRateFormatted(Integer.valueOf(info.pnic.linkSpeed.speedMb),
                     0, 1000000L, -1L, true),
               NetworkStringUtil
                     .getString(info.pnic.linkSpeed.duplex ? "portbinding.fullLabel"
                           : "portbinding.halfLabel"));
      }
      return result;
   }
}
