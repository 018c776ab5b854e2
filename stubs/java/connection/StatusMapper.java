// Stand-in for Play services' status-to-exception mapper of a call.
package connection;

public final class StatusMapper {
}
