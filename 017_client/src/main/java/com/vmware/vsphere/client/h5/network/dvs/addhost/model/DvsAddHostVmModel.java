/*
 * Binds a VirtualMachine to the data the add-host wizard reads: its name, config change version,
 * hardware devices, template flag, ftRole value and connection state. Its attached opaque networks
 * and distributed port groups come in as nested bindings. getVirtualEthernetCards reduces the raw
 * device array to network adapters.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Query binding virtual machine data required for the dvs add host wizard
 */
@QueryBinding("VirtualMachine")
public class DvsAddHostVmModel extends IdentifiableQueryBinding {

   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/config/changeVersion")
   public String changeVersion;

   @Property("VirtualMachine/config/hardware/device")
   public VirtualDevice[] device;

   @Property("VirtualMachine/config/template")
   public boolean isTemplate;

   @Property("VirtualMachine/ftRole")
   public int role;

   @Property("VirtualMachine/runtime/connectionState")
   public VirtualMachine.ConnectionState connectionState;

   @Relationship("VirtualMachine/opaquenetwork")
   @NestedQueryBinding
   public DvsVmOpaqueNetworkModel[] opaqueNetworks;

   @Relationship("VirtualMachine/dvPortGroup")
   @NestedQueryBinding
   public VmDvPortgroupModel[] distributedPortgroups;

   /**
    * Builds a new array of only the devices that are VirtualEthernetCard instances, keeping their
    * original order; for example, a disk, a controller and two NICs yield just the two NICs.
    */
   public VirtualEthernetCard[] getVirtualEthernetCards() {
      // A null or empty device array returns an empty array rather than null, so callers can loop
      // over the result without a null check.
      if (ArrayUtils.isEmpty(device)) {
         return new VirtualEthernetCard[0];
      }

      List<VirtualEthernetCard> virtualEthernetCardList = new ArrayList<>();

      for (VirtualDevice virtualDevice : device) {
         if (virtualDevice instanceof VirtualEthernetCard) {
            virtualEthernetCardList.add((VirtualEthernetCard) virtualDevice);
         }
      }

      return virtualEthernetCardList.toArray(new VirtualEthernetCard[virtualEthernetCardList.size()]);
   }
}
