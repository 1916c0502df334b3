package com.vmware.vise.store;

/**
 * A grant to read a piece of user data given to a group of users.
 */
public class GroupPermission extends Permission {
}
