// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata.impl;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.ComponentInfo;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.FingerprintResult;
import com.vmware.vapi.metadata.MetadataClientException;
import com.vmware.vapi.metadata.MetadataType;

/**
 * Makes the {@link ApiMetadata} of a set of metadata providers. The stand-in reads no metadata
 * format: every component asked for is reported as having no metadata (an error result), and no
 * filter gives no components.
 */
public class ApiMetadataFactory {

   public ApiMetadata getApiMetadata(Map<Class<? extends Service>, ApiProvider> providers) {
      return new ApiMetadata() {
         @Override
         public Map<String, FingerprintResult> getFingerprint(Set<String> componentIdFilter) {
            Map<String, FingerprintResult> result = new LinkedHashMap<>();
            if (componentIdFilter != null) {
               for (String component : componentIdFilter) {
                  result.put(component, new FingerprintResult(null, unavailable(component)));
               }
            }
            return result;
         }

         @Override
         public Map<String, ComponentInfoResult> getComponentInfo(Set<String> componentIdFilter) {
            Map<String, ComponentInfoResult> result = new LinkedHashMap<>();
            if (componentIdFilter != null) {
               for (String component : componentIdFilter) {
                  MetadataClientException error = unavailable(component);
                  result.put(component, new ComponentInfoResult() {
                     @Override
                     public List<MetadataClientException> getErrors() {
                        return List.of(error);
                     }

                     @Override
                     public ComponentInfo getComponentInfo() {
                        return null;
                     }

                     @Override
                     public EnumSet<MetadataType> getMetadataTypes() {
                        return EnumSet.noneOf(MetadataType.class);
                     }
                  });
               }
            }
            return result;
         }

         private MetadataClientException unavailable(String component) {
            return new MetadataClientException("No metadata of component " + component + " from "
                  + providers.keySet());
         }
      };
   }
}
