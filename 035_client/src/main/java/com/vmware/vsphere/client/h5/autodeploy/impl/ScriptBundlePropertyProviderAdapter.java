/*
 * Supplies the name and grantedPrivileges properties of Auto Deploy script bundle references to
 * the data service. The constructor registers the adapter for the rbd1:ScriptBundle type with
 * those two properties. getProperties merges the requested names from all property specs, and
 * computePropertyValues resolves them for each reference. The name is read from the bundle's
 * metadata on its own server, and the privileges from that server's root folder.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.rbd.ScriptBundle;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptBundlePropertyProviderAdapter implements
      PropertyProviderAdapter {

   private final AutoDeployServiceFactory _autoDeployServiceFactory;
   private final QueryExecutor _queryExecutor;

   private static final String NAME = "name";
   private static final String SCRIPT_BUNDLE_TYPE = "rbd1:ScriptBundle";

   private static final Log _logger =
         LogFactory.getLog(ScriptBundlePropertyProviderAdapter.class);

   public ScriptBundlePropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         AutoDeployServiceFactory autoDeployServiceFactory,
         QueryExecutor queryExecutor) {

      // Declares the script bundle type with exactly the two properties that computePropertyValues
      // can fill.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _autoDeployServiceFactory = autoDeployServiceFactory;
      _queryExecutor = queryExecutor;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = SCRIPT_BUNDLE_TYPE;
      typeInfo.properties =
            new String[] {
                  NAME,
                  "grantedPrivileges"
            };

      return new TypeInfo[] { typeInfo };
   }

   /**
    * Returns the relevant properties for a given set of script bundles in the
    * request.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // Collects one global set of requested properties for all objects.
      PropertySpec[] properties = propertyRequest.properties;
      // Because the set is the union over all specs, every object receives every property named in
      // any spec, and repeated names count once.
      Set<String> reqPropSet = new HashSet<>();
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      ResultSet result = new ResultSet();
      List<ResultItem> items = new ArrayList<ResultItem>();

      Object[] objects = propertyRequest.objects;
      // Objects that are not ManagedObjectReferences are skipped without an item, so the result
      // can hold fewer items than requested objects; the remaining items keep their order.
      for (Object object : objects) {
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference scriptBundleRef =
                  (ManagedObjectReference) object;
            ResultItem resultItem = new ResultItem();
            resultItem.resourceObject = object;

            resultItem.properties =
                  computePropertyValues(reqPropSet, scriptBundleRef);

            items.add(resultItem);
         }
      }
      result.items = items.toArray(new ResultItem[items.size()]);
      return result;
   }

   private PropertyValue[] computePropertyValues(Set<String> reqProps,
         ManagedObjectReference scriptBundleRef) {
      ArrayList<PropertyValue> result = new ArrayList<PropertyValue>();

      String serverGuid = scriptBundleRef.getServerGuid();

      // The name comes from fetching the bundle managed object on the reference's own server.
      // Unlike the privileges lookup below, errors here are not caught and leave getProperties as
      // an exception.
      if (reqProps.contains(NAME)) {
         Map<String, AutoDeployService> autoDeployServices =
               new HashMap<String, AutoDeployService>();
         if (!autoDeployServices.containsKey(serverGuid)) {
            autoDeployServices.put(serverGuid,
                  _autoDeployServiceFactory.getService(serverGuid));
         }
         AutoDeployService autoDeploy =
               autoDeployServices.get(scriptBundleRef.getServerGuid());
         ScriptBundle scriptBundle =
               (ScriptBundle) autoDeploy.getManagedObject(scriptBundleRef);
         String name = scriptBundle.getMetadata().getName();
         result.add(createPropValue(NAME, name, scriptBundleRef));
      }

      // grantedPrivileges is read from the vCenter root folder of the bundle's server, not from
      // the bundle, so all bundles on one server get the same value. A failed query is logged and
      // the property is left out of the result, so the rest of the request still succeeds.
      if (reqProps.contains("grantedPrivileges")) {
         try {
            Object grantedPrivileges =
                  _queryExecutor.getProperty(
                        ManagedObjectUtil.getRootFolder(serverGuid),
                        "grantedPrivileges");
            result.add(createPropValue("grantedPrivileges", grantedPrivileges,
                  scriptBundleRef));
         } catch (Exception e) {
            _logger.error("Could not retrieve privileges for VC root folder", e);
         }
      }
      return result.toArray(new PropertyValue[result.size()]);
   }

   /**
    * Ties each value to the bundle reference, including grantedPrivileges, which is read from the
    * root folder.
    */
   private PropertyValue createPropValue(String name, Object value,
         Object resourceObject) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = resourceObject;
      return propValue;
   }
}
