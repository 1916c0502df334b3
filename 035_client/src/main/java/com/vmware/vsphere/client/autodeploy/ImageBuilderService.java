package com.vmware.vsphere.client.autodeploy;

import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.ImageBuilder;
import com.vmware.vim.binding.imagebuilder.ImageProfileEngine;
import com.vmware.vim.binding.imagebuilder.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The provider for ImageBuilder session objects.
 */
public interface ImageBuilderService extends AutoCloseable {

   /**
    ** Get a {@link ManagedObject}
    *
    ** @param moRef        the managed object reference
    **
    ** @return the managed object
    */
   <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef);

   /**
    ** Get the service instance
    **
    ** @return the service instance
    */
   ServiceInstance getServiceInstance();

   /**
    ** Returns the current instance of {@link DepotManager}
    **
    ** @return  the depot manager
    */
   DepotManager getDepotManager();

   /**
    ** Returns the current instance of {@link ImageBuilder}
    **
    ** @return the image builder
    */
   ImageBuilder getImageBuilder();

   /**
    ** Returns the current instance of {@link ImageProfileEngine}
    **
    ** @return the image profile engine
    */
    ImageProfileEngine getImageProfileEngine();
}
