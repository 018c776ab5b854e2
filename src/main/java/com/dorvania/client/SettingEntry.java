package com.dorvania.client;

/**
 * One entry of the settings screen: where it is shown, what it is called, the preference key it
 * is saved under, the RAN_* key it is written to ranenv.txt as, and its choices.
 */
public final class SettingEntry {
    public final int category;
    public final String section;
    public final String title;
    public final String description;
    public final String key;
    public final String envKey;
    public final String[] labels;
    public final String[] envValues;
    public final int defaultIndex;
    public final boolean flag;

    public SettingEntry(int category, String section, String title, String description, String key,
            String envKey, String[] labels, String[] envValues, int defaultIndex, boolean flag) {
        this.category = category;
        this.section = section;
        this.title = title;
        this.description = description;
        this.key = key;
        this.envKey = envKey;
        this.labels = labels;
        this.envValues = envValues;
        this.defaultIndex = defaultIndex;
        this.flag = flag;
    }
}
