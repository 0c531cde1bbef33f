/*
 * Declares a generic keyed cache contract: keyed lookups plus a whole-cache flush.
 */
package com.dortavik.oauth2.resource.service;

public interface CacheService<K, V> {
  V get(K key);

  void flushCache();

  V getNew(K key);
}
