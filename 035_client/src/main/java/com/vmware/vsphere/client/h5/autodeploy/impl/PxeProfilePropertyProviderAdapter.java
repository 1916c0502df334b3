/*
 * Serves the "name" property of "rbd1:PxeProfile" objects to the data service, setting it to the
 * image profile name each PXE profile reports. The adapter registers itself with the registry when
 * constructed. Each request then resolves the profiles through the Auto Deploy service of their
 * own vCenter.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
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

public class PxeProfilePropertyProviderAdapter implements PropertyProviderAdapter {
   private final AutoDeployServiceFactory _autoDeployServiceFactory;

   private static final String NAME = "name";
   private static final String PXE_PROFILE_TYPE = "rbd1:PxeProfile";

   /**
    * Builds a result holding exactly one property, always named "name", whose resource object is
    * the queried object itself.
    */
   private static ResultItem createResultItem(Object object, String name) {
      PropertyValue value = new PropertyValue();
      value.propertyName = NAME;
      value.value = name;
      value.resourceObject = object;
      ResultItem item = new ResultItem();
      item.resourceObject = object;
      item.properties = new PropertyValue[] {value};
      return item;
   }

   public PxeProfilePropertyProviderAdapter(DataServiceExtensionRegistry registry,
                                            AutoDeployServiceFactory autoDeployServiceFactory) {
      // Registration declares only the "name" property, which is the one property getProperties
      // ever fills.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _autoDeployServiceFactory = autoDeployServiceFactory;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = PXE_PROFILE_TYPE;
      typeInfo.properties = new String[] {NAME};
      return new TypeInfo[] {typeInfo};
   }

   /**
    * Only the requested objects are read, so each result item carries just "name" whatever
    * properties the request names.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();
      List<ResultItem> items = new ArrayList<ResultItem>();

      Map<String, AutoDeployService> autoDeployServices = new HashMap<String, AutoDeployService>();
      AutoDeployService autoDeploy = null;
      // Objects that are not ManagedObjectReference get no result item, so the returned array can
      // be shorter than the request. Items keep the request's order.
      for (Object object : propertyRequest.objects) {
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference pxeProfileRef = (ManagedObjectReference) object;
            String serverGuid = pxeProfileRef.getServerGuid();
            // Caches one service per server GUID for this request, so ten profiles on one vCenter
            // cost a single factory call.
            if (!autoDeployServices.containsKey(serverGuid)) {
               autoDeployServices.put(serverGuid, _autoDeployServiceFactory.getService(serverGuid));
            }
            autoDeploy = autoDeployServices.get(pxeProfileRef.getServerGuid());
            PxeProfile pxeprofile = (PxeProfile) autoDeploy.getManagedObject(pxeProfileRef);
            String name = pxeprofile.retrieveImageProfileName();
            ResultItem item = createResultItem(object, name);
            items.add(item);
         }
      }
      // A request with no matching objects returns an empty item array, never a null one.
      result.items = items.toArray(new ResultItem[items.size()]);
      return result;
   }
}
