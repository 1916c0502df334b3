/*
 * Carries the result of the deploy, message-check and file-info calls as public fields: URIs of
 * the OVF files, a new context and a task reference.
 */
package com.vmware.vsphere.client.provisioning.ovf;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class OvfFileInfoResult {
   public URI manifestURI;
   public URI descriptorURI;
   public URI certificateURI;
   public List<URI> messagesURI;
   public Map<String, URI>fileByUri;
   /**
    * Jackson writes each element's class name into a _type property, so elements read back as
    * their original types.
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public List<Object> newContext;
   public ManagedObjectReference task;
}
