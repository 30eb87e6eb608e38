/*
 * Notification hooks for weak nodes or repository, failed masters, and shards without data source.
 */
package com.jd.redis.shard;

@Deprecated
public interface Alarm {

	void onNodeWeak(Node node);

	void onRepositoryWeak(String reason);
	
	void onMasterFailed(Node node);

	void onNoDataSource(Shard userShard);
}
