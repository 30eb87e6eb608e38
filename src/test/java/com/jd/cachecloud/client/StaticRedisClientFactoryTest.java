/*
 * Checks StaticRedisClientFactory end to end against jedis-mock servers. It covers key placement
 * against Jedis's own Sharded ring, key tags, node settings reaching the wire, and master-to-slave
 * fallback. It also covers the legacy RedisCommands API and the refusal of bad settings. Clients
 * are built either through a Spring bean or through the factory helper of RedisTestSupport.
 */
package com.jd.cachecloud.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.fppt.jedismock.RedisServer;
import com.github.fppt.jedismock.operations.server.MockExecutor;
import com.github.fppt.jedismock.server.RedisCommandInterceptor;
import com.github.fppt.jedismock.server.ServiceOptions;
import com.github.fppt.jedismock.datastructures.Slice;
import com.github.fppt.jedismock.storage.OperationExecutorState;
import com.jd.cachecloud.driver.ShardPolicy;
import com.jd.cachecloud.driver.SingleShardPolicy;
import com.jd.cachecloud.driver.jedis.JedisOperation;
import com.jd.cachecloud.driver.jedis.ReadPolicy;
import com.jd.cachecloud.driver.jedis.ShardNode;
import com.jd.cachecloud.driver.jedis.ShardedXCommands;
import com.jd.redis.support.RedisCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Hashing;
import redis.clients.util.Sharded;

public class StaticRedisClientFactoryTest extends RedisTestSupport {

    /**
     * Helpers wrapping a single GET or SET command as an operation, so each test step is one
     * execute call.
     */
    static JedisOperation<String> get(final String key) {
        return new JedisOperation<String>() {
            @Override
            public String call(Jedis jedis) {
                return jedis.get(key);
            }
        };
    }

    static JedisOperation<String> set(final String key, final String value) {
        return new JedisOperation<String>() {
            @Override
            public String call(Jedis jedis) {
                return jedis.set(key, value);
            }
        };
    }

    /**
     * Reference ring built by Jedis itself from unnamed shards of default weight, used to check
     * that the client places every key where Jedis would.
     */
    static Sharded<Jedis, JedisShardInfo> jedisRing(Hashing hashing, int... ports) {
        List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
        for (int port : ports)
            shards.add(new JedisShardInfo("127.0.0.1", port));
        return new Sharded<Jedis, JedisShardInfo>(shards, hashing);
    }

    @Test
    public void springBeanSetsAndReadsKeysOnTheNodesOfJedisRing() throws Exception {
        RedisServer a = start(), b = start();
        DefaultListableBeanFactory beans = load("<bean id='redis' class='com.jd.cachecloud.client.StaticRedisClientFactoryBean'>"
                + "<property name='groups'><list><bean class='com.jd.cachecloud.client.RedisClientConfig.Group'>"
                + "<property name='name' value='g1'/><property name='addrs' value='" + addr(a) + "," + addr(b) + "'/>"
                + "</bean></list></property></bean>");
        ShardedXCommands redis = beans.getBean("redis", ShardedXCommands.class);
        // Placement matching a MURMUR_HASH ring shows that the bean's default hash algorithm is
        // murmur.
        Sharded<Jedis, JedisShardInfo> ring = jedisRing(Hashing.MURMUR_HASH, a.getBindPort(), b.getBindPort());
        HashSet<Integer> used = new HashSet<Integer>();
        for (int i = 0; i < 20; i++) {
            redis.execute("key" + i, set("key" + i, "value" + i), ReadPolicy.MasterOnly);
            int port = ring.getShardInfo("key" + i).getPort();
            // Reads straight from the node that Jedis's ring picked, so a key stored on the other
            // node would return null and fail.
            assertEquals("value" + i, new Jedis("127.0.0.1", port).get("key" + i));
            assertEquals("value" + i, redis.execute("key" + i, get("key" + i), ReadPolicy.MasterFirst));
            used.add(port);
        }
        // Both nodes must receive keys; otherwise the placement checks would never tell the two
        // nodes apart.
        assertEquals(2, used.size());
        beans.destroySingletons();
    }

