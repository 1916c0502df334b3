package com.vmware.vsphere.client.spbm.data;

/**
 * DTO class that provides details about Data Service(s) Profile(s) usage. Contains the number of
 * parent Data Service Profile(s), the number of associated VMs as well as the total number of
 * associated entities.
 */
public class DataServiceProfileUsageData {

   /**
    * Counters start at 0, so an unfilled result reads as no usage at all.
    */
   public int numberOfParentProfiles = 0;
   public int numberOfAssociatedVms = 0;
   public int totalNumberOfAssociatedEntities = 0;

}
