package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.List;

/**
 * Reads values out of query results.
 */
public interface ResultAnalyzer {
   /** @return the value of the first property with the name among the items, or null */
   <T> T findPropertyValueIn(String propertyName, List<ResultItem> resultItems);

   /** @return whether all named properties are present with non-null values */
   boolean checkProperties(PropertyValue[] properties, String[] propertyNames);

   /** @return the objects of the result's items */
   Object[] findMoRefsIn(ResultSet resultSet);

   String getLocalizedString(String key);
}
