/*
 * Supplies two HostSystem properties, the host's associated PXE profile reference and that
 * profile's image profile name, by asking the Auto Deploy service of each host's server. The
 * constructor registers the adapter with the data service registry for just these two property
 * names. getProperties walks the requested hosts in order, creates at most one service per server
 * GUID, looks up the host's associated profiles and builds one result item per host that holds
 * only the requested values it recognises.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.rbd.PxeProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoDeployHostPropertyProviderAdapter implements PropertyProviderAdapter {
   private final AutoDeployServiceFactory _autoDeployServiceFactory;

   // Image profile properties names
   private static final String ASSOCIATED_IMAGE_PROFILE =
      "associatedImageProfile";

   /**
    * Unlike the reference property, reading this name needs one more remote call on the profile
    * object itself.
    */
   private static final String ASSOCIATED_IMAGE_PROFILE_NAME =
      "associatedImageProfileName";

   /**
    * Each value carries its host reference as resourceObject, so the client can match it to the
    * host.
    */
   private static PropertyValue createPropertyValue(
         String propertyName, Object value, Object object) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = propertyName;
      propValue.value = value;
      propValue.resourceObject = object;
      return propValue;
   }

   private static TypeInfo [] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();

      // specify the type for which this adapter will provide properties
      typeInfo.type = "HostSystem";

      // specify the names of the properties this adapter will provide
      // for each object of the type specified above
      typeInfo.properties = new String[] {
         ASSOCIATED_IMAGE_PROFILE,
         ASSOCIATED_IMAGE_PROFILE_NAME,
      };

      return new TypeInfo [] { typeInfo };
   }

   public AutoDeployHostPropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         AutoDeployServiceFactory autoDeployServiceFactory) {
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _autoDeployServiceFactory = autoDeployServiceFactory;
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();

      List<ResultItem> items = new ArrayList<ResultItem>();

      // Keyed by server GUID, so hosts sharing a server share one service; three hosts on two
      // servers cause two getService calls.
      Map<String, AutoDeployService> autoDeployServices =
         new HashMap<String, AutoDeployService>();
      AutoDeployService service = null;

      // get the appropriate object(s) from the inventory
      for (Object object : propertyRequest.objects) {
         List<PropertyValue> values = new ArrayList<PropertyValue>();

         ManagedObjectReference hostRef = (ManagedObjectReference) object;
         String serverGuid = hostRef.getServerGuid();

         // Obtain service for the server.
         if (!autoDeployServices.containsKey(serverGuid)) {
            autoDeployServices.put(
               serverGuid,
               _autoDeployServiceFactory.getService(serverGuid));
         }

         // Reset for every host so one host's profile or name never carries over to the next; a
         // host with no profile reports a null reference and an empty name.
         ManagedObjectReference pxeProfile = null;
         String pxeProfileName = "";

         // Cycle through all requested properties.
         for (PropertySpec spec : propertyRequest.properties) {
            // Runs once per property spec, so a request with two specs looks the host's profiles
            // up twice; if a lookup returns nothing, pxeProfile keeps its earlier value.
            service = autoDeployServices.get(serverGuid);

            PxeProfileManager manager = service.getPxeProfileManager();
            ManagedObjectReference[] pxeProfiles =
               manager.findAssociatedProfile(hostRef);
            if (pxeProfiles != null && pxeProfiles.length > 0) {
               // Only the first associated profile is used.
               pxeProfile = pxeProfiles[0];
            }

            for (String propertyName : spec.propertyNames) {
               if (ASSOCIATED_IMAGE_PROFILE.equals(propertyName)) {
                  values.add(createPropertyValue(
                     ASSOCIATED_IMAGE_PROFILE,
                     pxeProfile,
                     object));
               } else if (ASSOCIATED_IMAGE_PROFILE_NAME.equals(propertyName)) {
                  // With no profile the empty default, or the name found for an earlier spec, is
                  // reported.
                  if (pxeProfile != null) {
                     // The details are queried separately for each pxe profile.
                     PxeProfile profile = (PxeProfile) service.getManagedObject(pxeProfile);
                     pxeProfileName = profile.retrieveImageProfileName();
                  }
                  values.add(createPropertyValue(
                     ASSOCIATED_IMAGE_PROFILE_NAME,
                     pxeProfileName,
                     object));
               }
            }
         }

         // Properties follow the spec order and then the name order within each spec; names other
         // than the two supported ones add nothing.
         ResultItem item = new ResultItem();
         item.resourceObject = object;
         item.properties = values.toArray(new PropertyValue[values.size()]);
         items.add(item);
      }

      // Only items are set; the error and total count fields of the result stay unset.
      result.items = items.toArray(new ResultItem[items.size()]);

      return result;
   }
}
