package com.vmware.vise.extensionfw;

import com.vmware.vise.extensionfw.impl.remote.RemotePluginInstance;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginServerInfo;
import com.vmware.vise.extensionfw.plugins.VcInfo;
import com.vmware.vise.extensionfw.plugins.VcObjectInfo;

import java.util.Map;
import java.util.Set;

/**
 * The remote plug-ins registered with the manager servers of the user's
 * session.
 */
public interface RemotePluginRegistry {

   /**
    * @return the plug-in instance, null when it is unknown
    */
   RemotePluginInstance getRemotePluginInstanceByRef(String pluginInstanceId);

   /**
    * @return true when the plug-in instance is registered with the manager server
    */
   boolean checkVcRegistration(String pluginInstanceId, String vcGuid);

   /**
    * @return the servers of the plug-in instance, by manager server and by the
    *       server's object they serve
    */
   Map<VcInfo, Map<VcObjectInfo, Set<RemotePluginServerInfo>>> getPluginServersPerVc(
         RemotePluginInstance pluginInstance);
}
