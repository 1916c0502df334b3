package com.vmware.vise.store;

/**
 * A grant to read a piece of user data.
 */
public class Permission {
}
