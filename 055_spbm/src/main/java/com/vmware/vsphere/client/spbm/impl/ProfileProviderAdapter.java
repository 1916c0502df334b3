/*
 * Answers data-service queries for storage profiles of the three types named in the @type
 * annotation. Each query's constraint is resolved to a list of profile URIs, and the requested
 * properties are then fetched from the PBM service of every vCenter those URIs belong to. getData
 * runs processQuery once per QuerySpec, and processQuery hands the URIs to getPropertySet.
 * getPropertySet groups the URIs by server GUID and runs content, namespace-metadata and IO-filter
 * retrievals in parallel on the shared thread pool, each task writing into its vCenter's
 * VcProfileRequestData. After every task has finished, buildResultItems turns the collected
 * profiles into filtered result items, which processQuery then sorts and pages.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileDetails;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileToIofilterMap;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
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
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.ResultItemComparator;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.ProfileContentFormatter;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.MetadataUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;
import com.vmware.vsphere.client.spbm.util.PbmVcUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The comma-separated value lists every profile type this adapter serves; processQuery maps the
 * constraint's target type onto a ResourceType and profile category.
 */
@type(value = "PbmRequirementStorageProfile,PbmCapabilityStorageProfile,PbmDataServiceStorageProfile")
public class ProfileProviderAdapter implements DataProviderAdapter {
   /**
    * Property names a client may request in a PropertySpec; buildResultItem matches them exactly
    * and ignores any other name.
    */
   public static final String NAME_PROPERTY = "name";
   private static final String DESCRIPTION_PROPERTY = "description";
   private static final String CREATE_TIME_PROPERTY = "createdTime";
   private static final String EDIT_TIME_PROPERTY = "modifiedTime";
   public static final String PROFILE_CONTENT_PROPERTY = "profileContent";
   private static final String FORMATTED_PROFILE_CONTENT_PROPERTY = "formattedProfileContent";
   private static final String PROFILE_VC_NAME_PROPERTY = "vCenterName";
   private static final String LINE_OF_SERVICE_PROFILE_PROPERTY = "lineOfService";
   private static final String IOFILTER_INFO_PROFILE_PROPERTY = "iofilterInfo";
   private static final String DATA_SERVICE_PROFILE_OWNER_PROPERTY = "owner";
   /**
    * Relation name that processQuery accepts in a RelationalConstraint to fetch the profiles
    * related to a vCenter or a data service profile.
    */
   public static final String PBM_PROFILE_RELATION = "pbmProfiles";
   /**
    * getRelatedProfilesForEntity compares a ManagedObjectReference's type with this value to
    * decide that the request is for all profiles of that vCenter.
    */
   private static final String VIRTUAL_CENTER_TYPE = "Folder";

   private static final Log _logger = LogFactory.getLog(ProfileProviderAdapter.class);

   private QueryExecutor _queryExecutor;
   /**
    * Runs the per-vCenter retrieval tasks of getPropertySet; it is also passed to PbmVcUtil when
    * all profiles of a resource type are listed.
    */
   private ThreadPoolExecutor _threadPoolExecutor;
   private PbmServiceFactory _pbmServiceFactory;
   private ProfileContentFormatter _profileFormatter;

   public ProfileProviderAdapter(PbmServiceFactory pbmServiceFactory, QueryExecutor queryExecutor,
         ProfileContentFormatter profileContentFormatter, ThreadPoolExecutor threadPoolExecutor) {
      _pbmServiceFactory = pbmServiceFactory;
      _queryExecutor = queryExecutor;
      _profileFormatter = profileContentFormatter;
      _threadPoolExecutor = threadPoolExecutor;
   }

   @Override
   public Response getData(RequestSpec request) {
      Validate.notNull(request);

      // Each QuerySpec is answered on its own, so the result sets line up by index with the query
      // specs. An error in one query lands in that query's ResultSet.error and does not stop the
      // others.
      QuerySpec[] querySpecs = request.querySpec;
      ResultSet[] resultSets = new ResultSet[querySpecs.length];
      for (int i = 0; i < querySpecs.length; i++) {
         resultSets[i] = processQuery(querySpecs[i]);
      }
      Response response = new Response();
      response.resultSet = resultSets;
      return response;
   }

