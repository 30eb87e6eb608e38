package com.jd.cachecloud.cfs.client;

/**
 * Stand-in for the config service client's watcher: told of each new content of a config.
 */
public interface ConfigWatcher {

    boolean processModification(VersionedConfig config) throws Exception;

    void processException(Exception ex);
}
