package com.vmware.vsphere.client.vm.version;

import com.vmware.vise.core.model.annotation.optional;

/**
 *
 * Spec for upgrading the virtual hardware version of a VM.
 *
 */
public class VmHwVersionSpec {
   /**
    * Passed unchanged to VirtualMachine.upgradeVirtualHardware; may be left unset.
    */
   public @optional String version;
}
