/*
 * Declares a single release() method with no arguments or result.
 */
package com.selranex.socketjw;

public interface Releasable
{
  void release();
}
