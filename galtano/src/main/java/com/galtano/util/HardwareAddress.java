/*
 * Holds two static helpers and a constructor that refuses to finish after a fixed moment.
 * getMacAddress finds the network interface bound to the local host's address and joins the bytes
 * of its hardware address into text, giving null whenever a piece is missing or a lookup fails.
 * anyValidIdentifierName turns an encoded string back into text, using a key taken from whichever
 * method called it, so the same input gives different results from different callers.
 */
package com.galtano.util;

import com.galtano.vo.LoginModel;
import com.galtano.vo.Result;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

public final class HardwareAddress {
    public HardwareAddress() {
        try {
            // usage expires after this fixed point in time
            Date d = new Date(1735669800179L);
            Date now = new Date();
            if (now.after(d)) {
                throw new Throwable(Result.anyValidIdentifierName(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getMacAddress() {
        InetAddress ip;
        try {
 
            // getLocalHost may resolve to a loopback address, whose interface has no hardware
            // address, and then the method returns null.
            ip = InetAddress.getLocalHost();
 
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            if (network == null) return null;
 
            byte[] mac = network.getHardwareAddress();
            if (mac == null) return null;
 
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(String.format(Result.anyValidIdentifierName(""), mac[i]));
                // The separator goes only between bytes, so a 6-byte address gets 5 separators.
                if (i != mac.length - 1) {
                    sb.append(LoginModel.anyValidIdentifierName(""));
                }
            }
            return sb.toString();
 
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    // decodes a string, keyed by the calling class and method name
    public static String anyValidIdentifierName(String encoded) {
        // Frame 1 is the direct caller; the key puts the class name before the method name, so
        // moving a call into another method changes the key.
        StackTraceElement caller = new RuntimeException().getStackTrace()[1];
        String key = new StringBuffer(caller.getMethodName()).insert(0, caller.getClassName()).toString();
        int lastKeyIndex = key.length() - 1;
        int unusedMask = (2 ^ 5) << 3 ^ 4;
        int length = encoded.length();
        char[] decoded = new char[length];
        int secondMask = (3 ^ 5) << 4 ^ 1 << 1;
        // Because << binds tighter than ^, this is 96 ^ 6, which is 102, and secondMask is 96 ^ 2,
        // which is 98.
        int firstMask = (3 ^ 5) << 4 ^ 3 << 1;
        int keyIndex = lastKeyIndex;
        int keyResetIndex = lastKeyIndex;
        int position;
        int loopPosition = position = length - 1;
        String keyText = key;
        // Walks from the last character back in pairs that share one key character, with firstMask
        // for the later one and secondMask for the earlier one; the key index steps back once per
        // pair and wraps to the key's last character. For length 5, the pairs are (4,3) and (2,1),
        // then index 0 is handled alone with firstMask.
        for (; loopPosition >= 0; loopPosition = position) {
            int firstIndex = position;
            position--;
            decoded[firstIndex] = (char) (firstMask ^ (encoded.charAt(firstIndex) ^ keyText.charAt(keyIndex)));
            if (position < 0) {
                break;
            }
            int secondIndex = position;
            char c = (char) (secondMask ^ (encoded.charAt(secondIndex) ^ keyText.charAt(keyIndex)));
            position--;
            keyIndex--;
            decoded[secondIndex] = c;
            if (keyIndex < 0) {
                keyIndex = keyResetIndex;
            }
        }
        return new String(decoded);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException where it is called, so the constructor can rethrow a
        // checked Throwable without declaring it.
        throw (T) thrown;
    }
}
