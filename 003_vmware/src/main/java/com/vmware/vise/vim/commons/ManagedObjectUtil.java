package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Objects;

/**
 * Managed objects of the manager servers: their stubs (from the current
 * session's connection to the server of the reference), their types, the
 * special folders, and references as text ({@code urn:vmomi:Type:value:guid}).
 */
public final class ManagedObjectUtil {
   private static final String BINDING_PACKAGE = "com.vmware.vim.binding";
   private static final String URN_PREFIX = "urn:vmomi:";
   private static final String FOLDER_TYPE = "Folder";
   private static final String HOST_TYPE = "HostSystem";
   /** The id of the host of a session connected to a host (a host agent's fixed id). */
   static final String HOST_AGENT_HOST = "ha-host";

   private static volatile boolean _bindingsLoaded;

   private ManagedObjectUtil() {
   }

   /**
    * @return the stub of the object, from the current session's connection to
    *       the server of the reference's guid
    * @throws NotAuthenticatedError when the session has no connection to it
    */
   public static <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
      return getManagedObject(ref, VimSessionUtil.getService(ref.getServerGuid()));
   }

   /**
    * As {@link #getManagedObject(ManagedObjectReference)}, through the session of
    * the client.
    */
   public static <T extends ManagedObject> T getManagedObjectByClientId(ManagedObjectReference ref,
         String clientId) {
      return getManagedObject(ref, VimSessionUtil.getServiceByClientId(ref.getServerGuid(), clientId));
   }

   private static <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref,
         VcService service) {
      if (service == null) {
         throw new NotAuthenticatedError("The session has no connection to the server "
               + ref.getServerGuid());
      }
      return service.getManagedObject(ref);
   }

   /**
    * @return the binding interface of the reference's type, null when it is not
    *       a known managed-object type
    */
   public static Class<?> getType(ManagedObjectReference ref) {
      return ref == null ? null : getType(ref.getType());
   }

   private static Class<?> getType(String typeName) {
      if (typeName == null) {
         return null;
      }
      VmodlType type = typeMap().getVmodlType(typeName);
      return type != null ? type.getTypeClass() : null;
   }

   private static VmodlTypeMap typeMap() {
      if (!_bindingsLoaded) {
         synchronized (ManagedObjectUtil.class) {
            if (!_bindingsLoaded) {
               try {
                  VmodlContext.initContext(new String[] { BINDING_PACKAGE });
               } catch (VmodlAlreadyLoadedException e) {
                  // loaded by the vmomi client
               }
               _bindingsLoaded = true;
            }
         }
      }
      return VmodlTypeMap.Factory.getTypeMap();
   }

   /**
    * @return whether the reference's type is the class or a sub-type of it
    */
   public static boolean isOfType(ManagedObjectReference ref, Class<?> type) {
      Class<?> refType = getType(ref);
      return refType != null && type.isAssignableFrom(refType);
   }

   /**
    * @return whether the reference's type is the named type or a sub-type of it
    */
   public static boolean isOfType(ManagedObjectReference ref, String typeName) {
      if (ref == null || typeName == null) {
         return false;
      }
      if (typeName.equals(ref.getType())) {
         return true;
      }
      Class<?> type = getType(typeName);
      return type != null && isOfType(ref, type);
   }

   /**
    * @return whether both name the same object (both null counts as equal)
    */
   public static boolean areEqual(ManagedObjectReference ref1, ManagedObjectReference ref2) {
      if (ref1 == null || ref2 == null) {
         return ref1 == ref2;
      }
      return Objects.equals(ref1.getType(), ref2.getType())
            && Objects.equals(ref1.getValue(), ref2.getValue())
            && Objects.equals(ref1.getServerGuid(), ref2.getServerGuid());
   }

   /**
    * @param serverGuid null for the session's start-up server
    * @return the root folder of the server
    * @throws NotAuthenticatedError when the session has no connection to it
    */
   public static ManagedObjectReference getRootFolder(String serverGuid) {
      VcService service = VimSessionUtil.getService(serverGuid);
      if (service == null) {
         throw new NotAuthenticatedError("The session has no connection to the server "
               + serverGuid);
      }
      return service.getServiceInstanceContent().rootFolder;
   }

   public static boolean isRootFolder(ManagedObjectReference ref) {
      return ref != null && FOLDER_TYPE.equals(ref.getType())
            && areEqual(ref, getRootFolder(ref.getServerGuid()));
   }

   /** A folder of datacenters. */
   public static boolean isDatacenterFolder(ManagedObjectReference ref) {
      return isFolderOf(ref, Datacenter.class);
   }

   /** A folder of clusters and hosts. */
   public static boolean isHostFolder(ManagedObjectReference ref) {
      return isFolderOf(ref, ComputeResource.class);
   }

   /** A folder of virtual machines. */
   public static boolean isVmFolder(ManagedObjectReference ref) {
      return isFolderOf(ref, com.vmware.vim.binding.vim.VirtualMachine.class);
   }

   /** A folder of networks. */
   public static boolean isNetworkFolder(ManagedObjectReference ref) {
      return isFolderOf(ref, com.vmware.vim.binding.vim.Network.class);
   }

   /** A folder of datastores. */
   public static boolean isStorageFolder(ManagedObjectReference ref) {
      return isFolderOf(ref, com.vmware.vim.binding.vim.Datastore.class);
   }

   /**
    * @return whether the reference is a folder whose child types include the type
    */
   private static boolean isFolderOf(ManagedObjectReference ref, Class<?> childType) {
      if (ref == null || !FOLDER_TYPE.equals(ref.getType())) {
         return false;
      }
      Folder folder = getManagedObject(ref);
      TypeName[] childTypes = folder.getChildType();
      if (childTypes == null) {
         return false;
      }
      for (TypeName typeName : childTypes) {
         String name = typeName.getName();
         if (name != null && childType.getSimpleName().equals(
               name.substring(name.lastIndexOf('.') + 1))) {
            return true;
         }
      }
      return false;
   }

   /**
    * @return the host of the session when it is connected to a host rather than
    *       to VCs: a host agent gives its host the fixed id {@value #HOST_AGENT_HOST}
    */
   public static ManagedObjectReference getHostClientHostRef() {
      return new ManagedObjectReference(HOST_TYPE, HOST_AGENT_HOST,
            getRootFolder(null).getServerGuid());
   }

   /**
    * @return the type's name in the user's language (message key
    *       {@code type.<type>}), the type itself when there is none
    */
   public static String getLocalizedEntityType(String type) {
      String key = "type." + type;
      String localized = LocalizationUtil.getLocalizedMessage(key);
      return localized == null || localized.equals(key) ? type : localized;
   }

   /**
    * @return the fault that says the object does not exist
    */
   public static ManagedObjectNotFound newObjectNotFoundFault(ManagedObjectReference ref) {
      return new ManagedObjectNotFound(ref);
   }

   /**
    * @return {@code urn:vmomi:Type:value:serverGuid}; null for null
    */
   public static String morefToString(ManagedObjectReference ref) {
      if (ref == null) {
         return null;
      }
      return URN_PREFIX + ref.getType() + ":" + ref.getValue() + ":" + ref.getServerGuid();
   }

   /**
    * @return the reference {@link #morefToString} gave the text for; null when
    *       the text is not such a reference
    */
   public static ManagedObjectReference stringToMoref(String text) {
      if (text == null || !text.startsWith(URN_PREFIX)) {
         return null;
      }
      String rest = text.substring(URN_PREFIX.length());
      int typeEnd = rest.indexOf(':');
      int guidStart = rest.lastIndexOf(':');
      if (typeEnd <= 0 || guidStart <= typeEnd + 1 || guidStart == rest.length() - 1) {
         return null;
      }
      String guid = rest.substring(guidStart + 1);
      return new ManagedObjectReference(rest.substring(0, typeEnd),
            rest.substring(typeEnd + 1, guidStart), "null".equals(guid) ? null : guid);
   }
}
