// Stand-in for an AndroidX activity type (the owner kept by androidx.activity.b).
package androidx.activity;

public class d_2 {
}
