package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.vim.DiagnosticManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves server services from a root folder or host reference. Invalid input raises runtime
 * exceptions carrying localized messages.
 */
public class FolderUtils {

   private static final Log _logger = LogFactory.getLog(FolderUtils.class);

   private static final String RESOURCE_BUNDLE_NAME = "FolderService";
   
   private static final String ERROR_INVALID_DIAGNOSTIC_MANAGER = "error.invalidDiagnosticManager";
   
   private static final String ERROR_INVALID_VC = "error.invalidVC";
   
   
   /**
    * Retrieves diagnostic manager for a vc server.
    */
   static public DiagnosticManager getDiagnosticManager(ManagedObjectReference vcRef)
         throws Exception {
      // Throws before any service content is read if vcRef is neither a root folder nor a host.
      VcService service = getVcService(vcRef);

      ServiceInstanceContent serviceContent = service.getServiceInstanceContent();
      if (serviceContent == null) {
         _logger.error("Could not retrieve ServiceInstanceContent");
         // Missing service content is reported with the diagnostic manager message.
         throw new RuntimeException(getLocalizedString(ERROR_INVALID_DIAGNOSTIC_MANAGER));
      }

      return (DiagnosticManager) ManagedObjectUtil.getManagedObject(serviceContent
            .getDiagnosticManager());
   }
   
   /**
    * Retrieves the {@link VcService} for the vc server.
    * 
    * @param vcRef - the root folder of the vc server.
    * @return vc service.
    */
   public static VcService getVcService(ManagedObjectReference vcRef) {
      return getVcService(vcRef, null);
   }
   
   /**
    * Retrieves the {@link VcService} for the vc server, using the given
    * {@code session} if it is not null.
    * 
    * @param objRef - the root folder of the VC server or esx host in VC.
    * @param session - session of the user.
    * @return vc service
    */
   public static VcService getVcService(ManagedObjectReference objRef, HttpSession session) {
      // Only root folder and HostSystem references pass. Anything else throws.
      if(!ManagedObjectUtil.isRootFolder(objRef) && !ManagedObjectUtil.isOfType(objRef, HostSystem.class)) {
         _logger.error("Fetch invalid objRef = " + (objRef == null ? null : objRef.getValue()));
         throw new RuntimeException(getLocalizedString(ERROR_INVALID_VC));
      }
      VcService service = VimSessionUtil.getService(objRef.getServerGuid(), session);
      if (service == null) {
         _logger.error("Could not retrieve VcService");
         throw new RuntimeException(getLocalizedString(ERROR_INVALID_VC));
      }

      return service;
   }
   
   /**
    * Determines whether or not the {@code vcRef} references a Virtual Center. 
    * 
    * NOTE: Virtual Center has a single root folder with moref has value as 
    * group-d1.  
    * 
    * @param vcRef
    *          managed object reference
    * @return true if {@code vcRef} references a Virtual Center
    * @throws MethodFault
    *              if {@code vcRef} is null or empty or if not a root folder of 
    *              a Virtual Center
    */
   public static boolean isVcRef(ManagedObjectReference vcRef)
         throws Exception {
      assert vcRef != null && vcRef.getValue().equals("group-d1");
      // Never returns false: every failed check throws MethodFault.
      if (vcRef == null || StringUtil.isNullOrEmpty(vcRef.getServerGuid())) {
         throw new MethodFault(getLocalizedString("error.nullObject"));
      }

      VcService service = VimSessionUtil.getService(vcRef.getServerGuid());
      if(service == null) {
         throw new MethodFault("error.notRootFolder");
      }
      ServiceInstanceContent content = service.getServiceInstanceContent();
      
      // check if session's root folder is same as the vc
      if(!isApplicableRootFolder(vcRef, content)) {
         throw new MethodFault("error.notRootFolder");
      }
      return true;
   }

   public static SessionManager getSessionManager(ManagedObjectReference vcRef)
         throws Exception {
      // Runs only when assertions are enabled. Without them, no root-folder check happens in this
      // method.
      assert isVcRef(vcRef);

      String serverGuid = vcRef.getServerGuid();
      VcService service = VimSessionUtil.getService(serverGuid);
      if(service == null) {
         throw new MethodFault("error.notRootFolder");
      }
      ManagedObjectReference sessionManagerMOR = service.getServiceInstanceContent().sessionManager;
      SessionManager sessionManager = (SessionManager) ManagedObjectUtil
            .getManagedObject(sessionManagerMOR);
      return sessionManager;
   }
   
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, FolderUtils.class.getClassLoader());
   }
   
   /**
    * Null content counts as no match, so isVcRef throws.
    */
   private static boolean isApplicableRootFolder(ManagedObjectReference object, 
         ServiceInstanceContent content) {
      if(content == null) {
         return false;
      }
      ManagedObjectReference contentRF = content.rootFolder;
      return ManagedObjectUtil.areEqual(object, contentRF);
   }
}
