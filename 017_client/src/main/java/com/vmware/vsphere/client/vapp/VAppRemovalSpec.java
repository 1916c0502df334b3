/*
 * Holds one removal flag for a vApp.
 */
package com.vmware.vsphere.client.vapp;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * vApp removal specification.
 */
@Dto
public class VAppRemovalSpec {

   /**
    * Starts false, but as a boxed Boolean it may be null.
    */
   public Boolean deleteFromDisk = false;

}
