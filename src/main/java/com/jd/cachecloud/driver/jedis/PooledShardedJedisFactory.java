/*
 * Setter-configured builder. create reads the fields at call time and opens a new set of pools on
 * each call, so one factory can build several independent clients.
 */
package com.jd.cachecloud.driver.jedis;

import com.jd.cachecloud.driver.ResourceCleaner;
import com.jd.cachecloud.driver.ShardPolicy;

/**
 * Builds a PooledShardedJedis over the nodes of the shard policy set last.
 */
public class PooledShardedJedisFactory {
	private PoolConfig poolConfig;
	private TagKeyEncoder keyEncoder;
	private ResourceCleaner resourceCleaner;
	private ShardPolicy<ShardNode> shardPolicy;

	/**
	 * poolConfig and shardPolicy must be set first. resourceCleaner may stay null, in which case
	 * destroy closes pools at once.
	 */
	public PooledShardedJedis create() {
		return new PooledShardedJedis(shardPolicy, keyEncoder, poolConfig, resourceCleaner);
	}

	public void setPoolConfig(PoolConfig poolConfig) {
		this.poolConfig = poolConfig;
	}

	public void setKeyEncoder(TagKeyEncoder keyEncoder) {
		this.keyEncoder = keyEncoder;
	}

	public void setResourceCleaner(ResourceCleaner resourceCleaner) {
		this.resourceCleaner = resourceCleaner;
	}

	public void setShardPolicy(ShardPolicy<ShardNode> shardPolicy) {
		this.shardPolicy = shardPolicy;
	}
}
