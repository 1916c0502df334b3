package com.vmware.vsphere.client.h5.network.switchdiagram.model.internal;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramHostSpec;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Convenience class for a host member of a DVS (host spec, proxy switch, uplink ports and host vNics).
 */
public class HostMemberModel {

   public SwitchDiagramHostSpec switchDiagramHostSpec;
   public HostProxySwitch hostProxySwitch;
   public List<DistributedVirtualPort> uplinkPorts = new LinkedList<>();

   private Map<String, VirtualNic> _virtualNicsMap = new HashMap<>();

   /**
    * Rejects a null spec, a null dvsUuid or a spec without network info. hostProxySwitch stays
    * null when no proxy switch has the given dvsUuid.
    */
   public HostMemberModel(SwitchDiagramHostSpec switchDiagramHostSpec,
         String dvsUuid) {

      if (switchDiagramHostSpec == null) {
         throw new IllegalArgumentException("switchDiagramHostSpec cannot be null");
      }

      if (dvsUuid == null) {
         throw new IllegalArgumentException("dvsUuid cannot be null");
      }

      if (switchDiagramHostSpec.network == null) {
         throw new IllegalArgumentException("networkInfo cannot be null");
      }

      this.switchDiagramHostSpec = switchDiagramHostSpec;

      // The spec must be assigned first, because both initializers read
      // switchDiagramHostSpec.network.
      initializeProxySwitch(dvsUuid);

      initializeVirtualNicsMap(dvsUuid);

   }

   public VirtualNic getVirtualNicForKey(String nicKey) {
      return _virtualNicsMap.get(nicKey);
   }

   /**
    * Returns the backing map itself, so changes made by callers alter this model.
    */
   public Map<String, VirtualNic> getVirtualNicsMap() {
      return _virtualNicsMap;
   }

   private void initializeProxySwitch(String dvsUuid) {
      if (!ArrayUtils.isEmpty(switchDiagramHostSpec.network.proxySwitch)) {
         for (HostProxySwitch proxySwitch : switchDiagramHostSpec.network.proxySwitch) {
            if (dvsUuid.equals(proxySwitch.dvsUuid)) {
               hostProxySwitch = proxySwitch;
               break;
            }
         }
      }
   }

   /**
    * Initialize the collection of host vNics that are part of the DVS.
    */
   private void initializeVirtualNicsMap(String dvsUuid) {
      // Find all host vNics that are part of the DVS this host member is part of:
      if (!ArrayUtils.isEmpty(switchDiagramHostSpec.network.vnic)) {
         for (VirtualNic vnic : switchDiagramHostSpec.network.vnic) {

            // DistributedVirtualPort may be null for vNICs that are not part of a DVS
            if (vnic != null &&
                  vnic.spec != null &&
                  vnic.spec.distributedVirtualPort != null &&
                  dvsUuid.equals(vnic.spec.distributedVirtualPort.switchUuid) &&
                  StringUtils.isNotEmpty(vnic.device)) {
               // Keyed by device name. If two vNics share a device name, the later one in the
               // array replaces the earlier.
               _virtualNicsMap.put(vnic.device, vnic);
            }
         }
      }
   }

   /**
    * Get the physical nic with the specified device name.
    *
    * @param device the pnic device (ex. vmnic0)
    */
   public PhysicalNic getPhysicalNic(String device) {

      PhysicalNic result = null;

      // There is no break, so when several pnics share the device name the last one is returned.
      // Returns null when none match.
      for (PhysicalNic physicalNic : this.switchDiagramHostSpec.network.pnic) {

         if (physicalNic != null &&
                     physicalNic.device != null &&
                     Objects.equals(device, physicalNic.device)) {

            result = physicalNic;
         }
      }

      return result;
   }

   /**
    * Get for a specific uplink port based on a specified port key.
    *
    * @param  key the port key (ex. key-vim.host.PhysicalNic-vmnic4)
    */
   public PhysicalNic getPhysicalNicForProxySwitchPnicKey(String key) {
      PhysicalNic pnic = null;
      if (this.switchDiagramHostSpec != null &&
            this.switchDiagramHostSpec.network != null &&
            !ArrayUtils.isEmpty(this.switchDiagramHostSpec.network.pnic)) {
         for (PhysicalNic physicalNic : this.switchDiagramHostSpec.network.pnic) {
            // This is a suffix match, and the first pnic whose key ends the given key wins. A pnic
            // key that is a suffix of another pnic's key can therefore match first.
            if (key.endsWith(physicalNic.key)) {
               pnic = physicalNic;
               break;
            }
         }
      }
      return pnic;
   }
}
