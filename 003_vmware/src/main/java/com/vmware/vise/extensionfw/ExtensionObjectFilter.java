package com.vmware.vise.extensionfw;

import java.util.List;
import java.util.Map;

/**
 * Filters the extensions of an extension point for a context (e.g. the
 * objects the UI shows).
 */
public interface ExtensionObjectFilter {

   /**
    * @return true when the filter answers without calling back ends
    */
   boolean returnsInstantly();

   /**
    * @return the context properties the filter reads
    */
   PropertyInfo[] getContextProperties();

   /**
    * @return the metadata properties of extensions the filter reads
    */
   PropertyInfo[] getFilterProperties();

   /**
    * @return the extensions that pass the filter
    */
   List<ExtensionInfo> apply(List<ExtensionInfo> extensionInfos, Map<String, Object> filterContext);
}
