/*
 * Identifiable model that also exposes a name for its target.
 */
package com.vmware.vsphere.client.drs.model;

public interface TargetNameData extends IdentifiableModel {
   String getName();
}
