package com.vmware.vsphere.client.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Capability flags for one distributed switch, filled by
 * NetworkCapabilityPropertyProvider.getDvsCapability. A switch that is not a
 * VmwareDistributedVirtualSwitch gets zeroDefaultPriorityTagSupported true and every other flag
 * false.
 */
@data
public class DvsCapability extends DataObjectImpl {
   /**
    * Generated serial version UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Indicates whether "default max ports" setting is supported.<br>
    * This depends on whether the VDS version is between 5.1.0 and before 5.5.0.
    */
   public boolean defaultMaxNumPortsSupported;

   /**
    * Indicates whether auto scaling for each port in the VDS is supported. <br>
    * Auto-scale is currently supported across all hosts from version 5.5.0.
    * For VDS capable of being attached to 5.5.0 hosts that still have port ranges, auto-scale
    * will be ignored.
    */
   public boolean dvsPortAutoScaleSupported;

   /**
    * Indicates whether port priority with tag value 0 should be ignored.<br>
    * This depends on whether the VDS version is earlier than 5.1.0.
    */
   public boolean zeroDefaultPriorityTagSupported;

   /**
    * Indicated whether auto-scale can be guaranteed in a given port during port connect. <br>
    * Depending on the VDS version the assigned port may or may not have auto-scale enabled. <br>
    * Versions of VDS earlier than 5.5.0 could have a range of ports that no available for auto-scale.
    */
   public boolean dvsPortAutoScaleGuaranteed;
}
