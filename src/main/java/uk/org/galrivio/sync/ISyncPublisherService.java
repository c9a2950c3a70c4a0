/*
 * Binder contract a client uses to register a callback and to hand channel and message string
 * pairs to a publishing service. The Proxy runs in the caller. Each of its methods writes the
 * interface token and arguments into pooled Parcels, calls transact with a fixed code, rethrows
 * any exception recorded in the reply, and recycles both parcels. The stub runs in the service.
 * onTransact checks the token, reads the arguments in the same order and calls the abstract method
 * that the service implements.
 */
package uk.org.galrivio.sync;

/**
 * Binder interface for a service wishing to act as a ZMQ Publisher
 *
 */
public interface ISyncPublisherService extends android.os.IInterface
{
    void registerCallback(PublisherActivity callback) throws android.os.RemoteException;

    void sendMessage(String channel, String message) throws android.os.RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class ISyncPublisherServiceStub extends android.os.Binder implements ISyncPublisherService
    {
        // Read by the proxy when a transaction is not handled
        public static final int FALLBACK_STATUS;

        static {
            FALLBACK_STATUS = 0;
        }

        /**
         * This token is written by the Proxy and checked by enforceInterface, so both ends must
         * hold the same string.
         */
        private static final java.lang.String DESCRIPTOR = "uk.org.galrivio.sync.ISyncPublisherService";

        /** Construct the stub at attach it to the interface. */
        public ISyncPublisherServiceStub() {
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

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(descriptor);
                    // The callback arrives as a binder. registerCallback runs only if that binder
                    // is local to this process, answers the activity descriptor and is a
                    // PublisherActivity. A null or remote binder is skipped, and the reply still
                    // reports success.
                    android.os.IBinder callbackBinder = data.readStrongBinder();
                    if (callbackBinder != null) {
                        android.os.IInterface iin = callbackBinder.queryLocalInterface("uk.org.galrivio.sync.ISyncPublisherActivity");
                        if (iin != null && iin instanceof PublisherActivity) {
                            // The activity is looked up and registered
                            this.registerCallback((PublisherActivity) iin);
                        }
                    }
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_sendMessage: {
                    data.enforceInterface(descriptor);
                    java.lang.String channel;
                    // The strings are read in the order Proxy.sendMessage writes them, channel
                    // first. Changing the order on one side only would swap the two values.
                    channel = data.readString();
                    String message;
                    message = data.readString();
                    this.sendMessage(channel, message);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Proxy implementation of uk.org.galrivio.sync.ISyncPublisherService.
         */
        public static final class Proxy implements ISyncPublisherService
        {
            /**
             * This is the binder of the remote service, and every Proxy call goes through its
             * transact.
             */
            public final android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override public final android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public final void registerCallback(PublisherActivity callback) throws android.os.RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();

                boolean _status;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback is written as a strong binder. A null callback stays null, and
                    // the stub skips it.
                    _data.writeStrongBinder((((callback != null)) ? (callback) : (null)));
                    // Flags 0 makes this a blocking two-way call, so the reply is filled in before
                    // readException runs.
                    _status = mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);

                    if (!_status) {
                        int fallback = ISyncPublisherServiceStub.FALLBACK_STATUS;
                    }

                    // This rethrows an exception the stub recorded in the reply. After
                    // writeNoException it returns without doing anything.
                    _reply.readException();
                } finally {
                    // Parcels taken from obtain go back to the pool here, also when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void sendMessage(String channel, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                boolean _status;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    _data.writeString(message);
                    _status = mRemote.transact(TRANSACTION_sendMessage, _data, _reply, 0);

                    if (!_status) {
                        int fallback = ISyncPublisherServiceStub.FALLBACK_STATUS;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Both ends dispatch on these values: registerCallback is FIRST_CALL_TRANSACTION and
         * sendMessage is the next code. Renumbering one side only would send calls to the wrong
         * method.
         */
        static final int TRANSACTION_registerCallback  = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_sendMessage = FIRST_CALL_TRANSACTION + 1;
    }
}
