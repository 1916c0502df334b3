package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.ResultItemComparator;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.AuthorizationService;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.PbmServiceFactory;
import com.vmware.vsphere.client.pbm.util.ManagedUtil;
import com.vmware.vsphere.client.pbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.pbm.util.PbmUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides data for Storage Profiles of types PbmRequirementStorageProfile and
 * PbmCapabilityStorageProfile
 */
@type("PbmRequirementStorageProfile,PbmCapabilityStorageProfile")
public class ProfileProviderAdapter implements DataProviderAdapter {
   private static final Log _logger = LogFactory
         .getLog(ProfileProviderAdapter.class);

   private static final String NAME_PROPERTY = "name";
   private static final String DESCRIPTION_PROPERTY = "description";
   /**
    * createdTime and modifiedTime are not in SUPPORTED_PROPERTIES. If only these two are
    * requested, no profile is fetched and the items come back with no properties. They get values
    * only when a supported property is requested alongside them.
    */
   private static final String CREATE_TIME_PROPERTY = "createdTime";
   private static final String EDIT_TIME_PROPERTY = "modifiedTime";
   private static final String PROFILE_CONTENT_PROPERTY = "profileContent";
   private static final String PROFILE_VC_NAME_PROPERTY = "vCenterName";

   private static final String PBM_PROFILE_RELATION = "pbmProfiles";
   /**
    * In a pbmProfiles relation, only a related object of this type yields profiles. Its server
    * GUID selects the VC to query.
    */
   private static final String VIRTUAL_CENTER_TYPE = "Folder";

   // Supported property names
   private static final String[] SUPPORTED_PROPERTIES = new String[] {
         NAME_PROPERTY, DESCRIPTION_PROPERTY, PROFILE_CONTENT_PROPERTY,
         PROFILE_VC_NAME_PROPERTY
   };

   private AuthorizationService _authorizationService;
   private PbmServiceFactory _pbmServiceFactory;

   /*
    * Dependency injection
    */
   public ProfileProviderAdapter(PbmServiceFactory pbmServiceFactory,
         AuthorizationService authorizationService) {
      this._pbmServiceFactory = pbmServiceFactory;
      this._authorizationService = authorizationService;
   }

   /*
    * @see com.vmware.vise.data.query.ProviderAdapter#getData(com.vmware.vise.data
    * .query.RequestSpec)
    */
   @Override
   public Response getData(RequestSpec requestSpec) {
      ValidationUtil.paramsNotNull(requestSpec);

      QuerySpec[] querySpecs = requestSpec.querySpec;
      // There is one ResultSet per query spec, in the same order. processQuery catches its own
      // failures, so one bad query reports an error in its own set and does not abort the others.
      ResultSet[] rSet = new ResultSet[querySpecs.length];

      for (int i = 0; i < querySpecs.length; ++i) {
         rSet[i] = processQuery(querySpecs[i]);
      }

      Response response = new Response();
      response.resultSet = rSet;

      return response;
   }

