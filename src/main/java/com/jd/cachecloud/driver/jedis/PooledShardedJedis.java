/*
 * Routes a keyed operation through TagKeyEncoder and the ShardPolicy to that node's JedisPool, or
 * runs a key-less one on every pool in turn. Each run borrows a connection and returns it
 * afterwards. Pools are created in the constructor, one per node the policy lists, and released
 * through destroy.
 */
package com.jd.cachecloud.driver.jedis;

import com.jd.cachecloud.driver.ResourceCleaner;
import com.jd.cachecloud.driver.ShardPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

/**
 * One group of sharded nodes, one pool a node. The read policy has no use within one group.
 */
public class PooledShardedJedis implements ShardedXCommands {
	private final ShardPolicy<ShardNode> shardPolicy;
	private final TagKeyEncoder keyEncoder;
	private final ResourceCleaner resourceCleaner;
	/**
	 * Keyed by the policy's own ShardNode objects, which compare by identity; lookups work because
	 * getShard returns the same instances that getAllShards listed. Insertion order keeps results
	 * in node order.
	 */
	private final Map<ShardNode, JedisPool> pools = new LinkedHashMap<ShardNode, JedisPool>();

	PooledShardedJedis(ShardPolicy<ShardNode> shardPolicy, TagKeyEncoder keyEncoder, PoolConfig poolConfig, ResourceCleaner resourceCleaner) {
		this.shardPolicy = shardPolicy;
		this.keyEncoder = keyEncoder;
		this.resourceCleaner = resourceCleaner;
		GenericObjectPoolConfig config = poolConfig.toGenericObjectPoolConfig();
		for (ShardNode node : shardPolicy.getAllShards()) {
			pools.put(node, new JedisPool(config, node.getHost(), node.getPort(), node.getTimeout(), node.getPassword(), node.getDb()));
		}
	}

	@Override
	public <T> T execute(String key, JedisOperation<T> op, ReadPolicy readPolicy) {
		return execute(pools.get(shardPolicy.getShard(keyEncoder.encode(key))), op);
	}

	@Override
	public <T> List<T> execute(JedisOperation<T> op, ReadPolicy readPolicy) {
		List<T> results = new ArrayList<T>(pools.size());
		// Runs one node after another. The first exception stops the loop, so later nodes are
		// skipped and earlier results are lost.
		for (JedisPool pool : pools.values()) {
			results.add(execute(pool, op));
		}
		return results;
	}

	/**
	 * Gives the connection back when done; Jedis discards a broken one. A checked exception is
	 * wrapped in a JedisException.
	 */
	private static <T> T execute(JedisPool pool, JedisOperation<T> op) {
		// A connection failure or an exhausted pool throws here, before the try, so no close is
		// attempted.
		Jedis jedis = pool.getResource();
		try {
			return op.call(jedis);
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			throw new JedisException(e);
		} finally {
			jedis.close();
		}
	}

	/**
	 * Hands the pools to the resource cleaner, or closes them at once where none was set.
	 */
	@Override
	public void destroy() {
		for (JedisPool pool : pools.values()) {
			if (resourceCleaner != null) {
				resourceCleaner.clean(pool);
			} else {
				pool.close();
			}
		}
	}
}
