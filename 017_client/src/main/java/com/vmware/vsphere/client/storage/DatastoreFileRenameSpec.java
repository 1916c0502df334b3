/*
 * Holds a source path and a destination name for a rename.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DatastoreFileRenameSpec {
   public String sourcePath;
   public String destinationName;
}
