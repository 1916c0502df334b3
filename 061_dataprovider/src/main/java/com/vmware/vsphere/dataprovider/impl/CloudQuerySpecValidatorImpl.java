/*
 * Checks a QuerySpec before it is queried, throwing an InvalidArgument built by VapiErrorBuilder
 * from a message key and the path of the offending field. validate runs its checks in a fixed
 * order (properties, resourceModels, filter, sortCriteria, limit, offset), so a spec with several
 * faults reports only the first. Properties and resource models must be non-empty lists of
 * non-blank strings. Filter and sort criteria may be null, but when present they must be
 * non-empty. maxLimit must be set before validate is called.
 */
package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.dataprovider.QuerySpecValidator;
import com.vmware.vsphere.dataprovider.util.MessageKeys;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation for QuerySpec validation.
 */
public class CloudQuerySpecValidatorImpl implements QuerySpecValidator {

   /**
    * Inclusive upper bound for QuerySpec.limit; also the value reported in the range error.
    */
   private long maxLimit;

   /**
    * Marked for Spring as a property that must be configured on this bean.
    */
   @Required
   public void setMaxLimit(int maxLimit) {
      this.maxLimit = maxLimit;
   }

   /**
    * Validates the querySpec and throws InvalidArgument exception in case of any violation.
    * @param querySpec
    */
   @Override
   public void validate(ResourceModelTypes.QuerySpec querySpec) {
      // validate properties array
      validateProperties(querySpec.getProperties());

      // validate resourceModels array
      validateResourceModels(querySpec.getResourceModels());

      // validate filter
      validateFilter(querySpec.getFilter());

      // validate sortCriteria
      validateSortCriteria(querySpec.getSortCriteria());

      // validate limit and offset
      validateLimit(querySpec.getLimit(), querySpec.getSortCriteria());
      // Offset is checked on its own and does not depend on limit or sorting.
      validateOffset(querySpec.getOffset());
   }

   //Validation methods for individual members of QuerySpec

   private void validateProperties(List<String> properties) {

      // Null and empty lists are rejected alike, with the list-empty key.
      if(properties == null || properties.isEmpty()){
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_list_empty,
            new Object[]{"QuerySpec.properties"});
      }
      // Each entry is trimmed before the test, so "  " is rejected just like "".
      for(String property : properties){
         if((StringUtils.isEmpty(property.trim()))){
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_string_empty,
               new Object[]{"QuerySpec.properties"});
         }
      }
   }

   /**
    * Same rules as properties, applied to the model names.
    */
   private void validateResourceModels(List<String> resourceModels) {

      if(resourceModels ==null || resourceModels.isEmpty()){
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_list_empty,
            new Object[]{"QuerySpec.resourceModels"});
      } else{
         for(String model : resourceModels){
            if((StringUtils.isEmpty(model.trim()))){
               throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_string_empty,
                  new Object[]{"QuerySpec.resourceModels"});
            }
         }
      }
   }

   /**
    * A missing filter is accepted; a filter that is present needs at least one predicate.
    */
   private void validateFilter(ResourceModelTypes.Filter filter) {

      if(filter == null){
         return;
      }
      List<ResourceModelTypes.PropertyPredicate> criteria = filter.getCriteria();
      if(criteria == null || criteria.isEmpty()){
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_list_empty,
            new Object[]{"QuerySpec.Filter.criteria"});
      }else{
         for(ResourceModelTypes.PropertyPredicate predicate : criteria){
            validatePropertyPredicate(predicate);
         }
      }
   }

   private void validatePropertyPredicate(ResourceModelTypes.PropertyPredicate predicate) {

      // The property name is trimmed first, so a whitespace-only name fails.
      if(StringUtils.isEmpty(predicate.getProperty().trim())){
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_string_empty,
            new Object[]{"QuerySpec.Filter.PropertyPredicate.property"});
      }

      ResourceModelTypes.PropertyPredicate.ComparisonOperator operator = predicate.getOperator();
      assert(operator != null);
      // Only IN needs a non-empty comparableList; the values for other operators are not checked
      // here.
      if(ResourceModelTypes.PropertyPredicate.ComparisonOperator.IN.equals(operator)){
         List<DataValue> listValue = predicate.getComparableList();
         if(listValue == null || listValue.isEmpty()){
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_list_empty,
               new Object[]{"QuerySpec.Filter.PropertyPredicate.comparableList"});
         }
      }
   }

   /**
    * Null means no sorting and passes, but an empty list counts as an error, not as no sorting.
    */
   private void validateSortCriteria(List<ResourceModelTypes.SortCriterion> sortCriteria) {

      if(sortCriteria == null){
         return;
      }
      if(sortCriteria.isEmpty()){
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_list_empty,
            new Object[]{"QuerySpec.sortCriteria"});
      }else{
         for(ResourceModelTypes.SortCriterion cr : sortCriteria){
            // Each criterion's property is trimmed and must not be blank.
            if(StringUtils.isEmpty(cr.getProperty().trim())){
               throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_string_empty,
                  new Object[]{"QuerySpec.SortCriteria.property"});
            }
         }
      }
   }

   /**
    * A limit is allowed only with sorting, and must lie in 0..maxLimit inclusive: with maxLimit
    * 1000, 0 and 1000 pass while -1 and 1001 fail.
    */
   private void validateLimit(Long limit, List<ResourceModelTypes.SortCriterion> sortCriteria) {

      if(limit == null){
         limit = maxLimit;
      } else{
         // validateSortCriteria has already run, so a non-null sortCriteria here holds at least
         // one valid criterion.
         if (sortCriteria == null) { // if sortCriteria is null, limit should also be null
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_limit_without_sort, new Object[0]);
         }
         if(limit < 0 || limit > maxLimit){
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_number_invalid_range,
               new Object[]{"QuerySpec.limit", 0, maxLimit});
         }
      }
   }

   private void validateOffset(Long offset) {

      // Null and zero pass; any negative offset fails with the generic invalid-argument key.
      if( offset != null && offset < 0){
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_argument,
            new Object[]{"QuerySpec.offset"});
      }
   }

}
