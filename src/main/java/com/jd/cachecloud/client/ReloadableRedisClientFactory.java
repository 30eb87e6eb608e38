/*
 * Builds one LegacyShardedJedis from XML fetched through a ConfigClient, and retargets it whenever
 * that config changes. create() initializes lazily with double-checked locking. init registers a
 * watcher, parses the first content and wraps the ShardedXCommands built by
 * StaticRedisClientFactory. Each later modification goes through reconfig, which builds a fresh
 * delegate with the same ResourceCleaner and installs it on the existing client, so callers keep
 * holding one object. setConfigClient, setConfigId and setToken must be called before create.
 */
package com.jd.cachecloud.client;

import com.jd.cachecloud.cfs.client.ConfigClient;
import com.jd.cachecloud.cfs.client.ConfigWatcher;
import com.jd.cachecloud.cfs.client.VersionedConfig;
import com.jd.cachecloud.driver.ResourceCleaner;
import com.jd.cachecloud.driver.jedis.DelegatorFactory;
import com.jd.cachecloud.driver.jedis.LegacyShardedJedis;
import com.jd.cachecloud.driver.jedis.ShardedXCommands;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class ReloadableRedisClientFactory {
    /**
     * Built once per factory. parse creates a new Unmarshaller per call because JAXB unmarshallers
     * are not thread-safe.
     */
    private final JAXBContext jaxbContext;
    /**
     * Volatile so the unlocked first read in create sees a fully assigned client.
     */
    private volatile LegacyShardedJedis client;
    /**
     * Shared by the initial delegate and every delegate built by reconfig.
     */
    private volatile ResourceCleaner cleaner;

    ConfigClient configClient;
    String configId;
    String token;

    public ReloadableRedisClientFactory() throws Exception {
        this.jaxbContext = JAXBContext.newInstance(RedisClientConfig.class);
    }

    /**
     * If init throws, client stays null and the next call retries the whole initialization.
     */
    public LegacyShardedJedis create() throws Exception {
        LegacyShardedJedis result = this.client;
        if (result == null) {
            synchronized (this) {
                result = this.client;
                if (result == null) {
                    // A modification can arrive while init is still running. This latch holds the
                    // watcher until init has ended, which assigns this.client unless it throws.
                    final CountDownLatch initLatch = new CountDownLatch(1);
                    try {
                        this.client = result = init(initLatch);
                    } finally {
                        // In finally so a waiting watcher is released whether init returns or
                        // throws.
                        initLatch.countDown();
                    }
                }
            }
        }
        return result;
    }

    /**
     * The watcher is registered before cleaner is assigned. That order is tolerable only because
     * processModification waits on the latch, which create opens after init has returned.
     */
    LegacyShardedJedis init(final CountDownLatch initLatch) throws Exception {
        Map<String, String> env = new HashMap<String, String>();
        // The token travels to the config service in the env map under the key "token".
        env.put("token", this.token);
        VersionedConfig config = configClient.init(this.configId, env, new ConfigWatcher() {

            @Override
            public boolean processModification(VersionedConfig config) throws Exception {
                // 等待初始化结束后再进行reconfig，初始化成功时client已赋值
                initLatch.await();
                reconfig(config.getContent());
                return true;
            }

            @Override
            public void processException(Exception ex) {
            }
        });
        cleaner = new ResourceCleaner();

        RedisClientConfig configContent = parse(config.getContent());
        // The returned object is what create caches and what reconfig later retargets via
        // setDelegate.
        LegacyShardedJedis result = new DelegatorFactory<LegacyShardedJedis>(LegacyShardedJedis.class, ShardedXCommands.class)
                .create(StaticRedisClientFactory.createShardedXCommands(configContent, cleaner));
        result.setResourceCleaner(cleaner);
        return result;
    }

    /**
     * Parsing and building happen before setDelegate, so a malformed config throws out of this
     * method and the current delegate stays installed.
     */
    void reconfig(String configContent) throws Exception {
        RedisClientConfig config = parse(configContent);
        ShardedXCommands delegate = StaticRedisClientFactory.createShardedXCommands(config, cleaner);
        this.client.setDelegate(delegate);
    }

    RedisClientConfig parse(String configContent) throws Exception {
        Unmarshaller unmarshaller = this.jaxbContext.createUnmarshaller();
        return (RedisClientConfig) unmarshaller.unmarshal(new StringReader(configContent));
    }

    public void setConfigClient(ConfigClient configClient) {
        this.configClient = configClient;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
