/*
 * Maps key bytes to nodes on a sorted hash ring. The constructor hashes 160 named points per node
 * into a TreeMap, and getShard takes the first point at or after the key's hash. Subclasses change
 * only how the points are named.
 */
package com.jd.cachecloud.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import redis.clients.util.Hashing;

/**
 * The hash ring of Jedis's Sharded for unnamed shards of weight 1: for the same nodes in the same
 * order it picks the same node for every key.
 */
public class KetamaHashing<T> implements ShardPolicy<T> {
	private static final int POINTS_PER_NODE = 160;

	private final TreeMap<Long, T> ring = new TreeMap<Long, T>();
	private final List<T> nodes;
	private final Hashing hashing;

	public KetamaHashing(List<T> nodes, Hashing hashing) {
		this.nodes = new ArrayList<T>(nodes);
		this.hashing = hashing;
		for (int i = 0; i < nodes.size(); i++) {
			for (int n = 0; n < POINTS_PER_NODE; n++) {
				// pointName runs while this constructor runs, so an override must not read fields
				// of its own class, which are still unset then. Two points with equal hashes keep
				// the later node.
				ring.put(hashing.hash(pointName(i, nodes.get(i), n)), nodes.get(i));
			}
		}
	}

	/**
	 * Names the n-th point of a node from its place in the list.
	 */
	protected String pointName(int index, T node, int n) {
		return "SHARD-" + index + "-NODE-" + n;
	}

	@Override
	public T getShard(byte[] key) {
		// tailMap includes a point equal to the hash. Past the highest point the key wraps to the
		// lowest one. An empty node list makes firstKey throw.
		SortedMap<Long, T> tail = ring.tailMap(hashing.hash(key));
		if (tail.isEmpty())
			return ring.get(ring.firstKey());
		return tail.get(tail.firstKey());
	}

	@Override
	public List<T> getAllShards() {
		return nodes;
	}
}
