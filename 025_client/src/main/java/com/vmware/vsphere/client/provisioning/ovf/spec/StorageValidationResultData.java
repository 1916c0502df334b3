package com.vmware.vsphere.client.provisioning.ovf.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * The wizard's context with the storage choices applied.
 */
public class StorageValidationResultData {
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public List<Object> commonContext;
}
