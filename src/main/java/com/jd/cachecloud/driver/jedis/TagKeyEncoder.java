/*
 * Feeds PooledShardedJedis's shard lookup, so keys that share a tag land on one node.
 */
package com.jd.cachecloud.driver.jedis;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a key into the bytes that pick its node: the key, or the first group of the tag pattern's
 * first match in it, as Jedis's key tags do.
 */
public class TagKeyEncoder {
	private final Charset keyEncoding;
	private final Pattern keyTagPattern;

	public TagKeyEncoder(String keyEncoding, Pattern keyTagPattern) {
		this.keyEncoding = Charset.forName(keyEncoding);
		this.keyTagPattern = keyTagPattern;
	}

	public byte[] encode(String key) {
		if (keyTagPattern != null) {
			Matcher matcher = keyTagPattern.matcher(key);
			if (matcher.find()) {
				// The pattern needs a capturing group. With \{(.+?)\}, '{user1}.field3' becomes
				// 'user1'. A key without a match is hashed whole.
				key = matcher.group(1);
			}
		}
		return key.getBytes(keyEncoding);
	}
}
