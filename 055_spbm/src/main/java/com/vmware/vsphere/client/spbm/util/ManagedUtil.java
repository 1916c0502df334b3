/*
 * Converts between the identifiers used for storage policy work: profile URIs, the profile type
 * strings and ResourceType/ProfileCategoryEnum pairs they encode, ManagedObjectReferences and PBM
 * ServerObjectRefs. buildProfileUri writes the id segments in a fixed order: unique id, resource
 * type, vCenter GUID. The parsing methods read them back by the *_INDEX constants, so both sides
 * must stay in step. Only virtual machine and datastore types are translated between the MoRef and
 * ServerObjectRef vocabularies; other types pass through unchanged. Grouping helpers bucket
 * profile URIs and MoRefs by vCenter GUID.
 */
package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile.ProfileCategoryEnum;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ManagedUtil {
   /**
    * Type names as they appear in a MoRef's type. Of these, only VM_TYPE and DATASTORE_TYPE are
    * translated by moRefTypeToSoRefType and soRefTypeToMoRefType.
    */
   public static final String VM_TYPE = "VirtualMachine";
   public static final String DATASTORE_TYPE = "Datastore";
   public static final String TASK_TYPE = "Task";
   public static final String STORAGE_POD_TYPE = "StoragePod";
   /**
    * Values of ResourceType.resourceType. Each one selects a group of profile types in
    * getProfileType and getResourceTypeByProfileType, and it is also stored as the second id
    * segment of a profile URI.
    */
   public static final String STORAGE_RESOURCE_TYPE = "STORAGE";
   public static final String COMPUTE_RESOURCE_TYPE = "COMPUTE";
   public static final String NETWORKING_RESOURCE_TYPE = "NETWORKING";
   /**
    * Profile type strings used as the URI type. Each one joins a resource type with a category:
    * requirement, capability (the RESOURCE category) or data service. Only storage has a data
    * service variant.
    */
   public static final String STORAGE_PBM_REQUIREMENT_PROFILE_TYPE = "PbmRequirementStorageProfile";
   public static final String COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE = "PbmRequirementComputeProfile";
   public static final String NETWORK_PBM_REQUIREMENT_PROFILE_TYPE = "PbmRequirementNetworkProfile";
   public static final String STORAGE_PBM_CAPABILITY_PROFILE_TYPE = "PbmCapabilityStorageProfile";
   public static final String COMPUTE_PBM_CAPABILITY_PROFILE_TYPE = "PbmCapabilityComputeProfile";
   public static final String NETWORK_PBM_CAPABILITY_PROFILE_TYPE = "PbmCapabilityNetworkProfile";
   public static final String STORAGE_PBM_DATA_SERVICE_PROFILE_TYPE = "PbmDataServiceStorageProfile";

   /**
    * Positions of the id segments in a profile URI; they must match the array order built in
    * buildProfileUri.
    */
   public static final int PROFILE_UID_INDEX = 0;
   public static final int PROFILE_TYPE_ID_INDEX = 1;
   public static final int PROFILE_VC_SCOPE_INDEX = 2;

   /**
    * Sentinel unique id. buildAllVcProfilesSystemUri writes it into the uid segment in place of a
    * real profile id, and isAllVcProfilesSystemUri detects it.
    */
   private static final String ALL_VC_PROFILES_SYSTEM_UID = "ALL_VC_PROFILES_SYSTEM_UID";
   /**
    * Type and value of the MoRef that buildVcMoRef returns for any server GUID.
    */
   private static final String VIRTUAL_CENTER_TYPE = "Folder";
   private static final String VIRTUAL_CENTER_VALUE = "group-d1";

   public static boolean isProfileObject(Object object) {
      // Only URI objects qualify, and their reference type must be one of the seven profile type
      // constants. A MoRef, a null, or a URI of another type returns false.
      if (object instanceof URI) {
         String uriType = QueryUtil.getReferenceType(object);
         return uriType != null
               && (STORAGE_PBM_CAPABILITY_PROFILE_TYPE.equals(uriType)
                     || STORAGE_PBM_REQUIREMENT_PROFILE_TYPE.equals(uriType)
                     || COMPUTE_PBM_CAPABILITY_PROFILE_TYPE.equals(uriType)
                     || COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE.equals(uriType)
                     || NETWORK_PBM_CAPABILITY_PROFILE_TYPE.equals(uriType)
                     || NETWORK_PBM_REQUIREMENT_PROFILE_TYPE.equals(uriType) || STORAGE_PBM_DATA_SERVICE_PROFILE_TYPE
                        .equals(uriType));
      } else {
         return false;
      }
   }

   /**
    * Picks the profile type from the resource type and the category. For example, STORAGE with
    * RESOURCE gives PbmCapabilityStorageProfile. Pairs with no match, such as COMPUTE with
    * DATA_SERVICE_POLICY or an unknown resource type, return an empty string, not null.
    * resourceType itself must be non-null because its field is read directly.
    */
   public static String getProfileType(ResourceType resourceType,
         ProfileCategoryEnum profileCategory) {
      if (STORAGE_RESOURCE_TYPE.equals(resourceType.resourceType)) {
         if (ProfileCategoryEnum.REQUIREMENT.equals(profileCategory)) {
            return STORAGE_PBM_REQUIREMENT_PROFILE_TYPE;
         } else if (ProfileCategoryEnum.RESOURCE.equals(profileCategory)) {
            return STORAGE_PBM_CAPABILITY_PROFILE_TYPE;
         } else if (ProfileCategoryEnum.DATA_SERVICE_POLICY.equals(profileCategory)) {
            return STORAGE_PBM_DATA_SERVICE_PROFILE_TYPE;
         }
      } else if (COMPUTE_RESOURCE_TYPE.equals(resourceType.resourceType)) {
         if (ProfileCategoryEnum.REQUIREMENT.equals(profileCategory)) {
            return COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE;
         } else if (ProfileCategoryEnum.RESOURCE.equals(profileCategory)) {
            return COMPUTE_PBM_CAPABILITY_PROFILE_TYPE;
         }
      } else if (NETWORKING_RESOURCE_TYPE.equals(resourceType.resourceType)) {
         if (ProfileCategoryEnum.REQUIREMENT.equals(profileCategory)) {
            return NETWORK_PBM_REQUIREMENT_PROFILE_TYPE;
         } else if (ProfileCategoryEnum.RESOURCE.equals(profileCategory)) {
            return NETWORK_PBM_CAPABILITY_PROFILE_TYPE;
         }
      }
      return "";
   }

   /**
    * Resource half of the inverse of getProfileType. An unrecognized or null type returns a fresh
    * ResourceType with its resourceType left unset, not null.
    */
   public static ResourceType getResourceTypeByProfileType(String profileType) {
      ResourceType rt = new ResourceType();
      if (STORAGE_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || STORAGE_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)
            || STORAGE_PBM_DATA_SERVICE_PROFILE_TYPE.equals(profileType)) {
         rt.resourceType = STORAGE_RESOURCE_TYPE;
      } else if (COMPUTE_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)) {
         rt.resourceType = COMPUTE_RESOURCE_TYPE;
      } else if (NETWORK_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || NETWORK_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)) {
         rt.resourceType = NETWORKING_RESOURCE_TYPE;
      }

      return rt;
   }

   /**
    * Category half of the inverse mapping; capability types map to RESOURCE. Unknown types return
    * null, so callers must check the result before using it.
    */
   public static ProfileCategoryEnum getProfileCategory(String profileType) {
      if (STORAGE_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || NETWORK_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || COMPUTE_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)) {
         return ProfileCategoryEnum.RESOURCE;
      } else if (STORAGE_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)
            || NETWORK_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)
            || COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)) {
         return ProfileCategoryEnum.REQUIREMENT;
      } else if (STORAGE_PBM_DATA_SERVICE_PROFILE_TYPE.equals(profileType)) {
         return ProfileCategoryEnum.DATA_SERVICE_POLICY;
      }
      return null;
   }

   /**
    * A URI whose type is not a profile type gives a ResourceType with no resource type set.
    */
   public static ResourceType getResourceTypeByUri(URI profile) {
      String profileType = getProfileTypeByUri(profile);
      return getResourceTypeByProfileType(profileType);
   }

   public static String getProfileTypeByUri(URI profile) {
      return DefaultUriSchemeUtil.getType(profile);
   }

   /**
    * The URI type comes from getProfileType, so an unmatched pair produces an empty type string.
    * The segment array order is what getProfileUid, getVcGuid and getProfilesByServerGuid rely on.
    */
   public static URI buildProfileUri(ResourceType resourceType,
         ProfileCategoryEnum profileCategory, String vcServiceGuid,
         ProfileId profileId) {
      return DefaultUriSchemeUtil.createUri(getProfileType(resourceType,
            profileCategory),
            new String[] { profileId.uniqueId, resourceType.resourceType,
                  vcServiceGuid });
   }

   /**
    * Reads the third segment, so the URI must carry all three segments, as buildProfileUri
    * produces.
    */
   public static String getVcGuid(URI profileUri) {
      String[] segments = DefaultUriSchemeUtil.getIdSegments(profileUri);
      return segments[PROFILE_VC_SCOPE_INDEX];
   }

   /**
    * Only the unique id is copied into the ProfileId; the resource type and vCenter segments are
    * dropped.
    */
   public static ProfileId uriToProfileId(URI profileUri) {
      String[] segments = DefaultUriSchemeUtil.getIdSegments(profileUri);
      ProfileId result = new ProfileId();
      result.uniqueId = segments[PROFILE_UID_INDEX];
      return result;
   }

   public static boolean isAllVcProfilesSystemUri(URI profileUri) {
      String[] segments = DefaultUriSchemeUtil.getIdSegments(profileUri);
      return ALL_VC_PROFILES_SYSTEM_UID.equals(segments[PROFILE_UID_INDEX]);
   }

   /**
    * Uses the same layout as any profile URI, so getVcGuid and getResourceTypeByUri still work on
    * the result.
    */
   public static URI buildAllVcProfilesSystemUri(ResourceType resourceType,
         ProfileCategoryEnum profileCategory, String vcServiceGuid) {
      ProfileId profileId = new ProfileId();
      profileId.uniqueId = ALL_VC_PROFILES_SYSTEM_UID;
      return buildProfileUri(resourceType, profileCategory, vcServiceGuid,
            profileId);
   }

   /**
    * Unlike uriToProfileId, this checks the segment count and returns null when the URI has no id
    * segments.
    */
   public static String getProfileUid(URI profileUri) {
      String[] segments = DefaultUriSchemeUtil.getIdSegments(profileUri);
      if (segments.length > PROFILE_UID_INDEX) {
         return segments[PROFILE_UID_INDEX];
      }

      return null;
   }

   /**
    * The ServerObjectRef type is translated back to a MoRef type. For example, a virtualMachine
    * ref becomes a VirtualMachine MoRef scoped to serverGuid.
    */
   public static ManagedObjectReference serverObjectRefToManagedObjectRef(
         ServerObjectRef soRef, String serverGuid) {
      return buildMoRef(soRef.getKey(), soRefTypeToMoRefType(soRef
            .getObjectType()), serverGuid);
   }

   /**
    * Sets only key and object type; the MoRef's server GUID is not copied into serverUuid.
    */
   public static ServerObjectRef managedObjectRefToServerObjectRef(
         ManagedObjectReference moRef) {
      ServerObjectRef soRef = new ServerObjectRef();
      soRef.key = moRef.getValue();
      soRef.objectType = moRefTypeToSoRefType(moRef.getType());
      return soRef;
   }

   /**
    * Converts one element at a time, keeping order and length. The array itself must be non-null.
    */
   public static ServerObjectRef[] managedObjectRefToServerObjectRef(
         ManagedObjectReference[] moRefs) {
      ServerObjectRef[] result = new ServerObjectRef[moRefs.length];
      for (int i = 0; i < result.length; i++) {
         result[i] = ManagedUtil.managedObjectRefToServerObjectRef(moRefs[i]);
      }
      return result;
   }

   /**
    * This does not return a clone of the MoRefs that match the filter, those
    * are the same objects that were originally send with moRefsToFilter
    */
   public static ManagedObjectReference[] filterMoRefByType(
         ManagedObjectReference[] moRefsToFilter, String typeToFilter) {
      // A null input returns null, while a null type returns an empty array. Null elements are
      // skipped, and type matching is exact and case-sensitive.
      if (moRefsToFilter == null) {
         return null;
      }

      if (typeToFilter == null) {
         return new ManagedObjectReference[0];
      }

      ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference moRef : moRefsToFilter) {
         if (moRef != null && typeToFilter.equals(moRef.getType())) {
            result.add(moRef);
         }
      }

      return result.toArray((new ManagedObjectReference[0]));
   }

   /**
    * Any other string, null included, is returned unchanged, so soRefTypeToMoRefType undoes this
    * mapping for the two translated types.
    */
   public static String moRefTypeToSoRefType(String moRefType) {
      if (VM_TYPE.equals(moRefType)) {
         return ServerObjectRef.ObjectType.virtualMachine.toString();
      } else if (DATASTORE_TYPE.equals(moRefType)) {
         return ServerObjectRef.ObjectType.datastore.toString();
      }
      return moRefType;
   }

   public static String soRefTypeToMoRefType(String soRefType) {
      if (ServerObjectRef.ObjectType.virtualMachine.toString().equals(
            soRefType)) {
         return VM_TYPE;
      } else if (ServerObjectRef.ObjectType.datastore.toString().equals(
            soRefType)) {
         return DATASTORE_TYPE;
      }
      return soRefType;
   }

   /**
    * Checks objectType only; a null ref returns false instead of throwing.
    */
   public static boolean isVirtualDisk(ServerObjectRef soRef) {
      if (soRef != null
            && ServerObjectRef.ObjectType.virtualDiskId.toString().equals(
                  soRef.objectType)) {
         return true;
      }
      return false;
   }

   /**
    * Checks objectType only, and a null ref returns false. A disk ref is not a VM home even though
    * its key starts with a VM value.
    */
   public static boolean isVmHome(ServerObjectRef soRef) {
      if (soRef != null
            && ServerObjectRef.ObjectType.virtualMachine.toString().equals(
                  soRef.objectType)) {
         return true;
      }
      return false;
   }

   /**
    * Finds the VM a ref belongs to. A VM home converts directly, and a disk uses the part of its
    * key before the colon. For example, a disk key "vm-42:2000" splits into two parts and gives a
    * VirtualMachine MoRef with value "vm-42".
    */
   public static ManagedObjectReference serverObjectRefToVmMor(
         ServerObjectRef soRef, String vcGuid) {
      if (soRef == null) {
         return null;
      }

      if (isVmHome(soRef)) {
         return serverObjectRefToManagedObjectRef(soRef, vcGuid);
      } else if (isVirtualDisk(soRef)) {
         // disk keys have the form VM_MOR_VALUE:DISK_ID
         String[] diskArtifacts = soRef.key.split(":");
         // A key with no colon, or with more than one, does not split into exactly two parts and
         // yields null. Object types other than VM home and disk also yield null.
         if (diskArtifacts.length != 2) {
            return null;
         } else {
            return buildMoRef(diskArtifacts[0], VM_TYPE, vcGuid);
         }
      }
      return null;
   }

   /**
    * Builds a ServerObjectRef from a vm object id; ids containing a colon are
    * treated as virtual disks, all others as virtual machines
    */
   public static ServerObjectRef vmObjectIdToServerObjectRef(
         String vmObjectId, String vcGuid) {
      if (vmObjectId == null) {
         return null;
      }

      ServerObjectRef result = new ServerObjectRef();
      result.key = vmObjectId;
      // serverUuid is filled from vcGuid here, unlike in managedObjectRefToServerObjectRef.
      result.serverUuid = vcGuid;

      // if the vmObject id is in the format of "VM-ID:HARDWARE-ID" this means
      // this is a disk id
      // eg: 5033866e-b375-b375-a426-cf9ce218165c:2000
      if (vmObjectId.indexOf(":") >= 0) {
         result.objectType = ServerObjectRef.ObjectType.virtualDiskId.toString();
      } else {
         // we consider it is just a vmObject id
         // eg: 503375cb-c20f-5ff2-f0e9-6d2a01b17e77
         result.objectType = ServerObjectRef.ObjectType.virtualMachine.toString();
      }

      return result;
   }

   public static ProfileId[] uriListToProfileId(List<URI> profileUri) {
      // Null and empty lists both give an empty array. Each URI keeps only its unique id, through
      // uriToProfileId.
      if (profileUri == null || profileUri.size() == 0) {
         return new ProfileId[0];
      }

      ProfileId[] result = new ProfileId[profileUri.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = uriToProfileId(profileUri.get(i));
      }

      return result;
   }

   /**
    * Buckets URIs by their vCenter GUID segment and keeps input order within each list; URIs from
    * the same vCenter share one list. A null array gives an empty map.
    */
   public static Map<String, List<URI>> getProfilesByServerGuid(
         URI[] profileURIs) {
      Map<String, List<URI>> map = new HashMap<String, List<URI>>();
      if (profileURIs == null) {
         return map;
      }
      for (URI uri : profileURIs) {
         String[] segments = DefaultUriSchemeUtil.getIdSegments(uri);
         String serverGuid = segments[PROFILE_VC_SCOPE_INDEX];

         if (!map.containsKey(serverGuid)) {
            map.put(serverGuid, new ArrayList<URI>());
         }

         List<URI> list = (List<URI>) map.get(serverGuid);
         list.add(uri);
      }

      return map;
   }

   public static ManagedObjectReference buildVcMoRef(String serverGuid) {
      return buildMoRef(VIRTUAL_CENTER_VALUE, VIRTUAL_CENTER_TYPE, serverGuid);
   }

   /**
    * The constructor takes type first and then value, the reverse of this method's parameter
    * order.
    */
   public static ManagedObjectReference buildMoRef(String value, String type,
         String serverGuid) {
      ManagedObjectReference moRef = new ManagedObjectReference(type, value,
            serverGuid);
      return moRef;
   }

   /**
    * Received an array of MoRefs adds them to a map based of the VcGuid
    * @param moRefs The MoRefs to group
    * @return Map where the Key is the VcGuid and the value is a list of MoRefs
    */
   public static Map<String, ArrayList<ManagedObjectReference>> groupMoRefsByVcGuid(
         Object[] moRefs) {
      Hashtable<String, ArrayList<ManagedObjectReference>> result = new Hashtable<String, ArrayList<ManagedObjectReference>>();

      if (moRefs == null || moRefs.length == 0) {
         return result;
      }

      for (int i = 0; i < moRefs.length; i++) {
         // Entries that are not MoRefs, null included, are skipped silently, so the array may mix
         // element types.
         if (moRefs[i] instanceof ManagedObjectReference) {
            ManagedObjectReference moRef = (ManagedObjectReference) moRefs[i];
            String vcGuid = moRef.getServerGuid();
            if (!result.containsKey(vcGuid)) {
               result.put(vcGuid, new ArrayList<ManagedObjectReference>());
            }
            ((ArrayList<ManagedObjectReference>) result.get(vcGuid)).add(moRef);
         }
      }
      return result;
   }
}
