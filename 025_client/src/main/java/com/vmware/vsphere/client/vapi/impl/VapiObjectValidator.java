/*
 * Checks that a vAPI object exists by querying the data service for a URI built from the spec's
 * type and id. When the object is found, it is returned as the validation result.
 */
package com.vmware.vsphere.client.vapi.impl;

import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vsphere.client.vapi.spec.VapiObjectSpec;

import org.apache.commons.lang3.ArrayUtils;

public class VapiObjectValidator implements MutationProvider {

   QueryExecutor _queryExecutor;
   QuerySpecBuilder _queryBuilder;

   public VapiObjectValidator(QueryExecutor queryExecutor, QuerySpecBuilder queryBuilder) {
      this._queryExecutor = queryExecutor;
      this._queryBuilder = queryBuilder;
   }

   /**
    * Returns a result with an unset result field when the query finds no items, and otherwise the
    * first item's resource object; errors from the query propagate to the caller.
    */
   public ValidationResult validate(VapiObjectSpec object) throws Exception {
      ValidationResult validation = new ValidationResult();

      Object resource = VapiUriSchemeUtil.createUri(object.type, object.id);
      QuerySpec query = _queryBuilder.buildQuerySpec(resource, null);

      // Empty property spec returns the whole object by default
      query.resourceSpec.propertySpecs = new PropertySpec[] {};

      ResultSet rs = _queryExecutor.getData(query);
      // A null result set and an empty item array are both treated as not found.
      if (rs == null || ArrayUtils.isEmpty(rs.items)) {
         // validation is negative
         return validation;
      }

      // validation is positive, return the validated object in the result
      validation.result = rs.items[0].resourceObject;
      return validation;
   }

}
