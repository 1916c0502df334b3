package com.vmware.vsphere.client.autodeploy;

import com.vmware.vim.binding.rbd.HostOps;
import com.vmware.vim.binding.rbd.PxeProfileManager;
import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.rbd.ScriptManager;
import com.vmware.vim.binding.rbd.ServiceContent;
import com.vmware.vim.binding.rbd.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The provider for AutoDeploy session objects.
 */
public interface AutoDeployService extends AutoCloseable {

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
    ** Get the service content
    **
    ** @return the service content
    */
   ServiceContent getServiceContent();

   /**
    ** Returns the current instance of {@link RuleManager}
    **
    ** @return the rule manager
    */
   RuleManager getRuleManager();

   /**
    ** Returns the current instance of {@link HostOps}
    **
    ** @return the host operations
    */
   HostOps getHostOps();

   /**
    ** Returns the current instance of {@link PxeProfileManager}
    **
    ** @return the pxe profile manager
    */
   PxeProfileManager getPxeProfileManager();

   /**
    ** Returns the current instance of {@link ScriptManager}
    **
    ** @return the script manager
    */
   ScriptManager getScriptManager();

   /**
    ** Close the provider
    */
   @Override
   void close();
}