    @Test
    public void shardAlgorithmsAndKeyTags() throws Exception {
        RedisClientConfig config = new RedisClientConfig();
        config.schema.hashAlgo = "MD5";
        Sharded<Jedis, JedisShardInfo> ring = jedisRing(Hashing.MD5, 1, 2, 3);
        // Ports 1, 2 and 3 are never contacted, since only the policy is built. Addresses may be
        // separated by spaces or by commas.
        ShardPolicy<ShardNode> jedis = StaticRedisClientFactory.createShardPolicy(config, "127.0.0.1:1 127.0.0.1:2 127.0.0.1:3");
        config.schema.shardAlgo = "JdRedis";
        ShardPolicy<ShardNode> jd = StaticRedisClientFactory.createShardPolicy(config, "h1:1,h2:2,h3:3");
        ShardPolicy<ShardNode> jdReordered = StaticRedisClientFactory.createShardPolicy(config, "h3:3,h1:1,h2:2");
        for (int i = 0; i < 100; i++) {
            byte[] key = ("key" + i).getBytes("UTF-8");
            // The default shardAlgo follows Jedis's ring under MD5. JdRedis is checked for
            // independence from address order, comparing nodes by host:port.
            assertEquals(ring.getShardInfo(key).getPort(), jedis.getShard(key).getPort());
            assertEquals(jd.getShard(key).toString(), jdReordered.getShard(key).toString());
        }
        // A single address skips the ring altogether.
        assertTrue(StaticRedisClientFactory.createShardPolicy(config, "h1:1") instanceof SingleShardPolicy);

        RedisServer a = start(), b = start();
        StaticRedisClientFactory factory = factory(addr(a) + "," + addr(b));
        factory.setKeyTagPattern("\\{(.+?)\\}");
        ShardedXCommands redis = factory.create();
        HashSet<Integer> tagged = new HashSet<Integer>(), untagged = new HashSet<Integer>();
        for (int i = 0; i < 20; i++) {
            // All 20 tagged keys hash only 'user1', so they share one port; the untagged ones hash
            // whole and spread.
            tagged.add(redis.execute("{user1}.field" + i, PORT, ReadPolicy.MasterOnly));
            untagged.add(redis.execute("user1.field" + i, PORT, ReadPolicy.MasterOnly));
        }
        assertEquals(1, tagged.size());
        assertTrue(untagged.size() > 1);
        redis.destroy();
    }

    @Test
    public void nodeSettingsReachEachNode() throws Exception {
        final List<String> passwords = new ArrayList<String>();
        // Intercepts commands to record every AUTH password before letting the mock execute it.
        RedisServer server = RedisServer.newRedisServer().setOptions(ServiceOptions.withInterceptor(new RedisCommandInterceptor() {
            @Override
            public Slice execCommand(OperationExecutorState state, String name, List<Slice> params) {
                if ("auth".equalsIgnoreCase(name))
                    passwords.add(params.get(0).toString());
                return MockExecutor.proceed(state, name, params);
            }
        })).start();
        servers.add(server);
        StaticRedisClientFactory factory = factory(addr(server));
        factory.setDb(2);
        factory.setPassword("secret");
        factory.setTimeout(1234);
        // At most one connection with a 100 ms wait, so the nested call below must fail quickly.
        factory.setMaxActive(1);
        factory.setMaxWait(100);
        final ShardedXCommands redis = factory.create();
        redis.execute("k", set("k", "v"), ReadPolicy.MasterOnly);
        Jedis plain = new Jedis("127.0.0.1", server.getBindPort());
        // db 2 is selected explicitly, so finding the value here shows that the client wrote to db
        // 2.
        plain.select(2);
        assertEquals("v", plain.get("k"));
        // Exactly one AUTH: the single pooled connection authenticated once and was then reused.
        assertEquals(Arrays.asList("secret"), passwords);
        // The configured timeout becomes the connection's socket timeout.
        assertEquals(Integer.valueOf(1234), redis.execute("k", new JedisOperation<Integer>() {
            @Override
            public Integer call(Jedis jedis) {
                return jedis.getClient().getSoTimeout();
            }
        }, ReadPolicy.MasterOnly));
        try {
            redis.execute("k", new JedisOperation<Integer>() {
                @Override
                public Integer call(Jedis jedis) {
                    // The outer call holds the only connection, so this inner borrow gives up
                    // after maxWait.
                    return redis.execute("k", PORT, ReadPolicy.MasterOnly);
                }
            }, ReadPolicy.MasterOnly);
            fail("a second connection is past maxActive");
        } catch (JedisException e) {
            assertEquals("Could not get a resource from the pool", e.getMessage());
        }
        // An address without a port gets Redis's default port, 6379.
        assertEquals(6379, StaticRedisClientFactory.createShardPolicy(factory.clientConfig, "localhost").getShard(new byte[0]).getPort());
        redis.destroy();
    }

