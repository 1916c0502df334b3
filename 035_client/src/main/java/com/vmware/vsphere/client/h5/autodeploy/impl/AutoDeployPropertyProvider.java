/*
 * Answers vSphere client data queries for Auto Deploy and Image Builder data. The queries are
 * keyed either by a VC root folder reference or by an image builder depot URI. Folder queries take
 * the server GUID from the reference and use it to get the per-VC Auto Deploy or Image Builder
 * service from the injected factories. The script bundle query builds one result item per bundle,
 * then fills the items' fields with tasks run together on the shared thread pool. Service-state
 * queries probe the service with one remote call and turn any failure into an inactive state with
 * an error message, localized for 503 and connection errors.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.pkg.ComponentSpec;
import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.rbd.ScriptBundle;
import com.vmware.vim.binding.rbd.ScriptManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.connection.ServiceState;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.depot.UploadDepotParamsData;
import com.vmware.vsphere.client.h5.autodeploy.scriptBundle.ScriptBundleItem;
import com.vmware.vsphere.client.h5.autodeploy.scriptBundle.ScriptBundleQuerySpec;
import com.vmware.vsphere.client.h5.autodeploy.util.AutoDeployUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.ImageProfileReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.VibPackageReferenceUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoDeployPropertyProvider implements PropertyProviderBean {

   /**
    * Supplies the Auto Deploy service for a server GUID; used by the script bundle query and the
    * Auto Deploy state check.
    */
   private AutoDeployServiceFactory _autoDeployServiceFactory;
   /**
    * Supplies the Image Builder service for a server GUID; used by the depot query and the Image
    * Builder state check.
    */
   private ImageBuilderServiceFactory _imageBuilderServiceFactory;
   /**
    * Runs the script bundle fetch tasks and is shared across calls, so its pool size bounds how
    * many of those remote reads run at the same time.
    */
   private ThreadPoolExecutor _threadPoolExecutor;

   private static final Log _logger = LogFactory.getLog(AutoDeployPropertyProvider.class);

   public AutoDeployPropertyProvider(
         AutoDeployServiceFactory autoDeployServiceFactory,
         ImageBuilderServiceFactory imageBuilderServiceFactory,
         ThreadPoolExecutor threadPoolExecutor) {
      this._autoDeployServiceFactory = autoDeployServiceFactory;
      this._imageBuilderServiceFactory = imageBuilderServiceFactory;
      this._threadPoolExecutor = threadPoolExecutor;
   }

   /**
    * Returns a new random activation id on every call, together with the user session key of the
    * VC that owns the given root folder; the VC is found by the folder's server GUID.
    */
   @type(value = "Folder")
   public UploadDepotParamsData getUploadDepotParamsData(
         ManagedObjectReference vcRootFolder) {
      UploadDepotParamsData params = new UploadDepotParamsData();

      // Generate a random activation id.
      params.activationId = UUID.randomUUID().toString();

      // Find the session key of the associated VC instance.
      VcServiceConnectionInfo connectionInfo = VimSessionUtil.getService(
            vcRootFolder.getServerGuid()).getConnectionInfo();
      String vcSessionKey = connectionInfo.getUserSession().key;
      params.vcSessionKey = vcSessionKey;

      return params;
   }

   /**
    * Reports whether the Auto Deploy service of the folder's VC answers; the private overload
    * below does the probing and maps failures to messages.
    */
   @type("Folder")
   public ServiceState getAutodeployServiceState(ManagedObjectReference vcRef) {
      return getAutoDeployServiceState(vcRef.getServerGuid());
   }

   /**
    * Reports whether the Image Builder service of the folder's VC answers, using the private
    * overload below.
    */
   @type("Folder")
   public ServiceState getImageBuilderServiceState(ManagedObjectReference vcRef) {
      return getImageBuilderServiceState(vcRef.getServerGuid());
   }

   /**
    * Lists every Auto Deploy script bundle on the folder's VC and fills only the fields the query
    * spec asks for; a null spec is replaced by the default spec.
    */
   @type("Folder")
   public ScriptBundleItem[] getAutoDeployVcScriptBundles(
         ManagedObjectReference vcRootFolder,
         ScriptBundleQuerySpec querySpec) {
      if (querySpec == null) {
         querySpec = ScriptBundleQuerySpec.defaultQuerySpec();
      }

      AutoDeployService autoDeployService =
            _autoDeployServiceFactory.getService(vcRootFolder.getServerGuid());

      ScriptManager scriptManager = autoDeployService.getScriptManager();
      ManagedObjectReference[] scriptRefs = scriptManager.retrieveScriptBundleList();

      // When the server returns no bundle list, the result is an empty array rather than null.
      if (scriptRefs == null) {
         return new ScriptBundleItem[] {};
      }

      // Each bundle gets one metadata task plus one task per enabled optional field; for 3 bundles
      // with only retrieveScripts and retrieveCreatedTime set, 3 × (1 + 2) = 9 tasks are queued.
      List<Callable<Void>> requests = new ArrayList<Callable<Void>>();
      // Each item is stored in the result and given its reference before any task runs, so a
      // bundle whose reads all fail still appears, with only its reference set.
      final ScriptBundleItem[] result = new ScriptBundleItem[scriptRefs.length];
      for (int i = 0; i < scriptRefs.length; i++) {
         final ScriptBundleItem scriptBundleItem = new ScriptBundleItem();
         result[i] = scriptBundleItem;
         scriptBundleItem.scriptBundleRef = scriptRefs[i];
         final ScriptBundle scriptBundle =
               autoDeployService.getManagedObject(scriptRefs[i]);

         // Add request for retrieving script bundle metadata
         requests.add(new Callable<Void>() {
            @Override
            public Void call() {
               try {
                  ScriptBundle.ScriptBundleMetadata metadata = scriptBundle.getMetadata();
                  if (metadata != null) {
                     scriptBundleItem.name = metadata.getName();
                  }
               } catch (Exception ex) {
                  // A failure here leaves name unset but does not stop the other tasks or the
                  // query.
                  _logger.error(
                        "Failed to retrieve ScriptBundleMetadata for "
                              + scriptBundle._getRef(), ex);
               }
               return null;
            }
         });

         // Add request for retrieving script bundle scripts
         if (querySpec.retrieveScripts) {
            requests.add(new Callable<Void>() {
               @Override
               public Void call() {
                  try {
                     // A null config leaves scripts unset.
                     ScriptBundle.ScriptBundleConfig config = scriptBundle.getConfig();
                     if (config != null) {
                        scriptBundleItem.scripts = scriptBundle.getConfig()
                              .getScripts();
                     }
                  } catch (Exception ex) {
                     _logger.error(
                           "Failed to retrieve ScriptBundleConfig for "
                                 + scriptBundle._getRef(), ex);
                  }
                  return null;
               }
            });
         }

         // Add request for retrieving the creation time of script bundle
         if (querySpec.retrieveCreatedTime) {
            requests.add(new Callable<Void>() {
               @Override
               public Void call() {
                  try {
                     // Each task writes a different field of the same item, so tasks for one
                     // bundle never overwrite each other's values.
                     scriptBundleItem.createdTime = scriptBundle
                           .getCreatedTime();
                  } catch (Exception ex) {
                     _logger.error(
                           "Failed to retrieve createdTime for "
                                 + scriptBundle._getRef(), ex);
                  }
                  return null;
               }
            });
         }

         // Add request for retrieving the last modified time of script bundle
         if (querySpec.retrieveLastModifiedTime) {
            requests.add(new Callable<Void>() {
               @Override
               public Void call() {
                  try {
                     scriptBundleItem.lastModifiedTime = scriptBundle
                           .getModifiedTime();
                  } catch (Exception ex) {
                     _logger.error(
                           "Failed to retrieve lastModifiedTime for "
                                 + scriptBundle._getRef(), ex);
                  }
                  return null;
               }
            });
         }

         // Add request for retrieving if the script bundle is editable
         if (querySpec.retrieveIsEditable) {
            requests.add(new Callable<Void>() {
               @Override
               public Void call() {
                  try {
                     scriptBundleItem.isEditable = scriptBundle.isEditable();
                  } catch (Exception ex) {
                     // If the check fails, the bundle is treated as editable
                     scriptBundleItem.isEditable = true;
                     _logger.error("Failed to retrieve isEditable field for "
                           + scriptBundle._getRef(), ex);
                  }
                  return null;
               }
            });
         }

      }

      // Invoke all requests in parallel
      try {
         // invokeAll waits for every task to finish. The returned futures are not checked, because
         // each task catches and logs its own errors. If the call itself fails, the error is
         // raised to the caller.
         _threadPoolExecutor.invokeAll(requests);
      } catch (InterruptedException ex) {
         // Restores the interrupt flag that catching the exception cleared, so code further up
         // still sees the interruption.
         Thread.currentThread().interrupt();
         _logger.error("Failed to retrieve VC script bundles.", ex);
         throw new IllegalStateException("Failed to retrieve VC script bundles.", ex);
      } catch (Exception ex) {
         // Any other failure of the submission itself, such as a rejected task, aborts the whole
         // query instead of returning partial items.
         _logger.error("Failed to retrieve VC script bundles.", ex);
         throw new IllegalStateException("Failed to retrieve VC script bundles.", ex);
      }

      // By now every task has finished, so every requested field that could be read is set.
      return result;
   }

   /**
    * Maps each image profile of one depot to the VIBs it contains, with both keys and values as
    * reference URI strings. The VC GUID and the depot URL are read from the depot URI, and if
    * either is missing an empty map is returned.
    */
   @type(value = "imagebuilder:Depot")
   public Map<String, String[]> getAutodeployVibsDataPerImageProfile(URI depotRef) {

      String vcGuid = DepotReferenceUtil.getVcGuid(depotRef);
      String depotUrl = DepotReferenceUtil.getDepotUrl(depotRef);
      if (vcGuid == null || depotUrl == null) {
         return Collections.emptyMap();
      }

      // Filter image profile by depot url
      DepotManager.ImageProfileFilterSpec imageProfileFilterSpec = AutoDeployUtil
            .createEmptyImageProfileFilterSpec();
      // Matches only profiles from this depot's URL; the other filter fields keep the values the
      // empty spec gives them.
      imageProfileFilterSpec.matchDepotUrl = new String[] { depotUrl };

      // Get the depot manager of the image builder service
      DepotManager depotManager =
            _imageBuilderServiceFactory.getService(vcGuid).getDepotManager();

      // Query image profiles
      ImageProfile[] imageProfiles =
            depotManager.queryProfiles(imageProfileFilterSpec, false);

      // When no profiles come back, the result is an empty map rather than null.
      if (imageProfiles == null) {
         return Collections.emptyMap();
      }

      // Format result
      return formatResult(imageProfiles, vcGuid, depotUrl);
   }

   /**
    * The state starts active and is set inactive on any failure; a getContent call that succeeds
    * leaves it active with no message.
    */
   private ServiceState getAutoDeployServiceState(String serverGuid) {
      ServiceState state = new ServiceState();
      state.isActive = true;

      try {
         // Get current auto deploy service object
         AutoDeployService autoDeployService =
               _autoDeployServiceFactory.getService(serverGuid);

         autoDeployService.getServiceInstance().getContent();

      } catch (UnexpectedStatusCodeException e) {
         state.isActive = false;
         state.errorMessage = e.getMessage();
         int statusCode = e.getStatusCode();
         // A 503 (HTTP Service Unavailable) status replaces the raw exception message with a
         // localized down-or-not-responding text; other codes keep the raw message.
         if (statusCode == 503) {
            state.errorMessage =
                  getLocalizedString("Error.autodeployServiceDownOrNotResponding");
         }
      } catch (ConnectionException ce) {
         // A connection failure gets the same localized text as a 503.
         state.isActive = false;
         state.errorMessage =
                  getLocalizedString("Error.autodeployServiceDownOrNotResponding");
      } catch (Exception e) {
         // Any other error reports the exception's own message, which may be null.
         state.isActive = false;
         state.errorMessage = e.getMessage();
      }

      return state;
   }

   /**
    * Uses the same probe pattern as the Auto Deploy check, calling queryImageBuilder instead, but
    * reports a 503 and a connection failure with two different localized messages.
    */
   private ServiceState getImageBuilderServiceState(String serverGuid) {
      ServiceState state = new ServiceState();
      state.isActive = true;

      try {
         ImageBuilderService imageBuilderService =
               _imageBuilderServiceFactory.getService(serverGuid);

         imageBuilderService.getServiceInstance().queryImageBuilder();

      } catch (UnexpectedStatusCodeException e) {
         state.isActive = false;
         state.errorMessage = e.getMessage();
         int statusCode = e.getStatusCode();
         if (statusCode == 503) {
            state.errorMessage =
                  getLocalizedString("Error.imageBuilderServiceDown");
         } else {
            state.errorMessage = e.getMessage();
         }
      } catch (ConnectionException ce) {
         state.isActive = false;
         state.errorMessage =
               getLocalizedString("Error.imageBuilderServiceNotResponding");
      } catch (Exception e) {
         state.isActive = false;
         state.errorMessage = e.getMessage();
      }

      return state;
   }

   /**
    * Looks the key up in the autodeployservice resource bundle, loaded through this class's class
    * loader.
    */
   private static String getLocalizedString(String key) {
      return ResourceUtil.getString("autodeployservice", key,
            AutoDeployPropertyProvider.class.getClassLoader());
   }

   /**
    * Builds one map entry per profile. The key is the profile reference built from the VC GUID,
    * the depot URL and the profile id. The value holds one VIB reference per component GUID, in
    * list order. A profile with a null VIB list maps to an empty array, and if two profiles give
    * the same reference string, only the later one is kept.
    */
   private Map<String, String[]> formatResult(
         ImageProfile[] imageProfiles,
         String vcGuid,
         String depotUrl) {

      Map<String, String[]> vibsPerProfile = new HashMap<String, String[]>();

      for (ImageProfile profile : imageProfiles) {
         ComponentSpec[] vibInfos = profile.getViblist();
         // Create identifier for the profile
         URI imageProfileRef = ImageProfileReferenceUtil.createRef(
               vcGuid, depotUrl, profile.getProfileId());

         if (vibInfos == null) {
            vibsPerProfile.put(imageProfileRef.toString(), new String[] {});
         } else {
            String[] vibRefs = new String[vibInfos.length];
            for (int i = 0; i < vibInfos.length; i++) {
               vibRefs[i] = VibPackageReferenceUtil.createRef(vcGuid,
                     vibInfos[i].getGuid()).toString();
            }
            vibsPerProfile.put(imageProfileRef.toString(), vibRefs);
         }
      }

      return vibsPerProfile;
   }

}
