/*
 * Records browser and Java start and finish times plus a timing text.
 */
package com.vmware.vsphere.client.vm.config;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmConfigPefMetrics {

   /**
    * Primitive longs, so an unset time reads as zero.
    */
   public long browserStartTime;

   public long browserFinishTime;

   public long javaStartTime;

   public long javaFinishTime;

   public String javaTiming;
}
