package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** A structure entity capturing set of vmotion properties of a single host.
 */
class HostVmotionProperties {

   /**
    * HostSystem
    */
   public ManagedObjectReference host;

   /**
    * Whether the host supports vmotion.
   */
   public Boolean vmotionSupported;

   /**
    * Whether vmotion is licensed for the host.
   */
   public Boolean vmotionLicensed;

   /**
    * Whether vmotion is enabled on the host.
    */
   public Boolean vmotionEnabled;


   /**
    * Whether the host supports vmotion combined with storage vmotion.
    */
   public Boolean vmotionWithStorageVMotionSupported;


   /**
    * Whether the host supports svmotion.
   */
   public Boolean svmotionSupported;

   /**
    * Whether svmotion is licensed for the host.
   */
   public Boolean svmotionLicensed;

}
