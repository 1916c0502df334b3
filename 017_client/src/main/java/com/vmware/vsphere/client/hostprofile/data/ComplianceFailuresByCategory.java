/*
 * Groups compliance failure values under a single category name.
 */
package com.vmware.vsphere.client.hostprofile.data;

import java.util.ArrayList;

public class ComplianceFailuresByCategory {
    public String category;
    public ArrayList<ComplianceFailureValue> complianceFailures;
}
