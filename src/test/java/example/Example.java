/*
 * Builds a Spring bean factory from example.xml and runs every command through the redis bean's
 * execute, passing a key, a JedisOperation and a ReadPolicy; all keys are written before any is
 * read back.
 */
package example;

import com.jd.cachecloud.driver.jedis.JedisOperation;
import com.jd.cachecloud.driver.jedis.ReadPolicy;
import com.jd.cachecloud.driver.jedis.ShardedXCommands;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

import redis.clients.jedis.Jedis;

/**
 * Loads example.xml, writes a few keys through the client bean, reads them back and prints them.
 */
public class Example {

    public static void main(String[] args) {
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new ClassPathResource("example.xml"));
        // Spring throws here if no bean named redis of this type is defined.
        ShardedXCommands redis = beans.getBean("redis", ShardedXCommands.class);
        String[] keys = { "{user1}.name", "{user1}.city", "greeting" };
        try {
            for (final String key : keys) {
                // The key must be final for the anonymous class to use it; the reply of set is
                // ignored.
                redis.execute(key, new JedisOperation<String>() {
                    @Override
                    public String call(Jedis jedis) {
                        return jedis.set(key, "value of " + key);
                    }
                }, ReadPolicy.MasterOnly);
            }
            for (final String key : keys) {
                String value = redis.execute(key, new JedisOperation<String>() {
                    @Override
                    public String call(Jedis jedis) {
                        // A key with no value gives null from get, printed as "null (node port)".
                        return jedis.get(key) + " (node " + jedis.getClient().getPort() + ")";
                    }
                }, ReadPolicy.MasterFirst);
                System.out.println(key + " = " + value);
            }
        } finally {
            // Runs the singleton beans' destroy callbacks even when a Redis call throws.
            beans.destroySingletons();
        }
    }
}
