// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.provider;

import com.vmware.vapi.data.DataValue;

import java.util.List;

/**
 * The structures a resource model provider receives and answers: the query (models, properties,
 * filter, sort criteria, paging) and its result.
 */
public class ResourceModelTypes {
   public static class QuerySpec {
      private List<String> resourceModels;
      private List<String> properties;
      private Filter filter;
      private List<SortCriterion> sortCriteria;
      private Long offset;
      private Long limit;
      private Boolean returnTotalCount;

      public List<String> getResourceModels() {
         return resourceModels;
      }

      public List<String> getProperties() {
         return properties;
      }

      public void setProperties(List<String> properties) {
         this.properties = properties;
      }

      public Filter getFilter() {
         return filter;
      }

      public List<SortCriterion> getSortCriteria() {
         return sortCriteria;
      }

      public Long getOffset() {
         return offset;
      }

      public Long getLimit() {
         return limit;
      }

      public Boolean getReturnTotalCount() {
         return returnTotalCount;
      }

      public void setResourceModels(List<String> resourceModels) {
         this.resourceModels = resourceModels;
      }

      public void setFilter(Filter filter) {
         this.filter = filter;
      }

      public void setSortCriteria(List<SortCriterion> sortCriteria) {
         this.sortCriteria = sortCriteria;
      }

      public void setOffset(Long offset) {
         this.offset = offset;
      }

      public void setLimit(Long limit) {
         this.limit = limit;
      }

      public void setReturnTotalCount(Boolean returnTotalCount) {
         this.returnTotalCount = returnTotalCount;
      }
   }

   public static class Filter {
      public enum LogicalOperator {
         AND,
         OR
      }

      private List<PropertyPredicate> criteria;
      private LogicalOperator operator;

      public List<PropertyPredicate> getCriteria() {
         return criteria;
      }

      public LogicalOperator getOperator() {
         return operator;
      }

      public void setCriteria(List<PropertyPredicate> criteria) {
         this.criteria = criteria;
      }

      public void setOperator(LogicalOperator operator) {
         this.operator = operator;
      }
   }

   public static class PropertyPredicate {
      public enum ComparisonOperator {
         EQUAL,
         NOT_EQUAL,
         GREATER,
         GREATER_OR_EQUAL,
         LESS,
         LESS_OR_EQUAL,
         IN,
         LIKE,
         UNSET
      }

      private String property;
      private ComparisonOperator operator;
      private DataValue comparableValue;
      /**
       * This stub has no setters for comparableList or ignoreCase, so both stay null on any
       * predicate built through it, unlike the generated binding class, which has a setter for
       * each of its fields.
       */
      private List<DataValue> comparableList;
      private Boolean ignoreCase;

      public String getProperty() {
         return property;
      }

      public void setProperty(String property) {
         this.property = property;
      }

      public ComparisonOperator getOperator() {
         return operator;
      }

      public DataValue getComparableValue() {
         return comparableValue;
      }

      public List<DataValue> getComparableList() {
         return comparableList;
      }

      public Boolean getIgnoreCase() {
         return ignoreCase;
      }

      public void setOperator(ComparisonOperator operator) {
         this.operator = operator;
      }

      public void setComparableValue(DataValue comparableValue) {
         this.comparableValue = comparableValue;
      }
   }

   public static class SortCriterion {
      public enum SortDirection {
         ASCENDING,
         DESCENDING
      }

      private String property;
      private SortDirection sortDirection;
      /**
       * ignoreCase has no setter in this stub and so stays null on every criterion, unlike the
       * binding class, which can set it.
       */
      private Boolean ignoreCase;

      public String getProperty() {
         return property;
      }

      public SortDirection getSortDirection() {
         return sortDirection;
      }

      public void setProperty(String property) {
         this.property = property;
      }

      public void setSortDirection(SortDirection sortDirection) {
         this.sortDirection = sortDirection;
      }

      public Boolean getIgnoreCase() {
         return ignoreCase;
      }
   }

   public static class ResourceItem {
      private List<DataValue> propertyValues;

      public void setPropertyValues(List<DataValue> propertyValues) {
         this.propertyValues = propertyValues;
      }

      public List<DataValue> getPropertyValues() {
         return propertyValues;
      }
   }

   public static class ResultSet {
      private List<String> properties;
      private List<ResourceItem> items;
      private Long totalCount;

      public void setProperties(List<String> properties) {
         this.properties = properties;
      }

      public void setItems(List<ResourceItem> items) {
         this.items = items;
      }

      public void setTotalCount(Long totalCount) {
         this.totalCount = totalCount;
      }

      public List<ResourceItem> getItems() {
         return items;
      }

      public Long getTotalCount() {
         return totalCount;
      }
   }
}
