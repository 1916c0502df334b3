package com.vmware.vsphere.client.h5.subscriptions.impl;

import com.vmware.content.Library;
import com.vmware.content.library.Item;
import com.vmware.content.library.Subscriptions;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcenter.vm_template.library_items.Versions;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allow content library supported capabilities to be checked when processing VC containers
 * e.g. yes/no Library can be subscribed to,
 * containers containing such libraries can be subscribed to
 */
public class ContentLibrarySpecificCapabilitiesPropertyProviderAdapter implements PropertyProviderAdapter {
   private static final Log _logger = LogFactory
         .getLog(ContentLibrarySpecificCapabilitiesPropertyProviderAdapter.class);
   private static final String IS_SUBSCRIPTIONS_CAPABILITY_SUPPORTED_PROP = "isSubscriptionsCapabilitySupported";
   private static final String IS_VERSIONING_CAPABILITY_SUPPORTED_PROP = "isVersioningCapabilitySupported";

   private static final String DUMMY_SUBSCRIPTION_ID = "DummySubscription";
   private static final String DUMMY_LIBRARY_ID = "DummyLibraryID";
   private static final String DUMMY_LIBRARY_ITEM_ID = "DummyLibraryItemID";

   private final Subscriptions _subscriptionsService;
   private final Versions _versionsService;
   private final DataServiceExtensionRegistry _dsExtensionRegistry;

   public ContentLibrarySpecificCapabilitiesPropertyProviderAdapter(Subscriptions subscriptionsService,
         Versions versionsService, DataServiceExtensionRegistry registry) {
      this._subscriptionsService = subscriptionsService;
      this._versionsService = versionsService;
      this._dsExtensionRegistry = registry;
   }

   public void initialize() {
      TypeInfo tiLibrary = new TypeInfo();
      tiLibrary.type = Library.class.getCanonicalName();
      // Versioning is registered only for libraries. Folders and library items answer just the
      // subscriptions property.
      tiLibrary.properties = new String[] { IS_SUBSCRIPTIONS_CAPABILITY_SUPPORTED_PROP,
            IS_VERSIONING_CAPABILITY_SUPPORTED_PROP };

      TypeInfo tiFolder = new TypeInfo();
      tiFolder.type = Folder.class.getSimpleName();
      tiFolder.properties = new String[] { IS_SUBSCRIPTIONS_CAPABILITY_SUPPORTED_PROP };

      TypeInfo tiLibraryItem = new TypeInfo();
      tiLibraryItem.type = Item.class.getCanonicalName();
      tiLibraryItem.properties = new String[] { IS_SUBSCRIPTIONS_CAPABILITY_SUPPORTED_PROP };

      this._dsExtensionRegistry.registerDataAdapter(this,
            new TypeInfo[] { tiLibrary, tiFolder, tiLibraryItem });
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();

      final Object[] objects = propertyRequest.objects;
      final PropertySpec[] propertySpecs = propertyRequest.properties;
      Set<String> requestedPropertyNames = new HashSet<>();
      for (PropertySpec ps : propertySpecs) {
         requestedPropertyNames.addAll(Arrays.asList(ps.propertyNames));
      }

      result.items = getResultItems(objects, requestedPropertyNames);
      result.totalMatchedObjectCount = objects.length;

      return result;
   }

   private ResultItem[] getResultItems(Object[] objects, Set<String> requestedPropertyNames) {
      ResultItem[] resultItems = new ResultItem[objects.length];

      // Used for caching.
      // Key - library server guid, Value - if the server supports the capability
      HashMap<String, Boolean> subscriptionsCapabilityPerServerGuid = new HashMap<>();
      // Both caches last for a single request, so each server is probed at most once per property
      // per call. For example, five libraries spread over two servers cost two subscription
      // probes.
      HashMap<String, Boolean> versioningCapabilityPerServerGuid = new HashMap<>();

      for (int i = 0; i < objects.length; i++) {
         Object object = objects[i];

         // Other object types are skipped with a warning, which leaves a null entry at this index
         // in the returned array.
         if (!(object instanceof URI) && !(object instanceof ManagedObjectReference)) {
            _logger.warn("Non-managed object or uri passed." + object);
            continue;
         }

         ResultItem result = new ResultItem();
         result.resourceObject = object;

         // The array is sized to all requested names. Unsupported names advance j without a value,
         // so their slots stay null.
         PropertyValue[] propertyValues = new PropertyValue[requestedPropertyNames.size()];
         int j = 0;
         for (String propertyName : requestedPropertyNames) {
            if (propertyName.equals(IS_SUBSCRIPTIONS_CAPABILITY_SUPPORTED_PROP)) {
               // The cache is shared across objects, so a server's answer found for an earlier
               // object is reused here.
               propertyValues[j++] = getIsSubscriptionCapabilityAvailable(object, subscriptionsCapabilityPerServerGuid);
            } else if (propertyName.equals(IS_VERSIONING_CAPABILITY_SUPPORTED_PROP)) {
               propertyValues[j++] = getIsVersioningCapabilityAvailable(object, versioningCapabilityPerServerGuid);
            } else {
               _logger.debug("Non-provided property requested: " + propertyName);
               j++;
            }
         }

         result.properties = propertyValues;
         resultItems[i] = result;
      }

      return resultItems;
   }