    @Test
    public void masterFirstReadsTheSlaveOnlyWhenTheMasterIsDown() throws Exception {
        RedisServer master = start(), slave = start();
        new Jedis("127.0.0.1", slave.getBindPort()).set("k", "from slave");
        StaticRedisClientFactory factory = factory(addr(master), addr(slave));
        // Only this factory sets MasterFirst; the one built later keeps the default, which must
        // not fall back.
        factory.setReadPolicy("MasterFirst");
        ShardedXCommands redis = factory.create();
        // With the master up, the read goes there and misses the slave's value.
        assertNull(redis.execute("k", get("k"), ReadPolicy.MasterFirst));
        final IllegalStateException failure = new IllegalStateException();
        try {
            redis.execute("k", new JedisOperation<String>() {
                @Override
                public String call(Jedis jedis) {
                    throw failure;
                }
            }, ReadPolicy.MasterFirst);
            fail();
        } catch (IllegalStateException e) {
            // An exception thrown by the operation is not a connection failure, so it is rethrown
            // as is, with no retry on the slave.
            assertSame(failure, e);
        }
        ShardedXCommands masterOnlyRedis = factory(addr(master), addr(slave)).create();
        master.stop();

        assertEquals("from slave", redis.execute("k", get("k"), ReadPolicy.MasterFirst));
        // The key-less variant falls back too, running on the slave group's single node.
        assertEquals(Arrays.asList("from slave"), redis.execute(get("k"), ReadPolicy.MasterFirst));
        for (ShardedXCommands failing : Arrays.asList(redis, masterOnlyRedis)) {
            try {
                // Each client lacks one of the two MasterFirst settings, so neither may reach the
                // slave.
                failing.execute("k", get("k"), failing == redis ? ReadPolicy.MasterOnly : ReadPolicy.MasterFirst);
                fail("the slave must not be read");
            } catch (JedisConnectionException expected) {
            }
        }
    }

    @Test
    public void legacyApiRunsOnTheMasterGroupAndCloses() throws Exception {
        RedisServer a = start(), b = start(), slave = start();
        StaticRedisClientFactory factory = factory(addr(a) + "," + addr(b), addr(slave));
        factory.setKeyTagPattern("\\{(.+?)\\}");
        // The client returned by create also implements the legacy RedisCommands interface.
        RedisCommands redis = (RedisCommands) factory.create();
        redis.nativeExecute(new com.jd.redis.JedisOperation() {
            @Override
            public void call(Jedis jedis) {
                jedis.set("everywhere", "1");
            }
        });
        // The key-less legacy call ran on both master nodes but not on the slave group.
        for (RedisServer server : servers)
            assertEquals(server == slave ? null : "1", new Jedis("127.0.0.1", server.getBindPort()).get("everywhere"));
        final int[] port = new int[1];
        redis.nativeExecute("{t}.a", new com.jd.redis.JedisOperation() {
            @Override
            public void call(Jedis jedis) {
                port[0] = jedis.getClient().getPort();
            }
        });
        // The legacy keyed call and the new one place the same tag on the same node.
        assertEquals(redis.execute("{t}.b", PORT, ReadPolicy.MasterOnly).intValue(), port[0]);
        // close must release the pools at once, since the very next call is expected to fail.
        redis.close();
        try {
            redis.execute("{t}.b", PORT, ReadPolicy.MasterOnly);
            fail("the pools are closed");
        } catch (JedisConnectionException expected) {
        }
    }

    @Test
    public void createRefusesBadSettings() throws Exception {
        // Each factory carries exactly one bad setting, so each message below is tied to a single
        // check.
        StaticRedisClientFactory hash = factory("a:1"), shard = factory("a:1,b:2"), read = factory("a:1");
        hash.setHashAlgo("CRC32");
        shard.setShardAlgo("Ring");
        // Policy names are case-sensitive: 'masterfirst' is refused.
        read.setReadPolicy("masterfirst");
        assertRefused(factory(), "groups should not be empty.");
        assertRefused(hash, "hashAlgo should be 'MurmurHash' or 'MD5'.");
        assertRefused(shard, "shardAlgo should be 'Jedis' or 'JdRedis'.");
        assertRefused(read, "Unknown readPolicy:masterfirst");
        // Blank entries are dropped, which leaves no node.
        assertRefused(factory(" , "), "no available shard nodes.");
    }

    private static void assertRefused(StaticRedisClientFactory factory, String message) throws Exception {
        try {
            factory.create();
            fail(message);
        } catch (IllegalArgumentException e) {
            // Messages are compared exactly, so rewording them in the factory breaks these tests.
            assertEquals(message, e.getMessage());
        }
    }
}
