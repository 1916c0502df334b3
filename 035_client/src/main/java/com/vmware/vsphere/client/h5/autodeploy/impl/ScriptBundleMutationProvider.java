/*
 * Creates and deletes Auto Deploy script bundles for the data-service mutation framework. add
 * validates the uploaded bytes with the server's script manager and refuses a name the waiter
 * service already holds. It then uploads the bytes and registers the bundle with the scripts that
 * validation returned. remove resolves the bundle reference to its name and deletes the bundle by
 * that name. Both report failures through OperationResult.error instead of throwing, apart from
 * the null checks in remove.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.rbd.ScriptBundle;
import com.vmware.vim.binding.rbd.ScriptManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployWaiterService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployWaiterServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.scriptBundle.DeleteScriptBundleSpec;
import com.vmware.vsphere.client.h5.autodeploy.scriptBundle.UploadScriptBundleSpec;
import com.vmware.vsphere.client.h5.autodeploy.util.AutoDeployUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptBundleMutationProvider implements MutationProvider {

   private static final Log _logger =
         LogFactory.getLog(ScriptBundleMutationProvider.class);
   /**
    * Plugin name under which bundle files are looked up and uploaded through the waiter service.
    */
   private static final String SCRIPT_PLUGIN = "script";
   private final AutoDeployServiceFactory _autoDeployServiceFactory;
   private final AutoDeployWaiterServiceFactory _autoDeployWaiterServiceFactory;

   public ScriptBundleMutationProvider(
         AutoDeployServiceFactory autoDeployServiceFactory,
         AutoDeployWaiterServiceFactory autoDeployWaiterServiceFactory) {
      _autoDeployServiceFactory = autoDeployServiceFactory;
      _autoDeployWaiterServiceFactory = autoDeployWaiterServiceFactory;
   }

   /**
    * The steps run in a fixed order. Validation must come first because its result supplies
    * config.scripts. The duplicate-name check must come before the upload, so a name already in
    * use returns an error before anything is uploaded.
    */
   public OperationResult add(UploadScriptBundleSpec spec) {
      OperationResult result = new OperationResult();
      ScriptManager scriptManager =
            _autoDeployServiceFactory.getService(spec.vcRootFolder.getServerGuid())
                  .getScriptManager();

      String[] scripts;
      try {
         // Encode the upload file content to Base64 before validation.
         String encodedContent = Base64.encodeBase64String(spec.fileContent);
         scripts = scriptManager.validateScriptBundle(encodedContent);
      } catch (Exception ex) {
         _logger.warn("Invalid script bundle file. ", ex);
         result.error = ex;
         return result;
      }

      AutoDeployWaiterService waiterService =
            _autoDeployWaiterServiceFactory
                  .getService(spec.vcRootFolder.getServerGuid());

      // A non-null base URL means a resource with this name already exists under the script
      // plugin; the localized error message carries the bundle name.
      if (waiterService.getResourceBaseUrl(SCRIPT_PLUGIN, spec.scriptBundleName) != null) {
         _logger.warn("Script bundle " + spec.scriptBundleName + " already exists. ");
         result.error =
               new Exception(
                     AutoDeployUtil
                           .getLocalizedString(
                                 "scriptBundle.upload.bundleAlreadyExists",
                                 spec.scriptBundleName));
         return result;
      }

      // The raw bytes are uploaded, not the Base64 string used for validation. Any failure in the
      // upload or the creation is stored in result.error, and nothing uploaded is removed here if
      // creation then fails. On success, entity holds what createScriptBundle returns.
      try {
         waiterService.uploadResource(SCRIPT_PLUGIN, spec.scriptBundleName,
               spec.fileContent);

         ScriptBundle.ScriptBundleMetadata metadata =
               new ScriptBundle.ScriptBundleMetadata();
         metadata.name = spec.scriptBundleName;

         ScriptBundle.ScriptBundleConfig config =
               new ScriptBundle.ScriptBundleConfig();
         config.scripts = scripts;

         result.entity = scriptManager.createScriptBundle(metadata, config);
      } catch (Exception ex) {
         _logger.error("Failed to create script bundle. ", ex);
         result.error = ex;
      }
      return result;
   }

   public OperationResult remove(ManagedObjectReference scriptBundleRef,
         DeleteScriptBundleSpec spec) {

      // These two checks throw NullPointerException with a localized message rather than filling
      // opResult.error.
      Preconditions.checkNotNull(scriptBundleRef,
            AutoDeployUtil
                  .getLocalizedString("scriptBundle.remove.nullBundleRefError"));
      Preconditions.checkNotNull(scriptBundleRef.getServerGuid(),
            AutoDeployUtil
                  .getLocalizedString("scriptBundle.remove.nullServerGuidError"));

      OperationResult opResult = new OperationResult();
      // entity is set before the attempt, so callers get the reference back even when the delete
      // fails.
      opResult.entity = scriptBundleRef;

      try {
         AutoDeployService autoDeployService =
               _autoDeployServiceFactory.getService(scriptBundleRef.getServerGuid());

         ScriptManager scriptManager = autoDeployService.getScriptManager();

         // The server deletes by name, so the managed object is fetched first to read the name
         // from its metadata.
         ScriptBundle bundle =
               (ScriptBundle) autoDeployService.getManagedObject(scriptBundleRef);

         scriptManager.removeScriptBundle(bundle.getMetadata().getName());
      } catch (Exception ex) {
         _logger.error("Failed to delete script bundle. ", ex);
         opResult.error = ex;
      }
      return opResult;
   }
}
