/*
 * Adds and removes proxy server addresses in the Auto Deploy proxy server list of a vCenter chosen
 * by server GUID. Both operations fetch that list through getProxyServerList and report the
 * outcome in an OperationResult instead of throwing.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.rbd.ProxyServerList;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.proxyServer.AddProxyServerSpec;
import com.vmware.vsphere.client.h5.autodeploy.proxyServer.RemoveProxyServerSpec;

public class ProxyServerMutationProvider implements MutationProvider {

   private AutoDeployServiceFactory _autoDeployServiceFactory;

   public ProxyServerMutationProvider(AutoDeployServiceFactory autoDeployServiceFactory) {
      _autoDeployServiceFactory = autoDeployServiceFactory;
   }


   /**
    * When the GUID or address is null, returns an empty OperationResult with neither entity nor
    * error set, so callers cannot tell a skipped call from a successful one by the error field
    * alone.
    */
   public OperationResult add(AddProxyServerSpec addProxyServersSpec) {
      OperationResult operationResult = new OperationResult();
      if (addProxyServersSpec.serverGuid == null ||
          addProxyServersSpec.address == null) {
         return operationResult;
      }

      try {
         ProxyServerList proxyServerList = getProxyServerList(addProxyServersSpec.serverGuid);
         proxyServerList.addProxyServer(addProxyServersSpec.address);
         // The result entity is the root folder of the vCenter that was changed, so its GUID must
         // be the one the list came from.
         operationResult.entity = ManagedObjectUtil.getRootFolder(addProxyServersSpec.serverGuid);
      } catch (Exception e) {
         // Any failure, from the service lookup or from the add call, is handed back in the result
         // rather than thrown.
         operationResult.error = e;
      }
      return operationResult;
   }


   /**
    * Takes the server GUID from the folder reference and hands that same reference back as the
    * result entity on success.
    */
   public OperationResult apply(ManagedObjectReference vcFolderRef, RemoveProxyServerSpec removeProxyServerSpec) {
      OperationResult operationResult = new OperationResult();
      if (vcFolderRef == null ||
          removeProxyServerSpec == null ||
          removeProxyServerSpec.address == null) {
         return operationResult;
      }

      try {
         ProxyServerList proxyServerList = getProxyServerList(vcFolderRef.getServerGuid());
         proxyServerList.deleteProxyServerByAddress(removeProxyServerSpec.address);
         operationResult.entity = vcFolderRef;
      } catch (Exception e) {
         operationResult.error = e;
      }
      return operationResult;
   }

   /**
    * Resolves the list in three steps: the service for the GUID, the list reference from its
    * service content, then the managed object for that reference.
    */
   private ProxyServerList getProxyServerList(String serverGuid) {
      AutoDeployService autoDeployService = _autoDeployServiceFactory.getService(serverGuid);
      ManagedObjectReference proxyServerListRef = autoDeployService.getServiceContent().getProxyServerList();
      return (ProxyServerList) autoDeployService.getManagedObject(proxyServerListRef);
   }

}
