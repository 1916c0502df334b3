/*
 * Declares the OVF deployment operations. newRpContext builds a context list from the descriptor,
 * source options, target VM, folder, resource pool and VM name. That list is then passed to the
 * query, deploy, message-check and file-info calls, whose file-info results carry a newContext.
 * Sessions are deleted by id and cookie.
 */
package com.vmware.vsphere.client.provisioning.ovf;

import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.List;

public interface OvfDeployService {

   List<Object> newRpContext(URI ovfDescriptor, ImportSessionTypes.SourceType type,
         ImportSessionTypes.PushSourceContentType contentType, ImportSessionTypes.PushSourceOvfOption option,
         ManagedObjectReference targetVM, ManagedObjectReference targetFolder,
          ManagedObjectReference targetRP, String vmName, List<Object> context);

   OvfQueryResult queryOvf(List<Object> context);

   OvfFileInfoResult deployOvf(List<Object> context);

   OvfFileInfoResult checkOvfForMsg(List<Object> context);

   OvfFileInfoResult queryFileInfo(List<Object> context);

   List<String> checkOvfReferences(String[] files, String data);  

   boolean deleteSession(String sessionid, String cookie);
   
   ImportSessionTypes.ProbeResult probe(URI ovfdescriptor, String registryUserName, String registryPassword);
}
