package com.vmware.vsphere.client.h5.autodeploy.capability;

import com.vmware.vim.binding.rbd.Capabilities;

/**
 * Provides API access to ImageBuilder and RBD capabilities.
 */
public interface AutodeployCapability {
   /**
    * Provides API access to RBD capabilities.
    * @param serviceGuid - VC guid
    * @return {@link Capabilities}
    */
   Capabilities getAutodeployCapabilities(String serviceGuid);

   /**
    * Provides API access to ImageBuilder capabilities.
    * @param serviceGuid - VC guid
    * @return {@link com.vmware.vim.binding.imagebuilder.Capabilities}
    */
   com.vmware.vim.binding.imagebuilder.Capabilities getImageBuilderCapabilities(String serviceGuid);


}
