/*
 * Result of a settings diff: overall error messages plus a list of per-element results.
 */
package com.vmware.vsphere.client.hostprofile.data;

import java.util.List;

public class CopyHostProfileSettingsDiffData {
   public List<String> errorMessages;
   public List<CopyHostProfileSettingsDiffElementData> elements;
}
