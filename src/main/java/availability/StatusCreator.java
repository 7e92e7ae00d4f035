/*
 * Rebuilds a ConnectionResult from a SafeParcel-encoded Parcel: four tagged fields are read up to
 * the object's end, unknown ids are skipped, and the values go to the ConnectionResult constructor
 * in field order.
 */
package availability;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Despite its name, this marks where the object ends; the loop stops there and ensureAtEnd
        // checks the parcel position matches.
        int headerStart = SafeParcelReader.validateObjectHeader(parcel);
        int statusCode = 0;
        int resolution = 0;
        PendingIntent pendingIntent = null;
        String statusMessage = null;
        while (parcel.dataPosition() < headerStart) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 2:
                    resolution = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 3:
                    // Field 3 is unparcelled with PendingIntent.CREATOR; fields missing from the
                    // parcel keep 0, 0, null and null.
                    pendingIntent = (PendingIntent) SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    continue;
                case 4:
                    statusMessage = SafeParcelReader.createString(parcel, header);
                    continue;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, headerStart);
        return new ConnectionResult(statusCode, resolution, pendingIntent, statusMessage);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionResult[size];
    }
}
