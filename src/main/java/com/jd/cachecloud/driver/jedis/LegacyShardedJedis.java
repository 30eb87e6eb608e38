/*
 * Wraps a replaceable ShardedXCommands delegate and adapts legacy void Jedis callbacks to the
 * typed execute API, always with ReadPolicy.MasterOnly. The volatile delegate is swapped under a
 * lock and the old one destroyed afterwards; close destroys this object, then any resource cleaner
 * that was set.
 */
package com.jd.cachecloud.driver.jedis;

import com.jd.cachecloud.driver.ResourceCleaner;
import com.jd.redis.support.RedisCommands;

import redis.clients.jedis.Jedis;

public abstract class LegacyShardedJedis implements Delegator<ShardedXCommands>, ShardedXCommands, RedisCommands {

	protected volatile ShardedXCommands delegate;
	
	protected volatile ResourceCleaner resourceCleaner;
	
	public LegacyShardedJedis(ShardedXCommands delegate){
		this.delegate = delegate;
	}

	/**
	 * Synchronized so two concurrent swaps cannot both read and destroy the same old delegate; the
	 * field is updated before destroy, so readers pick up the new delegate.
	 */
	public synchronized void setDelegate(ShardedXCommands newDelegate) {
		ShardedXCommands oldDelegate = this.delegate;
		this.delegate = newDelegate;
		//安全close前一个delegate
		oldDelegate.destroy();
	}
	
	
	@Override
	public void nativeExecute(final com.jd.redis.JedisOperation op) {
        // Typed wrapper returns null, since the legacy callback yields no result.
        execute(new JedisOperation<Void>() {
            @Override
            public Void call(Jedis jedis) throws Throwable {
                op.call(jedis);
                return null;
            }
        }, ReadPolicy.MasterOnly);
	}
	
	@Override
	public void nativeExecute(String taggedKey,
			final com.jd.redis.JedisOperation op) {
		  execute(taggedKey, new JedisOperation<Void>(){
	         @Override
	         public Void call(Jedis jedis) throws Throwable {
	     			op.call(jedis);
	     			return null;
	         }
	      }, ReadPolicy.MasterOnly);
	}
	

	@Override
	public void close() {
		this.destroy();
		if(resourceCleaner!=null){
			resourceCleaner.destroy();
		}
	}


	public void setResourceCleaner(ResourceCleaner resourceCleaner){
		this.resourceCleaner=resourceCleaner;
	}
	

	
}
