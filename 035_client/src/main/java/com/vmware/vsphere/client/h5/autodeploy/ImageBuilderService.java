/*
 * Contract for a handle to the image builder service, exposing its service instance, depot
 * manager, builder and profile engine; close is inherited from AutoCloseable and may throw checked
 * exceptions.
 */
package com.vmware.vsphere.client.h5.autodeploy;

import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.ImageBuilder;
import com.vmware.vim.binding.imagebuilder.ImageProfileEngine;
import com.vmware.vim.binding.imagebuilder.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Image builder Service Wrapper
 *
 */
public interface ImageBuilderService extends AutoCloseable {

   <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef);
   ServiceInstance getServiceInstance();
   DepotManager getDepotManager();
   ImageBuilder getImageBuilder();
   ImageProfileEngine getImageProfileEngine();
}