   /**
    * Process the query spec and return query results.
    * 
    * @param querySpec
    * @return
    */
   private ResultSet processQuery(QuerySpec querySpec) {
      // The set is created before the try so a caught exception still has somewhere to go. When
      // getPropertySet runs, it replaces this set with its own.
      ResultSet set = new ResultSet();
      try {
         // Type is already verified by caller.
         URI[] profileUris = null;

         // retrieve info about the query
         ObjectIdentityConstraint[] objectIdentityConstraints = getObjectIdentityConstraints(querySpec.resourceSpec.constraint);
         ResourceType resourceType = ManagedUtil
               .getResourceTypeByProfileType(querySpec.resourceSpec.constraint.targetType);
         CapabilityBasedProfile.ProfileCategoryEnum category = ManagedUtil
               .getProfileCategory(querySpec.resourceSpec.constraint.targetType);

         // Identity constraints take precedence over a relational constraint, and anything else
         // counts as "all profiles". A composite with no profile identity constraints lands in the
         // last branch and is narrowed afterwards by getFilterData.
         if (!ArrayUtil.isNullOrEmpty(objectIdentityConstraints)) {
            // We receive a request on specific profile objects. Fetch those.
            profileUris = new URI[objectIdentityConstraints.length];
            for (int i = 0; i < objectIdentityConstraints.length; i++) {
               // The identity target must be a profile URI. Any other type fails the cast, and the
               // resulting exception is reported through set.error.
               profileUris[i] = (URI) objectIdentityConstraints[i].target;
            }
         } else if (querySpec.resourceSpec.constraint instanceof RelationalConstraint) {
            // handle related profiles case
            RelationalConstraint rConstraint = (RelationalConstraint) querySpec.resourceSpec.constraint;
            // Any other relation, or a related constraint that is not an identity constraint,
            // leaves profileUris null. The query then yields no items and a count of 0.
            if (PBM_PROFILE_RELATION.equals(rConstraint.relation)
                  && rConstraint.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {
               ObjectIdentityConstraint oic = (ObjectIdentityConstraint) rConstraint.constraintOnRelatedObject;

               ManagedObjectReference moRef = (ManagedObjectReference) oic.target;
               profileUris = getRelatedProfilesForManagedEntity(moRef,
                     resourceType, category);
            }
         } else {
            // we receive a request for all profiles
            profileUris = getProfilesForResourceType(resourceType, category);
         }

         if (profileUris != null) {
            // get the filter data and apply it
            FilterData filterData = getFilterData(querySpec.resourceSpec.constraint);
            set = getPropertySet(profileUris, querySpec.resourceSpec.propertySpecs,
                  filterData);
         }
      } catch (Exception e) {
         // Failures are reported in the result set instead of being thrown, so the remaining query
         // specs of the request still run.
         set.error = PbmUtil.getMethodFault(e);
      }

      // This is assigned after the try so that every set carries its query name, including failed
      // ones.
      set.queryName = querySpec.name;

      // This counts items after text filtering. For example, 10 profiles with 3 matching the
      // filter gives a count of 3.
      set.totalMatchedObjectCount = (set.items != null) ? set.items.length : 0;

      // Sort the resources based on order property.
      try {
         // Null if there are not items to be sorted
         if (set.items != null) {
            // Default ordering is recognised by reference, and no sort is done for it. A failed
            // sort is only logged, and the items stay in retrieval order.
            if (querySpec.resultSpec != null
                  && querySpec.resultSpec.order != null
                  && querySpec.resultSpec.order != Utils.DEFAULT_ORDERING_CRITERIA) {
               Arrays.sort(set.items,
                     new ResultItemComparator(querySpec.resultSpec.order));
            }
         }
      } catch (Exception e) {
         _logger.error("Failed to sort profiles: ", e);
      }

      return set;
   }

   /**
    * Extract object identity constraints.
    * 
    * @param constraint
    * @return array of objectidentityconstraints or null
    */
   private static ObjectIdentityConstraint[] getObjectIdentityConstraints(
         Constraint constraint) {
      // A lone identity constraint is returned without the isProfileObject check that nested ones
      // get.
      if (constraint instanceof ObjectIdentityConstraint) {
         return new ObjectIdentityConstraint[] { (ObjectIdentityConstraint) constraint };
      }
      // The composite's conjoiner is ignored. Only nested identity constraints with a non-null
      // profile target are kept. If none qualify, the result is an empty array, which processQuery
      // treats like null.
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         if (!ArrayUtil.isNullOrEmpty(composite.nestedConstraints)) {
            ArrayList<ObjectIdentityConstraint> constraints = new ArrayList<ObjectIdentityConstraint>();
            for (Constraint c : composite.nestedConstraints) {
               if (c instanceof ObjectIdentityConstraint) {
                  ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c;
                  if (oic.target != null
                        && ManagedUtil.isProfileObject(oic.target)) {
                     constraints.add(oic);
                  }
               }
            }
            return constraints.toArray(new ObjectIdentityConstraint[0]);
         }
      }
      return null;
   }

