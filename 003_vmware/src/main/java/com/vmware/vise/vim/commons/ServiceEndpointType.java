package com.vmware.vise.vim.commons;

/**
 * The kinds of service endpoints of a linked group.
 */
public enum ServiceEndpointType {
   /** The API of a VC. */
   VC,
   /** The inventory service beside a VC. */
   INVENTORY_SERVICE
}
