/*
 * Implemented by the hash rings and SingleShardPolicy; PooledShardedJedis opens one pool per node
 * listed.
 */
package com.jd.cachecloud.driver;

import java.util.List;

/**
 * Picks the node for a key's bytes.
 */
public interface ShardPolicy<T> {

	T getShard(byte[] key);

	/**
	 * All the nodes, in their order.
	 */
	List<T> getAllShards();
}