   /**
    * Parse the constraint to identity filter data provided from the
    * paging-controller.
    * 
    * @param constraint
    * @return a FilterData object; null if the parsing fails.
    */
   private static FilterData getFilterData(Constraint constraint) {
      // The expected shape is AND of exactly two constraints, one of them an OR of
      // TEXTUALLY_MATCHES property constraints. Example: AND[type, OR[name ~ "Gold ", description
      // ~ "Gold "]] gives filterString "gold" and propertyNames [name, description]. Any other
      // shape gives null, meaning no filtering.
      FilterData filterData = null;
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         if (Conjoiner.AND.equals(cc.conjoiner)
               && cc.nestedConstraints != null
               && cc.nestedConstraints.length == 2) {
            CompositeConstraint filterConstraint = null;

            if (cc.nestedConstraints[0] instanceof CompositeConstraint) {
               filterConstraint = (CompositeConstraint) cc.nestedConstraints[0];
            }

            if (cc.nestedConstraints[1] instanceof CompositeConstraint) {
               // the second element takes precedence if it is also a
               // composite constraint.
               filterConstraint = (CompositeConstraint) cc.nestedConstraints[1];
            }

            if (filterConstraint != null
                  && Conjoiner.OR.equals(filterConstraint.conjoiner)
                  && !ArrayUtil.isNullOrEmpty(filterConstraint.nestedConstraints)) {
               for (Constraint c : filterConstraint.nestedConstraints) {
                  if (!(c instanceof PropertyConstraint)) {
                     continue;
                  }
                  PropertyConstraint pc = (PropertyConstraint) c;
                  if (Comparator.TEXTUALLY_MATCHES.equals(pc.comparator)
                        && pc.comparableValue instanceof String) {
                     String filterString = (String) pc.comparableValue;
                     if (filterString != null
                           && filterString.trim().length() > 0) {
                        if (filterData == null) {
                           filterData = new FilterData();
                        }
                        // Each qualifying constraint overwrites filterString, so only the last
                        // non-blank string is kept, while property names accumulate. The value is
                        // lowercased and trimmed so that textuallyMatches can compare
                        // case-insensitively.
                        filterData.filterString = filterString.toLowerCase()
                              .trim();
                        filterData.propertyNames.add(pc.propertyName);
                     }
                  }
               }
            }
         }
      }
      return filterData;
   }

   /**
    * Retrieve all profiles for provided profile type.
    * 
    * @param resourceType
    *           , The managed resources type in which the storage profiles
    *           reside.
    * @param category
    *           , Category of the requested profiles
    * @return an array of profile URIs
    */
   private URI[] getProfilesForResourceType(ResourceType resourceType,
         CapabilityBasedProfile.ProfileCategoryEnum category) {

      ArrayList<URI> profileUris = new ArrayList<URI>();

      LinkedVcGroup[] groups = VimSessionUtil.getLinkedVcGroupRegistry()
            .getLinkedVcGroups();

      // With no linked groups, the result is an empty array rather than null. getPropertySet then
      // returns a set without items.
      if (groups == null) {
         return new URI[0];
      }
      for (LinkedVcGroup group : groups) {
         Collection<VcService> vcs = (Collection<VcService>) (Collection) group
               .getVcServices();
         // for each VC in group
         for (VcService vc : vcs) {
            // if the VC is connected
            if ("noError".equals(vc.getConnectionInfo().getErrorCode())) {
               // A failing VC is logged and skipped so that profiles from the other VCs are still
               // returned.
               try {
                  getProfilesForVc(resourceType, category,
                        vc.getServiceGuid(), profileUris);
               } catch (Exception e) {
                  _logger.error("Failed to load profiles for VC: "
                        + e.getMessage());
               }
            }
         }
      }
      return profileUris.toArray(new URI[0]);
   }

   /**
    * Retrieve all profiles related to the provided managed entity. Only a
    * VC root folder yields profiles.
    * 
    * @param moRef
    *           Reference to the related managed entity
    * @param resourceType
    *           , The managed resources type in which the storage profiles
    *           reside.
    * @param category
    *           , Category of the requested profiles
    * @return an array of profile URIs
    * 
    * @throws Exception
    *            if the profiles cannot be queried
    */
   private URI[] getRelatedProfilesForManagedEntity(ManagedObjectReference moRef,
         ResourceType resourceType,
         CapabilityBasedProfile.ProfileCategoryEnum category)
         throws Exception {

      ArrayList<URI> profileUris = new ArrayList<URI>();

      // Any other managed entity type yields an empty array.
      if (VIRTUAL_CENTER_TYPE.equals(moRef.getType())) {
         String vcGuid = moRef.getServerGuid();
         getProfilesForVc(resourceType, category, vcGuid, profileUris);
      }
      return profileUris.toArray(new URI[0]);
   }

   /**
    * Get the profiles for provided VC.
    * 
    * @param resourceType
    * @param category
    * @param vcGuid
    * @param profileUris
    * @throws Exception
    */
   private void getProfilesForVc(ResourceType resourceType,
         CapabilityBasedProfile.ProfileCategoryEnum category, String vcGuid,
         ArrayList<URI> profileUris) throws Exception {
      // verify user permissions
      if (!PbmUtil.hasSpbmViewPrivilege(_authorizationService, vcGuid)) {
         // Without the view privilege, this VC silently contributes no profiles and no error.
         return;
      }

      PbmService pbmService = PbmSessionUtil.getService(vcGuid,
            _pbmServiceFactory);

      BlockingFuture<ProfileId[]> future = new BlockingFuture<ProfileId[]>();
      pbmService.getProfileManager().queryProfile(resourceType,
            category.toString(), future);

      // This blocks until the PBM call completes, and a failure surfaces here as an exception to
      // the caller.
      ProfileId[] profileIds = future.get();
      // A null answer from PBM is treated as "no profiles".
      if (profileIds == null) {
         return;
      }

      for (ProfileId id : profileIds) {
         // The URI carries resource type, category, VC GUID and profile id. Later steps regroup
         // URIs by VC and recover the uid from it.
         profileUris.add(ManagedUtil.buildProfileUri(resourceType, category,
               vcGuid, id));
      }
   }

   /**
    * Get the data for requested properties for objects.
    * 
    * @param resourceObjects
    * @param propertySpecs
    * @param filterData
    * @return a resultSet with ResultItems or Error
    */
   private ResultSet getPropertySet(URI[] resourceObjects,
         PropertySpec[] propertySpecs, FilterData filterData) {
      ResultSet resultSet = new ResultSet();

      // Empty input returns a set whose items are not set, not an empty array.
      if (resourceObjects == null || resourceObjects.length == 0) {
         return resultSet;
      }

      // Prepare for results.
      ArrayList<ResultItem> items = new ArrayList<ResultItem>();
      try {
         // In this branch the items carry only their resource object and an empty property array.
         // The text filter is not applied, since there are no values to match.
         if (!canProvideProperties(propertySpecs)) {
            // None of the requested properties is supported, so the items
            // are returned without retrieving the profiles from pbm
            for (URI resourceObject : resourceObjects) {
               ResultItem item = buildResultItem(null, resourceObject,
                     propertySpecs);
               items.add(item);
            }
         } else {
            // We have to retrieve the profile value. Group all requests by vc
            // and then invoke for each vc the retrieveContent api
            Map<String, List<URI>> pbmResources = ManagedUtil
                  .getProfilesByServerGuid(resourceObjects);

            for (String vcGuid : pbmResources.keySet()) {
               List<URI> vcResourceList = pbmResources.get(vcGuid);

               Profile[] profiles = getProfileContent(vcResourceList, vcGuid);
               for (URI resourceObject : vcResourceList) {
                  // A URI whose profile PBM did not return gets null here. It then produces an
                  // item with no properties, which is dropped whenever a filter is active.
                  Profile profile = findProfileByUri(profiles, resourceObject);
                  ResultItem resultItem = buildResultItem(profile,
                        resourceObject, propertySpecs);
                  // add the result to list if it satisfies the filter criteria.
                  if (textuallyMatches(resultItem, filterData)) {
                     items.add(resultItem);
                  }
               }
            }
         }
      } catch (Exception e) {
         // The items collected before the failure are still returned alongside the error.
         resultSet.error = MixedUtil.getMethodFault(e);
      }
      // Add results to result-set and return.
      resultSet.items = items.toArray(new ResultItem[items.size()]);
      return resultSet;
   }

   /**
    * Check whether the resultItem matches the given filter or not.
    * 
    * @param resultItem
    * @param filterData
    * @return true if the resultItem matches the given filter; false otherwise.
    */
   private static boolean textuallyMatches(ResultItem resultItem,
         FilterData filterData) {
      if (filterData == null) {
         // no filtering
         return true;
      }
      // Only String values of the filtered property names are compared. profileContent holds a
      // Profile object, so it never matches.
      if (resultItem.properties == null) {
         return false;
      }
      for (PropertyValue pv : resultItem.properties) {
         if (!filterData.propertyNames.contains(pv.propertyName)) {
            continue;
         }
         if (pv.value == null || !(pv.value instanceof String)) {
            continue;
         }
         String value = ((String) pv.value).toLowerCase();
         // This is a case-insensitive substring test, because filterString was already lowercased.
         // For example, "Gold Tier" matches "gold".
         if (value.indexOf(filterData.filterString) >= 0) {
            // contains the substring, so it matches
            return true;
         }
      }
      return false;
   }

   /**
    * Get the profile with the given uniqueId from the array of profiles.
    * 
    * @param profileList
    * @param uri
    * @return
    */
   private Profile findProfileByUri(Profile[] profileList, URI uri) {
      // based on the profileId
      String profileUID = ManagedUtil.getProfileUid(uri);

      for (Profile profile : profileList) {
         if (profile == null || profile.profileId == null
               || profile.profileId.uniqueId == null) {
            continue;
         }

         if (profile.profileId.uniqueId.equals(profileUID)) {
            return profile;
         }
      }
      return null;
   }

   /**
    * Contact the PBM service to retrieve the content of the requested
    * profiles.
    * 
    * @param resources
    *           list of profile URIs
    * @param vcGuid
    *           the server's guid
    * @return Array of profiles returned by the PBM service
    */
   private Profile[] getProfileContent(List<URI> resources, String vcGuid)
         throws Exception {
      PbmService pbmService = PbmSessionUtil.getService(vcGuid,
            _pbmServiceFactory);
      BlockingFuture<Profile[]> future = new BlockingFuture<Profile[]>();
      // All requested profiles of one VC are fetched in a single call.
      pbmService.getProfileManager().retrieveContent(
            ManagedUtil.uriListToProfileId(resources), future);
      return future.get();
   }

   /**
    * Build the result item for given profile and requested propertySpec
    * 
    * @param profile
    * @param resourceObject
    * @param propertySpecs
    * @return a ResultItem.
    */
   private ResultItem buildResultItem(Profile profile, URI resourceObject,
         PropertySpec[] propertySpecs) {
      ArrayList<PropertyValue> properties = new ArrayList<PropertyValue>();

      // Without a profile or specs, the item still exists but with an empty property array.
      if (propertySpecs != null && profile != null) {
         for (PropertySpec pSpec : propertySpecs) {
            // A name requested twice yields two PropertyValues, and unknown names are ignored.
            for (String pName : pSpec.propertyNames) {
               // build a property for every result within the
               // propertySpec
               if (NAME_PROPERTY.equals(pName)) {
                  properties.add(buildPropertyValue(NAME_PROPERTY,
                        profile.name, resourceObject));
               } else if (PROFILE_CONTENT_PROPERTY.equals(pName)) {
                  properties.add(buildPropertyValue(PROFILE_CONTENT_PROPERTY,
                        profile, resourceObject));
               } else if (DESCRIPTION_PROPERTY.equals(pName)) {
                  properties.add(buildPropertyValue(DESCRIPTION_PROPERTY,
                        profile.description, resourceObject));
               } else if (CREATE_TIME_PROPERTY.equals(pName)) {
                  properties.add(buildPropertyValue(CREATE_TIME_PROPERTY,
                        profile.creationTime, resourceObject));
               } else if (EDIT_TIME_PROPERTY.equals(pName)) {
                  properties.add(buildPropertyValue(EDIT_TIME_PROPERTY,
                        profile.lastUpdatedTime, resourceObject));
               } else if (PROFILE_VC_NAME_PROPERTY.equals(pName)) {
                  // The VC name comes from the GUID encoded in the URI, not from the profile
                  // itself.
                  String vcGuid = ManagedUtil.getVcGuid(resourceObject);
                  String vcName = VcServiceUtil.getServiceName(vcGuid);
                  properties.add(buildPropertyValue(PROFILE_VC_NAME_PROPERTY,
                        vcName, resourceObject));
               }
            }
         }
      }

      // Create a result item and add the properties
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = resourceObject;

      // Create the array of properties and return
      resultItem.properties = properties.toArray(new PropertyValue[0]);
      return resultItem;
   }

   /**
    * Build a propertyValue for the provided name, value and object.
    * 
    * @param name
    * @param value
    * @param resourceObject
    * @return PropertyValue
    */
   private PropertyValue buildPropertyValue(String name, Object value,
         URI resourceObject) {
      PropertyValue property = new PropertyValue();
      property.resourceObject = resourceObject;
      property.propertyName = name;
      property.value = value;
      return property;
   }

   /**
    * Check whether at least one property from propertySpec can be provided.
    * 
    * @param propertySpecs
    * @return true if at least one property from propertySpec can be provided,
    *         false otherwise.
    */
   private boolean canProvideProperties(PropertySpec[] propertySpecs) {
      // Null or empty specs count as "nothing supported".
      if (propertySpecs == null || propertySpecs.length == 0) {
         return false;
      } else {
         for (PropertySpec propertySpec : propertySpecs) {
            // Go through the property Specs and return true as soon as one
            // property is supported
            for (String propertyName : propertySpec.propertyNames) {
               if (ArrayUtil.contains(propertyName, SUPPORTED_PROPERTIES)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * An internal data structure that is used to store the filter data.
    * 
    */
   private static class FilterData {
      /**
       * Stays null until a non-blank match string is found. getFilterData only creates a
       * FilterData when it sets this field, so a non-null FilterData always has a string.
       */
      public String filterString;
      public ArrayList<String> propertyNames = new ArrayList<String>();
   }
}
