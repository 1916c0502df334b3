/*
 * Adds the NAS volume specification to the host and storage folder references it inherits.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.NasVolume;

public class NfsDatastoreCreateSpec extends DatastoreCreateSpec {
   public NasVolume.Specification nfsDatastoreCreateSpec;
}
