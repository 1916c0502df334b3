/*
 * Supplies the "name" property of Auto Deploy script bundles to the data service. The constructor
 * registers this adapter for the type "rbd1:ScriptBundle" with that single property. getProperties
 * takes each requested object that is a ManagedObjectReference, finds the Auto Deploy service for
 * its server GUID, fetches the script bundle and reads the name from its metadata. Each name goes
 * into one ResultItem, and objects of any other class are skipped. Only "name" is ever returned,
 * whatever properties the request lists.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.vmware.vim.binding.rbd.ScriptBundle;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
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

/**
 * com.vmware.vim.binding.rbd.ScriptBundle property provider. Calculates the value for some properties of
 * com.vmware.vim.binding.rbd.ScriptBundle
 * objects.
 *
 */
public class ScriptBundlePropertyProviderAdapter implements PropertyProviderAdapter {

   private final AutoDeployServiceFactory _autoDeployServiceFactory;

   private static final String NAME = "name";
   private static final String SCRIPT_BUNDLE_TYPE = "rbd1:ScriptBundle";

   /**
    * Builds an item that carries just the "name" value, with the same object set on both the item
    * and the property value.
    */
   private static ResultItem createResultItem(Object object, String name) {
       PropertyValue value = new PropertyValue();
       value.propertyName = NAME;
       value.value = name;
       value.resourceObject = object;

       ResultItem item = new ResultItem();
       item.resourceObject = object;
       item.properties = new PropertyValue[] { value };
       return item;
  }

   public ScriptBundlePropertyProviderAdapter(DataServiceExtensionRegistry registry, AutoDeployServiceFactory autoDeployServiceFactory) {
       registry.registerDataAdapter(this, getProvidedTypeInfos());
       this._autoDeployServiceFactory = autoDeployServiceFactory;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      // The type and property list here must match what getProperties returns, since registration
      // advertises them.
      typeInfo.type = SCRIPT_BUNDLE_TYPE;
      typeInfo.properties = new String[] {
         NAME
      };
      return new TypeInfo[] {
                  typeInfo
      };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();
      List<ResultItem> items = new ArrayList<ResultItem>();
      // Caches services per server GUID for this call only, so the factory is asked once per GUID
      // even when many bundles share a server.
      Map<String, AutoDeployService> autoDeployServices = new HashMap<String, AutoDeployService>();
      AutoDeployService autoDeploy = null;
      for (Object object : propertyRequest.objects) {
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference scriptBundleRef = (ManagedObjectReference) object;
            String serverGuid = scriptBundleRef.getServerGuid();
            if (!autoDeployServices.containsKey(serverGuid)) {
               autoDeployServices.put(serverGuid, _autoDeployServiceFactory.getService(serverGuid));
            }
            autoDeploy = autoDeployServices.get(scriptBundleRef.getServerGuid());
            // The cast assumes every reference in the request points to a script bundle on that
            // server.
            ScriptBundle scriptBundle = (ScriptBundle) autoDeploy.getManagedObject(scriptBundleRef);
            String name = scriptBundle.getMetadata().getName();
            ResultItem item = createResultItem(object, name);
            items.add(item);
         }
      }
      // The array holds the items in request order, without the skipped objects.
      result.items = items.toArray(new ResultItem[items.size()]);
      return result;
   }
}
