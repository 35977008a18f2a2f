/*
 * Holds a reply made of a status flag, a string payload and a message, all public fields that are
 * also reachable through accessors. The constructor refuses to build an instance after a fixed
 * instant. anyValidIdentifierName maps a string through XOR with a key taken from its caller's
 * stack frame.
 */
package com.galtano.vo;

import java.util.Date;

public final class Response {
    public boolean status;
    public String data;
    public String msg;

    public void setData(String data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Response() {
        // After the fixed instant, each new Response() throws the expiry Throwable, passed on
        // unchecked through rethrow$.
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

    public String getData() {
        return data;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isStatus() {
        return status;
    }

    public static String anyValidIdentifierName(String value) {
        StackTraceElement[] frames = new RuntimeException().getStackTrace();
        StringBuffer buffer = new StringBuffer(frames[1].getClassName());
        // insert(0, ...) puts the caller's method name in front of its class name, so renaming
        // either the calling method or its class changes the key.
        buffer.insert(0, frames[1].getMethodName());
        String key = buffer.toString();
        int keyIndex = key.length() - 1;
        int pivot = 5 << 4 ^ 1;
        int size = value.length();
        char[] result = new char[size];
        int indexA = (2 ^ 5) << 4 ^ 1 << 1;
        int indexB = 1 << 3 ^ 5;
        int j = keyIndex;
        int n = keyIndex;
        int m = size - 1;
        // Since XOR undoes itself, calling this again from the same method on its own output gives
        // back the original string.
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

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
