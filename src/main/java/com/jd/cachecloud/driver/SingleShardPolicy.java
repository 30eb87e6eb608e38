/*
 * Chosen for a group with a single address, skipping the ring. The key is ignored, and
 * getAllShards returns an immutable one-element list.
 */
package com.jd.cachecloud.driver;

import java.util.Collections;
import java.util.List;

/**
 * One node, which every key picks.
 */
public class SingleShardPolicy<T> implements ShardPolicy<T> {
	private final T node;

	public SingleShardPolicy(T node) {
		this.node = node;
	}

	@Override
	public T getShard(byte[] key) {
		return node;
	}

	@Override
	public List<T> getAllShards() {
		return Collections.singletonList(node);
	}
}
