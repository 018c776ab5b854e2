package com.dorvania.client;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Base64;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class ClientUtils {
    /**
     * This is the same order as the Language entry's codes after "en".
     */
    public static final String[] languageCodes = {"th", "vi", "ms", "id", "zh", "ja"};
    public static final String[] categoryNames = {"General", "Device", "Compatibility", "Game Options", "Controls", "App Settings"};

    public static HashMap cache;

    public static final LanguageEntry[] settings = {
        new LanguageEntry(0, "Display", "Resolution", "Game render resolution",
            "resolution", "RAN_MOBILE_RES",
            new String[]{""},
            new String[]{""},
            0, true),
        new LanguageEntry(0, null, "Render", "",
            "render_hidpi", "RAN_MOBILE_HIDPI",
            new String[]{"High"},
            new String[]{"1"},
            0, false),
        new LanguageEntry(0, null, "UI Size", "Overall size of the game interface (100% = standard)",
            "ui_size", "RAN_UI_SIZE",
            new String[]{"120%", "110%", "100%", "90%", "80%", "70%", "60%"},
            new String[]{"367", "400", "", "489", "550", "629", "733"},
            3, false),
        new LanguageEntry(0, null, "Memory Usage", "High is sharpest; use a lower setting if the game closes itself in crowded maps",
            "memory_usage", "RAN_TEX_MIPSKIP",
            new String[]{"High", "Medium", "Low"},
            new String[]{"", "1", "2"},
            0, false),
        new LanguageEntry(0, null, "Show FPS", "Display frame rate with the map and clock (lower-left)",
            "show_fps", "RAN_SHOW_FPS",
            new String[]{"Off", "On"},
            new String[]{"", "1"},
            0, false),
        new LanguageEntry(0, null, "PC Mode", "Use the desktop (PC) interface instead of the mobile touch UI",
            "pc_mode", "RAN_PC_MODE",
            new String[]{"Off", "On"},
            new String[]{"", "1"},
            0, false),
        new LanguageEntry(0, null, "Language", "Language for all in-game text",
            "language", "RAN_LANG",
            new String[]{"English", "ไทย", "Tiếng Việt", "Bahasa Melayu", "Bahasa Indonesia", "中文", "日本語"},
            new String[]{"en", "th", "vi", "ms", "id", "zh", "ja"},
            0, true),
        new LanguageEntry(2, "Power", "Power Profile", "Adjusts how the app uses your CPU and GPU -- performance, battery and heat",
            "power_profile", "RAN_PRESENT_MODE",
            new String[]{"Balanced", "Performance"},
            new String[]{"", "1"},
            0, false),
        new LanguageEntry(2, "Power", "FPS Limit", "Auto runs 60 FPS while playing, 30 when idle to save battery",
            "fps_limit", "RAN_FPS_CAP",
            new String[]{"60 FPS", "30 FPS", "Uncapped", "Auto"},
            new String[]{"", "30", "0", "auto"},
            3, false),
        new LanguageEntry(2, "Graphics", "Texture Filter", "Sharpness of textures viewed at an angle",
            "texture_filter", "RAN_OPT_TEX_FILTER",
            new String[]{"Trilinear", "AF 2x", "AF 4x", "AF 8x", "AF 16x"},
            new String[]{"0", "1", "2", "3", "4"},
            2, false),
        new LanguageEntry(3, "Graphics", "Graphics Preset", "How aggressively distant characters and effects are trimmed",
            "game_preset", "RAN_OPT_PRESET",
            new String[]{"Custom", "Quality", "Balanced", "Smooth"},
            new String[]{"0", "1", "2", "3"},
            3, false),
        new LanguageEntry(3, null, "Character Shadows", "Shadow quality under characters",
            "game_shadow_char", "RAN_OPT_SHADOW_CHAR",
            new String[]{"Off", "Low", "Med", "High"},
            new String[]{"0", "1", "2", "3"},
            0, false),
        new LanguageEntry(3, null, "Ground Shadows", "Shadows cast on terrain",
            "game_shadow_land", "RAN_OPT_SHADOW_LAND",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new LanguageEntry(3, null, "Glow Effects", "Bloom and glow rendering",
            "game_glow", "RAN_OPT_GLOW",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new LanguageEntry(3, null, "Post Processing", "Screen-space effects (color grading, etc.)",
            "game_post", "RAN_OPT_POST",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new LanguageEntry(3, null, "Reflections", "Water and surface reflections",
            "game_reflections", "RAN_OPT_REFLECT",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new LanguageEntry(3, null, "Water Refraction", "Refraction through water surfaces",
            "game_refract", "RAN_OPT_REFRACT",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new LanguageEntry(3, null, "Draw Distance", "How far objects are rendered",
            "game_fog_range", "RAN_OPT_FOG_RANGE",
            new String[]{"Near", "Mid", "Far"},
            new String[]{"0", "1", "2"},
            1, false),
        new LanguageEntry(3, null, "Skin Detail", "Character texture quality",
            "game_skin_detail", "RAN_OPT_SKIN_DETAIL",
            new String[]{"Low", "Med", "High"},
            new String[]{"0", "1", "2"},
            1, false),
        new LanguageEntry(3, null, "Simple Characters", "Reduced character detail for performance",
            "game_simple_chars", "RAN_OPT_SIMPLE_CHARS",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new LanguageEntry(3, null, "Skill Effects", "Visual effects for skills and abilities",
            "game_hide_skill_effect", "RAN_OPT_HIDE_SKILL",
            new String[]{"Shown", "Hidden"},
            new String[]{"0", "1"},
            0, false),
        new LanguageEntry(3, null, "Buff Effects", "Visual effects for active buffs",
            "game_buff_effects", "RAN_OPT_BUFF",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            1, false),
        new LanguageEntry(4, "Touch Gestures", "Touch Animation", "Show a ripple of the click area on tap",
            "touch_animation_enabled", "RAN_TOUCH_ANIM",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            1, false),
        new LanguageEntry(4, null, "Animation Style", "Ripple (circle) or Sparkle (magic)",
            "touch_anim_style", "RAN_TOUCH_ANIM_STYLE",
            new String[]{"Ripple", "Sparkle"},
            new String[]{"0", "1"},
            0, false),
        new LanguageEntry(4, null, "Touch Animation Opacity", "How solid the touch effect looks",
            "touch_anim_opacity", "RAN_TOUCH_ANIM_OPACITY",
            new String[]{"25%", "50%", "75%", "100%"},
            new String[]{"25", "50", "75", "100"},
            1, false),
        new LanguageEntry(5, "Sound", "Background Music", "Launcher background music",
            "music_enabled", "",
            new String[]{"Off", "On"},
            new String[]{"", ""},
            1, false),
        new LanguageEntry(5, null, "Keep Music Playing", "Game music keeps playing when the app is hidden or the phone is locked",
            "bg_music", "RAN_BG_MUSIC",
            new String[]{"Off", "On"},
            new String[]{"", "1"},
            0, false),
        new LanguageEntry(5, null, "Sound Effects", "UI click and notification sounds",
            "sound_effects_enabled", "",
            new String[]{"Off", "On"},
            new String[]{"", ""},
            1, false),
        new LanguageEntry(5, null, "Click Sound", "Sound played when tapping buttons",
            "click_sound", "",
            new String[]{"Click 1", "Click 2", "Click 3"},
            new String[]{"", "", ""},
            0, false),
    };

    // Looks up the stored language setting and applies its language code, falling back to English.
    public static void applyLanguage(ContextWrapper cw) {
        String language = "en";
        SharedPreferences p = cw.getSharedPreferences("dorvania_login", 0);
        LanguageEntry[] entries = settings;
        // The bound 29 is the current length of settings and must change with the table, or the
        // lookup misses entries or runs past the end.
        for (int i = 0; i < 29; i++) {
            LanguageEntry setting = entries[i];
            if ("RAN_LANG".equals(setting.envKey)) {
                int index = p.getInt(setting.key, setting.defaultIndex);
                // A stored index outside the value list still calls setLocale, with "en".
                if (index >= 0) {
                    String[] envValues = setting.envValues;
                    if (index < envValues.length) {
                        language = envValues[index];
                    }
                }
                setLocale(language);
                return;
            }
        }
        setLocale("en");
    }

    public static String readAppVersion(ContextWrapper cw) {
        try {
            InputStream is = cw.getAssets().open("app_version.txt");
            // Only one read of at most 64 bytes is made, so a longer version file is cut short.
            byte[] buf = new byte[64];
            int n = is.read(buf);
            is.close();
            if (n > 0) {
                return new String(buf, 0, n, StandardCharsets.UTF_8).trim();
            }
            // A missing, empty or unreadable file gives "", not null.
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String computeSignature(String email, String accessToken, long timestamp) {
        String sig;
        try {
            // The input is "email:accessToken:timestamp". A null email or token is concatenated as
            // the text "null", not rejected.
            String data = email + ":" + accessToken + ":" + timestamp;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data.getBytes(StandardCharsets.UTF_8));
            // The flags 11 are URL_SAFE, NO_WRAP and NO_PADDING, so the 32-byte SHA-256 digest
            // always comes out as 43 characters.
            sig = Base64.encodeToString(hash, 11);
        } catch (Throwable t) {
            // Null is returned only when SHA-256 or Base64 fails. Callers must handle it.
            sig = null;
        }
        return sig;
    }

    public static String quoteString(String str) {
        // A null input gives the bare word null, without quotes.
        if (str == null) return "null";
        int len = str.length();
        StringBuilder sb = new StringBuilder(len + 8);
        sb.append('"');
        int i = 0;
        // Output is capped at 512 input characters. Longer strings are cut with no marker.
        while (i < len && i < 512) {
            char c = str.charAt(i);
            switch (c) {
                case '\"':
                case '\\':
                    sb.append('\\');
                    sb.append(c);
                    break;
                default:
                    // Control characters below space, including newline and tab, become one space.
                    // For example, a"b plus a newline gives "a\"b ".
                    if (c < ' ') {
                        sb.append(' ');
                        break;
                    } else {
                        sb.append(c);
                        break;
                    }
            }
            i++;
        }
        sb.append('"');
        return sb.toString();
    }

    // Rewrites ranenv.txt: keeps lines whose keys are not in envMap, then appends the non-empty entries of envMap.
    public static void writeEnvFile(File launchDir, HashMap envMap) {
        try {
            File envFile = new File(launchDir, "ranenv.txt");
            ArrayList preserved = new ArrayList();
            if (envFile.isFile()) {
                FileInputStream is = new FileInputStream(envFile);
                int len = (int) envFile.length();
                byte[] raw = new byte[len];
                int pos = 0;
                while (pos < len) {
                    int rd = is.read(raw, pos, len - pos);
                    if (rd <= 0) break;
                    pos += rd;
                }
                is.close();
                String existing = new String(raw, StandardCharsets.UTF_8);
                String[] lines = existing.split("\n");
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty()) {
                        int eq = trimmed.indexOf('=');
                        // The key is the text before '=' without trimming, so "A =1" gives key "A
                        // " and is kept even when envMap holds "A". A line that starts with '=' or
                        // has none uses the whole line as its key.
                        String key = eq > 0 ? trimmed.substring(0, eq) : trimmed;
                        if (!envMap.containsKey(key)) {
                            // The original untrimmed line is kept. Blank lines are dropped, and
                            // kept lines come before the new entries, which follow HashMap
                            // iteration order.
                            preserved.add(line);
                        }
                    }
                }
            }
            StringBuilder out = new StringBuilder();
            Iterator it = preserved.iterator();
            while (it.hasNext()) {
                out.append((String) it.next()).append("\n");
            }
            // A null or empty value writes nothing, and its old line was already dropped above, so
            // an empty value deletes the key from ranenv.txt instead of writing "KEY=".
            for (Map.Entry entry : (Set<Map.Entry>) envMap.entrySet()) {
                String str = (String) entry.getValue();
                if (str != null && !str.isEmpty()) {
                    out.append((String) entry.getKey()).append("=").append(str).append("\n");
                }
            }
            FileOutputStream os = new FileOutputStream(envFile);
            os.write(out.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
        } catch (Exception e) {
        }
    }

    public static String exitReasonName(int reason) {
        switch (reason) {
            case 0:  return "UNKNOWN";
            case 1:  return "EXIT_SELF";
            case 2:  return "SIGNALED";
            case 3:  return "LOW_MEMORY";
            case 4:  return "CRASH";
            case 5:  return "CRASH_NATIVE";
            case 6:  return "ANR";
            case 7:  return "INIT_FAILURE";
            case 8:  return "PERMISSION_CHANGE";
            case 9:  return "EXCESSIVE_RESOURCE_USAGE";
            case 10: return "USER_REQUESTED";
            case 11: return "USER_STOPPED";
            case 12: return "DEPENDENCY_DIED";
            case 13: return "OTHER";
            case 14: return "FREEZER";
            case 15: return "PACKAGE_STATE_CHANGE";
            case 16: return "PACKAGE_UPDATED";
            // Codes 0 to 16 match the ApplicationExitInfo REASON_ names. Others become "R" plus
            // the number, so 17 gives "R17".
            default: return "R" + reason;
        }
    }

    public static LinkedHashMap readEnvFile(File launchDir) {
        LinkedHashMap map = new LinkedHashMap();
        try {
            File envFile = new File(launchDir, "ranenv.txt");
            if (envFile.isFile()) {
                FileInputStream is = new FileInputStream(envFile);
                int len = (int) envFile.length();
                byte[] raw = new byte[len];
                int pos = 0;
                while (pos < len) {
                    int rd = is.read(raw, pos, len - pos);
                    if (rd <= 0) break;
                    pos += rd;
                }
                is.close();
                for (String line : new String(raw, StandardCharsets.UTF_8).split("\n")) {
                    String trimmed = line.trim();
                    int eq = trimmed.indexOf('=');
                    // Lines without '=', or starting with '=', are skipped. The value keeps any
                    // spaces after '='.
                    if (eq > 0) {
                        map.put(trimmed.substring(0, eq), trimmed.substring(eq + 1));
                    }
                }
            }
        } catch (Exception e) {
        }
        // The result is never null. A missing file or any read error gives an empty map.
        return map;
    }

    // Reads key=value pairs from ranremote.txt; a "[spec]" header decides whether the following keys apply to this channel.
    public static LinkedHashMap readRemoteConfig(File launchDir, String channel) {
        LinkedHashMap result = new LinkedHashMap();
        try {
            File remoteFile = new File(launchDir, "ranremote.txt");
            // A file over 65536 bytes is ignored entirely, not read in part.
            if (!remoteFile.isFile() || remoteFile.length() > 65536) return result;
            FileInputStream is = new FileInputStream(remoteFile);
            int len = (int) remoteFile.length();
            byte[] data = new byte[len];
            int pos = 0;
            while (pos < len) {
                int n = is.read(data, pos, len - pos);
                if (n <= 0) break;
                pos += n;
            }
            is.close();
            String content = new String(data, StandardCharsets.UTF_8);
            // Keys before any header always apply.
            boolean match = true;
            String[] lines = content.split("\n");
            int lineCount = 0;
            for (String line : lines) {
                // Only the first 400 lines count, including blank and comment lines.
                if (++lineCount > 400) break;
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    if (trimmed.startsWith("[")) {
                        int close = trimmed.indexOf(']');
                        // A header with no ']' turns matching off until the next header. "[]"
                        // passes an empty spec to matchesSpec.
                        match = close > 0 && matchesSpec(trimmed.substring(1, close).trim(), channel);
                    } else if (match) {
                        int eq = trimmed.indexOf('=');
                        if (eq > 0) {
                            // A repeated key keeps its first position, but the last value wins.
                            result.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
}
