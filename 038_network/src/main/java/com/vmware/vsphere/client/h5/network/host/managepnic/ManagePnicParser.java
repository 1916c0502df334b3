package com.vmware.vsphere.client.h5.network.host.managepnic;

import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.VirtualSwitch;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Utility class containing helper functions around manage pnic
 */
public class ManagePnicParser {

   /**
    * Updates the network policy of an existing vSwitch with new values provided by the user.
    * If any input param is null, null is returned.
    *
    * @param virtualSwitch - existing VirtualSwitch to modify
    * @param activeNic - list of pnic names in active state
    * @param standbyNic - list of pnic names in standby state
    * @param unusedNic - list of pnic names in unused state
    * @return vSwitchSpec - the modified vSwitch specification
    */
   public static VirtualSwitch.Specification buildVSwitchSpec(VirtualSwitch virtualSwitch,
         String[] activeNic,
         String[] standbyNic,
         String[] unusedNic) {
      // Any null array gives a null spec. Empty arrays are accepted.
      VirtualSwitch.Specification vSwitchSpec = null;
      if (virtualSwitch == null || activeNic == null || standbyNic == null || unusedNic == null) {
         return vSwitchSpec;
      }
      // The switch's existing spec is reused and mutated, so the passed-in switch sees these
      // changes.
      vSwitchSpec = virtualSwitch.spec;
      if (vSwitchSpec == null) {
         vSwitchSpec = new VirtualSwitch.Specification();
      }
      // Missing nested policy objects are created so the assignments below cannot fail on null.
      if (vSwitchSpec.policy == null) {
         vSwitchSpec.policy = new NetworkPolicy();
      }
      if (vSwitchSpec.policy.nicTeaming == null) {
         vSwitchSpec.policy.nicTeaming = new NetworkPolicy.NicTeamingPolicy();
      }
      if (vSwitchSpec.policy.nicTeaming.nicOrder == null) {
         vSwitchSpec.policy.nicTeaming.nicOrder = new NetworkPolicy.NicOrderPolicy();
      }

      // set values in vswitch's network policy
      vSwitchSpec.policy.nicTeaming.nicOrder.activeNic = activeNic;
      // unusedNic is not set in the order policy. It only goes into the bridge below.
      vSwitchSpec.policy.nicTeaming.nicOrder.standbyNic = standbyNic;

      // populate bridge
      List<String> allPnics = new LinkedList<String>();
      // The bridge lists active, then standby, then unused NICs. Duplicates are kept.
      CollectionUtils.addAll(allPnics, activeNic);
      CollectionUtils.addAll(allPnics, standbyNic);
      CollectionUtils.addAll(allPnics, unusedNic);
      // When all three arrays are empty, the bridge is cleared and the switch has no physical
      // NICs.
      if (!allPnics.isEmpty()) {
         VirtualSwitch.BondBridge bondBridge = new VirtualSwitch.BondBridge();
         bondBridge.nicDevice = allPnics.toArray(new String[allPnics.size()]);
         vSwitchSpec.bridge = bondBridge;
      } else {
         vSwitchSpec.bridge = null;
      }
      return vSwitchSpec;
   }
}
