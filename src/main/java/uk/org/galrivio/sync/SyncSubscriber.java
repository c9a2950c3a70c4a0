/*
 * Defines a Binder interface with a single call, registerActivity, laid out like generated AIDL
 * code. The stub receives transactions in the service process and unpacks the callback binder,
 * while the proxy packs the call on the client side. Both rely on the same descriptor and on
 * transaction code 1, so the two halves must stay in step.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SyncSubscriber extends IInterface
{
    public void registerActivity(ISyncSubscriberActivity callback) throws RemoteException;

    /**
     * Base class for service-side implementations. Attaching under DESCRIPTOR lets
     * queryLocalInterface hand this object straight to callers in the same process.
     */
    public static abstract class SyncSubscriberStub extends Binder implements SyncSubscriber
    {
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberService";
        public static final int TRANSACTION_NONE = 0;

        public SyncSubscriberStub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder()
        {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // INTERFACE_TRANSACTION answers descriptor queries, and any code not handled here
            // falls through to Binder.onTransact.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // registerActivity
                case 1:
                    // Checks the token written by the proxy's writeInterfaceToken before reading
                    // any argument. The callback binder then becomes a local object or a proxy,
                    // and null stays null.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binder = data.readStrongBinder();
                    ISyncSubscriberActivity _arg0;
                    if (binder == null)
                    {
                        _arg0 = null;
                    }
                    else
                    {
                        IInterface iin = binder.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberActivity");
                        _arg0 = iin instanceof ISyncSubscriberActivity
                                ? (ISyncSubscriberActivity) iin
                                : new ISyncSubscriberActivity.ISyncSubscriberActivityStub.Proxy(binder);
                    }
                    this.registerActivity(_arg0);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side half; each call is a synchronous transaction on the remote binder.
         */
        public static final class SyncSubscriberProxy implements SyncSubscriber
        {
            public final IBinder remote;

            public SyncSubscriberProxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder()
            {
                return remote;
            }

            @Override
            public final void registerActivity(ISyncSubscriberActivity callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    // The layout must match the stub: the interface token first, then the callback
                    // binder or null.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    boolean mStatus = remote.transact(1, _data, _reply, 0);

                    if (!mStatus)
                    {
                    }

                    // Rethrows any exception that the service side wrote into the reply.
                    _reply.readException();
                }
                finally
                {
                    // Parcels come from a shared pool and are returned in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
