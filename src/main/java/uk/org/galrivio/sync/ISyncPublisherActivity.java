/*
 * Server side of a Binder channel whose single transaction carries an optional SyncMessage
 * acknowledgement. The stub answers the descriptor query. For TRANSACTION_messageAck it unpacks
 * the message, logs it only when the error flag is set, and writes an empty success reply. Every
 * other code goes to Binder's default handling.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import timber.log.Timber;

/**
 * Binder interface for Activity to receive an ack from the server for a SyncMessage
 *
 */
public interface ISyncPublisherActivity extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class ISyncPublisherActivityStub extends Binder implements uk.org.galrivio.sync.ISyncPublisherActivity
    {
        private static final java.lang.String DESCRIPTOR = "uk.org.galrivio.sync.ISyncPublisherActivity";

        /** Construct the stub at attach it to the interface. */
        public ISyncPublisherActivityStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override public final IBinder asBinder() {
            return this;
        }

        @Override public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

                case TRANSACTION_messageAck: {
                    // enforceInterface compares the token the caller wrote against this descriptor
                    // and rejects the call before any field is read.
                    data.enforceInterface(descriptor);
                    SyncMessage message;

                    // A leading int of zero means no message follows. Any other value means the
                    // SyncMessage fields follow in the order its parcel constructor reads them.
                    if ((0 != data.readInt())) {
                        message = SyncMessage.CREATOR.createFromParcel(data);
                    }
                    else {
                        message = null;
                    }

                    if (message != null && message.error)
                        Timber.tag("XFA:SyncManager").e("mSyncPublisherActivity: error = %s ", message.message);

                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * The caller must use the same code. This is the first user code, FIRST_CALL_TRANSACTION
         * itself.
         */
        static final int TRANSACTION_messageAck = FIRST_CALL_TRANSACTION + 0;
    }
}
