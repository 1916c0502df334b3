package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Container for SPBM profile associations data.
 *
 */
@Dto
public class ProfileAssociationsData {

   public int numberOfAssociatedVms = 0;
   /**
    * Counts start at zero, so an empty result reports no associations.
    */
   public int totalNumberOfAssociatedEntities = 0;

}
