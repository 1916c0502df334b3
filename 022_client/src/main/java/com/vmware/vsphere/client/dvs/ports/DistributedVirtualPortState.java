package com.vmware.vsphere.client.dvs.ports;

/**
 * Enum class to hide the port state semantics.
 */
enum DistributedVirtualPortState {
   /**
    * Reordering constants changes their ordinal() and the values() order.
    */
   NO_DATA, BLOCKED, LINK_UP, LINK_DOWN;
}
