/*
 * Builds a Redis client from settings held in an in-memory RedisClientConfig, filled through
 * setters such as Spring bean properties. It also hosts the static helpers that
 * ReloadableRedisClientFactory uses to turn a parsed config into ShardedXCommands. Each group's
 * address list becomes a shard policy and then a pooled sharded client, and the groups are folded
 * into a master/slave chain in list order. create builds this once under double-checked locking
 * and wraps it with its own ResourceCleaner. Setters called after the first create do not change
 * the built client.
 */
package com.jd.cachecloud.client;

import com.jd.cachecloud.driver.KetamaHashing;
import com.jd.cachecloud.driver.KetamaHashingJD;
import com.jd.cachecloud.driver.ResourceCleaner;
import com.jd.cachecloud.driver.ShardPolicy;
import com.jd.cachecloud.driver.SingleShardPolicy;
import com.jd.cachecloud.driver.jedis.DelegatorFactory;
import com.jd.cachecloud.driver.jedis.LegacyShardedJedis;
import com.jd.cachecloud.driver.jedis.MasterSlaveShardedJedisFactory;
import com.jd.cachecloud.driver.jedis.PooledShardedJedis;
import com.jd.cachecloud.driver.jedis.PooledShardedJedisFactory;
import com.jd.cachecloud.driver.jedis.ReadPolicy;
import com.jd.cachecloud.driver.jedis.ShardNode;
import com.jd.cachecloud.driver.jedis.ShardedXCommands;
import com.jd.cachecloud.driver.jedis.TagKeyEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import redis.clients.util.Hashing;

public class StaticRedisClientFactory {
    private volatile LegacyShardedJedis client;
    /**
     * Starts with RedisClientConfig's defaults; the setters below overwrite individual fields.
     */
    final RedisClientConfig clientConfig = new RedisClientConfig();

    public ShardedXCommands create() throws Exception {
        LegacyShardedJedis result = this.client;
        if (result == null) {
            synchronized (this) {
                result = this.client;
                if (result == null) {
                    // Created per built client so everything the pools register can be released
                    // together when the client is destroyed.
                    ResourceCleaner cleaner = new ResourceCleaner();
                    result = new DelegatorFactory<LegacyShardedJedis>(LegacyShardedJedis.class, ShardedXCommands.class)
                            .create(createShardedXCommands(clientConfig, cleaner));
                    result.setResourceCleaner(cleaner);
                    this.client = result;
                }
            }
        }
        return result;
    }

    public void setShardAlgo(String shardAlgo) {
        this.clientConfig.schema.shardAlgo = shardAlgo;
    }

    public void setHashAlgo(String hashAlgo) {
        this.clientConfig.schema.hashAlgo = hashAlgo;
    }

    public void setKeyEncoding(String keyEncoding) {
        this.clientConfig.schema.keyEncoding = keyEncoding;
    }

    public void setKeyTagPattern(String keyTagPattern) {
        this.clientConfig.schema.keyTagPattern = keyTagPattern;
    }

    public void setDb(Integer db) {
        this.clientConfig.schema.db = db;
    }

    public void setReadPolicy(String readPolicy) {
        this.clientConfig.access.readPolicy = readPolicy;
    }

    public void setPassword(String password) {
        this.clientConfig.access.password = password;
    }

    public void setTimeout(Integer timeout) {
        this.clientConfig.access.timeout = timeout;
    }

    /**
     * 所有的groups按列表顺序组成主从链（MasterSlave），第一组为master
     */
    public void setGroups(List<RedisClientConfig.Group> groups) {
        // The old groups are cleared first, so a null argument makes addAll throw after the list
        // is already empty.
        this.clientConfig.groups.clear();
        this.clientConfig.groups.addAll(groups);
    }

    /**
     * This and the following pool setters forward to the shared PoolConfig that
     * createShardedXCommands hands to PooledShardedJedisFactory.
     */
    public void setMaxIdle(int maxIdle) {
        this.clientConfig.pool.setMaxIdle(maxIdle);
    }

    public void setMinIdle(int minIdle) {
        this.clientConfig.pool.setMinIdle(minIdle);
    }

    public void setMaxActive(int maxActive) {
        this.clientConfig.pool.setMaxActive(maxActive);
    }

