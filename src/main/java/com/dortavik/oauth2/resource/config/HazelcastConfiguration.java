/*
 * Builds the embedded Hazelcast member used by the cache code. getHazelcastInstance starts a
 * member from getConfig, which assembles group credentials, network settings and one map and one
 * list definition from injected properties and the constants. Members join only over TCP/IP to the
 * single host named by user.management.host, with multicast switched off. Each getter builds new
 * config objects on every call, so no configuration state is shared between calls.
 */
package com.dortavik.oauth2.resource.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.ListConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MaxSizeConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HazelcastConfiguration {

    /**
     * Zero backups means each entry lives on one member only, so losing that member loses its
     * share of the map and list data.
     */
    private static final int BACKUP_COUNT = 0;
    /**
     * Shared cap: up to 1000 map entries per member and up to 1000 list items.
     */
    private static final int MAXIMUM_SIZE = 1000;
    /**
     * HazelcastCacheImpl fetches its map by the same literal, so the two must stay equal or that
     * map will not get the bounded settings below.
     */
    public static final String SSO_SERVICE_MAP = "ssoServiceMap";
    public static final String LOCATION_LIST = "locationList";

    @Value("${hazelcast.group.name}")
    private String groupName;

    @Value("${hazelcast.group.password}")
    private String groupPassword;

    @Value("${hazelcast.network.port}")
    private Integer networkPort;

    /**
     * When true and the port is taken, Hazelcast tries the following ports instead of failing to
     * bind.
     */
    @Value("${hazelcast.network.port.autoincrement}")
    private boolean networkPortAutoIncrement;

    @Value("${hazelcast.member.connection.timeout}")
    private Integer connectionTimeout;

    /**
     * Read as seconds by setTimeToLiveSeconds below.
     */
    @Value("${hazelcast.ttl}")
    private Integer timeToLive;

    @Value("${user.management.host}")
    private String userManagementHost;

    /**
     * Creating this bean starts a cluster member during context startup.
     */
    @Bean(name = "hazelcastInstance")
    public HazelcastInstance getHazelcastInstance() {
        return Hazelcast.newHazelcastInstance(getConfig());
    }

    public Config getConfig() {
        Config config = new Config();
        // Set the group config
        config.setGroupConfig(getGroupConfig());
        // Set the network config
        config.setNetworkConfig(getNetworkConfig());
        // Set the map config
        config.setMapConfigs(getMapConfig());
        // Set the list config
        config.addListConfig(getListConfig());
        // Turn off Hazelcast's own logging
        config.setProperty("hazelcast.logging.type", "none");

        return config;
    }

    public GroupConfig getGroupConfig() {
        return new GroupConfig(groupName, groupPassword);
    }

    public NetworkConfig getNetworkConfig() {
        NetworkConfig networkConfig = new NetworkConfig();
        networkConfig.setPort(networkPort);
        networkConfig.setPortAutoIncrement(networkPortAutoIncrement);
        networkConfig.setJoin(getJoinConfig());
        return networkConfig;
    }

    private JoinConfig getJoinConfig() {
        MulticastConfig multicastConfig = new MulticastConfig();
        multicastConfig.setEnabled(false);

        TcpIpConfig tcpIpConfig = new TcpIpConfig();
        tcpIpConfig.setEnabled(true);
        // The only address tried for joining, so every member must point at the same host to form
        // one cluster.
        tcpIpConfig.addMember(userManagementHost);

        JoinConfig joinConfig = new JoinConfig();
        joinConfig.setMulticastConfig(multicastConfig);
        joinConfig.setTcpIpConfig(tcpIpConfig);

        return joinConfig;
    }

    /**
     * Returns configs keyed by map name as setMapConfigs expects, which replaces any map configs
     * already on the Config.
     */
    public synchronized Map<String, MapConfig> getMapConfig() {
        final MaxSizeConfig maxSizeConfig = new MaxSizeConfig();
        maxSizeConfig.setSize(MAXIMUM_SIZE);
        // PER_NODE counts the limit on each member separately, so two members can hold up to 2000
        // entries in total.
        maxSizeConfig.setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.PER_NODE);

        Map<String, MapConfig> mapConfigMap = new HashMap<>();
        MapConfig mapConfig = new MapConfig();
        mapConfig.setBackupCount(BACKUP_COUNT);
        mapConfig.setName(SSO_SERVICE_MAP);
        mapConfig.setMaxSizeConfig(maxSizeConfig);
        // Lets a member answer reads from backup copies it holds locally.
        mapConfig.setReadBackupData(true);
        // Entries expire this many seconds after being written, e.g. 300 drops an entry five
        // minutes after its last put.
        mapConfig.setTimeToLiveSeconds(timeToLive);
        // Once a member reaches the 1000-entry cap, the least recently used entries are evicted
        // first.
        mapConfig.setEvictionPolicy(EvictionPolicy.LRU);
        mapConfigMap.put(SSO_SERVICE_MAP, mapConfig);
        return mapConfigMap;
    }

    public ListConfig getListConfig() {
        final ListConfig listConfig = new ListConfig();
        listConfig.setBackupCount(BACKUP_COUNT);
        listConfig.setName(LOCATION_LIST);
        // Adding beyond 1000 items is refused by the list.
        listConfig.setMaxSize(MAXIMUM_SIZE);
        return listConfig;
    }
}
