/*
 * Holds one node's connection settings and is made only through Builder, which fills a single
 * instance in place. PooledShardedJedis reads the getters to open a pool, and KetamaHashingJD
 * reads toString to name ring points.
 */
package com.jd.cachecloud.driver.jedis;

import redis.clients.jedis.Protocol;

/**
 * One Redis node. Values left unset keep Jedis's defaults.
 */
public class ShardNode {
	private String host;
	private int port = Protocol.DEFAULT_PORT;
	private String password;
	private int db = Protocol.DEFAULT_DATABASE;
	private int timeout = Protocol.DEFAULT_TIMEOUT;

	private ShardNode() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	public int getDb() {
		return db;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * The node's address, host:port.
	 */
	@Override
	public String toString() {
		return host + ":" + port;
	}

	/**
	 * build returns the very instance the builder keeps editing, so using a builder again after
	 * build changes the node already handed out.
	 */
	public static class Builder {
		private final ShardNode node = new ShardNode();

		public Builder host(String host) {
			node.host = host;
			return this;
		}

		public Builder port(int port) {
			node.port = port;
			return this;
		}

		public Builder password(String password) {
			node.password = password;
			return this;
		}

		public Builder db(int db) {
			node.db = db;
			return this;
		}

		public Builder timeout(int timeout) {
			node.timeout = timeout;
			return this;
		}

		public ShardNode build() {
			return node;
		}
	}
}
