// Stand-in for the Parcelable request a Play services call sends to the service.
package internal;

import android.os.Parcelable;

public interface ParcelableRequest extends Parcelable {
}
