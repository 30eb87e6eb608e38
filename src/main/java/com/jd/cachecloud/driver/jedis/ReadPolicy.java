/*
 * MasterSlaveShardedJedisFactory falls back only when both the configured and the per-call policy
 * are MasterFirst.
 */
package com.jd.cachecloud.driver.jedis;

/**
 * MasterFirst lets a call that cannot reach the master run on its slave; MasterOnly never does.
 */
public enum ReadPolicy {
	MasterFirst, MasterOnly
}
