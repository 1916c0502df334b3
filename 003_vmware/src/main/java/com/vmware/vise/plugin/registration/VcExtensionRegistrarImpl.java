/*
 * For each target server, looks the server up in the current session and gets its extension
 * manager. For each extension it then updates or registers, depending on whether the server
 * already finds the key. Each call is awaited before the next one starts, so the work runs in
 * sequence. The first missing server or failed call throws, and what was done before it stays
 * done.
 */
package com.vmware.vise.plugin.registration;

import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers extensions with the manager servers of the current user's session, through each
 * server's extension manager: an extension the server does not know is registered, a known one is
 * updated.
 */
public class VcExtensionRegistrarImpl implements VcExtensionRegistrar {
   private static final Log _logger = LogFactory.getLog(VcExtensionRegistrarImpl.class);

   @Override
   public void registerExtensions(String[] targetVcGuids, List<VcExtension> extensions) {
      for (String vcGuid : targetVcGuids) {
         VcService vcService = VimSessionUtil.getService(vcGuid);
         if (vcService == null) {
            // Thrown before this server's extensions are touched; servers earlier in the array
            // keep their changes.
            throw new IllegalStateException("The session has no manager server " + vcGuid);
         }
         ExtensionManager manager = vcService.getManagedObject(
               vcService.getServiceInstanceContent().getExtensionManager());
         for (VcExtension vcExtension : extensions) {
            BlockingFuture<Void> done = new BlockingFuture<Void>();
            // A non-null lookup by key means the server already has this extension, so it is
            // updated instead of registered again.
            boolean known = manager.findExtension(vcExtension.extension.key) != null;
            if (known) {
               manager.updateExtension(vcExtension.extension, done);
            } else {
               manager.registerExtension(vcExtension.extension, done);
            }
            try {
               // Blocks until the server finishes this call; an interruption or a failure stops
               // all remaining extensions and servers.
               done.get();
            } catch (InterruptedException | ExecutionException e) {
               throw new IllegalStateException("The extension " + vcExtension.extension.key
                     + " was not registered with " + vcGuid, e);
            }
            _logger.info((known ? "Updated " : "Registered ") + vcExtension + " with " + vcGuid);
         }
      }
   }
}