    public void setMaxWait(long maxWait) {
        this.clientConfig.pool.setMaxWait(maxWait);
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.clientConfig.pool.setTestOnBorrow(testOnBorrow);
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.clientConfig.pool.setTestOnReturn(testOnReturn);
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.clientConfig.pool.setTestWhileIdle(testWhileIdle);
    }

    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        this.clientConfig.pool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
    }

    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        this.clientConfig.pool.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
    }

    public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
        this.clientConfig.pool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
    }

    /**
     * hashAlgo is validated first, so a bad name fails even for a one-node group. Example: addrs
     * "a:6379, b" splits into "a:6379", "" and "b". The empty token is skipped, giving node a on
     * port 6379 and node b with the builder's default port. With two nodes and shardAlgo "Jedis"
     * the result is KetamaHashing.
     */
    static ShardPolicy<ShardNode> createShardPolicy(RedisClientConfig config, String addrs) throws IllegalArgumentException {
        Hashing hashing;
        if ("MurmurHash".equalsIgnoreCase(config.schema.hashAlgo)) {
            hashing = Hashing.MURMUR_HASH;
        } else if ("MD5".equalsIgnoreCase(config.schema.hashAlgo)) {
            hashing = Hashing.MD5;
        } else
            throw new IllegalArgumentException("hashAlgo should be 'MurmurHash' or 'MD5'.");

        List<ShardNode> nodes = new ArrayList<ShardNode>();
        if (addrs != null) {
            // The regex matches one comma or one whitespace character, so ", " produces an empty
            // token that the next check drops.
            for (String addr : addrs.split("[,\\s]")) {
                if (!addr.isEmpty()) {
                    ShardNode.Builder builder = ShardNode.builder();
                    int idx = addr.indexOf(":");
                    // idx > 0 means text before the colon. An entry with no colon, or one starting
                    // with ':', becomes the host as-is with no port set. A non-numeric port makes
                    // parseInt throw NumberFormatException.
                    if (idx > 0) {
                        builder.host(addr.substring(0, idx));
                        builder.port(Integer.parseInt(addr.substring(idx + 1)));
                    } else {
                        builder.host(addr);
                    }
                    // Optional settings are applied only when configured, leaving the builder's
                    // own defaults otherwise.
                    if (config.access.password != null)
                        builder.password(config.access.password);
                    if (config.schema.db != null)
                        builder.db(config.schema.db);
                    if (config.access.timeout != null)
                        builder.timeout(config.access.timeout);
                    nodes.add(builder.build());
                }
            }
        }

        // A single node always gets SingleShardPolicy, so an invalid shardAlgo is only rejected
        // when a group has two or more nodes.
        if (nodes.isEmpty())
            throw new IllegalArgumentException("no available shard nodes.");
        else if (nodes.size() == 1)
            return new SingleShardPolicy<ShardNode>(nodes.get(0));
        else {
            if ("Jedis".equalsIgnoreCase(config.schema.shardAlgo)) {
                return new KetamaHashing<ShardNode>(nodes, hashing);
            } else if ("JdRedis".equalsIgnoreCase(config.schema.shardAlgo)) {
                return new KetamaHashingJD<ShardNode>(nodes, hashing);
            } else
                throw new IllegalArgumentException("shardAlgo should be 'Jedis' or 'JdRedis'.");
        }
    }

    /**
     * One PooledShardedJedisFactory is reused for every group. Pool config, key encoder and
     * cleaner are shared, and only the shard policy is replaced before each create call, so
     * setShardPolicy must precede create within each iteration.
     */
    static ShardedXCommands createShardedXCommands(RedisClientConfig config, ResourceCleaner resourceCleaner) {
        int groupCount = config.groups.size();
        if (groupCount == 0)
            throw new IllegalArgumentException("groups should not be empty.");

        PooledShardedJedisFactory factory = new PooledShardedJedisFactory();
        factory.setPoolConfig(config.pool);
        Pattern keyPattern = null;
        if (config.schema.keyTagPattern != null)
            keyPattern = Pattern.compile(config.schema.keyTagPattern);
        factory.setKeyEncoder(new TagKeyEncoder(config.schema.keyEncoding, keyPattern));
        factory.setResourceCleaner(resourceCleaner);

        List<PooledShardedJedis> shardedJedisGroups = new ArrayList<PooledShardedJedis>(groupCount);
        for (RedisClientConfig.Group group : config.groups) {
            factory.setShardPolicy(createShardPolicy(config, group.addrs));
            shardedJedisGroups.add(factory.create());
        }

        Iterator<PooledShardedJedis> iter = shardedJedisGroups.iterator();

        ReadPolicy readPolicy = null;
        // Exact, case-sensitive name comparison, unlike the algorithm names; a null readPolicy
        // falls through and is rejected below.
        if (ReadPolicy.MasterFirst.name().equals(config.access.readPolicy)) {
            readPolicy = ReadPolicy.MasterFirst;
        } else if (ReadPolicy.MasterOnly.name().equals(config.access.readPolicy)) {
            readPolicy = ReadPolicy.MasterOnly;
        }
        if (readPolicy == null)
            throw new IllegalArgumentException("Unknown readPolicy:" + config.access.readPolicy);

        MasterSlaveShardedJedisFactory msFactory = new MasterSlaveShardedJedisFactory(readPolicy);
        // iter.next() cannot fail because an empty groups list was rejected above; the first group
        // becomes the initial master.
        return create0(msFactory, iter.next(), iter);
    }

    // 依次将已有的master与下一组作为slave组合成新的master
    private static ShardedXCommands create0(MasterSlaveShardedJedisFactory factory, ShardedXCommands master, Iterator<PooledShardedJedis> iter) {
        if (iter.hasNext()) {
            factory.setMaster(master);
            factory.setSlave(iter.next());
            return create0(factory, factory.create(), iter);
        }
        return master;
    }
}
