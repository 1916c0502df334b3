package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model object for Dvs Import flow.
 */
@Dto
public class DvsImportInfoSpec {

   /**
    * Boxed fields here may be null when not set.
    */
   public String dvsName;

   // new dvs name on multiple object conflict
   public Boolean nameAlreadyExists;
   public String newDvsName;

   // Whether the context key is different.
   public Boolean differentContextKey;

   public String annotation;

   public String dvsVersion;

   // number of uplinks
   public Integer uplinksCount;

   // number of pre-defined nrps and lags
   public Integer nrpCount;
   /**
    * Number of link aggregation groups in the imported switch.
    */
   public Integer lagCount;

   // Number of portgroups in importing dvs.
   public Integer portgroupCount;
}