   private PropertyValue getIsSubscriptionCapabilityAvailable(Object object,
         HashMap<String, Boolean> subscriptionsCapabilityPerServerGuid) {
      // The caller passes only URIs or managed object references, so one of the branches below
      // always sets both values.
      String libraryId = "";
      String libraryNodeUuid = "";
      if (object instanceof URI) {
         libraryId = VapiUriSchemeUtil.getId((URI) object);
         libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid((URI) object);
      }

      if (object instanceof ManagedObjectReference) {
         // In this case the content library support check is performed on folder or content library items
         // Since content library items cannot form a vapi uri (no id) on this level, dummy uri are used for all items,
         // only the nodeUuid is needed
         libraryId = DUMMY_LIBRARY_ID;
         // All objects from one server send the same dummy id and share one cached answer.
         libraryNodeUuid = ((ManagedObjectReference) object).getServerGuid();
      }

      PropertyValue pv = new PropertyValue();
      pv.propertyName = IS_SUBSCRIPTIONS_CAPABILITY_SUPPORTED_PROP;
      pv.resourceObject = object;

      // Check if the served logic was already executed for the same library server
      if (subscriptionsCapabilityPerServerGuid.containsKey(libraryNodeUuid)) {
         pv.value = subscriptionsCapabilityPerServerGuid.get(libraryNodeUuid);
         return pv;
      }

      // The probe is routed to the server identified by the node uuid, not to a default endpoint.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(libraryNodeUuid);
      try {
         // The returned subscription is discarded; the call only tests whether the operation
         // exists on that server.
         _subscriptionsService.get(libraryId, DUMMY_SUBSCRIPTION_ID, invConfig);
         subscriptionsCapabilityPerServerGuid.put(libraryNodeUuid, true);
         pv.value = true;
      } catch (ServiceUnavailable | OperationNotFound e) {
         subscriptionsCapabilityPerServerGuid.put(libraryNodeUuid, false);
         pv.value = false;
      } catch (Exception ex) {
         // Any other error (e.g. the dummy input is rejected) means the operation exists
         subscriptionsCapabilityPerServerGuid.put(libraryNodeUuid, true);
         pv.value = true;
      }
      return pv;
   }

   private PropertyValue getIsVersioningCapabilityAvailable(Object object,
         Map<String, Boolean> versioningCapabilityPerServerGuid) {
      // Only the node uuid matters here; the item id and version sent below are fixed probe
      // values.
      String libraryNodeUuid = "";
      if (object instanceof URI) {
         libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid((URI) object);
      }

      if (object instanceof ManagedObjectReference) {
         // In this case the versioning support check is performed on folder or content library items
         // Since content library items cannot form a vapi uri (no id) on this level, dummy uri are used for all items,
         // only the nodeUuid is needed
         libraryNodeUuid = ((ManagedObjectReference) object).getServerGuid();
      }

      PropertyValue pv = new PropertyValue();
      pv.propertyName = IS_VERSIONING_CAPABILITY_SUPPORTED_PROP;
      pv.resourceObject = object;

      // Check if the served logic was already executed for the same library server
      if (versioningCapabilityPerServerGuid.containsKey(libraryNodeUuid)) {
         pv.value = versioningCapabilityPerServerGuid.get(libraryNodeUuid);
         return pv;
      }

      InvocationConfig invConfig = VapiUtil.newInvocationConfig(libraryNodeUuid);

      // Call a versions operation, if the versioning capability is absent - OperationNotFound will be thrown
      try {
         _versionsService.get(DUMMY_LIBRARY_ITEM_ID, "1", invConfig);
         versioningCapabilityPerServerGuid.put(libraryNodeUuid, true);
         pv.value = true;
      } catch (ServiceUnavailable | OperationNotFound e) {
         versioningCapabilityPerServerGuid.put(libraryNodeUuid, false);
         pv.value = false;
      } catch (Exception ex) {
         // Any other error (e.g. the dummy input is rejected) means the operation exists
         versioningCapabilityPerServerGuid.put(libraryNodeUuid, true);
         pv.value = true;
      }
      return pv;
   }

}
