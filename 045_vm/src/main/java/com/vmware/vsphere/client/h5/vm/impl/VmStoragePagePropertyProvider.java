/*
 * Builds the data for a VM storage page by running one data-service query for the storage profiles
 * reached from the given object through the "pbmProfiles" relationship, asking for each profile's
 * content and I/O filter info. getVmStoragePageData builds and names the query spec and sends it.
 * retrieveProfilesData then finds the matching result set by its name suffix and uses
 * retrieveProperties to fill a map keyed by each profile's resource URI string. A result-set error
 * is stored as a message instead of being thrown.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vsphere.client.h5.vm.model.VmStoragePageData;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 *
 * Accessing VM storage page data
 *
 */
public class VmStoragePagePropertyProvider implements PropertyProviderBean {

   private DataService _dataService;
   private QuerySpecBuilder _querySpecBuilder;

   private static final String PROFILE_CONTENT_PROPERTY = "profileContent";
   private static final String IOFILTER_INFO_PROPERTY =  "iofilterInfo";

   private static final String PROFILES_QUERY_SPEC_NAME = ".profilesSpec";

   public VmStoragePagePropertyProvider(DataService dataService,
         QuerySpecBuilder querySpecBuilder) {
      this._dataService = dataService;
      this._querySpecBuilder = querySpecBuilder;
   }

   /**
    *
    * Returns combined object with info which is needed by
    * VM storage page.
    *
    */
   @type("Folder")
   public VmStoragePageData getVmStoragePageData(final ManagedObjectReference vcRef) {
      VmStoragePageData data = new VmStoragePageData();

      Constraint constraint = _querySpecBuilder.createConstraintForRelationship(vcRef,
            "pbmProfiles", "PbmRequirementStorageProfile");

      QuerySpec profilesSpec = _querySpecBuilder.buildQuerySpec(constraint,
            new String [] { PROFILE_CONTENT_PROPERTY, IOFILTER_INFO_PROPERTY });
      // The full name becomes "VmStoragePagePropertyProvider.profilesSpec"; findSpec matches only
      // on the ".profilesSpec" suffix, so the prefix can change as long as the suffix stays.
      profilesSpec.name = this.getClass().getSimpleName() + PROFILES_QUERY_SPEC_NAME;

      RequestSpec rs = new RequestSpec();
      rs.querySpec = new QuerySpec [] {
            profilesSpec
      };

      Response response = _dataService.getData(rs);

      // On a null response or result set, the profile map is never assigned here, so callers see
      // whatever VmStoragePageData holds by default.
      if (response == null || response.resultSet == null) {
         return data;
      }

      retrieveProfilesData(response, data);

      return data;
   }

   private void retrieveProfilesData(Response response, VmStoragePageData data) {
      // The map is created before any checks, so whenever a response arrives it is non-null, even
      // on error or with no items.
      data.profileStoragePageData = new HashMap<>();

      ResultSet resultSet = findSpec(PROFILES_QUERY_SPEC_NAME, response);

      if (resultSet == null) {
         return;
      }

      // An error stops processing: the message is kept and no items are read, leaving the map
      // empty.
      if (resultSet.error != null) {
         data.profileError = resultSet.error.getMessage();
         return;
      }

      if (ArrayUtils.isEmpty(resultSet.items)) {
         return;
      }

      for (ResultItem resultItem : resultSet.items) {
         Map<String, Object> properties = retrieveProperties(
               new String [] { PROFILE_CONTENT_PROPERTY, IOFILTER_INFO_PROPERTY },
               resultItem.properties);

         // Items with no properties get no map entry.
         if (properties == null) {
            continue;
         }

         VmStoragePageData.ProfileStoragePageData profileData = new VmStoragePageData.ProfileStoragePageData();
         profileData.profileContent = (Profile) properties.get(PROFILE_CONTENT_PROPERTY);
         profileData.iofilterInfo = (IofilterInfo[]) properties.get(IOFILTER_INFO_PROPERTY);

         // The key is the resource object's string form; a second item with the same URI
         // overwrites the first.
         data.profileStoragePageData.put(((URI) resultItem.resourceObject).toString(), profileData);
      }
   }

   /**
    * Returns the first result set whose name ends with the given suffix, or null if none does; the
    * caller has already checked that response.resultSet is non-null.
    */
   private ResultSet findSpec(String queryName, Response response) {
      for (ResultSet rs : response.resultSet) {
         if (rs.queryName != null && rs.queryName.endsWith(queryName)) {
            return rs;
         }
      }
      return null;
   }

   /**
    * Returns null when no values came back, which makes the caller skip the item. Otherwise it
    * keeps only the requested names, so an absent property is simply missing and later reads of it
    * give null.
    */
   private Map<String, Object> retrieveProperties(String [] properties, PropertyValue[] resultProperties) {
      Map<String, Object> result = new HashMap<>();

      if (ArrayUtils.isEmpty(resultProperties)) {
         return null;
      }

      for (PropertyValue resultProperty : resultProperties) {
         for (String property : properties) {
            if (resultProperty.propertyName.equals(property)) {
               result.put(property, resultProperty.value);
            }
         }
      }

      return result;
   }
}
