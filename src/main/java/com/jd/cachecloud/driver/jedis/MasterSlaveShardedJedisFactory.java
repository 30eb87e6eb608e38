/*
 * Holds a master and a slave client set by setters. create returns a client that tries the master
 * and asks readsSlave only after a JedisConnectionException; any other exception from the master
 * propagates unchanged. create captures both references, so setters called later leave clients
 * already built as they are.
 */
package com.jd.cachecloud.driver.jedis;

import java.util.List;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Chains a master and a slave. A call runs on the master; only where both the configured read
 * policy and the call's are MasterFirst does a call that cannot reach the master run again on the
 * slave.
 */
public class MasterSlaveShardedJedisFactory {
	private final ReadPolicy readPolicy;
	private ShardedXCommands master;
	private ShardedXCommands slave;

	public MasterSlaveShardedJedisFactory(ReadPolicy readPolicy) {
		this.readPolicy = readPolicy;
	}

	public ShardedXCommands create() {
		final ShardedXCommands master = this.master;
		final ShardedXCommands slave = this.slave;
		return new ShardedXCommands() {
			@Override
			public <T> T execute(String key, JedisOperation<T> op, ReadPolicy readPolicy) {
				try {
					return master.execute(key, op, readPolicy);
				} catch (JedisConnectionException e) {
					if (!readsSlave(readPolicy))
						throw e;
					return slave.execute(key, op, readPolicy);
				}
			}

			@Override
			public <T> List<T> execute(JedisOperation<T> op, ReadPolicy readPolicy) {
				try {
					// If any node fails to connect midway, the whole run restarts on the slave, so
					// the operation may already have run on some master nodes.
					return master.execute(op, readPolicy);
				} catch (JedisConnectionException e) {
					if (!readsSlave(readPolicy))
						throw e;
					return slave.execute(op, readPolicy);
				}
			}

			@Override
			public void destroy() {
				master.destroy();
				slave.destroy();
			}
		};
	}

	private boolean readsSlave(ReadPolicy callPolicy) {
		// For example, a configured MasterFirst with a call made MasterOnly gives false, and the
		// master's exception is rethrown.
		return readPolicy == ReadPolicy.MasterFirst && callPolicy == ReadPolicy.MasterFirst;
	}

	public void setMaster(ShardedXCommands master) {
		this.master = master;
	}

	public void setSlave(ShardedXCommands slave) {
		this.slave = slave;
	}
}
