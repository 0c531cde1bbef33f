/*
 * Implements CacheFactory on top of the Hazelcast map named ssoServiceMap. Every operation fetches
 * the map from the injected instance again, so reads and writes go straight to the cluster. If the
 * lookup throws, getCacheMap logs it and returns an empty local HashMap, so gets then return null
 * and puts and removes affect only that throwaway map.
 */
package com.dortavik.oauth2.resource.service.impl;

import com.hazelcast.core.HazelcastInstance;
import com.dortavik.oauth2.resource.service.CacheFactory;
import com.dortavik.oauth2.resource.service.SsoService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class HazelcastCacheImpl implements CacheFactory {

    private static final Logger log = LoggerFactory.getLogger(HazelcastCacheImpl.class);

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private SsoService ssoService;

    @Override
    public Map<String, Object> getCacheMap() {
        // Fallback returned when the lookup below throws; nothing written to it reaches the
        // cluster.
        Map<String, Object> cacheMap = new HashMap<>();
        try {
            cacheMap = hazelcastInstance.getMap("ssoServiceMap");
        } catch (Exception e) {
            log.error("[FATAL] Error fetching locations map from hazelcast. Error - {}", e);
        }
        return cacheMap;
    }

    @Override
    public Object getParameterValueForKey(String key) {
        Map<String, Object> tokenMap = getCacheMap();
        // A null or empty map gives null, the same result as a missing key.
        if (!CollectionUtils.isEmpty(tokenMap)) {
            if (tokenMap.containsKey(key)) {
                return tokenMap.get(key);
            }
        }
        return null;
    }

    @Override
    public void putParameterValueForKey(String key, Object value) {
        // StringUtils.isEmpty treats null and "" as empty, so such keys or values are skipped
        // without notice, while values like 0 or false are stored.
        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
            Map<String, Object> tokenMap = getCacheMap();
            tokenMap.put(key, value);
        }
    }

    @Override
    public void removeParameterForKey(String key) {
        Map<String, Object> tokenMap = getCacheMap();
        // Removing a key that is absent is a no-op.
        if (tokenMap.containsKey(key)) {
            tokenMap.remove(key);
        }

    }

}
