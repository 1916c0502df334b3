package com.vmware.vsphere.client.dvs.hostmembers;

import com.vmware.vise.core.model.annotation.optional;

/**
 * Represents the spec for distributedVirtualSwitchHostMember property.
 */
public class DistributedVirtualSwitchHostMemberSpec {
   /**
    * <p><dt>status</dt> Status of the host member .
    * <dd>Variable type: String</dd>
    * </p>
    */
   public String status;

   /**
    * <p><dt>statusDetail</dt> Detailed status of the host member .
    * <dd>Variable type: String</dd>
    * </p>
    */
   @optional
   public String statusDetail;
}
