/*
 * Sends network mappings for validation with a common context whose entries Jackson types by the
 * _type property.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

public class NetworkMappingsValidationSpec {
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object[] commonContext;
   public NetworkMappingsSpec mappingSpec;
}
