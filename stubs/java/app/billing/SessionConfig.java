// Stand-in for the type of androidx.activity.c_2.a, which nothing reads.
package app.billing;

public final class SessionConfig {
}
