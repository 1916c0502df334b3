package com.vmware.vise.data.query.util;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Merger;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for the data services provider and query executors for manipulating
 * result sets. 
 */
public final class ResultUtil {
   private static final Log _logger = LogFactory.getLog(ResultUtil.class);

   // use it instead of new ResultItem[0] to avoid creating a new array every time
   private static final ResultItem[] EMPTY_RESULT_ITEMS = new ResultItem[0];
   
   /**
    * Truncates in place result items based on common paging specification. 
    */
   public static boolean pageResult(ResultSet result, ResultSpec resultSpec) {
      // no result or result spec paging conditions
      if (result == null || result.items == null || result.items.length <= 0 || resultSpec == null) {
         return false;
      }

      // A null or negative maxResultCount means no limit, and a null offset means 0. The method
      // returns true only when it has replaced result.items.
      int maxResultCount = (resultSpec.maxResultCount == null) ? -1 : resultSpec.maxResultCount;
      int offset = (resultSpec.offset == null) ? 0 : resultSpec.offset;
      if (offset == 0 && maxResultCount < 0) {
         // no paging is needed
         return false;
      }
      
      int beginIndex = offset;
      ResultItem[] resultItems = result.items;
      // A negative offset empties the result, just like one past the end.
      if (beginIndex < 0 || beginIndex >= resultItems.length) {
         // the offset is bigger than result items - return empty result
         result.items = EMPTY_RESULT_ITEMS;
         return true;
      }
      
      int endIndex;;
      if (maxResultCount < 0) {
         // no maximum count - the range will include all remaining result items
         endIndex = resultItems.length;
      } else {
         // set result items range based on result spec
         int limit = offset + maxResultCount;
         // detect maxResultCount integer overflow and return all remaining items
         if (limit < 0 || limit > resultItems.length) {
            // If offset + maxResultCount overflows to a negative number or passes the end, the
            // page runs to the last item.
            endIndex = resultItems.length;
         } else {
            endIndex = limit;
         }
      }
      // The end index is exclusive, and the original array is not modified. With 10 items, offset
      // 4 and max 3 give items 4 to 6. Offset 8 and max 5 give items 8 and 9. Max 0 gives an empty
      // array.
      result.items = Arrays.copyOfRange(resultItems, beginIndex, endIndex);
      return true;
   }

   /**
    * Sorts the result items based on the ordering criteria. The property values
    * in the result items are compared via their String representations if the
    * ordering columns have different types.
    */
   public static void sortResult(ResultSet result, ResultSpec resultSpec) {
      // Sorting is skipped when there is no ordering or nothing to sort.
      if (resultSpec == null 
            || resultSpec.order == null
            || ArrayUtil.isNullOrEmpty(resultSpec.order.orderingProperties)
            || result == null
            || ArrayUtil.isNullOrEmpty(result.items)) {
         return;
      }
      
      Comparator<ResultItem> comparator = new ResultItemComparator(resultSpec.order);
      // This sorts result.items in place. Arrays.sort on objects is stable, so items that compare
      // equal keep their relative order.
      Arrays.sort(result.items, comparator);
   }

   /**
    * Assumption: There is only 1 prop with a given name on the object
    */
   public static PropertyValue getPropertyValue(ResultItem resultItem, String propName) {
      // A null item, a null properties array, or a null or empty name gives null.
      if (resultItem == null || resultItem.properties == null || StringUtil.isNullOrEmpty(propName)) {
         return null;
      }
      
      // Null entries are skipped, and only the first property with the name is returned.
      for (PropertyValue propValue : resultItem.properties) {
         if (propValue != null && propName.equals(propValue.propertyName)) {
            return propValue;
         }
      }
      
      return null;
   }
   
   /**
    * Checks if the resultItem has specified propName in its property value.
    * Returns false if resultItem is null or resultItem.properties are null.
    */
   public static boolean hasProperty(ResultItem resultItem, String propName) {
      // A property that is present with a null value still counts.
      return getPropertyValue(resultItem, propName) != null;
   }

   /**
    * Adds a property to the target ResultItem
    * If the target result item does not contain a properties array, one will be created
    * @param resultItem
    * @param property
    */
   public static void addProperty(ResultItem resultItem, PropertyValue property) {
      // Both arguments must be non-null. Each call copies the array into one a slot longer. Names
      // are not checked, so a second property with an existing name is never found by
      // getPropertyValue.
      ValidationUtil.paramsNotNull(resultItem, property);
      if (resultItem.properties == null) {
         resultItem.properties = new PropertyValue[0];
      }
      final int newLength = resultItem.properties.length + 1;
      resultItem.properties = Arrays.copyOfRange(resultItem.properties, 0, newLength);
      resultItem.properties[newLength - 1] = property;
   }
   
   public static ResultSet newEmptyResultSet() {
      ResultSet result = new ResultSet();
      // Only the count is set; every other field is left as the constructor sets it.
      result.totalMatchedObjectCount = 0;
      
      return result;
   }
   
