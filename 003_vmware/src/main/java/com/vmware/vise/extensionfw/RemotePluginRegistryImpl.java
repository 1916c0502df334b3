package com.vmware.vise.extensionfw;

import com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vise.extensionfw.impl.remote.MalformedRemotePluginServerUrlException;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginInstance;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginServerInfo;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginServerUrl;
import com.vmware.vise.extensionfw.plugins.VcInfo;
import com.vmware.vise.extensionfw.plugins.VcObjectInfo;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The remote plug-ins of the current user's session, read from the extension manager of each
 * manager server the session is connected to. A remote plug-in is an extension with a server at
 * the https URL of its manifest ({@code .../plugin.json}); its instance id is the extension's key
 * and version, {@code <key>:<version>} (as {@link IdVersionPair} writes them), and it is registered
 * with each server whose extension manager holds that key at that version.
 */
public class RemotePluginRegistryImpl implements RemotePluginRegistry {
   private static final Log _logger = LogFactory.getLog(RemotePluginRegistryImpl.class);

   private static final String MANIFEST_FILE = "/" + PluginMigratorConstants.PLUGIN_JSON_FILE;

   @Override
   public RemotePluginInstance getRemotePluginInstanceByRef(String pluginInstanceId) {
      IdVersionPair ref = parse(pluginInstanceId);
      if (ref == null) {
         return null;
      }
      for (Extension extension : findExtensions(ref).values()) {
         RemotePluginServerInfo manifestServer = manifestServer(extension);
         if (manifestServer != null) {
            return new RemotePluginInstance(pluginInstanceId, ref, manifestServer);
         }
      }
      return null;
   }

   @Override
   public boolean checkVcRegistration(String pluginInstanceId, String vcGuid) {
      IdVersionPair ref = parse(pluginInstanceId);
      if (ref == null || vcGuid == null) {
         return false;
      }
      Extension extension = findExtensions(ref).get(vcGuid);
      return extension != null && manifestServer(extension) != null;
   }

   @Override
   public Map<VcInfo, Map<VcObjectInfo, Set<RemotePluginServerInfo>>> getPluginServersPerVc(
         RemotePluginInstance pluginInstance) {
      Map<VcInfo, Map<VcObjectInfo, Set<RemotePluginServerInfo>>> result =
            new LinkedHashMap<VcInfo, Map<VcObjectInfo, Set<RemotePluginServerInfo>>>();
      for (Map.Entry<String, Extension> entry : findExtensions(pluginInstance.getPackageRef()).entrySet()) {
         Map<VcObjectInfo, Set<RemotePluginServerInfo>> serversPerObject =
               new HashMap<VcObjectInfo, Set<RemotePluginServerInfo>>();
         for (Extension.ServerInfo server : entry.getValue().server) {
            RemotePluginServerInfo info = toServerInfo(server);
            if (info == null) {
               continue;
            }
            // a server of a qualified type ("<type>:<object id>") serves that object, any other
            // the manager server itself
            VcObjectInfo object = new VcObjectInfo();
            object.id = server.type != null && server.type.indexOf(':') >= 0
                  ? server.type.substring(server.type.indexOf(':') + 1) : entry.getKey();
            serversPerObject.computeIfAbsent(object, o -> new HashSet<RemotePluginServerInfo>()).add(info);
         }
         VcInfo vc = new VcInfo();
         vc.guid = entry.getKey();
         result.put(vc, serversPerObject);
      }
      return result;
   }

   /**
    * @return the extension of that key and version on each server of the session that has it, by
    *       the server's guid
    */
   private static Map<String, Extension> findExtensions(IdVersionPair ref) {
      Map<String, Extension> result = new LinkedHashMap<String, Extension>();
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      if (registry == null) {
         return result;
      }
      for (LinkedVcGroup group : registry.getLinkedVcGroups()) {
         for (VcService vcService : group.getVcServices()) {
            ExtensionManager manager = vcService.getManagedObject(
                  vcService.getServiceInstanceContent().getExtensionManager());
            Extension[] extensions = manager.getExtensionList();
            for (Extension extension : extensions == null ? new Extension[0] : extensions) {
               if (ref.getId().equals(extension.key) && ref.getVersion().equals(extension.version)
                     && extension.server != null) {
                  result.put(vcService.getServiceGuid(), extension);
               }
            }
         }
      }
      return result;
   }

   /**
    * @return the server the extension's manifest is read from, null when it has none
    */
   private static RemotePluginServerInfo manifestServer(Extension extension) {
      for (Extension.ServerInfo server : extension.server) {
         if (server.url != null && server.url.endsWith(MANIFEST_FILE)) {
            RemotePluginServerInfo info = toServerInfo(server);
            if (info != null) {
               return info;
            }
         }
      }
      return null;
   }

   /**
    * @return the server as a plug-in server (a manifest's server at the folder of the manifest),
    *       null when its URL is not a plug-in server's
    */
   private static RemotePluginServerInfo toServerInfo(Extension.ServerInfo server) {
      String url = server.url;
      if (url != null && url.endsWith(MANIFEST_FILE)) {
         url = url.substring(0, url.length() - MANIFEST_FILE.length());
      }
      RemotePluginServerInfo info = new RemotePluginServerInfo();
      try {
         info.url = new RemotePluginServerUrl(url);
      } catch (MalformedRemotePluginServerUrlException e) {
         _logger.debug("Not a plug-in server: " + server.url);
         return null;
      }
      info.thumbprint = server.serverThumbprint;
      info.serverType = server.type;
      return info;
   }

   /**
    * @return the key and version that the instance id names, null when it names none
    */
   private static IdVersionPair parse(String pluginInstanceId) {
      int colon = pluginInstanceId == null ? -1 : pluginInstanceId.lastIndexOf(':');
      if (colon <= 0 || colon == pluginInstanceId.length() - 1) {
         return null;
      }
      return new IdVersionPair(pluginInstanceId.substring(0, colon), pluginInstanceId.substring(colon + 1));
   }
}
