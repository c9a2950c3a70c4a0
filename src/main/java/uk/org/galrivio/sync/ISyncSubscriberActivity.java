/*
 * Binder contract through which a sender delivers a SyncMessage, or null, to a bound activity. The
 * Proxy, held by the sender, writes the interface token, a presence flag and then the message's
 * own parcel fields. The stub, held by the receiver, reads them back in the same order and passes
 * the result to receiveMessage, which the activity implements. readException in the Proxy rethrows
 * any exception the receiver recorded in the reply.
 */
package uk.org.galrivio.sync;

/**
 * Binder interface for passing a SyncMessage to activity attached to the service
 *
 */
public interface ISyncSubscriberActivity extends android.os.IInterface
{
    /**
     * The message may be null. SyncSubscriberService's heartbeat sends channel "T" with an empty
     * body here when the relay's last heartbeat is more than 30 seconds old.
     */
    void receiveMessage(SyncMessage message) throws android.os.RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class ISyncSubscriberActivityStub extends android.os.Binder implements ISyncSubscriberActivity
    {
        // Read by the proxy when a transaction is not handled
        public static final int FALLBACK_STATUS;

        static {
            FALLBACK_STATUS = 0;
        }

        /**
         * The Proxy and the stub must agree on this token, because enforceInterface checks it
         * before the flag is read.
         */
        private static final java.lang.String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberActivity";

        /** Construct the stub at attach it to the interface. */
        public ISyncSubscriberActivityStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override public final android.os.IBinder asBinder() {
            return this;
        }

        @Override public final boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

                case TRANSACTION_receiveMessage: {
                    data.enforceInterface(descriptor);
                    SyncMessage message;

                    // Any non-zero flag counts as present, which matches the 1 written by the
                    // Proxy.
                    if ((0 != data.readInt())) {
                        message = SyncMessage.CREATOR.createFromParcel(data);
                    }
                    else {
                        message = null;
                    }

                    this.receiveMessage(message);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Proxy implementation of uk.org.galrivio.sync.ISyncSubscriberActivity.
         */
        public static final class Proxy implements ISyncSubscriberActivity
        {
            public final android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override public final android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public final void receiveMessage(SyncMessage message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                boolean _status;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // The flag is 1 followed by the fields from SyncMessage.writeToParcel, or 0
                    // with nothing after it. This lets a null message arrive as null.
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }

                    // With flags 0 the sender waits until receiveMessage in the stub has returned
                    // and the reply is written.
                    _status = mRemote.transact(TRANSACTION_receiveMessage, _data, _reply, 0);

                    if (!_status) {
                        int fallback = ISyncSubscriberActivityStub.FALLBACK_STATUS;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The Proxy and the stub share this code. FIRST_CALL_TRANSACTION is the lowest code
         * available for user methods.
         */
        static final int TRANSACTION_receiveMessage = FIRST_CALL_TRANSACTION + 0;
    }
}
