package com.vmware.vsphere.client.h5.autodeploy.scriptBundle;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Specification object for uploading a ScriptBundle from file data.
 */
public class UploadScriptBundleSpec {
   /** Name of the ScriptBundle to create. */
   public String scriptBundleName;

   /**
    * The raw contents of the file containing the scripts included in the ScriptBundle.
    */
   public byte[] fileContent;

   /**
    * Root folder of the target vCenter for the operation.
    */
   public ManagedObjectReference vcRootFolder;
}
