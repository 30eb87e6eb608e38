/*
 * Converts objects of type T to and from byte arrays; either direction may throw.
 */
package com.jd.common.util;

@Deprecated
public interface ByteSerializer<T> {

	byte[] serialize(T object) throws Exception;

	T deserialize(byte[] source) throws Exception;
}
