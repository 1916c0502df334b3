package com.vmware.vise.metadata.impl;

/**
 * Whether a type is registered as owned by the registering bundle (explicit) or shared (common).
 */
public enum TypeOwnership {
   COMMON,
   EXPLICIT
}
