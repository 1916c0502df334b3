package com.vmware.vsphere.client.h5.autodeploy.rule;

import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Specification object for editing the contents of an AutoDeploy Rule.
 */
public class EditRuleContentsSpec {

   /** Rule Name */
   public String name;

   /** Pattern list of the Rule */
   public Rule.Pattern[] patternList;

   /** Host Location of the Rule */
   public ManagedObjectReference hostLocation;

   /** HostProfile of the Rule, optional */
   public ManagedObjectReference hostProfile;

   /** PxeProfile/ImageProfile of the Rule */
   public ManagedObjectReference pxeProfile;

   /** ScriptBundle of the Rule, optional */
   public ManagedObjectReference scriptBundle;

   /** Depotless image profile spec */
   public URI imageProfile;

   /** Flag indicating if image profile signature check should be skipped. */
   public Boolean skipImageProfileSignatureCheck;
}
