package com.vmware.vsphere.client.pbm.util;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile.ProfileCategoryEnum;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Utility class for the pbm profile ui plugin.
 */
public class ManagedUtil {

   // Allowed VC inventory objects.
   public static final String VM_TYPE = "VirtualMachine";
   /**
    * These strings must match the managed object types used by moRefTypeToSoRefType and
    * soRefTypeToMoRefType, or conversions pass the type through unmapped.
    */
   public static final String DATASTORE_TYPE = "Datastore";
   public static final String TASK_TYPE = "Task";
   public static final String STORAGE_POD_TYPE = "StoragePod";

   // Resource types.
   public static final String STORAGE_RESOURCE_TYPE = "STORAGE";
   public static final String COMPUTE_RESOURCE_TYPE = "COMPUTE";
   public static final String NETWORKING_RESOURCE_TYPE = "NETWORKING";

   // Profile types.
   public static final String STORAGE_PBM_REQUIREMENT_PROFILE_TYPE = "PbmRequirementStorageProfile";
   public static final String COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE = "PbmRequirementComputeProfile";
   public static final String NETWORK_PBM_REQUIREMENT_PROFILE_TYPE = "PbmRequirementNetworkProfile";
   public static final String STORAGE_PBM_CAPABILITY_PROFILE_TYPE = "PbmCapabilityStorageProfile";
   public static final String COMPUTE_PBM_CAPABILITY_PROFILE_TYPE = "PbmCapabilityComputeProfile";
   public static final String NETWORK_PBM_CAPABILITY_PROFILE_TYPE = "PbmCapabilityNetworkProfile";

   // Positions of the id segments in a pbm profile uri.
   public static final int PROFILE_UID_INDEX = 0;
   /**
    * Segment 1 holds the resource type string, such as STORAGE, not the pbm profile type.
    */
   public static final int PROFILE_TYPE_ID_INDEX = 1;
   /**
    * This order must match the segment order written by buildProfileUri.
    */
   public static final int PROFILE_VC_SCOPE_INDEX = 2;

   // Special VC folder used to reference all profiles of a VC.
   private static final String VIRTUAL_CENTER_TYPE = "Folder";
   /**
    * Paired with the Folder type, this forms the per-vCenter reference returned by buildVcMoRef.
    */
   private static final String VIRTUAL_CENTER_VALUE = "group-d1";

   /**
    * Verifies if an object is a vSphere Profile URI or not.
    *
    * @param obj
    *           object which will be tested
    * @return <code>true</code> if the object is a vSphere Profile URI,
    *         <code>false</code> otherwise
    */
   public static boolean isProfileObject(Object obj) {
      // Profile objects are always represented as data model URIs.
      if (!(obj instanceof URI)) {
         return false;
      }

      final URI uri = (URI) obj;
      // Any parsing exception counts as "not a profile", so malformed URIs give false instead of
      // throwing.
      try {
         // Parse profile type form the URI.
         String type = DefaultUriSchemeUtil.getType(uri);
         return STORAGE_PBM_CAPABILITY_PROFILE_TYPE.equals(type)
               || STORAGE_PBM_REQUIREMENT_PROFILE_TYPE.equals(type)
               || COMPUTE_PBM_CAPABILITY_PROFILE_TYPE.equals(type)
               || COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE.equals(type)
               || NETWORK_PBM_CAPABILITY_PROFILE_TYPE.equals(type)
               || NETWORK_PBM_REQUIREMENT_PROFILE_TYPE.equals(type);
      } catch (final Exception e) {
         return false;
      }
   }

   /**
    * Returns the get type used in data uri for profiles based on resource and
    * profile category.
    *
    * @param resourceType
    *           represents the type of the resource object which can be either
    *           STORAGE , COMPUTE or NETWORKING
    * @param profileCategory
    *           the profile category which can be either Requirement or Resource
    * @return string representing the profile type or empty string if not found
    */
   public static String getProfileType(ResourceType resourceType,
         ProfileCategoryEnum profileCategory) {
      // resourceType must not be null, or this line throws. An unknown resource type, or a null or
      // unknown category, falls through and returns "".
      if (STORAGE_RESOURCE_TYPE.equals(resourceType.resourceType)) {
         if (ProfileCategoryEnum.REQUIREMENT.equals(profileCategory)) {
            return STORAGE_PBM_REQUIREMENT_PROFILE_TYPE;
         } else if (ProfileCategoryEnum.RESOURCE.equals(profileCategory)) {
            return STORAGE_PBM_CAPABILITY_PROFILE_TYPE;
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
    * Returns the resource type of a profile based on its profile type
    *
    * @param profileType
    *           which is the url type of the profile used in vSphere CLient
    * @return the resource type object.
    */
   public static ResourceType getResourceTypeByProfileType(String profileType) {
      // An unrecognised or null profileType returns a ResourceType whose resourceType field is
      // never assigned.
      final ResourceType resourceType = new ResourceType();
      if (STORAGE_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || STORAGE_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)) {
         resourceType.resourceType = STORAGE_RESOURCE_TYPE;
      } else if (COMPUTE_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)) {
         resourceType.resourceType = COMPUTE_RESOURCE_TYPE;
      } else if (NETWORK_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || NETWORK_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)) {
         resourceType.resourceType = NETWORKING_RESOURCE_TYPE;
      }
      return resourceType;
   }

