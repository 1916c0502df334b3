/*
 * Creates and removes inventory folders through vSphere API calls, and reports each outcome in an
 * OperationResult instead of throwing. add first resolves the real parent folder through
 * getParentFolder. For a datacenter parent, that picks one of the datacenter's four root folders
 * by the requested folder type. add then fills in a unique localized default name when none is
 * given, creates the folder, and blocks until the data service can find it. remove picks destroy
 * or unregisterAndDestroy depending on whether the folder can hold virtual machines, and returns
 * the started task without waiting for it.
 */
package com.vmware.vsphere.client.folder.impl;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.folder.FolderInfo;
import com.vmware.vsphere.client.folder.FolderRemovalSpec;
import com.vmware.vsphere.client.mixed.NameUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FolderMutationProvider implements MutationProvider {
   private static final Log _logger =
         LogFactory.getLog(FolderMutationProvider.class);

   private static final String RESOURCE_BUNDLE_NAME = "FolderService";

   /**
    * Used both to pick a unique default name and to poll until a newly created folder is
    * searchable.
    */
   private DataService _dataService;

   public FolderMutationProvider(DataService dataService) {
      _dataService = dataService;
   }

   public OperationResult add(FolderInfo spec) {
      OperationResult opResult = new OperationResult();

      try {
         Folder folder = getParentFolder(spec);
         // A null or empty name is replaced, and the chosen name is written back into the caller's
         // spec object.
         if (spec.name == null || spec.name.length() == 0) {
            String defaultName = getLocalizedString("folder.defaultName");
            spec.name = NameUtil.getUniqueName(folder._getRef(), defaultName, _dataService);
         }

         // Escaping happens after the unique-name lookup, so uniqueness is checked against the
         // unescaped name.
         String escapedName = MixedUtil.escapeVimEntityNameSpecialChars(spec.name);
         ManagedObjectReference newFolder = folder.createFolder(escapedName);
         // The entity is the parent reference as the caller gave it, which may be a datacenter
         // rather than the folder that received the child; result holds the new folder's
         // reference.
         opResult.entity = spec.parent;
         opResult.result = newFolder;

         // Wait for the new folder to become searchable
         QueryUtil.waitUntilSearchable(_dataService, newFolder, new String[] { "parent" });
      } catch (Exception e) {
         _logger.error("Error when creating folder", e);
         // Any failure, including the IllegalArgumentException from parent resolution, is logged
         // and turned into a method fault on the result; entity and result stay unset if the
         // failure comes before they are assigned.
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult remove(ManagedObjectReference folderRef, FolderRemovalSpec spec) {
      OperationResult opResult = new OperationResult();
      // Set before the try, so the result carries the folder reference even when the lookup or the
      // task start fails.
      opResult.entity = folderRef;

      try {
         Folder folder = (Folder) ManagedObjectUtil.getManagedObject(folderRef);
         if (folder == null) {
            String errorMessage = getLocalizedString("error.invalidFolder");
            throw new IllegalArgumentException(errorMessage);
         }

         // check if the folder contains vms
         TypeName[] types = folder.getChildType();
         // A folder counts as a VM folder when any of its allowed child types has the WSDL name
         // VirtualMachine, e.g. a datacenter's VM folder whose child types include Folder and
         // VirtualMachine.
         Boolean isVmFolder = false;
         for (TypeName type : types) {
            String wsdlName = ((TypeNameImpl )type).getWsdlName();
            if (wsdlName.equals(VirtualMachine.class.getSimpleName())) {
               isVmFolder = true;
               break;
            }
         }

         if (isVmFolder) {
            // A null deleteFromDisk counts as false. Only an explicit true takes the destroy path,
            // which deletes the virtual machines along with the folder; otherwise
            // unregisterAndDestroy unregisters them instead.
            if (spec.deleteFromDisk != null &&
                spec.deleteFromDisk) {
               opResult.task = folder.destroy();
               return opResult;
            } else {
               opResult.task = folder.unregisterAndDestroy();
               return opResult;
            }
         } else {
            // Folders that cannot hold virtual machines, such as host or network folders, are
            // destroyed whatever deleteFromDisk says.
            opResult.task = folder.destroy();
            return opResult;
         }
      } catch(Exception e) {
         // Failures are only recorded as a method fault on the result, with the entity already
         // set.
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Resolves the parent reference to a folder. A datacenter needs a valid folderType and maps to
    * its matching root folder, and a folder is used as is. Any other or unresolvable object fails
    * with a localized IllegalArgumentException.
    */
   private Folder getParentFolder(FolderInfo fInfo) throws Exception {
      ManagedObject mo = ManagedObjectUtil.getManagedObject(fInfo.parent);
      Folder folder = null;
      String errorMessage = null;

      if (mo instanceof Datacenter) {
         if (!validateFolderType(fInfo.folderType)) {
            errorMessage = getLocalizedString("error.invalidFolderType");
            throw new IllegalArgumentException(errorMessage);
         }
         folder = getRootFolder((Datacenter) mo, fInfo.folderType);
      } else if (mo instanceof Folder) {
         folder = (Folder) mo;
      }

      if (folder == null) {
         errorMessage = getLocalizedString("error.invalidFolderParent");
         throw new IllegalArgumentException(errorMessage);
      }

      return folder;
   }

   /**
    * Maps a folder type string to the datacenter's matching root folder, e.g. "HostFolder" gives
    * its host folder. The type is validated before this is called, because an unmatched type would
    * leave folderMOR null.
    */
   private Folder getRootFolder(Datacenter dc, String folderType)
         throws Exception {
      if (dc == null) {
         return null;
      }
      ManagedObjectReference folderMOR = null;

      if (folderType.equals("VirtualMachineFolder")) {
         folderMOR = dc.getVmFolder();
      } else if (folderType.equals("HostFolder")) {
         folderMOR = dc.getHostFolder();
      } else if (folderType.equals("NetworkFolder")) {
         folderMOR = dc.getNetworkFolder();
      } else if (folderType.equals("DatastoreFolder")) {
         folderMOR = dc.getDatastoreFolder();
      }

      return (Folder) ManagedObjectUtil.getManagedObject(folderMOR);
   }

   /**
    * Accepts only the four exact, case-sensitive type names that getRootFolder handles; null or
    * empty gives false.
    */
   private boolean validateFolderType(String folderType) {

      boolean folderTypeValid = false;
      if (folderType != null && folderType.length() != 0) {

         if (folderType.equals("VirtualMachineFolder")
               || folderType.equals("HostFolder")
               || folderType.equals("NetworkFolder")
               || folderType.equals("DatastoreFolder")) {
            folderTypeValid = true;
         }
      }

      return folderTypeValid;
   }

   /**
    * Messages come from the FolderService bundle, loaded through this class's class loader.
    */
   private String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, this.getClass().getClassLoader());
   }
}
