package com.vmware.vise.store;

/**
 * A condition on user data: the key ("uid", or "value") compared by the
 * operator ("=") with the value.
 */
public class SearchCondition {

   public String key;

   public String op;

   public String value;
}
