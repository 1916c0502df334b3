// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

/**
 * Compares a property of the queried objects with a value. "@modelKey" is the object's reference,
 * "@type" its model and "@instanceUuid" the guid of the server it belongs to.
 */
public class PropertyPredicate {
   /**
    * EQUAL and NOT_EQUAL compare with one value, IN and NOT_IN with a collection of values, LIKE
    * with a text in which '%' and an unescaped '*' stand for any run of characters.
    */
   public enum ComparisonOperator {
      EQUAL,
      NOT_EQUAL,
      IN,
      NOT_IN,
      LIKE
   }

   private final String _property;
   private final ComparisonOperator _operator;
   private final Object _comparableValue;
   private final boolean _ignoreCase;

   public PropertyPredicate(String property, ComparisonOperator operator, Object comparableValue) {
      this(property, operator, comparableValue, false);
   }

   public PropertyPredicate(String property, ComparisonOperator operator, Object comparableValue,
         boolean ignoreCase) {
      if (property == null || operator == null) {
         throw new IllegalArgumentException("A predicate needs a property and an operator");
      }
      _property = property;
      _operator = operator;
      _comparableValue = comparableValue;
      _ignoreCase = ignoreCase;
   }

   /** Matches the objects whose property contains the text, whatever the case. */
   public static PropertyPredicate containsIgnoreCase(String property, String text) {
      return new PropertyPredicate(property, ComparisonOperator.LIKE, "%" + text + "%", true);
   }

   public String getProperty() {
      return _property;
   }

   public ComparisonOperator getOperator() {
      return _operator;
   }

   public Object getComparableValue() {
      return _comparableValue;
   }

   public boolean isIgnoreCase() {
      return _ignoreCase;
   }

   @Override
   public String toString() {
      return _property + " " + _operator + " " + _comparableValue + (_ignoreCase ? " (any case)" : "");
   }
}
