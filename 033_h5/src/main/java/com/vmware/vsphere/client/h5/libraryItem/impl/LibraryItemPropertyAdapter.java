/*
 * Supplies the guestOSForLibraryItem property for content library items to the data service.
 * initialize registers the adapter for the Item type. getProperties merges the property names from
 * every spec and hands them to getResultItems. getResultItems asks getGuestOSForLibraryItem for
 * descriptions, then builds one result per input object in input order. getGuestOSForLibraryItem
 * queries OVF template OS descriptions first, then queries VM template guest OS descriptions only
 * for ids still left without a value.
 */
package com.vmware.vsphere.client.h5.libraryItem.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.content.library.Item;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LibraryItemPropertyAdapter implements PropertyProviderAdapter {
   private static final Log _logger = LogFactory.getLog(LibraryItemPropertyAdapter.class);
   private static final String GUEST_OS_FOR_LIBRARY_ITEM_PROP = "guestOSForLibraryItem";
   private QueryServiceFactory _queryServiceFactory;
   private final DataServiceExtensionRegistry _dsExtensionRegistry;

   public LibraryItemPropertyAdapter(
         DataServiceExtensionRegistry registry,
         QueryServiceFactory queryServiceFactory) {
      _logger.info("instantiated");
      this._dsExtensionRegistry = registry;
      this._queryServiceFactory = queryServiceFactory;
   }

   /**
    * Must run before the registry can route requests here; it registers a single property for the
    * library item type only.
    */
   public void initialize() {
      _logger.info("initializing...");
      TypeInfo tiLibraryItem = new TypeInfo();
      tiLibraryItem.type = Item.class.getCanonicalName();
      tiLibraryItem.properties = new String[] { GUEST_OS_FOR_LIBRARY_ITEM_PROP };

      this._dsExtensionRegistry.registerDataAdapter(this, new TypeInfo[] { tiLibraryItem });
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();
      // A set means a name requested in several specs still triggers the guest OS lookup once.
      Set<String> requestedPropertyNames = new HashSet<>();
      for (PropertySpec ps : propertyRequest.properties) {
         requestedPropertyNames.addAll(Arrays.asList(ps.propertyNames));
      }

      result.items = getResultItems(propertyRequest.objects, requestedPropertyNames);
      // The count is the number of input objects, including those that end up with no property
      // value.
      result.totalMatchedObjectCount = propertyRequest.objects.length;
      return result;
   }

   private ResultItem[] getResultItems(Object[] objects, Set<String> requestedPropertyNames) {
      Map<Object, List<PropertyValue>> resultsByObject = new HashMap<Object, List<PropertyValue>>();

      for (String propertyName : requestedPropertyNames) {
         if (propertyName.equals(GUEST_OS_FOR_LIBRARY_ITEM_PROP)) {
            // A fresh set is passed because getGuestOSForLibraryItem removes found ids from its
            // argument; duplicate input objects collapse into one query id.
            for (Map.Entry<Object, Object> entry : getGuestOSForLibraryItem(new HashSet<Object>(Arrays.asList(objects)))
                  .entrySet()) {
               // Reads, appends and writes back so that each object's values accumulate in one
               // list.
               List<PropertyValue> propValues = resultsByObject.getOrDefault(entry.getKey(), new ArrayList<PropertyValue>());
               propValues.add(newPropertyValue(GUEST_OS_FOR_LIBRARY_ITEM_PROP, entry.getValue()));
               resultsByObject.put(entry.getKey(), propValues);
            }

         }
      }

      // Each output slot i corresponds to objects[i], so duplicate inputs each get their own
      // result carrying the same values.
      ResultItem[] resultItems = new ResultItem[objects.length];
      for (int i = 0; i < objects.length; i++) {
         Object object = objects[i];
         ResultItem result = new ResultItem();
         result.resourceObject = object;
         // Objects with no description from either query get an empty array rather than null.
         result.properties = resultsByObject.get(object) != null ? resultsByObject.get(object).toArray(new PropertyValue[0])
               : new PropertyValue[0];
         resultItems[i] = result;
      }

      return resultItems;
   }

   /**
    * Returns only non-null descriptions, keyed by each fetched item's key, and removes the ids it
    * found from the given set.
    */
   private Map<Object, Object> getGuestOSForLibraryItem(Set<Object> objects) {
      Map<Object, Object> result = new HashMap<>();

      QueryService qsOvf = this._queryServiceFactory.getQueryService();
      com.vmware.cis.data.api.ResultSet libraryItemsResultOvf = qsOvf
            .select(new String[] { "vmTemplate/osDescription" })
            .from(new String[] { "com.vmware.content.library.ItemModel", "com.vmware.content.type.ovf.OvfTemplate" })
            .where(new PropertyPredicate[] { new PropertyPredicate("id",
                  PropertyPredicate.ComparisonOperator.IN, objects) })
            .fetch();
      for (ResourceItem libraryItem : libraryItemsResultOvf.getItems()) {
         if (libraryItem.get("vmTemplate/osDescription") != null) {
            result.put(libraryItem.getKey(), libraryItem.get("vmTemplate/osDescription"));
         }
      }

      // When the OVF query yields as many descriptions as there were ids, the second query is
      // skipped; for example, 3 ids with 2 OVF hits go on to query the remaining 1 id.
      if (result.size() == objects.size()) {
         return result;
      }

      // Narrows the second query to ids the OVF query did not answer.
      objects.removeAll(result.keySet());

      QueryService qsVmtx = this._queryServiceFactory.getQueryService();
      com.vmware.cis.data.api.ResultSet libraryItemsResultVmtx = qsVmtx
            .select(new String[] { "com.vmware.vcenter.vm_template.LibraryItems.Info/guestOsDescription" })
            .from(new String[] { "com.vmware.content.library.ItemModel", "com.vmware.vcenter.vm_template.LibraryItems.Info" })
            .where(new PropertyPredicate[] { new PropertyPredicate("id",
                  PropertyPredicate.ComparisonOperator.IN, objects) })
            .fetch();
      // Results go into the same map, so the caller sees one combined mapping from both template
      // kinds.
      for (ResourceItem libraryItem : libraryItemsResultVmtx.getItems()) {
         if (libraryItem.get("com.vmware.vcenter.vm_template.LibraryItems.Info/guestOsDescription") != null) {
            result.put(libraryItem.getKey(),
                  libraryItem.get("com.vmware.vcenter.vm_template.LibraryItems.Info/guestOsDescription"));
         }
      }

      return result;
   }

   private PropertyValue newPropertyValue(String name, Object value) {
      PropertyValue result = new PropertyValue();
      result.propertyName = name;
      result.value = value;
      return result;
   }
}
