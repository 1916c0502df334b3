/*
 * Finds the types a data provider adapter class declares, reading its ModelMetadata annotation
 * first and using the type annotation only when that is absent.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.type;

public class GetProvidedTypes {
   public String[] getTypes(DataProviderAdapter adapter) {

      ModelMetadata adapterModel = adapter.getClass().getAnnotation(ModelMetadata.class);
      if(adapterModel != null)
         return adapterModel.type();

      type typeAnnotation = adapter.getClass().getAnnotation(type.class);
      // A value such as "A, B" yields two entries; spaces beside commas are kept.
      if (typeAnnotation != null)
		   return typeAnnotation.value().split(",");

      // Null when the adapter class carries neither annotation.
      return null;
   }
}
