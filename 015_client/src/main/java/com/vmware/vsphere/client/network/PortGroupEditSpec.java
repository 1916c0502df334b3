package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vise.core.model.data;

/**
 * The input for the portgroup edit operation.
 */
@data
public class PortGroupEditSpec extends DataObjectImpl {

   /**
    * Changing this value makes previously serialized edit specs fail to deserialize with
    * InvalidClassException.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The portgroup defined by name.
    */
   public String portGroupName;
   /**
    * The portgroup specification.
    */
   public PortGroup.Specification spec;
   /**
    * Specifies virtual NIC name when it is swiched to another portgroup
    * across spec.vlan change.
    */
   public String virtualNicName;
}
