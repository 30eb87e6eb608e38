/*
 * Empty deprecated marker interface that declares no members at all.
 */
package com.jd.redis.shard;

@Deprecated
public interface Node {
}
