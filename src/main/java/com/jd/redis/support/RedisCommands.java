/*
 * Extends ShardedXCommands with deprecated void-callback execution, optionally routed by a tagged
 * key, plus an explicit close.
 */
package com.jd.redis.support;

import com.jd.cachecloud.driver.jedis.ShardedXCommands;
import com.jd.redis.JedisOperation;

@Deprecated
public interface RedisCommands extends ShardedXCommands{

	@Deprecated
	void nativeExecute(JedisOperation dbo);
	
	@Deprecated
    void nativeExecute(String taggedKey, JedisOperation dbo);
	
	void close();

}
