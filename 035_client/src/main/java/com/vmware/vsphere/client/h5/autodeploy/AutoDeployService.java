/*
 * Contract for a closeable handle to the rbd service, exposing its service instance, its content
 * and its managers as typed bindings, and resolving a managed object reference to a bound type the
 * caller chooses.
 */
package com.vmware.vsphere.client.h5.autodeploy;

import com.vmware.vim.binding.rbd.HostOps;
import com.vmware.vim.binding.rbd.ProxyServerList;
import com.vmware.vim.binding.rbd.PxeProfileManager;
import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.rbd.ScriptManager;
import com.vmware.vim.binding.rbd.ServiceContent;
import com.vmware.vim.binding.rbd.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * RBD Service Wrapper
 *
 */
public interface AutoDeployService extends AutoCloseable {

   <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef);

   ServiceInstance getServiceInstance();
   ServiceContent getServiceContent();
   RuleManager getRuleManager();
   HostOps getHostOps();
   PxeProfileManager getPxeProfileManager();
   ScriptManager getScriptManager();
   ProxyServerList getProxyServerList();

   /**
    * Redeclared without a throws clause, so try-with-resources over this handle needs no catch for
    * checked exceptions.
    */
   @Override
   void close();
}