   public static ResultSet newErrorResultSet(Exception ... exceptions) {
      ResultSet result = new ResultSet();
      // At least one exception is required; null or empty input throws.
      if (exceptions == null || exceptions.length == 0) {
         throw new IllegalArgumentException("Parameters must include at least one exception");
      }
      // If there is only 1 exception, then the error of the result set should be that exception.
      // Otherwise, we need to construct a CompositeException with all the exceptions
      if (exceptions.length == 1) {
         result.error = exceptions[0];
      } else {
         result.error = new CompositeException(exceptions);
      }
      
      return result;
   }

   public static PropertyValue newProperty(String name, Object value) {
      // The name must be non-empty, but the value may be null.
      if (name == null || name.isEmpty()) {
         throw new IllegalArgumentException("Property name is " + ((name == null) ? "null." : "empty."));
      }
      
      PropertyValue property = new PropertyValue(); 
      property.propertyName = name;
      property.value = value;
      
      return property;
   }
   
   /**
    * Creates a new property value with specified name, value, and object ID
    * @param name property name
    * @param value property value
    * @param provider the managed entity ID for the property provider
    * @return a property value with the specified parameters
    */
   public static PropertyValue newProperty(String name, Object value, Object provider) {
      PropertyValue property = newProperty(name, value);
      property.resourceObject = provider;
      
      return property;
   }

   
   /**
    * Merges and returns a list of DataException
    */
   public static List<DataException> mergeDuplicates(Collection<DataException> exceptions) {
      // Two faults merge when their root causes match and their objects arrays are equal element
      // by element. Root causes match when both are null, or when they are of the same class with
      // equal messages. Two null objects arrays count as equal.
      List<DataException> mergedFaults = CollectionUtil.mergeDuplicates(exceptions, new Comparator<DataException>() {

         @Override
         public int compare(DataException de1, DataException de2) {
            Throwable rootCause1 = de1.rootCause;
            Throwable rootCause2 = de2.rootCause;
            boolean rootCausesMatch = false;

            // Only 0 has a meaning here: it marks duplicates. Otherwise the result is -1 when only
            // the first root cause is null, and 1 in every other case.
            if (rootCause1 == null) {
               if (rootCause2 != null) {
                  return -1;
               } else {
                  rootCausesMatch = true;
               }
            } else {
               if (rootCause2 == null) {
                  return 1;
               }
               String msg1 = rootCause1.getMessage();
               String msg2 = rootCause2.getMessage();
               rootCausesMatch = ((rootCause1.getClass().equals(rootCause2.getClass())) && 
                                                   (msg1 == null ? msg2 == null 
                                                                 : msg1.equals(msg2))
                                 );
            }
            
            if (rootCausesMatch && (Arrays.equals(de1.objects, de2.objects))) {
               return 0;
            } else {
               return 1;
            }
         }
         
      },
      new Merger<DataException>() {
         @Override
         public DataException merge(DataException de1, DataException de2) {
            // de1.properties and de2.properties may be null
            String[] properties;
            // The surviving fault is de1, changed in place. Its properties become both lists
            // joined without removing repeats, so ["a"] and ["a", "b"] give ["a", "a", "b"]. If
            // one side is null, the other side's array is used as is.
            if (de1.properties == null) {
               properties = de2.properties;
            } else if (de2.properties == null) {
               properties = de1.properties;
            } else {
               properties = new String[de1.properties.length + de2.properties.length];
               System.arraycopy(de1.properties, 0, properties, 0,
                        de1.properties.length);
               System.arraycopy(de2.properties, 0, properties, de1.properties.length,
                        de2.properties.length);
            }
            de1.properties = properties;
            return de1;
         }

      });
      return mergedFaults;
   }
   
   /**
    * Sets (into the results) the name of the queries that were executed.
    * A non-null querySpec name overwrites the queryName of the result set at the same position.
    * @param querySpecs - the registered querySpecs
    * @param resultSets - the returned results
    */
   public static void setQueryNamesIntoResults(QuerySpec[] querySpecs, ResultSet[] resultSets) {
      // Null arrays are ignored. A length mismatch throws before any result set is changed.
      if (querySpecs == null || resultSets == null) {
         return;
      }
      
      if (querySpecs.length != resultSets.length) {
         throw new IllegalArgumentException("The number of querySpecs (" + querySpecs.length + 
               ") is different from the number of resultSets (" + resultSets.length + ").");
      }
      
      // both arrays have the same size
      
      final int total = resultSets.length;
      for (int i = 0; i < total; i++) {
         final ResultSet resultSet = resultSets[i];
         // Null result sets, and result sets whose spec has no name, are left alone.
         if (resultSet == null) {
            continue;
         }
         final QuerySpec querySpec = querySpecs[i];
         if (querySpec == null || querySpec.name == null) {
            continue;
         }
         
         // An existing name that is empty or only whitespace is overwritten without a warning.
         if (!StringUtil.isNullOrWhitespace(resultSet.queryName) && !resultSet.queryName.equals(querySpec.name)) {
            // if resultSet.queryName is already set, but it's different, then we will just write a message 
            _logger.warn("The result set at position " + i + " (0-based) has a queryName (" + resultSet.queryName + ")"
                  + " but it's different from the name of the querySpec (" + querySpec.name + ")."
                  + " The querySpec's name will overwrite the resultSet's name.");
         }
         
         resultSet.queryName = querySpec.name;
      }
      
   }

}
