// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

/** Values made once per key, asynchronously, and shared by all who ask for that key. */
public interface FutureMap<K, V> {

   /** The value of the key, made by the behavior's session set-up when there is none yet. */
   V get(AbstractVlsiServiceBehavior<K> behavior, K key);
}
