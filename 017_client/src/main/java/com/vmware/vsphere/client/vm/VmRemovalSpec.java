/*
 * Holds one deletion flag for a VM.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Delete* VM specification.
 */
@Dto
public class VmRemovalSpec {

   /**
    * Defaults to false, but being boxed it may be null.
    */
   public Boolean deleteFromDisk = false;

}
