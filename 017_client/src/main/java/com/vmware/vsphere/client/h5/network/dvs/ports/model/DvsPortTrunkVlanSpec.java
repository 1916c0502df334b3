package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Represents a spec to define number specific vlans or a range
 */
@Dto
public class DvsPortTrunkVlanSpec {
   /**
    * Kept as raw text, not as parsed numbers or ranges.
    */
   public String numericRanges;
}
