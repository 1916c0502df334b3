package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * POJO containing statistics data about the resource control upgrade.
 */
@Dto
public class DvsResControlUpgradeStatistics {
   /**
    * Counts are primitive ints and default to 0.
    */
   public int userDefinedNrpCount;
   public int modifiedSystemNrpCount;
   public int modifiedPortGroupCount;
   public int modifiedVmCount;
}
