/*
 * Derives one device identifier per process and caches it in a volatile static, so later calls
 * return the same string without touching MediaDrm or settings again. It first hashes the MediaDrm
 * device-unique-id property with SHA-256, then falls back to hashing ANDROID_ID with an "android:"
 * prefix, and finally stores an empty string when neither yields bytes. toHex renders the chosen
 * bytes as two lowercase hex digits each.
 */
package com.dorvania.client;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public abstract class DeviceIdUtil {
    public static final UUID WIDEVINE_UUID =
            new UUID(-1301668207276963122L, -6645017420763422227L);
    
    /**
     * Threads racing on a cold cache may each derive an id, and the later write wins; an empty
     * result is cached too, so derivation is not retried in the same process.
     */
    public static volatile String cachedDeviceId;
    
    /**
     * Returns a stable hex device id, or an empty string if none could be derived. Never throws.
     */
    public static String getDeviceId(Context context) {
        String cached = cachedDeviceId;
        
        if (cached != null) {
            return cached;
        }
        
        String id = null;
        
        // Primary: Widevine unique device id, SHA-256 hashed.
        // Wrapped so a device that throws on construction just falls through.
        try {
            MediaDrm media = new MediaDrm(WIDEVINE_UUID);
            
            try {
                byte[] raw = media.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                
                if (raw != null && raw.length > 0) {
                    try {
                        // If SHA-256 is unavailable, the raw property bytes are hex-encoded
                        // unhashed.
                        raw = MessageDigest.getInstance("SHA-256").digest(raw);
                    } catch (Throwable ignored) {
                    }
                    
                    // A 32-byte SHA-256 digest becomes 64 hex characters.
                    id = toHex(raw);
                }
            } finally {
                // Never throw while releasing.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        media.release();
                    } else {
                        media.release();
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Log.w("dorvania", "[devid] widevine id unavailable: " + t);
        }
        
        // Fallback: ANDROID_ID, prefixed and SHA-256 hashed.
        if (id == null) {
            String androidId = null;
            
            try {
                androidId = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
            } catch (Throwable ignored) {
            }
            
            // A null or empty ANDROID_ID leaves id null, so the empty-string default applies.
            if (androidId != null && !androidId.isEmpty()) {
                byte[] raw = ("android:" + androidId).getBytes(StandardCharsets.UTF_8);
                
                try {
                    raw = MessageDigest.getInstance("SHA-256").digest(raw);
                } catch (Throwable ignored) {
                }
                
                id = toHex(raw);
            }
        }
        
        if (id == null) {
            id = "";
        }
        
        cachedDeviceId = id;
        return id;
    }
    
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        
        for (byte b : bytes) {
            // b & 0xff maps a negative byte into 0..255, so -1 becomes "ff" rather than a
            // sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        
        return sb.toString();
    }
}
