/*
 * PooledShardedJedis serves one group; MasterSlaveShardedJedisFactory.create chains two of them
 * behind this same interface.
 */
package com.jd.cachecloud.driver.jedis;

import java.util.List;

/**
 * One client over a group of sharded Redis nodes.
 */
public interface ShardedXCommands {

	/**
	 * Runs the operation on a connection to the node that the key picks and returns its result.
	 */
	<T> T execute(String key, JedisOperation<T> op, ReadPolicy readPolicy);

	/**
	 * Runs a key-less operation on every node, results in node order.
	 */
	<T> List<T> execute(JedisOperation<T> op, ReadPolicy readPolicy);

	/**
	 * Releases the node pools; PooledShardedJedis may delay the close through ResourceCleaner.
	 */
	void destroy();
}
