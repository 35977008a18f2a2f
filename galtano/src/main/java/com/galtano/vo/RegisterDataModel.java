/*
 * Holds one user's registration details as plain string fields with getters and setters, and
 * refuses construction once the clock passes a fixed instant. The static anyValidIdentifierName
 * turns a string into another of the same length by XOR with a key built from the calling class
 * and method names, so its output depends on where it is called from. The private rethrow$ helper
 * lets the constructor throw a checked Throwable without declaring it.
 */
package com.galtano.vo;

import java.util.Date;

public final class RegisterDataModel {
    private String name;
    private String mobile_number;
    private String password;
    private String user_id;
    private String eventId;
    private String pincode;
    private String profile;
    private String otp;
    private String refer_flag;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getRefer_flag() {
        return refer_flag;
    }

    private String email;

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public RegisterDataModel() {
        // This check runs on every construction. When the current time is after the fixed instant,
        // it throws a Throwable with the expiry message. The catch passes it on unchanged through
        // rethrow$, so callers of new RegisterDataModel() receive it unchecked.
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

    public String getOtp() {
        return otp;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }
    public String getProfileIma() {
        return profile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setRefer_flag(String refer_flag) {
        this.refer_flag = refer_flag;
    }

    public String getEventId() {
        return eventId;
    }
    public static String anyValidIdentifierName(String value) {
        StackTraceElement[] frames = new RuntimeException().getStackTrace();
        // frames[1] is the direct caller, so the key here is its class name followed by its method
        // name; moving a call into another method or class changes the result.
        StringBuffer buffer = new StringBuffer(frames[1].getClassName());
        buffer.append(frames[1].getMethodName());
        String key = buffer.toString();
        int keyIndex = key.length() - 1;
        int pivot = (2 ^ 5) << 3 ^ 4;
        int size = value.length();
        char[] result = new char[size];
        int indexA = 5 << 4 ^ 5 << 1;
        int indexB = (2 ^ 5) << 4 ^ (3 << 2 ^ 1);
        int j = keyIndex;
        int n = keyIndex;
        int m = size - 1;
        // Characters are filled from the end, and each pair shares one key character: the later
        // one is XORed with indexB and the earlier with indexA, while j steps back and wraps to
        // the key's end. For a five-character value and a three-character key, positions 4 and 3
        // use key index 2, positions 2 and 1 use 1, and position 0 uses 0. An empty value skips
        // the loop and yields an empty string.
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
