// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Predicates combined with one logical operator (AND unless given).
 */
public class Filter {
   private final List<PropertyPredicate> _criteria;
   private final LogicalOperator _operator;

   public Filter(List<PropertyPredicate> criteria) {
      this(criteria, LogicalOperator.AND);
   }

   public Filter(List<PropertyPredicate> criteria, LogicalOperator operator) {
      if (criteria == null || operator == null) {
         throw new IllegalArgumentException("A filter needs a list of predicates and an operator");
      }
      _criteria = Collections.unmodifiableList(new ArrayList<PropertyPredicate>(criteria));
      _operator = operator;
   }

   public List<PropertyPredicate> getCriteria() {
      return _criteria;
   }

   public LogicalOperator getOperator() {
      return _operator;
   }

   @Override
   public String toString() {
      return _criteria + " " + _operator;
   }
}
