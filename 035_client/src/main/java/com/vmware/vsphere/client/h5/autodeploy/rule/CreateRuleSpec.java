package com.vmware.vsphere.client.h5.autodeploy.rule;

/**
 * Specification object for creating AutoDeploy Rules.
 */
public class CreateRuleSpec extends EditRuleContentsSpec {

   /** GUID of the target VC Server. Required. */
   public String vcServerGuid;
}
