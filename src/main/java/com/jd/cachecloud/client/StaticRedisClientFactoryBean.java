/*
 * Spring FactoryBean over StaticRedisClientFactory. Properties arrive through the inherited
 * setters, getObject builds or returns the singleton client, and destroy releases it at shutdown.
 */
package com.jd.cachecloud.client;

import com.jd.cachecloud.driver.jedis.ShardedXCommands;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public class StaticRedisClientFactoryBean extends StaticRedisClientFactory implements FactoryBean, DisposableBean {
	private ShardedXCommands instance;

	public StaticRedisClientFactoryBean() throws Exception {
	}

	@Override
	public ShardedXCommands getObject() throws Exception {
		// Kept for destroy; create returns the same cached client on every call.
		return this.instance = this.create();
	}

	@Override
	public Class<?> getObjectType() {
		return ShardedXCommands.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public void destroy() throws Exception {
		// Null when getObject was never called.
		if (this.instance != null) {
			this.instance.destroy();
		}
	}
}
