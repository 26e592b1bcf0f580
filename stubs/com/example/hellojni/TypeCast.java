// Stands in for the native (JNI) sample-conversion helper com.example.hellojni.TypeCast.
package com.example.hellojni;

public class TypeCast {

    /** 16-bit samples as little-endian bytes, the order a WAV file's data holds. */
    public static byte[] shortToByte(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) (samples[i] & 0xFF);
            bytes[2 * i + 1] = (byte) ((samples[i] >> 8) & 0xFF);
        }
        return bytes;
    }
}
