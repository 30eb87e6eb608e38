/*
 * Exercises the reloadable Spring bean. A ConfigClient reads a temporary folder, and the test
 * rewrites redis.xml in it. It then checks that the bean, fetched once, follows the new node, or
 * stays on the old one when the new file is refused. Each test destroys the singletons to release
 * the pools.
 */
package com.jd.cachecloud.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.github.fppt.jedismock.RedisServer;
import com.jd.cachecloud.driver.jedis.ReadPolicy;
import com.jd.cachecloud.driver.jedis.ShardedXCommands;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class ReloadableRedisClientFactoryTest extends RedisTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String config(String addrs) {
        // One group with a single address, db 1, MasterFirst reads and maxActive 4. With a single
        // node, key 'k' always lands on it.
        return "<redis-client><schema db='1'/><access readPolicy='MasterFirst'/><groups><group name='g1' addrs='" + addrs
                + "'/></groups><pool maxActive='4'/></redis-client>";
    }

    void write(String content) throws Exception {
        File file = folder.newFile("redis.tmp");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Written under a temporary name and then renamed, so that redis.xml is never read
        // half-written. The rename also frees redis.tmp for the next newFile call, which would
        // fail if the file still existed.
        file.renameTo(new File(folder.getRoot(), "redis.xml"));
    }

    DefaultListableBeanFactory beans(RedisServer server) throws Exception {
        write(config(addr(server)));
        return load("<bean id='configClient' class='com.jd.cachecloud.cfs.client.ConfigClient'>"
                + "<constructor-arg value='" + folder.getRoot() + "'/></bean>"
                + "<bean id='redis' class='com.jd.cachecloud.client.ReloadableRedisClientFactoryBean'>"
                + "<property name='configClient' ref='configClient'/><property name='configId' value='redis.xml'/>"
                + "<property name='token' value='t'/></bean>");
    }

    static int port(ShardedXCommands redis) {
        return redis.execute("k", PORT, ReadPolicy.MasterFirst);
    }

    @Test
    public void rewrittenConfigMovesTheSameBeanToTheNewNodes() throws Exception {
        RedisServer a = start(), b = start();
        DefaultListableBeanFactory beans = beans(a);
        ShardedXCommands redis = beans.getBean("redis", ShardedXCommands.class);
        assertEquals(a.getBindPort(), port(redis));
        write(config(addr(b)));
        // Polls up to 50 times, 100 ms apart, since the new config takes effect some time after
        // the write.
        for (int i = 0; i < 50 && port(redis) != b.getBindPort(); i++)
            Thread.sleep(100);
        assertEquals(b.getBindPort(), port(redis));
        // The bean object itself is unchanged; only the node its calls reach has moved.
        assertSame(redis, beans.getBean("redis"));
        beans.destroySingletons();
    }

    @Test
    public void refusedConfigKeepsTheCurrentClient() throws Exception {
        RedisServer a = start();
        DefaultListableBeanFactory beans = beans(a);
        ShardedXCommands redis = beans.getBean("redis", ShardedXCommands.class);
        // A truncated document and one without groups; both must leave the running client in
        // place.
        for (String refused : new String[] { "<redis-client><groups>", "<redis-client/>" }) {
            write(refused);
            Thread.sleep(2500);
            assertEquals(a.getBindPort(), port(redis));
        }
        beans.destroySingletons();
    }
}
