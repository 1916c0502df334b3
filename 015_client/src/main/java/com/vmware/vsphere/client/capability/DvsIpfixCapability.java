package com.vmware.vsphere.client.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Filled by NetworkCapabilityPropertyProvider.getDvsIpfixCapability. Every flag stays false when
 * the switch or its properties cannot be read.
 */
@data
public class DvsIpfixCapability extends DataObjectImpl {
   /**
    * Generated serial version UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Indicates whether ipfix (netflow) feature is supported.
    */
   public boolean ipfixSupported;

   /**
    * Indicates whether ipfix (netflow) v10 protocol is supported, or only legacy
    * v5 protocol.
    */
   public boolean ipfixV10Supported;

   /**
    * Indicates whether ipv6 addresses can be used by ipfix feature.
    */
   public boolean ipv6ForIpfixSupported;
}
