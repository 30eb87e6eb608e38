/*
 * JAXB-mapped settings for a sharded Redis client. The root element is "redis-client" with a
 * version attribute and child elements schema, access, pool and a "groups" wrapper of group
 * entries. Field access lets JAXB read and write the package-private fields directly, while the
 * factories in this package read those same fields without getters. The nested holders are created
 * eagerly, so StaticRedisClientFactory's setters can write into them without null checks. Field
 * initializers supply the defaults that stand when an attribute is omitted: shardAlgo Jedis,
 * hashAlgo MurmurHash, keyEncoding UTF-8 and readPolicy MasterOnly.
 */
package com.jd.cachecloud.client;

import com.jd.cachecloud.driver.jedis.PoolConfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "redis-client")
@XmlAccessorType(XmlAccessType.FIELD)
public class RedisClientConfig {
    /**
     * Null when the attribute is absent.
     */
    @XmlAttribute
    Integer version;

    @XmlElement
    final Schema schema = new Schema();
    @XmlElement
    final Access access = new Access();
    /**
     * List order is significant: createShardedXCommands makes the first group the master and
     * chains each later group as a slave of what came before.
     */
    @XmlElementWrapper(name = "groups")
    @XmlElement(name = "group")
    final List<Group> groups = new ArrayList<Group>();
    /**
     * Handed as-is to PooledShardedJedisFactory for every group's pools.
     */
    @XmlElement
    final PoolConfig pool = new PoolConfig();
    
    /**
     * With FIELD access this unannotated public field is still bound, as a child element named
     * openMonitor; it stays null when absent.
     */
    public Boolean openMonitor;

    public Integer getVersion() {
        return version;
    }

    public Schema getSchema() {
        return schema;
    }

    public Access getAccess() {
        return access;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public PoolConfig getPool() {
        return pool;
    }

    public Boolean getOpenMonitor() {
        return openMonitor;
    }

    /**
     * Algorithm names here are matched case-insensitively by createShardPolicy, so "md5" works as
     * well as "MD5".
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Schema {
        @XmlAttribute
        String clusterId;
        @XmlAttribute
        Integer db;
        /**
         * Consulted only when a group has two or more nodes; a single node bypasses it.
         */
        @XmlAttribute
        String shardAlgo = "Jedis"; // Jedis or JdRedis
        @XmlAttribute
        String hashAlgo = "MurmurHash"; // MurmurHash or MD5
        @XmlAttribute
        String keyEncoding = "UTF-8";
        /**
         * Compiled as a regular expression for TagKeyEncoder; null means no pattern is passed.
         */
        @XmlAttribute
        String keyTagPattern;

        Schema() {
        }

        public String getClusterId() {
            return clusterId;
        }

        public Integer getDb() {
            return db;
        }

        public String getShardAlgo() {
            return shardAlgo;
        }

        public String getHashAlgo() {
            return hashAlgo;
        }

        public String getKeyEncoding() {
            return keyEncoding;
        }

        public String getKeyTagPattern() {
            return keyTagPattern;
        }
    }

    /**
     * Password and timeout are copied onto each shard node only when non-null. readPolicy must
     * exactly equal a ReadPolicy enum name, case included.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Access {
        @XmlAttribute
        String password;
        @XmlAttribute
        Integer timeout;
        @XmlAttribute
        String readPolicy = "MasterOnly";

        Access() {
        }

        public String getPassword() {
            return password;
        }

        public Integer getTimeout() {
            return timeout;
        }

        public String getReadPolicy() {
            return readPolicy;
        }
    }

    /**
     * addrs is a list of host or host:port entries separated by commas or whitespace.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Group {
        @XmlAttribute
        String name;
        @XmlAttribute(name = "addrs")
        String addrs;

        Group() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddrs() {
            return addrs;
        }

        public void setAddrs(String addrs) {
            this.addrs = addrs;
        }

    }
}