   /**
    * Returns profile category based on profile type.
    *
    * @param profileType
    *           which is the url type of the profile used in vSphere CLient
    * @return the profile category object.
    */
   public static ProfileCategoryEnum getProfileCategory(String profileType) {
      // Returns null for unrecognised types, so callers must check before use.
      if (STORAGE_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || NETWORK_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)
            || COMPUTE_PBM_CAPABILITY_PROFILE_TYPE.equals(profileType)) {
         return ProfileCategoryEnum.RESOURCE;
      } else if (STORAGE_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)
            || NETWORK_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)
            || COMPUTE_PBM_REQUIREMENT_PROFILE_TYPE.equals(profileType)) {
         return ProfileCategoryEnum.REQUIREMENT;
      }
      return null;
   }

   /**
    * Returns the resource type of a profile based on its uri
    *
    * @param profileUri
    *           which is the url of the profile used in vSphere CLient
    * @return the resource type object.
    */
   public static ResourceType getResourceTypeByUri(URI profileUri) {
      // This catches no exceptions, unlike isProfileObject, so a malformed URI propagates whatever
      // getType throws.
      return getResourceTypeByProfileType(DefaultUriSchemeUtil.getType(profileUri));
   }

   /**
    * Builds the data bean id/uri (used to uniquely reference profiles in the
    * UI).
    *
    * @param resourceType
    *           represents the type of the resource object which can be either
    *           STORAGE , COMPUTE or NETWORKING
    * @param profileCategory
    *           the profile category which can be either Requirement or Resource
    * @param serverGuid
    *           the server guid in which of the profile
    * @param id
    *           the PbmProfile id
    * @return the profile uri constructed from input params
    */
   public static URI buildProfileUri(ResourceType resourceType,
         ProfileCategoryEnum profileCategory, String serverGuid, ProfileId id) {
      // Example: STORAGE with REQUIREMENT, server "g1" and id "p1" gives type
      // PbmRequirementStorageProfile with segments [p1, STORAGE, g1]. An unknown combination
      // yields an empty type.
      final String pbmProfileType = getProfileType(resourceType, profileCategory);
      return DefaultUriSchemeUtil.createUri(pbmProfileType, new String[] { id.uniqueId,
            resourceType.resourceType, serverGuid });
   }

   /**
    * Extracts the uid of the virtual center associated with the pbm profile uri.
    *
    * @param profileUri
    *           from which the vc id will be extracted
    * @return the guid of the VC profile containing the profile URI
    */
   public static String getVcGuid(URI profileUri) {
      // Profile objects are always represented as data model URIs.
      final String[] elements = DefaultUriSchemeUtil.getIdSegments(profileUri);
      // The URI needs at least three id segments; fewer throws ArrayIndexOutOfBoundsException.
      return elements[PROFILE_VC_SCOPE_INDEX];
   }

   /**
    * Extracts the profile id object from the Pbm Profile URI.
    *
    * @param profileUri
    *           from which the ProfileId will be extracted
    * @return the data model reference
    */
   public static ProfileId uriToProfileId(URI profileUri) {
      // Profile objects are always represented as data model URIs.
      final String[] elements = DefaultUriSchemeUtil.getIdSegments(profileUri);
      final ProfileId profId = new ProfileId();
      // Only uniqueId is filled; resource type and server guid are not carried over.
      profId.uniqueId = elements[PROFILE_UID_INDEX];
      return profId;
   }

   /**
    * Extracts the profile guid from the Pbm Profile URI.
    *
    * @param profileUri
    *           from which the profileId will be extracted
    * @return the guid of the profile
    */
   public static String getProfileUid(URI profileUri) {
      // Profile objects are always represented as data model URIs.
      final String[] elements = DefaultUriSchemeUtil.getIdSegments(profileUri);
      // Unlike uriToProfileId, zero segments return null instead of throwing.
      if (elements.length > 0) {
         return elements[PROFILE_UID_INDEX];
      }
      return null;
   }

   /**
    * Converts a ServerObjectRef into a ManagedObjectReference. The vcGuid needs
    * to be passed as it becomes the server guid of the result.
    *
    * @param serverObjectRef
    *           which will be converted to managed object ref
    * @param vcGuid
    *           server guid containing the server object ref
    * @return the converted managed object ref which can be used at the ui level
    */
   public static ManagedObjectReference serverObjectRefToManagedObjectRef(
         ServerObjectRef serverObjectRef,
         String vcGuid) {
      // Only virtualMachine and datastore types are translated; any other type keeps its
      // server-side name.
      return buildMoRef(
            serverObjectRef.getKey(),
            soRefTypeToMoRefType(serverObjectRef.getObjectType()),
            vcGuid);
   }

   /**
    * Converts a ManagedObjectReference into a ServerObjectRef.
    *
    * @param managedObjectRef
    *           which will be converted to server object ref
    * @return result of the conversion
    */
   public static ServerObjectRef managedObjectRefToServerObjectRef(
         ManagedObjectReference managedObjectRef) {
      // managedObjectRef must not be null. The server guid is dropped, so converting back needs it
      // supplied again.
      final ServerObjectRef objectRef = new ServerObjectRef();
      objectRef.key = managedObjectRef.getValue();
      objectRef.objectType = moRefTypeToSoRefType(managedObjectRef.getType());
      return objectRef;
   }

   /**
    * Converts a list of ManagedObjectReference into a list of ServerObjectRef
    * objects.
    *
    * @param managedObjectRefs
    *           which will be converted to server object refs
    * @return an array of ServerObjectRef objects.
    */
   public static ServerObjectRef[] managedObjectRefToServerObjectRef(
         ManagedObjectReference[] managedObjectRefs) {
      // A null array throws here, and a null element throws in the single-reference overload.
      final ServerObjectRef[] objectRefs = new ServerObjectRef[managedObjectRefs.length];
      for (int i = 0; i < objectRefs.length; i++) {
         objectRefs[i] = managedObjectRefToServerObjectRef(managedObjectRefs[i]);
      }
      return objectRefs;
   }

   /**
    * Will filter from an array of managed object references using a type. Only
    * return the elements that have the type specified by the filterByType.
    */
   public static ManagedObjectReference[] filterMoRefByType(ManagedObjectReference[] objectRefs,
         String filterByType) {
      // A null input gives null, but a null type gives an empty array; the two cases differ on
      // purpose for callers that check for null.
      if (objectRefs == null) {
         return null;
      }

      if (filterByType == null) {
         return new ManagedObjectReference[0];
      }

      final ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();

      for (final ManagedObjectReference ref : objectRefs) {
         // Null elements are skipped. Matches keep their input order.
         if (ref != null && filterByType.equals(ref.getType())) {
            result.add(ref);
         }
      }

      // Copy the result into the return object.
      final ManagedObjectReference[] returnVal = result.toArray(new ManagedObjectReference[0]);
      return returnVal;
   }

   /**
    * Converts a managed object ref type into a server object ref type.
    */
   public static String moRefTypeToSoRefType(String moRefType) {
      // Inverse of soRefTypeToMoRefType; unmapped types are returned unchanged, so the round trip
      // keeps them.
      if (VM_TYPE.equals(moRefType)) {
         return ObjectType.virtualMachine.toString();
      } else if (DATASTORE_TYPE.equals(moRefType)) {
         return ObjectType.datastore.toString();
      }
      return moRefType;
   }

   /**
    * Converts a server object ref type into a managed object ref type.
    */
   public static String soRefTypeToMoRefType(String soRefType) {
      if (ObjectType.virtualMachine.toString().equals(soRefType)) {
         return VM_TYPE;
      } else if (ObjectType.datastore.toString().equals(soRefType)) {
         return DATASTORE_TYPE;
      }
      return soRefType;
   }

   /**
    * Specifies that server object ref corresponds to a virtual disk
    */
   public static boolean isVirtualDisk(ServerObjectRef soRef) {
      // A null reference is not a disk.
      if (soRef != null && ObjectType.virtualDiskId.toString().equals(soRef.objectType)) {
         return true;
      }
      return false;
   }

   /**
    * Specifies that server object ref corresponds to VM home
    */
   public static boolean isVmHome(ServerObjectRef soRef) {
      // Any reference typed virtualMachine counts as VM home, because disks use the separate
      // virtualDiskId type.
      if (soRef != null && ObjectType.virtualMachine.toString().equals(soRef.objectType)) {
         return true;
      }
      return false;
   }

   /**
    * Converts a list of pbm profile uris into a list of pbm ProfileId types.
    *
    * @param profileIds
    *           profile uris which will be converted to ProfileId type
    * @return profile ids extracted from the input list of profile uris
    */
   public static ProfileId[] uriListToProfileId(List<URI> profileIds) {
      // Never returns null; null and empty inputs both give an empty array.
      if (profileIds == null || profileIds.size() == 0) {
         return new ProfileId[0];
      }
      final ProfileId[] resultIds = new ProfileId[profileIds.size()];
      for (int i = 0; i < resultIds.length; i++) {
         resultIds[i] = uriToProfileId(profileIds.get(i));
      }
      return resultIds;
   }

   /**
    * Splits the profile uris into several lists per virtual center. The key will
    * be the virtual center guid of the profiles that are part of a list
    *
    * @param profileIds
    *           profile uris which will be grouped
    * @return map using as keys the virtual center guids and for each vc key a
    *         list of profile uris included in the profileIds array
    */
   public static Map<String, List<URI>> getProfilesByServerGuid(URI[] profileIds) {
      final Map<String, List<URI>> profilesPerVc = new HashMap<String, List<URI>>();

      // Null input gives an empty map rather than null.
      if (profileIds == null) {
         return profilesPerVc;
      }

      for (final URI profileId : profileIds) {
         // Each URI needs at least three segments. A null vc segment becomes a null key, which
         // HashMap accepts.
         final String vcId = DefaultUriSchemeUtil.getIdSegments(profileId)[PROFILE_VC_SCOPE_INDEX];
         if (!profilesPerVc.containsKey(vcId)) {
            profilesPerVc.put(vcId, new ArrayList<URI>());
         }
         // Lists keep the input order of URIs for the same vCenter.
         profilesPerVc.get(vcId).add(profileId);
      }
      return profilesPerVc;
   }

   /**
    * Builds the special managed object reference which corresponds to all
    * profiles for the given vc.
    *
    * @param serverGuid
    *           guid of the vc for which the special moRef will be built
    * @return managed object reference pointing to the vc
    */
   public static ManagedObjectReference buildVcMoRef(String serverGuid) {
      return buildMoRef(VIRTUAL_CENTER_VALUE, VIRTUAL_CENTER_TYPE, serverGuid);
   }

   /**
    * Util function for building ManagedObjectRef objects from the received data
    * values.
    *
    * @param value
    *           of the data moref
    * @param type
    *           of the data moref
    * @param serverGuid
    *           with which the vc is uniquely identified (server guid)
    * @return managed object reference with the provide params
    */
   public static ManagedObjectReference buildMoRef(String value, String type, String serverGuid) {
      ManagedObjectReference moref = new ManagedObjectReference();
      moref.setType(type);
      moref.setValue(value);
      moref.setServerGuid(serverGuid);
      return moref;
   }

   /**
    * Will group an array of managed object references by the vc guid in which
    * profile they belong.
    *
    * @param objectRefs
    *           which will be grouped by profile vc server guid
    * @return a map which will contain the server guid as key and a list of all
    *         managed object reference from the input parameter that belong to
    *         that particular server guid
    */
   public static Map<String, ArrayList<ManagedObjectReference>> groupMoRefsByVcGuid(
         Object[] objectRefs) {

      // A Hashtable rejects null keys, so every reference must have a non-null server guid or
      // containsKey throws NullPointerException.
      Hashtable<String, ArrayList<ManagedObjectReference>> profilesPerServerGuid = new Hashtable<String, ArrayList<ManagedObjectReference>>();

      if (objectRefs == null || objectRefs.length == 0) {
         return profilesPerServerGuid;
      }

      for (int i = 0; i < objectRefs.length; i++) {
         // Elements that are not ManagedObjectReference instances, including nulls, are skipped
         // silently.
         if (objectRefs[i] instanceof ManagedObjectReference) {
            ManagedObjectReference objectRef = (ManagedObjectReference) objectRefs[i];
            String serverGuid = objectRef.getServerGuid();

            if (!profilesPerServerGuid.containsKey(serverGuid)) {
               profilesPerServerGuid.put(serverGuid, new ArrayList<ManagedObjectReference>());
            }

            profilesPerServerGuid.get(serverGuid).add(objectRef);
         }

      }

      return profilesPerServerGuid;
   }
}
