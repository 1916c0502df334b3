package com.vmware.vsphere.client.provisioning.ovf;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfMessage;

import java.util.List;

/**
 * What a query of an OVF package gives: the deployment context with the package's current
 * parameters, and the errors, warnings and information messages of the query.
 */
public class OvfQueryResult {
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public List<Object> newContext;
   public List<OvfError> errors;
   public List<OvfMessage> warnings;
   public List<OvfMessage> infos;
}
