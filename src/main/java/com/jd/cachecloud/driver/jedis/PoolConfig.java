/*
 * Carries optional pool settings, filled by JAXB from attributes or by the setters, and turns them
 * into a fresh GenericObjectPoolConfig. The fields are boxed so that null means not given, and
 * toGenericObjectPoolConfig keeps the library default for null. The setters take primitives, so
 * they can never set a value back to null.
 */
package com.jd.cachecloud.driver.jedis;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * The pool settings of every node, read as the attributes of the pool element. Settings left
 * unset keep commons-pool2's defaults; maxActive and maxWait are its maxTotal and maxWaitMillis.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PoolConfig {
	/**
	 * Field access: JAXB writes these fields directly and does not go through the setters.
	 */
	@XmlAttribute
	Integer maxIdle;
	@XmlAttribute
	Integer minIdle;
	@XmlAttribute
	Integer maxActive;
	@XmlAttribute
	Long maxWait;
	@XmlAttribute
	Boolean testOnBorrow;
	@XmlAttribute
	Boolean testOnReturn;
	@XmlAttribute
	Boolean testWhileIdle;
	@XmlAttribute
	Long timeBetweenEvictionRunsMillis;
	@XmlAttribute
	Integer numTestsPerEvictionRun;
	@XmlAttribute
	Long minEvictableIdleTimeMillis;

	/**
	 * Builds a new config on every call, copying only non-null values. For example, a pool element
	 * with only maxActive='4' gives maxTotal 4, with every other value at its default.
	 * PooledShardedJedis uses the one result for all its node pools.
	 */
	GenericObjectPoolConfig toGenericObjectPoolConfig() {
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		if (maxIdle != null)
			config.setMaxIdle(maxIdle);
		if (minIdle != null)
			config.setMinIdle(minIdle);
		if (maxActive != null)
			config.setMaxTotal(maxActive);
		if (maxWait != null)
			config.setMaxWaitMillis(maxWait);
		if (testOnBorrow != null)
			config.setTestOnBorrow(testOnBorrow);
		if (testOnReturn != null)
			config.setTestOnReturn(testOnReturn);
		if (testWhileIdle != null)
			config.setTestWhileIdle(testWhileIdle);
		if (timeBetweenEvictionRunsMillis != null)
			config.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		if (numTestsPerEvictionRun != null)
			config.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
		if (minEvictableIdleTimeMillis != null)
			config.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		return config;
	}

	/**
	 * Setters for code or bean configuration; each marks its value as given.
	 */
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}
}
