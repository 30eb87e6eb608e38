/*
 * Spring FactoryBean that exposes the reloadable client as a singleton ShardedXCommands and
 * destroys it when the context shuts down.
 */
package com.jd.cachecloud.client;

import com.jd.cachecloud.driver.jedis.ShardedXCommands;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public class ReloadableRedisClientFactoryBean extends ReloadableRedisClientFactory implements FactoryBean, DisposableBean {
    private ShardedXCommands instance;

    public ReloadableRedisClientFactoryBean() throws Exception {
    }

    @Override
    public Object getObject() throws Exception {
        // Remembers the instance for destroy. Repeated calls return the client cached by create.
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
        // Null when getObject was never called, so there is nothing to release.
        if (this.instance != null) {
            this.instance.destroy();
        }
    }
}
