package com.jd.cachecloud.cfs.client;

/**
 * Stand-in for the config service client's config: one content of a config.
 */
public class VersionedConfig {
    private final String content;

    public VersionedConfig(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
