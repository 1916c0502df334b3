/*
 * Plain mutable holder whose public fields are read and written directly, with no validation or
 * behavior of its own.
 */
package com.vmware.vsphere.client.provisioning.ovf.impl;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vcenter.ovf.ImportSessionTypes;

import java.net.URI;

/**
 * Data object containing all information needed for deploying new VA/OVF over REST.
 */
public class DeploySession {
   public String sessionId;
   public String clientToken;
   public URI source;
   public String sslThumbprint;
   public ImportSessionTypes.SourceType sourceType;
   public ImportSessionTypes.PushSourceContentType pushContentType;
   public ImportSessionTypes.PushSourceOvfOption pushOvfOption;
   /**
    * The target's concrete class name is written to a "_type" property so Jackson can restore the
    * real type into this Object field.
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object provisioningTarget;
}
