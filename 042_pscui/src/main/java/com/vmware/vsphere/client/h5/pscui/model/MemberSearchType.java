package com.vmware.vsphere.client.h5.pscui.model;

/**
 * Which members (users, groups or both) a member search returns
 *
 */
public enum MemberSearchType {
   /**
    * Renaming a constant changes the string that name() and valueOf() use.
    */
   USER,
   GROUP,
   ALL
   }
