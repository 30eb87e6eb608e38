/*
 * Callback run on a borrowed connection; PooledShardedJedis wraps its checked exceptions in
 * JedisException.
 */
package com.jd.cachecloud.driver.jedis;

import redis.clients.jedis.Jedis;

public interface JedisOperation<T> {

	T call(Jedis jedis) throws Throwable;
}
