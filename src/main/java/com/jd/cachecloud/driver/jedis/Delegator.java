/*
 * Lets a holder swap its target; DelegatorFactory spots setDelegate calls by name.
 */
package com.jd.cachecloud.driver.jedis;

public interface Delegator<T> {

	void setDelegate(T delegate);
}
