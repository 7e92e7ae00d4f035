/*
 * Rebuilds a Feature from a SafeParcel-encoded Parcel by reading tagged fields up to the object's
 * end and passing them in field order to the Feature constructor; newArray supplies typed arrays
 * for the Parcelable machinery.
 */
package availability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Despite its name, this is the object's end position: the loop stops there and
        // ensureAtEnd checks the parcel reached it.
        int headerStart = SafeParcelReader.validateObjectHeader(parcel);
        String statusMessage = null;
        int statusCode = 0;
        // Field 3 defaults to -1 when absent, while fields 1 and 2 default to null and 0.
        long resolution = -1;
        while (parcel.dataPosition() < headerStart) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    statusMessage = SafeParcelReader.createString(parcel, header);
                    continue;
                case 2:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 3:
                    resolution = SafeParcelReader.readLong(parcel, header);
                    continue;
                default:
                    // Unknown field ids are skipped, so parcels written with extra fields still
                    // decode.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, headerStart);
        return new Feature(statusMessage, statusCode, resolution);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Feature[size];
    }
}
