/*
 * Stores login details as public fields: ids, a password, a keep-connection flag, a numeric code
 * and a device id. A fresh instance has code -1, an empty userId and password, and keepConnection
 * true, so isEmpty reports true until userId is set. The constructor throws after a fixed instant,
 * and anyValidIdentifierName transforms a string with a caller-derived XOR key.
 */
package com.galtano.vo;

import java.util.Date;

public final class User {
  public String id;
  public String userId;
  public String password;
  public boolean keepConnection;
  public int code;
  public String deviceId;

  public User() {
    this.code = -1;
    this.userId = "";
    this.password = "";
    this.keepConnection = true;
    try {
      Date expiration = new Date(1735669800179L);
      Date start = new Date();
      if (start.after(expiration)) {
        throw new Throwable("Your e-book version has been EXPIRED!."
                + "Please contact Learnova support.");
      }
    } catch (Throwable e) {
      throw rethrow$(e);
    }
  }

  public static String anyValidIdentifierName(String value) {
    StackTraceElement[] frames = new RuntimeException().getStackTrace();
    StringBuffer buffer = new StringBuffer(frames[1].getMethodName());
    buffer.insert(0, frames[1].getClassName());
    String key = buffer.toString();
    int keyIndex = key.length() - 1;
    int pivot = 5 << 4 ^ (3 << 2 ^ 1);
    int size = value.length();
    char[] result = new char[size];
    int indexA = (2 ^ 5) << 3 ^ (2 ^ 5);
    int indexB = (2 ^ 5) << 4 ^ 1;
    int j = keyIndex;
    int n = keyIndex;
    int m = size - 1;
    // The key index j moves back one step per two characters and restarts at the key's last
    // character after reaching 0.
    while (m >= 0) {
      result[m] = (char) (indexB ^ (value.charAt(m) ^ key.charAt(j)));
      m--;
      if (m < 0) {
        break;
      }
      result[m] = (char) (indexA ^ (value.charAt(m) ^ key.charAt(j)));
      m--;
      j -= 1;
      if (j < 0) {
        j = n;
      }
    }
    return new String(result);
  }

  public boolean isEmpty() {
    // Treats both a null and an empty userId as empty; no other field is checked.
    return this.userId == null || this.userId.isEmpty();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
