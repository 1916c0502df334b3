package com.vmware.vsphere.client.vm.migration;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Contains the list with supported types of migration.
 */
@Dto
public enum MigrationType {
   /**
    * Only host migration is available.
    */
   host,
   /**
    * Only datastore migration is available.
    */
   datastore,
   /**
    * Both host and datastore migration are available.
    */
   hostAndDatastore
}
