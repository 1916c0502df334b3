/*
 * Pairs an untyped policy object with a string-to-string map of localized policy text.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

import java.util.Map;

@data
public class PolicyData {

   public Map<String, String> localizedPolicy;

   public Object policy;

}
