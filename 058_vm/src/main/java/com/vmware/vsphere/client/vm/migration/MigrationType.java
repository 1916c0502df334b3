/*
 * Names the migration kinds: host only, datastore only, or both.
 */
package com.vmware.vsphere.client.vm.migration;

public enum MigrationType {

   host,
   datastore,
   hostAndDatastore
}
