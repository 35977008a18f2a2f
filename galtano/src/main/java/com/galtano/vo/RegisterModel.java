/*
 * Carries the outcome of a registration: a status flag, a message, and a public data field holding
 * the RegisterDataModel details. Construction fails once the current time passes a fixed instant.
 * anyValidIdentifierName applies the same caller-keyed XOR transform as the other value classes,
 * with its own constants.
 */
package com.galtano.vo;

import java.util.Date;

public final class RegisterModel {
    private boolean status;
    private String msg;

    public String getMsg() {
        return msg;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public RegisterModel() {
        // Any Throwable from this block, including the expiry one, leaves through rethrow$
        // unchanged and unchecked, so new RegisterModel() declares nothing yet can still throw.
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

    public RegisterDataModel data;
    public static String anyValidIdentifierName(String value) {
        StackTraceElement[] frames = new RuntimeException().getStackTrace();
        // Here the key is the caller's method name followed by its class name, the reverse of
        // RegisterDataModel's order, so the same caller gets a different key in each class.
        StringBuffer buffer = new StringBuffer(frames[1].getMethodName());
        buffer.append(frames[1].getClassName());
        String key = buffer.toString();
        int keyIndex = key.length() - 1;
        int pivot = 3 << 3 ^ 5;
        int size = value.length();
        char[] result = new char[size];
        int indexA = 4 << 4 ^ (3 << 2 ^ 3);
        int indexB = (3 ^ 5) << 4 ^ 1 << 1;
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

    public void setMsg(String msg) {
        this.msg = msg;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
