/*
 * Bundles the inputs for validating a deployment onto a resource pool: the template, where it is
 * placed, how the source content is supplied, and the shared common context.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vise.core.model.annotation.optional;

/**
 * See {@code com.vmware.vcenter.ovf.Resource_Pool.DeploymentSpec}
 */
public class DeployOnResourcePoolValidationSpec {
   public String name;
   /**
    * Because these fields are typed Object, Jackson writes and reads the concrete class name in a
    * _type property so each value deserializes to its original class.
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object template;
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object provisioningTarget;
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object host;
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object folder;
   public ImportSessionTypes.SourceType sourceType;
   public ImportSessionTypes.PushSourceContentType pushContentType;
   public ImportSessionTypes.PushSourceOvfOption pushOvfOption;
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object[] commonContext;
   @optional
   public String sslThumbprint;
}
