/*
 * Kinds of VM migration whose availability is reported for each VM.
 */
package com.vmware.vsphere.client.vm.migration;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public enum MigrationType {

   host,

   datastore,

   hostAndDatastore
}
