package com.vmware.vsphere.client.contentLibrary;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Interface used to expose all the public available methods that are 
 * useful to detect if a contentLibrary is enabled and if the given 
 * computeResource in this case a given vCenter supports deploy OVF.
 */
public interface ContentLibraryUtil {
   /**
    * Method that is used to determine if a given computeResource exposes the deploy OVF
    * feature of contentLibrary.
    *
    * This is needed for determination on the client if the deploy OVF option should
    * be enabled.
    *
    * @param {ManagedObjectReference} computeResource
    * @return true if the deploy OVF feature is supported on this vCenter and 
    * the feature is enabled, false otherwise.
    */
   public boolean getIsDeployOvfSupported(ManagedObjectReference computeResource);
}
