package com.vmware.vsphere.client.vcde;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vcde.util.StructTypeUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.FactoryBean;

/**
 * Spring-DM factory bean used for obtaining a map of struct types in VCDE wrapped into canonical
 * class infos used to determine the type at runtime.
 */
public class VcdeStructTypesMapFactoryBean implements FactoryBean<Map<String, StructType>> {

   private final HashMap<String, StructType> canonicalNameToStructTypeMap = new HashMap<String, StructType>();

   public VcdeStructTypesMapFactoryBean() {
      StructTypeUtil.populateCanonicalNameToStructTypeMap(canonicalNameToStructTypeMap);
   }

   @Override
   public Map<String, StructType> getObject() throws Exception {
      return canonicalNameToStructTypeMap;
   }

   @Override
   public boolean isSingleton() {
      return true;
   }

   @Override
   public Class<?> getObjectType() {
      return Map.class;
   }
}
