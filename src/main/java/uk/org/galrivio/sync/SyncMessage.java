/*
 * Parcelable value that carries an error flag, a channel and a message text across Binder calls.
 * writeToParcel and the Parcel constructor must keep the same field order: the flag as an int,
 * then channel, then message.
 */
package uk.org.galrivio.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncMessage implements Parcelable {

    public boolean error = false;
    public String channel;
    public String message;

    public SyncMessage() {};

    public SyncMessage(String channel, String message) {
        this.channel = channel;
	    this.message = message;
    }

    public SyncMessage(Parcel parcel)
    {
        // Only 1 reads back as true, and writeToParcel only ever writes 1 or 0.
        error = (parcel.readInt() == 1);
        channel = parcel.readString();
        message = parcel.readString();
    }

    @Override
    public final String toString() {
        // For example, channel "T" with body "" and no error gives "[SUCCESS]T/".
        return ((error) ? "[ERROR]" : "[SUCCESS]") + channel + "/" + message;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt((error) ? 1 : 0);
        out.writeString(channel);
	    out.writeString(message);
    }

    public static final Parcelable.Creator<SyncMessage> CREATOR = new Parcelable.Creator<SyncMessage>() {
        public SyncMessage createFromParcel(Parcel in) {
            return new SyncMessage(in);
        }

        public SyncMessage[] newArray(int size) {
            return new SyncMessage[size];
        }
    };

}
