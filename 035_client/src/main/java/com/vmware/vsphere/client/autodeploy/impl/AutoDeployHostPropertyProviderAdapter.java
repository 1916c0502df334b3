/*
 * Supplies the associatedImageProfile and associatedImageProfileName properties of HostSystem
 * objects to the data service. The constructor registers the adapter with the registry for exactly
 * those two properties. getProperties then does the following for each requested host: it looks up
 * the AutoDeploy service of the host's server and asks that service's PXE profile manager for the
 * profiles associated with the host. It reports the first profile found, and that profile's image
 * profile name.
 */
package com.vmware.vsphere.client.autodeploy.impl;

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
import com.vmware.vsphere.client.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.autodeploy.connection.impl.AutoDeployServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoDeployHostPropertyProviderAdapter implements PropertyProviderAdapter {

   /**
    * Source of one AutoDeployService per server GUID; getProperties asks it at most once per
    * distinct GUID in each request.
    */
   private final AutoDeployServiceFactory _autoDeployServiceFactory;

   private static final String ASSOCIATED_IMAGE_PROFILE = "associatedImageProfile";
   private static final String ASSOCIATED_IMAGE_PROFILE_NAME = "associatedImageProfileName";

   /**
    * Builds one property result tied to the requested object; the value may be null, as it is for
    * a host with no associated profile.
    */
   private static PropertyValue createPropertyValue(String propertyName,
               Object value, Object object) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = propertyName;
      propValue.value = value;
      propValue.resourceObject = object;
      return propValue;
   }

   /**
    * Return the TypeInfos for which this provides data.
    *
    * @return <code>TypeInfo[]</code>
    */
   private static TypeInfo[] getProvidedTypeInfos() {
      // Only HostSystem is declared, so the data service routes requests for just these two host
      // property names here.
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = "HostSystem";
      typeInfo.properties = new String[] {
              ASSOCIATED_IMAGE_PROFILE,
              ASSOCIATED_IMAGE_PROFILE_NAME
      };

      return new TypeInfo[]{ typeInfo };
   }

   /**
    * @param registry
    *          registry this adapter registers itself with
    * @param autoDeployServiceFactory
    *          factory providing the AutoDeploy service per server
    */
   public AutoDeployHostPropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         AutoDeployServiceFactory autoDeployServiceFactory) {
      // Registering inside the constructor means creating the adapter is all that is needed to
      // hook it into the data service; the factory field is assigned right after.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _autoDeployServiceFactory = autoDeployServiceFactory;
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();
      List<ResultItem> items = new ArrayList<ResultItem>();

      // Cache local to this call, so hosts from the same server share one service: three hosts on
      // one server cause one getService call, not three.
      Map<String, AutoDeployService> autoDeployServices = new HashMap<String, AutoDeployService>();
      AutoDeployService service = null;

      for(Object object : propertyRequest.objects) {
         List<PropertyValue> values = new ArrayList<PropertyValue>();

         ManagedObjectReference hostRef = (ManagedObjectReference) object;

         String serverGuid = hostRef.getServerGuid();

         if (!autoDeployServices.containsKey(serverGuid)) {
            autoDeployServices.put(serverGuid, _autoDeployServiceFactory.getService(serverGuid));
         }

         // Reset for each host so a profile found for one host never carries over to the next; the
         // name stays empty when no profile is found.
         ManagedObjectReference pxeProfile = null;
         String pxeProfileName = "";

         // The profile lookup runs once per PropertySpec, not once per property name, and a later
         // spec that finds no profile keeps the one found by an earlier spec.
         for (PropertySpec spec : propertyRequest.properties) {
            service = autoDeployServices.get(serverGuid);

            PxeProfileManager manager = service.getPxeProfileManager();
            ManagedObjectReference[] pxeProfiles = manager.findAssociatedProfile(hostRef);

            // Only the first associated profile is reported; a null or empty array leaves
            // pxeProfile unchanged.
            if(pxeProfiles != null && pxeProfiles.length > 0){
               pxeProfile = pxeProfiles[0];
            }

            for (String propertyName : spec.propertyNames) {
               if (ASSOCIATED_IMAGE_PROFILE.equals(propertyName)) {
                  values.add(createPropertyValue(ASSOCIATED_IMAGE_PROFILE, pxeProfile, object));
               } else if (ASSOCIATED_IMAGE_PROFILE_NAME.equals(propertyName)) {
                  // The name is fetched through a stub of the profile only when a profile exists;
                  // otherwise the empty string is returned.
                  if (pxeProfile != null) {
                     PxeProfile profile = (PxeProfile) service.getManagedObject(pxeProfile);
                     pxeProfileName = profile.retrieveImageProfileName();
                  }

                  values.add(createPropertyValue(ASSOCIATED_IMAGE_PROFILE_NAME, pxeProfileName, object));
               }
            }
         }

         // Every requested host gets an item, with an empty property array if none of the
         // requested names matched.
         ResultItem item = new ResultItem();
         item.resourceObject = object;
         item.properties = values.toArray(new PropertyValue[values.size()]);
         items.add(item);
      }

      result.items = items.toArray(new ResultItem[items.size()]);
      return result;
   }
}
