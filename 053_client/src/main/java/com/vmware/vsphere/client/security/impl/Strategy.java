package com.vmware.vsphere.client.security.impl;

/**
 * How a VC source picks the start-up manager server, which it puts first in
 * the list it gives.
 */
public enum Strategy {
   /** The most suitable server nearest to this node (same node, then same SSO domain). */
   NEAREST,
   /** The most suitable server among those of the latest version. */
   LATEST
}
