/*
 * Static helpers for the cluster service that load localized strings from the "clusterservice"
 * bundle, resolve the VcService for a managed object reference through its server GUID, pick one
 * data model out of a data fetch, and look up the KMIP crypto manager. The methods share no state.
 * getServiceInstanceContent signals a missing reference or service by returning null after
 * logging, while getCryptoManager throws a MethodFault when the service is missing.
 */
package com.vmware.vsphere.client.cluster.util;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collection;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util {
   private static final Log _logger = LogFactory.getLog(Util.class);

   /**
    * Bundle name used by both getLocalizedString overloads; the bundle is resolved through Util's
    * own class loader.
    */
   public static String CLUSTER_SERVICE_STRINGS = "clusterservice";

   public static String CLUSTER_RECONFIGURE_TASK_NAME = "ReconfigureComputeResource_Task";

   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(CLUSTER_SERVICE_STRINGS, key,
            Util.class.getClassLoader());
   }

   /**
    * The params are passed to ResourceUtil, which substitutes them into the message found under
    * key.
    */
   public static String getLocalizedString(String key, String... params) {
      return ResourceUtil.getString(CLUSTER_SERVICE_STRINGS, key,
            params, Util.class.getClassLoader());
   }

   /**
    * Returns null, not an exception, when moRef is null or no VcService is registered for its
    * server GUID, and logs an error in each case, so callers must check the result.
    */
   public static ServiceInstanceContent getServiceInstanceContent(
         ManagedObjectReference moRef) throws Exception {
      if (moRef == null) {
         _logger.error("Null moRef encountered.");
         return null;
      }

      VcService service =
         VimSessionUtil.getService(moRef.getServerGuid());

      if (service == null) {
         _logger.error("Could not retrieve VcService");
         return null;
      }
      return service.getServiceInstanceContent();
   }

   public static <T extends DataModel> T getDataModel(Class<T> modelClass, ManagedObjectReference mor,
         DataFetchCommand dataFetchCommand) {
      // Validate.notNull throws NullPointerException for any null argument, before any fetch is
      // run.
      Validate.notNull(modelClass);
      Validate.notNull(mor);
      Validate.notNull(dataFetchCommand);

      // Retrieve the models and pick the one provided by the given object
      Collection<T> dataModels =
            dataFetchCommand.execute(modelClass, new Object[]{mor});

      // Returns the first model whose provider equals mor, or null when none matches or the fetch
      // returns nothing.
      for (T model : dataModels) {
         if (mor.equals(model.provider)) {
            return model;
         }

      }

      return null;
   }

   /**
    * Return the CryptoManagerKmip managed object from MOR .
    *
    * @param moRef
    *           ManagedObjectReference
    */
   public static CryptoManagerKmip getCryptoManager(
         ManagedObjectReference moRef) throws Exception {
      String serverGuid = moRef.getServerGuid();
      VcService service = VimSessionUtil.getService(serverGuid);

      // Unlike getServiceInstanceContent, a missing service here raises a MethodFault rather than
      // returning null.
      if (service == null) {
         throw new MethodFault("error.notRootFolder");
      }

      // Get KMS vcenter
      ManagedObjectReference cryptoManagerMOR =
         service.getServiceInstanceContent().cryptoManager;

      // Null when the service instance content carries no crypto manager reference.
      if (cryptoManagerMOR == null) {
         return null;
      }

      // The cast assumes the resolved object is a CryptoManagerKmip; any other type throws
      // ClassCastException.
      CryptoManagerKmip cryptoManagerKmip = (CryptoManagerKmip) ManagedObjectUtil
            .getManagedObject(cryptoManagerMOR);
      return cryptoManagerKmip;
   }
}
