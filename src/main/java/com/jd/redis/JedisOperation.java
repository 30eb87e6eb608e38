/*
 * Legacy callback run against a Jedis connection, returning no value.
 */
package com.jd.redis;

import redis.clients.jedis.Jedis;

@Deprecated
public interface JedisOperation {

    void call(Jedis jedis);

}
