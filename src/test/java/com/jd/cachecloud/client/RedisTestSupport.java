/*
 * Base for client tests. start launches a jedis-mock server and records it so that the @After hook
 * stops it, while load and factory build clients either from Spring XML or directly. PORT lets a
 * test see which node an operation ran on.
 */
package com.jd.cachecloud.client;

import com.github.fppt.jedismock.RedisServer;
import com.jd.cachecloud.driver.jedis.JedisOperation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

import redis.clients.jedis.Jedis;

/**
 * Starts jedis-mock servers for a test and stops them after it.
 */
public abstract class RedisTestSupport {
    /** Answers the port of the node that the call ran on. */
    static final JedisOperation<Integer> PORT = new JedisOperation<Integer>() {
        @Override
        public Integer call(Jedis jedis) {
            // The port identifies the mock server, since every one of them binds 127.0.0.1.
            return jedis.getClient().getPort();
        }
    };

    final List<RedisServer> servers = new ArrayList<RedisServer>();

    RedisServer start() throws IOException {
        RedisServer server = RedisServer.newRedisServer().start();
        servers.add(server);
        return server;
    }

    static String addr(RedisServer server) {
        return "127.0.0.1:" + server.getBindPort();
    }

    /** Loads beans as an application's Spring XML defines them. */
    static DefaultListableBeanFactory load(String beans) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
        // Validation is off, so the snippets need no schema or namespace declarations.
        reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
        // Wraps the snippet in a bare beans root, so tests pass only bean elements.
        reader.loadBeanDefinitions(new ByteArrayResource(("<beans>" + beans + "</beans>").getBytes(StandardCharsets.UTF_8)));
        return factory;
    }

    /** A fixed client's factory over one group an address list, the first the master. */
    static StaticRedisClientFactory factory(String... groupAddrs) {
        StaticRedisClientFactory factory = new StaticRedisClientFactory();
        for (String addrs : groupAddrs) {
            RedisClientConfig.Group group = new RedisClientConfig.Group();
            group.setAddrs(addrs);
            // Each argument becomes one group, in order; tests pass the master group first and the
            // slave group second.
            factory.clientConfig.groups.add(group);
        }
        return factory;
    }

    @After
    public void stopServers() throws IOException {
        for (RedisServer server : servers) {
            // Skips servers that a test has already stopped, such as a master taken down.
            if (server.isRunning())
                server.stop();
        }
    }
}
