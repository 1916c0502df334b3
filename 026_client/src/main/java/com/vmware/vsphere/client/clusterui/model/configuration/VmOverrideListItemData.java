/*
 * Pairs one override target with its DRS and HA override objects.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.vsphere.client.cluster.model.configuration.VmOverridesDrsItemData;
import com.vmware.vsphere.client.cluster.model.configuration.VmOverridesHaItemData;

/**
 * Basic container class which holds Drs & DAS overrides for a VM.
 */
public class VmOverrideListItemData {
   public final VmOverrideTargetData vm;
   public VmOverridesDrsItemData drsOverrides;
   public VmOverridesHaItemData haOverrides;

   /**
    * The target is fixed, and both override objects start as fresh default instances, so they are
    * non-null until a caller replaces them.
    */
   public VmOverrideListItemData(VmOverrideTargetData vm) {
      this.vm = vm;
      this.drsOverrides = new VmOverridesDrsItemData();
      this.haOverrides = new VmOverridesHaItemData();
   }
}
