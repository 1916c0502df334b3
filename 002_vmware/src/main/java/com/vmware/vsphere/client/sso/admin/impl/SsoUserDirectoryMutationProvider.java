/*
 * Validates a UserDirectorySpec by querying the data service for the vsphere:userGroups property
 * of the entity, with the spec itself as the property parameter. That is the property
 * SsoUserDirectoryPropertyProvider.getUserGroups is registered for. The spec is accepted only when
 * the query returns exactly one user or group; otherwise the ValidationResult carries an error
 * naming the searched principal.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.users.UserDirectorySpec;

import java.net.URI;
import java.util.Arrays;

public class SsoUserDirectoryMutationProvider implements MutationProvider {
   private static final String USER_GROUPS_PROPERTY = "vsphere:userGroups";

   private DataService _dataService;

   public SsoUserDirectoryMutationProvider(DataService dataService) {
       this._dataService = dataService;
   }

   public ValidationResult validate(URI entityRef, UserDirectorySpec mutation) {
      ValidationResult validation = new ValidationResult();
      validation.entity = entityRef;

      QuerySpec qs = QueryUtil.buildQuerySpec(entityRef, new String[] {USER_GROUPS_PROPERTY});
      ParameterSpec filter = new ParameterSpec();
      filter.parameter = mutation;
      filter.propertyName =  USER_GROUPS_PROPERTY;
      // Attaches the spec as the parameter of the single requested property, so the provider
      // receives the domain, the search string and the find flags.
      qs.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] {filter};

      RequestSpec rs = new RequestSpec();
      rs.querySpec = new QuerySpec[] {qs};

      Response qrsp = _dataService.getData(rs);

      // Anything but exactly one result set makes the method return null instead of a
      // ValidationResult.
      if (qrsp.resultSet != null && qrsp.resultSet.length == 1) {
         for (ResultSet rset : qrsp.resultSet) {
            UserSearchResult[] userGroups = (UserSearchResult[]) QueryUtil.findPropertyValueIn(USER_GROUPS_PROPERTY,
                  Arrays.asList(rset.items));

            // Zero matches and several matches both count as failure.
            if (userGroups != null && userGroups.length == 1) {
               validation.result = mutation;
            } else {
               // The error message is the searched name, prefixed with the domain and a backslash
               // when a domain is set: domain corp and search alice give corp\alice.
               String userAlias = mutation.searchString;
               String domainUser = mutation.domain != null ?
                     mutation.domain + "\\" : "";
               userAlias = domainUser + userAlias;
               RuntimeException ex = new RuntimeException(userAlias);
               validation.error = ex;
            }
            break;
         }
      } else {
         // Unexpected response
         return null;
      }

      return validation;
   }
}
