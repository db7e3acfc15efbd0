/*
 * Generates random alphanumeric strings as UTF-8 bytes.
 */
package com.rensatec.arch.qe.vbank.mq.utils;

import io.netty.util.CharsetUtil;

import org.apache.commons.lang3.RandomStringUtils;

public class RandomUtils {

  private RandomUtils() {
    throw new IllegalStateException("Utility class");
  }

  public static byte[] randomString(int len) {
    // Letters and digits are ASCII, so the array is len bytes long.
    return RandomStringUtils.random(len, true, true).getBytes(CharsetUtil.UTF_8);
  }

}
