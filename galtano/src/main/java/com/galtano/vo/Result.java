/*
 * Collects the outcome of an operation: a status flag, a message, a title, a processed flag, and a
 * map of named extras. Callers store extra objects with putExtras and read them back with
 * getExtras. The constructor sets defaults and stops construction after a fixed instant.
 * removeDuplicates and anyValidIdentifierName are standalone static helpers.
 */
package com.galtano.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class Result {
  private boolean status = false;
  private String message;
  private String title;
  private boolean processed;
  private HashMap<String, Object> bundle;

  public boolean hasBeenProcessed() {
    return processed;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Object getExtras(String key) {
        // Returns null for a key that was never stored, the same as for a key stored with a null
        // value.
        return bundle.get(key);
      }

  public void putExtras(String key, Object data) {
        this.bundle.put(key, data);
      }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public Result() {
    try {
      // Defaults are an empty message, not processed, and an empty extras map. The map is created
      // here so that getExtras and putExtras find a map rather than null.
      this.message = "";
      this.processed = false;
      this.bundle = new HashMap<>();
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

  /**
   * getStatus and isTrue read the same field, which starts false.
   */
  public boolean getStatus() {
    return status;
  }

  public boolean isTrue() {
    return status;
  }

  public void setProcessed(boolean processed) {
    this.processed = processed;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }

  public static String anyValidIdentifierName(String value) {
    StackTraceElement[] frames = new RuntimeException().getStackTrace();
    StringBuffer buffer = new StringBuffer(frames[1].getMethodName());
    buffer.insert(0, frames[1].getClassName());
    String key = buffer.toString();
    int keyIndex = key.length() - 1;
    int pivot = (2 ^ 5) << 4 ^ (3 ^ 5) << 1;
    int size = value.length();
    char[] result = new char[size];
    int indexA = (2 ^ 5) << 3 ^ 3;
    int indexB = 1 << 3 ^ 2;
    int j = keyIndex;
    int n = keyIndex;
    int m = size - 1;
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

  /**
   * Removes duplicate elements from the given list of type T.
   * 
   * @param inputList the inputList from which the duplicate elements need to be removed
   * @return a new ArrayList<T> containing unique elements
   */
  public static <T> ArrayList<T> removeDuplicates(ArrayList<T> inputList) {
    ArrayList<T> outputList = new ArrayList<>();
    // contains compares with equals, so the first of each group of equal elements is kept, in
    // input order, and each element is checked against all kept ones. A null list throws
    // NullPointerException; null elements are kept once.
    for (T element : inputList) {
      if (!outputList.contains(element)) {
        outputList.add(element);
      }
    }
    return outputList;
  }

  public String getMessage() {
    return message;
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
