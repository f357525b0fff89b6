package org.jboss.netty.a.a.a;

/**
 * A single byte range of a file, both ends inclusive.
 */
final class ByteRange {
	long start = 0;
	long end = 0;
}