   private ResultSet processQuery(QuerySpec querySpec) {
      ResultSet resultSet = new ResultSet();
      // True only when the client asked for an ordering other than the default. In that case the
      // items are sorted here with ResultItemComparator; otherwise getPropertySet sorts each
      // vCenter's profiles by name.
      boolean hasOrderingCriteria = 
         querySpec.resultSpec != null && querySpec.resultSpec.order != null && 
         !querySpec.resultSpec.order.equals(Utils.getDefaultOrderingCriteria());

      try {
         URI[] profiles = null;
         ObjectIdentityConstraint[] identityConstraints =
            getObjectIdentityConstraints(querySpec.resourceSpec.constraint);

         // Determine resource and profile type of the profile
         String constraintTargetType = querySpec.resourceSpec.constraint.targetType;
         if (constraintTargetType == null && !ArrayUtils.isEmpty(identityConstraints)) {
            constraintTargetType = ManagedUtil.getProfileTypeByUri((URI) identityConstraints[0].target);
         }

         ResourceType resourceType = ManagedUtil.getResourceTypeByProfileType(constraintTargetType);
         CapabilityBasedProfile.ProfileCategoryEnum profileCategory =
            ManagedUtil.getProfileCategory(constraintTargetType);

         if (!ArrayUtils.isEmpty(identityConstraints)) {
            // Constraint is a set of ProfileURIs, so we will query the content for
            // only those profiles
            profiles = new URI[identityConstraints.length];
            for (int i = 0; i < identityConstraints.length; i++) {
               profiles[i] = (URI) identityConstraints[i].target;
            }
         } else if (querySpec.resourceSpec.constraint instanceof RelationalConstraint) {
            // Try to get the profiles that must be related to the object
            RelationalConstraint rc = (RelationalConstraint) querySpec.resourceSpec.constraint;
            if (PBM_PROFILE_RELATION.equals(rc.relation) &&
                  rc.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {
               ObjectIdentityConstraint relatedEntityConstraint =
                  (ObjectIdentityConstraint) rc.constraintOnRelatedObject;
               profiles =
                  getRelatedProfilesForEntity(relatedEntityConstraint.target, resourceType, profileCategory);
            }
         } else {
            // Get all profiles
            profiles =
               PbmVcUtil.getProfilesForResourceType(resourceType, profileCategory, _pbmServiceFactory,
                     _queryExecutor, _threadPoolExecutor);
         }

         // Any exception thrown while resolving URIs or loading properties is turned into a method
         // fault on the result set instead of propagating, so getData still returns a response for
         // every query.
         if (profiles != null) {
            FilterData filterData = getFilterData(querySpec.resourceSpec.constraint);
            resultSet = getPropertySet(profiles, querySpec.resourceSpec.propertySpecs, filterData,
                  resourceType, !hasOrderingCriteria);
         }

      } catch (Exception e) {
         resultSet.error = PbmUtil.getMethodFault(e);
      }

      resultSet.queryName = querySpec.name;
      // The count is taken before offset and maxResultCount are applied, so it reports every
      // matching item, not just the returned page.
      resultSet.totalMatchedObjectCount = (resultSet.items != null) ? resultSet.items.length : 0;

      // Sorts the resultSet if requested.
      try {
         // A sort failure is only logged; the unsorted items are still returned and paged.
         if (resultSet.items != null && hasOrderingCriteria) {
            Arrays.sort(resultSet.items, new ResultItemComparator(querySpec.resultSpec.order));
         }
      } catch (Exception ex) {
         _logger.error("Failed to sort profiles: ", ex);
      }

      // Applies offset/pagination if requested.
      if (resultSet.items != null && querySpec.resultSpec != null) {
         ResultItem[] allResults = resultSet.items;
         int startIndex = 0;
         if (querySpec.resultSpec.offset != null && querySpec.resultSpec.offset >= 0) {
            startIndex = querySpec.resultSpec.offset;
         }
         int maxResultCount = allResults.length - startIndex;
         if (querySpec.resultSpec.maxResultCount != null && querySpec.resultSpec.maxResultCount >= 0) {
            maxResultCount = Math.min(maxResultCount, querySpec.resultSpec.maxResultCount);
         }

         // An offset at or past the end yields an empty array; the first branch also catches the
         // negative maxResultCount such an offset produces.
         if (startIndex >= allResults.length || maxResultCount == 0) {
            resultSet.items = new ResultItem[0];
         } else if (startIndex != 0 || maxResultCount != allResults.length) {
            resultSet.items = Arrays.copyOfRange(allResults, startIndex, startIndex + maxResultCount);
         }
      }
      return resultSet;
   }

   // Extracts ObjectIdentityConstraint which targets only profile objects
   private static ObjectIdentityConstraint[] getObjectIdentityConstraints(Constraint constraint) {
      if (constraint instanceof ObjectIdentityConstraint) {
         return new ObjectIdentityConstraint[]{ (ObjectIdentityConstraint) constraint };
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;
         if (!ArrayUtils.isEmpty(compositeConstraint.nestedConstraints)) {
            ArrayList<ObjectIdentityConstraint> results = new ArrayList<ObjectIdentityConstraint>();
            for (Constraint constraintItem : compositeConstraint.nestedConstraints) {
               if (constraintItem instanceof ObjectIdentityConstraint) {
                  ObjectIdentityConstraint objIdConstraint = (ObjectIdentityConstraint) constraintItem;
                  // add only profile URIs
                  if (objIdConstraint.target != null && ManagedUtil.isProfileObject(objIdConstraint.target)) {
                     results.add(objIdConstraint);
                  }
               }
            }
            return results.toArray(new ObjectIdentityConstraint[0]);
         }
      }
      return null;
   }

   /**
    * Recognises only one shape: an AND of exactly two constraints, one of them an OR of CONTAINS
    * property constraints with string values. Example: AND[identity, OR[name CONTAINS " Gold",
    * description CONTAINS "Gold"]] gives filterString "gold" and propertyNames [name,
    * description]. Any other shape returns null, which means no text filtering.
    */
   private static FilterData getFilterData(Constraint constraint) {
      FilterData result = null;

      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;
         if (Conjoiner.AND.equals(compositeConstraint.conjoiner) && 
             compositeConstraint.nestedConstraints != null && 
             compositeConstraint.nestedConstraints.length == 2) {
            CompositeConstraint nestedPropertyConstraints = null;

            // looks for one of the two nested constraints that has an 'OR' Conjoiner
            // and at least one nested constraint
            if (compositeConstraint.nestedConstraints[0] instanceof CompositeConstraint) {
               nestedPropertyConstraints = 
                  (CompositeConstraint) compositeConstraint.nestedConstraints[0];
            }
            // When both nested constraints are composites, the second one is the one inspected.
            if (compositeConstraint.nestedConstraints[1] instanceof CompositeConstraint) {
               nestedPropertyConstraints = 
                  (CompositeConstraint) compositeConstraint.nestedConstraints[1];
            }

            if (nestedPropertyConstraints != null && 
                Conjoiner.OR.equals(nestedPropertyConstraints.conjoiner) && 
                !ArrayUtils.isEmpty(nestedPropertyConstraints.nestedConstraints)) {
               for (Constraint nestedConstraint : nestedPropertyConstraints.nestedConstraints) {
                  if (nestedConstraint instanceof PropertyConstraint) {
                     PropertyConstraint propertyConstraint = (PropertyConstraint) nestedConstraint;

                     // check if constraint is 'Contains' and has a String comparable value
                     if (Comparator.CONTAINS.equals(propertyConstraint.comparator) && 
                         propertyConstraint.comparableValue instanceof String) {
                        String filterString = (String) propertyConstraint.comparableValue;

                        // Blank strings are ignored. Each accepted constraint overwrites
                        // filterString, so when the OR holds different strings only the last one
                        // is matched, against all the collected property names.
                        if (filterString != null && filterString.trim().length() > 0) {
                           if (result == null) {
                              result = new FilterData();
                           }
                           result.filterString = filterString.toLowerCase().trim();
                           result.propertyNames.add(propertyConstraint.propertyName);
                        }
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Returns every profile of the vCenter's resource type and category for a
    * ManagedObjectReference of the VIRTUAL_CENTER_TYPE type, or the parent profiles of a data
    * service profile URI. Any other entity gives an empty array, which getPropertySet treats as no
    * results.
    */
   private URI[] getRelatedProfilesForEntity(Object entity, ResourceType resourceType,
         CapabilityBasedProfile.ProfileCategoryEnum profileCategory) throws Exception {
      ArrayList<URI> profiles = new ArrayList<URI>();
      if (entity instanceof ManagedObjectReference && 
          VIRTUAL_CENTER_TYPE.equals(((ManagedObjectReference) entity).getType())) {
         // Get all profiles for the VC ManagedObjectReference.
         PbmVcUtil.getProfilesForVc(resourceType, profileCategory, _pbmServiceFactory, _queryExecutor,
               ((ManagedObjectReference) entity).getServerGuid(), profiles);
      } else if (entity instanceof URI && 
         "PbmDataServiceStorageProfile".equals(ManagedUtil.getProfileTypeByUri((URI) entity))) {
         //Get the profile URIs of the parent profiles
         getParentProfiles(resourceType, profileCategory, (URI) entity, profiles);
      }
      return profiles.toArray(new URI[profiles.size()]);
   }

   /**
    * Appends to the caller's list rather than returning one. The parent IDs come from the vCenter
    * that owns the data service profile, and each is rebuilt into a URI with the given resource
    * type and category. A null answer adds nothing.
    */
   private void getParentProfiles(ResourceType resourceType,
         CapabilityBasedProfile.ProfileCategoryEnum profileCategory,
         URI dataServiceProfile, ArrayList<URI> profiles) throws Exception {
      String vcServiceGuid = ManagedUtil.getVcGuid(dataServiceProfile);
      ProfileId dataServiceProfileId = ManagedUtil.uriToProfileId(dataServiceProfile);
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
      ProfileId[] parentProfileIds = PbmUtil.getParentProfileId(pbmService.getProfileManager(), dataServiceProfileId);
      if (parentProfileIds == null) {
         return;
      }
      for (ProfileId profileId : parentProfileIds) {
         profiles.add(ManagedUtil.buildProfileUri(resourceType, profileCategory, vcServiceGuid,
                 profileId));
      }
   }

   /**
    * Returns an empty ResultSet with null items for no URIs. When no property names are requested
    * it returns URI-only items without calling any service. Otherwise it gathers data per vCenter
    * in parallel and builds the items once every task is done. Any exception becomes the result's
    * error, with items holding whatever was built before it.
    */
   private ResultSet getPropertySet(URI[] profileUris, final PropertySpec[] properties,
         final FilterData filterData, final ResourceType resourceType, final boolean sortProfilesByName) {
      ResultSet result = new ResultSet();

      if (profileUris == null || profileUris.length == 0) {
         return result;
      }

      final ArrayList<ResultItem> items = new ArrayList<ResultItem>();

      try {
         if (emptyPropertySpecs(properties)) {
            for (URI profileUri : profileUris) {
               // No properties requested, only the profile URIs are returned
               ResultItem ri = buildEmptyResultItem(profileUri);
               items.add(ri);
            }

         } else {

            // The category is read from the first URI only, so all URIs in one call are taken to
            // share it.
            CapabilityBasedProfile.ProfileCategoryEnum profileCategory =
               ManagedUtil.getProfileCategory(ManagedUtil.getProfileTypeByUri(profileUris[0]));

            Map<String, List<URI>> profilesByGuid = ManagedUtil.getProfilesByServerGuid(profileUris);
            Set<String> serverGuids = profilesByGuid.keySet();

            boolean retrieveNamespaceOwners = containsProperty(properties, DATA_SERVICE_PROFILE_OWNER_PROPERTY);
            boolean retrieveFormattedContent = containsProperty(properties, FORMATTED_PROFILE_CONTENT_PROPERTY);
            boolean retrieveIoFilterMap = containsProperty(properties, IOFILTER_INFO_PROFILE_PROPERTY);

            // Do different service actions in parallel
            List<Callable<Void>> retrieveProfileContentTasks = new ArrayList<Callable<Void>>();
            final List<VcProfileRequestData> vcProfileRequests = 
               new ArrayList<ProfileProviderAdapter.VcProfileRequestData>();

            // The HTTP request is captured on the calling thread and set on each pool thread at
            // the start of every task, before any service lookup runs there.
            final HttpServletRequest threadContext = SessionUtil.getHttpRequest();
            // One VcProfileRequestData per vCenter is the shared state: the tasks for that vCenter
            // fill its fields, and buildResultItems reads them after invokeAll returns.
            for (final String vcServerGuid : serverGuids) {
               final PbmService pbmService = PbmSessionUtil.getService(vcServerGuid, _pbmServiceFactory);
               final List<URI> profileUriList = profilesByGuid.get(vcServerGuid);
               // Only the first URI of the group is checked. When it is the all-profiles system
               // URI, the content task asks the service for every profile of the category and
               // picks up IO filter infos from the same answer.
               final boolean isAllVcProfilesUri = ManagedUtil.isAllVcProfilesSystemUri(profileUriList.get(0));
               final VcProfileRequestData vcProfileRequestData =
                  new VcProfileRequestData(vcServerGuid, pbmService);
               vcProfileRequests.add(vcProfileRequestData);

               // Namespace metadata serves both the owner property and the formatter of the
               // formatted content, so either request triggers this task.
               if (retrieveNamespaceOwners || retrieveFormattedContent) {
                  // Retrieve namespace owner info in the background
                  retrieveProfileContentTasks.add(new Callable<Void>() {
                     @Override
                     public Void call() throws Exception {
                        try {
                           SessionUtil.setHttpRequest(threadContext);
                           Map<String, NamespaceCapabilityMetadata> namespaceMetadata = retrieveNamespaceMetadata(vcServerGuid, resourceType);
                           synchronized (vcProfileRequestData) {
                              vcProfileRequestData.namespaceMetadata = namespaceMetadata;
                           }
                           return null;
                        } catch (Exception ex) {
                           _logger.error("Failed to retrieve namespaceMetadata: " + ex.getMessage(), ex);
                           throw ex;
                        }
                     }
                  });
               }

               // For the all-profiles URI the IO filter data comes from queryProfileDetails in the
               // content task, so a separate query is only issued for explicit profile lists.
               if (retrieveIoFilterMap && !isAllVcProfilesUri) {
                  // Retrieve ioFilterInfo data in the background
                  retrieveProfileContentTasks.add(new Callable<Void>() {
                     @Override
                     public Void call() throws Exception {
                        try {
                           SessionUtil.setHttpRequest(threadContext);
                           ProfileToIofilterMap[] maps = 
                              pbmService.getProfileManager().queryIOFiltersFromProfileId(
                                 ManagedUtil.uriListToProfileId(profileUriList));
                           if (maps != null) {
                              synchronized (vcProfileRequestData.iofilterMap) {
                                 for (ProfileToIofilterMap map : maps) {
                                    // Entries are keyed by profile unique ID, which is the key
                                    // buildResultItem uses to read them.
                                    vcProfileRequestData.iofilterMap.put(map.key.uniqueId, map.iofilters);
                                 }
                              }
                           }
                           return null;
                        } catch (Exception ex) {
                           _logger.error("Failed to retrieve ioFilter map: " + ex.getMessage(), ex);
                           throw ex;
                        }
                     }
                  });
               }

               // Obtain profile content and retrieve nested profiles if needed
               retrieveProfileContentTasks.add(new Callable<Void>() {
                  @Override
                  public Void call() throws Exception {
                     try {
                        SessionUtil.setHttpRequest(threadContext);
                        Profile[] profiles = null;
                        if (isAllVcProfilesUri) {
                           ProfileDetails[] profileDetails = pbmService.getProfileManager().queryProfileDetails(
                                 profileCategory.toString(), retrieveIoFilterMap);
                           if (profileDetails != null) {
                              profiles = new Profile[profileDetails.length];

                              for (int i = 0; i < profiles.length; i++) {
                                 profiles[i] = profileDetails[i].profile;
                              }

                              if (retrieveIoFilterMap) {
                                 synchronized (vcProfileRequestData.iofilterMap) {
                                    for (ProfileDetails details : profileDetails) {
                                       vcProfileRequestData.iofilterMap.put(details.profile.profileId.uniqueId, details.iofInfos);
                                    }
                                 }
                              }
                           }

                        } else {
                           profiles = PbmVcUtil.getProfileContent(profileUriList, vcServerGuid, _pbmServiceFactory);
                        }

                        // An empty or null answer leaves profiles null on the shared data, and
                        // buildResultItems then skips this vCenter.
                        if (ArrayUtils.isEmpty(profiles)) {
                           return null;
                        }

                        Map<String, Profile> nestedProfiles = null;
                        if (retrieveFormattedContent) {
                           nestedProfiles = retrieveNestedProfiles(pbmService, profiles);
                        }
                        synchronized (vcProfileRequestData) {
                           vcProfileRequestData.profiles = profiles;
                           vcProfileRequestData.nestedProfiles = nestedProfiles;
                        }
                     } catch (Exception ex) {
                        _logger.error("Failed to retrieve profile content: " + ex.getMessage(), ex);
                        throw ex;
                     }
                     return null;
                  }
               });
            }

            if (!retrieveProfileContentTasks.isEmpty()) {
               // invokeAll blocks until every task has finished, successfully or not, so all
               // writes to the VcProfileRequestData objects are complete before the items are
               // built.
               _threadPoolExecutor.invokeAll(retrieveProfileContentTasks);

               // Construct the result items as soon as we have all of the required data
               buildResultItems(items, vcProfileRequests, filterData, resourceType, 
                     profileCategory, properties, sortProfilesByName);
            }
         }

      } catch (Exception ex) {
         result.error = MixedUtil.getMethodFault(ex);
      }

      result.items = items.toArray(new ResultItem[items.size()]);

      return result;
   }

   // Constructs profile result items and adds them to the result list.
   private void buildResultItems(ArrayList<ResultItem> items, List<VcProfileRequestData> vcProfileRequestData,
         final FilterData filterData, ResourceType resourceType,
         CapabilityBasedProfile.ProfileCategoryEnum profileCategory,
         PropertySpec[] properties, boolean sortProfilesByName) {

      // Iterate through the profiles retrieved from each VC and construct result items
      for (VcProfileRequestData vcData : vcProfileRequestData) {
         if (vcData.profiles == null || vcData.profiles.length == 0) {
            continue;
         }

         if (sortProfilesByName) {
            Arrays.sort(vcData.profiles, new java.util.Comparator<Profile>() {
               @Override
               public int compare(Profile o1, Profile o2) {
                  // Profiles that are null or have a null name are ordered before the other
                  // profile.
                  if (o1 == null || o1.name == null) {
                     return -1;
                  }
                  if (o2 == null) {
                     return 1;
                  }

                  return o1.name.compareToIgnoreCase(o2.name);
               }
            });
         }

         // Construct result items for each profile
         for (Profile profile : vcData.profiles) {
            // The URI is rebuilt from the profile ID, resource type, category and vCenter GUID
            // rather than reused from the request, so all-profiles requests still get per-profile
            // URIs.
            URI profileUri =
               ManagedUtil.buildProfileUri(resourceType, profileCategory, vcData.vcGuid, profile.profileId);
            ResultItem profileItem = buildResultItem(profile, profileUri, properties, vcData);

            // Apply text filter if required
            if (textuallyMatches(profileItem, filterData)) {
               items.add(profileItem);
            }
         }
      }
   }

   /**
    * True when the array is null or empty, or when every spec is null or names no properties;
    * getPropertySet then skips all service calls.
    */
   private static boolean emptyPropertySpecs(PropertySpec[] propertySpecs) {
      if (propertySpecs == null || propertySpecs.length == 0) {
         return true;
      }

      for (PropertySpec propertySpec : propertySpecs) {
         if (propertySpec == null) {
            continue;
         }

         if (propertySpec.propertyNames != null && propertySpec.propertyNames.length > 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * Exact, case-sensitive match of the property name in any non-null spec.
    */
   private static boolean containsProperty(PropertySpec[] propertySpecs, String property) {
      if (ArrayUtils.isEmpty(propertySpecs) || property == null) {
         return false;
      }

      for (PropertySpec propertySpec : propertySpecs) {
         if (propertySpec == null || propertySpec.propertyNames == null) {
            continue;
         }

         for (String propertyName : propertySpec.propertyNames) {
            if (property.equals(propertyName)) {
               return true;
            }
         }

      }
      return false;
   }

   /**
    * Keys the localized metadata by namespace name, so getOwnerProperty can find it from a
    * capability ID's namespace. If two entries share a namespace, the later one replaces the
    * earlier one. Returns an empty map when nothing comes back.
    */
   private Map<String, NamespaceCapabilityMetadata> retrieveNamespaceMetadata(String vcServerGuid,
            ResourceType resourceType) throws Exception {
      PbmService pbmService = PbmSessionUtil.getService(vcServerGuid, _pbmServiceFactory);
      NamespaceCapabilityMetadata[] namespaceInfos =
         MetadataUtil.getLocalizedNamespaceCapabilityMetadata(pbmService, resourceType, vcServerGuid);

      HashMap<String, NamespaceCapabilityMetadata> result =
         new HashMap<String, NamespaceCapabilityMetadata>();
      if (namespaceInfos != null) {
         for (NamespaceCapabilityMetadata namespaceInfo : namespaceInfos) {
            result.put(namespaceInfo.namespaceInfo.namespace, namespaceInfo);
         }
      }

      return result;
   }

   /**
    * Collects the IDs of profiles referenced by the given profiles and fetches them in a single
    * retrieveContent call. The result is keyed by unique ID, and an empty map is returned without
    * a service call when there are none.
    */
   private Map<String, Profile> retrieveNestedProfiles(PbmService pbmService, Profile[] profiles)
         throws Exception {
      HashMap<String, Profile> nestedProfilesMap = new HashMap<String, Profile>();
      List<ProfileId> nestedProfileIds = MetadataUtil.getNestedProfileIds(profiles);
      if (nestedProfileIds.isEmpty()) {
         return nestedProfilesMap;
      }

      Profile[] nestedProfiles =
         pbmService.getProfileManager().retrieveContent(
            nestedProfileIds.toArray(new ProfileId[nestedProfileIds.size()]));

      if (nestedProfiles != null) {
         for (Profile nestedProfile : nestedProfiles) {
            nestedProfilesMap.put(nestedProfile.profileId.uniqueId, nestedProfile);
         }
      }

      return nestedProfilesMap;
   }

   /**
    * A null filter accepts every item. Otherwise the item passes when any string property named in
    * the filter contains filterString, ignoring case. Example: "gold" matches a name of "Gold
    * Tier". Items with no properties fail.
    */
   private static boolean textuallyMatches(ResultItem item, FilterData filterData) {
      if (filterData == null) {
         return true;
      } else if (item.properties == null) {
         return false;
      }

      for (PropertyValue propVal : item.properties) {
         if (filterData.propertyNames.contains(propVal.propertyName) &&
             propVal.value != null && 
             propVal.value instanceof String) {
            String value = (String) propVal.value;
            if (value.toLowerCase().indexOf(filterData.filterString) >= 0) {
               return true;
            }
         }
      }

      return false;
   }

   @SuppressWarnings("unused")
   private Profile findProfileByUri(Profile[] profiles, URI profileUri) {
      String profileId = ManagedUtil.getProfileUid(profileUri);

      for (Profile profile : profiles) {
         if (profile != null && profile.profileId != null && profile.profileId.uniqueId != null &&
             profile.profileId.uniqueId.equals(profileId)) {
            return profile;
         }
      }

      return null;
   }

   /**
    * Used when no property names are requested, so the client gets only the profile URI with an
    * empty property array.
    */
   private ResultItem buildEmptyResultItem(URI profileUri) {
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = profileUri;
      resultItem.properties = new PropertyValue[0];

      return resultItem;
   }

   /**
    * Property values follow the order of the requested names. Names not listed here are skipped, a
    * name asked for twice gives two values, and a null profile gives an item with no properties.
    */
   private ResultItem buildResultItem(Profile profile, URI profileUri, PropertySpec[] propertySpecs,
            VcProfileRequestData vcData) {
      ArrayList<PropertyValue> propertyValues = new ArrayList<PropertyValue>();

      if (propertySpecs != null && profile != null) {
         for (PropertySpec propertySpec : propertySpecs) {
            for (String property : propertySpec.propertyNames) {
               if (NAME_PROPERTY.equals(property)) {
                  propertyValues.add(buildPropertyValue(NAME_PROPERTY, profile.name, profileUri));
               } else if (PROFILE_CONTENT_PROPERTY.equals(property)) {
                  propertyValues.add(buildPropertyValue(PROFILE_CONTENT_PROPERTY, profile, profileUri));
               } else if (DESCRIPTION_PROPERTY.equals(property)) {
                  propertyValues.add(buildPropertyValue(DESCRIPTION_PROPERTY, profile.description, profileUri));
               } else if (CREATE_TIME_PROPERTY.equals(property)) {
                  propertyValues.add(buildPropertyValue(CREATE_TIME_PROPERTY, profile.creationTime, profileUri));
               } else if (EDIT_TIME_PROPERTY.equals(property)) {
                  propertyValues.add(buildPropertyValue(EDIT_TIME_PROPERTY, profile.lastUpdatedTime, profileUri));
               } else if (PROFILE_VC_NAME_PROPERTY.equals(property)) {
                  // The vCenter name is looked up from the GUID inside the profile URI for each
                  // profile that requests it.
                  String vcServiceGuid = ManagedUtil.getVcGuid(profileUri);
                  String vcName = VcServiceUtil.getServiceName(vcServiceGuid);

                  propertyValues.add(buildPropertyValue(PROFILE_VC_NAME_PROPERTY, vcName, profileUri));
               } else if (LINE_OF_SERVICE_PROFILE_PROPERTY.equals(property)) {
                  if (profile instanceof CapabilityBasedProfile) {
                     propertyValues.add(buildPropertyValue(LINE_OF_SERVICE_PROFILE_PROPERTY,
                           ((CapabilityBasedProfile) profile).lineOfService, profileUri));
                  } else {
                     // The value is still added, as null, so the item reports the property for
                     // profiles that are not capability based.
                     propertyValues.add(buildPropertyValue(LINE_OF_SERVICE_PROFILE_PROPERTY, null, profileUri));
                  }
               } else if (DATA_SERVICE_PROFILE_OWNER_PROPERTY.equals(property)) {
                  // Owner and formatted content read the namespace metadata loaded by the
                  // background task. That metadata stays null if the task failed, and
                  // getOwnerProperty then returns null.
                  String owner = getOwnerProperty(profile, vcData.namespaceMetadata);
                  propertyValues.add(buildPropertyValue(DATA_SERVICE_PROFILE_OWNER_PROPERTY, owner, profileUri));
               } else if (FORMATTED_PROFILE_CONTENT_PROPERTY.equals(property)) {
                  Object formattedContent =
                     _profileFormatter.formatProfileContent(profile, vcData.namespaceMetadata,
                           getParameters(property, propertySpec.parameters),
                           vcData.nestedProfiles, vcData.pbmService, vcData.vcGuid);

                  propertyValues.add(buildPropertyValue(FORMATTED_PROFILE_CONTENT_PROPERTY, formattedContent,
                        profileUri));
               } else if (IOFILTER_INFO_PROFILE_PROPERTY.equals(property)) {
                  // Yields null for a profile with no entry in the map, including when the IO
                  // filter query was not run or failed.
                  propertyValues.add(buildPropertyValue(IOFILTER_INFO_PROFILE_PROPERTY,
                     vcData.iofilterMap.get(profile.profileId.uniqueId), profileUri));
               }
            }
         }
      }

      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = profileUri;
      resultItem.properties = propertyValues.toArray(new PropertyValue[0]);

      return resultItem;
   }

   /**
    * Takes the parameter of the first spec whose propertyName matches. Only a Boolean[] given for
    * formatted content is turned into entries, read by index as the two flags below; every other
    * case gives an empty map.
    */
   private Map<String, Object> getParameters(String propertyName, ParameterSpec[] parameterSpecs) {
      Map<String, Object> parameters = new HashMap<String, Object>();
      if (ArrayUtils.isEmpty(parameterSpecs)) {
          return parameters;
      }

      Object parameter = null;
      for (ParameterSpec parameterSpec : parameterSpecs) {
         if (parameterSpec != null && propertyName.equals(parameterSpec.propertyName)) {
            parameter = parameterSpec.parameter;
            break;
         }
      }

      if (parameter == null) {
         return parameters;
      }

      if (FORMATTED_PROFILE_CONTENT_PROPERTY.equals(propertyName) && parameter instanceof Boolean[]) {
         Boolean[] vsanCapabilities = (Boolean[]) parameter;
         parameters.put("isVsanNestedFdsSupported", vsanCapabilities[0]);
         parameters.put("isVsanHciMeshPolicySupported", vsanCapabilities[1]);
      }

      return parameters;
   }

   // Gets owner datasource name based on the namespace of the profile. If the profile contains
   // capabilities from different namespaces, namespaces with non "spbmDataDrivenUI" owner are
   // preferred.
   private static String getOwnerProperty(Profile profile, 
         Map<String, NamespaceCapabilityMetadata> namespaceMetadataMap) {
      // Walks the capabilities of all sub-profiles in order and returns the first non-empty owner
      // other than "spbmDataDrivenUI". Example: capabilities from namespace A (no owner) and B
      // (owner "x") give "x". Only A gives "spbmDataDrivenUI". With no capabilities, or only empty
      // owners, the result is null.
      if (!(profile instanceof CapabilityBasedProfile) || namespaceMetadataMap == null) {
         // Namespace owner is set for capability based profiles only.
         return null;
      }

      String owner = null;
      CapabilityBasedProfile capabilityBasedProfile = (CapabilityBasedProfile) profile;
      if (capabilityBasedProfile == null || 
            !(capabilityBasedProfile.constraints instanceof SubProfileCapabilityConstraints)) {
         return null;
      }

      SubProfileCapabilityConstraints constraints = 
         (SubProfileCapabilityConstraints) capabilityBasedProfile.constraints;
      if (constraints == null || constraints.subProfiles == null) {
         return null;
      }
      for (SubProfileCapabilityConstraints.SubProfile subProfile : constraints.subProfiles) {
         if (subProfile == null || subProfile.capability == null) {
            continue;
         }

         // Check the metadata of all capabilities.
         for (CapabilityInstance capability : subProfile.capability) {
            if (capability == null || capability.id == null) {
               continue;
            }

            NamespaceCapabilityMetadata namespaceCapabilityMetadata = 
               namespaceMetadataMap.get(capability.id.namespace);
            String capabilityOwner =
               (namespaceCapabilityMetadata != null
                        && namespaceCapabilityMetadata.namespaceInfo != null) ? namespaceCapabilityMetadata.namespaceInfo.owner
                        : null;
            // A capability whose namespace has no metadata or no owner counts as
            // "spbmDataDrivenUI", and that value is kept only as a fallback while the search goes
            // on.
            if (capabilityOwner == null || "spbmDataDrivenUI".equals(capabilityOwner)) {
               owner = "spbmDataDrivenUI";
            } else if (capabilityOwner != null && !capabilityOwner.isEmpty()) {
               return capabilityOwner;
            }
         }
      }
      return owner;
   }

   /**
    * Every value is tagged with the profile URI so the client can match it to its result item.
    */
   private PropertyValue buildPropertyValue(String propertyName, Object propertyValue,
         URI profile) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = profile;
      pv.propertyName = propertyName;
      pv.value = propertyValue;
      return pv;
   }

   /**
    * Holds the text filter from getFilterData: the lower-cased, trimmed search string and the
    * names of the properties it is matched against.
    */
   private static class FilterData {
      public String filterString;
      public ArrayList<String> propertyNames = new ArrayList<String>();
   }

   /**
    * Per-vCenter state shared by that vCenter's background tasks. iofilterMap is created here so
    * two tasks can lock on it and fill it; the other data fields stay null until a task sets them.
    */
   private static class VcProfileRequestData {
      public Profile[] profiles;
      public Map<String, Profile> nestedProfiles;
      public Map<String, NamespaceCapabilityMetadata> namespaceMetadata;
      public Map<String, IofilterInfo[]> iofilterMap;
      public PbmService pbmService;
      public String vcGuid;

      public VcProfileRequestData(String vcGuid, PbmService service) {
         this.pbmService = service;
         this.vcGuid = vcGuid;
         this.iofilterMap = new HashMap<String, IofilterInfo[]>();
      }
   }
}
