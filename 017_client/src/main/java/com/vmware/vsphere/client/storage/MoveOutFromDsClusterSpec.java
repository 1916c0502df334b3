package com.vmware.vsphere.client.storage;

public class MoveOutFromDsClusterSpec {
   // This wrapper spec for moving a datastore out of a datastore cluster
   // does not have additional parameters for now.
}
