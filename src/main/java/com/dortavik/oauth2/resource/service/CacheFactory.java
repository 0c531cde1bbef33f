/*
 * Declares a string-keyed object cache with whole-map access and get, put and remove by key.
 */
package com.dortavik.oauth2.resource.service;

import java.util.Map;

public interface CacheFactory {

    Map<String, Object> getCacheMap();

    Object getParameterValueForKey(String key);

    void putParameterValueForKey(String key, Object value);

    void removeParameterForKey(String key);
}
