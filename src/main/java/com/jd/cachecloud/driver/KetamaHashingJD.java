/*
 * Names ring points by node.toString() instead of list index, so placement depends on which nodes
 * there are, not their order. Changing ShardNode's toString remaps keys.
 */
package com.jd.cachecloud.driver;

import java.util.List;

import redis.clients.util.Hashing;

/**
 * A ring like KetamaHashing's whose points are named from each node's own address (its toString,
 * host:port), so the same nodes in another order map every key alike.
 */
public class KetamaHashingJD<T> extends KetamaHashing<T> {

	public KetamaHashingJD(List<T> nodes, Hashing hashing) {
		super(nodes, hashing);
	}

	@Override
	protected String pointName(int index, T node, int n) {
		return node + "-NODE-" + n;
	}
}
