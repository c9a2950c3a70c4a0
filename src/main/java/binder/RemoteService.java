/*
 * Declares a binder interface of remote operations and a client-side Proxy that sends each call
 * across a Binder. The operations are a credential check, setters for path, URL, title, timeout,
 * visibility and enabled state, messages, connect, close, reset, and address and version queries.
 * Every Proxy method follows the same sequence. It obtains request and reply Parcels, writes an
 * interface token and then the arguments in order, and calls transact synchronously with a fixed
 * integer code. It then lets readException rethrow any error reported by the other side, reads a
 * return value if there is one, and recycles both Parcels in a finally block. The Proxy keeps no
 * state beyond the IBinder it wraps.
 */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Extends IInterface so each implementation can hand back its underlying IBinder through asBinder;
 * every method declares RemoteException because a call may cross process boundaries.
 */
public interface RemoteService extends IInterface {

    void connect() throws RemoteException;

    /**
     * Returns the remote boolean result; the Proxy sends the six strings in exactly this parameter
     * order.
     */
    boolean checkCredentials(String password, String storePath, String name, String surname, String email, String companyId) throws RemoteException;

    void enable() throws RemoteException;

    void setPath(String path) throws RemoteException;

    void setUrl(String url) throws RemoteException;

    void setTitle(String title) throws RemoteException;

    void setTimeout(long timeout) throws RemoteException;

    void setVisible(boolean switchOn) throws RemoteException;

    void sendMessage(String message) throws RemoteException;

    void setEnabled(boolean enable) throws RemoteException;

    void close() throws RemoteException;
    String getAddress() throws RemoteException;

    String getVersion() throws RemoteException;

    void reset() throws RemoteException;


    /**
     * Abstract Binder subclass that also implements the interface; Proxy is nested in it as the
     * client-side counterpart.
     */
    abstract class Stub extends Binder implements RemoteService {
        public static final int CODE_OK=0;

        /**
         * Does no work locally: every interface method becomes one blocking transact on the
         * wrapped binder, identified only by its integer code and the order of the values written.
         */
        public static final class Proxy implements RemoteService {
            /**
             * Binder handle every call is sent through; it is set once in the constructor and
             * returned by asBinder.
             */
            final public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            final public IBinder asBinder() {
                return this.remote;
            }

            final public boolean checkCredentials(String password, String storePath, String name, String surname, String email, String companyId) throws RemoteException {
                Parcel requestData = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    // Parcels are positional, so the receiving side has to read the token and then
                    // the six strings in this same order; reordering these writes would shift
                    // every field.
                    requestData.writeInterfaceToken("");
                    requestData.writeString(password);
                    requestData.writeString(storePath);
                    requestData.writeString(name);
                    requestData.writeString(surname);
                    requestData.writeString(email);
                    requestData.writeString(companyId);
                    // Code 9 identifies this call; flag 0 makes the transaction synchronous, so
                    // the calling thread blocks until the reply is filled.
                    remote.transact(9, requestData, response, 0);
                    // readException must come before reading the result, because it consumes the
                    // reply's status header and throws when the remote side reported an exception.
                    response.readException();
                    // Any nonzero int maps to true, so a reply of 1 yields true and 0 yields
                    // false.
                    return response.readInt() != 0;
                } finally {
                    // Recycling happens in finally, so both Parcels go back to the pool even when
                    // transact or readException throws.
                    response.recycle();
                    requestData.recycle();
                }
            }
            final public void enable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    // Although enable takes no arguments, it still writes the int 1 as its only
                    // payload after the token.
                    data.writeInt(1);
                    remote.transact(8, data, reply, 0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            final public void setPath(String lsPath) throws RemoteException {
                Parcel requestData = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    requestData.writeInterfaceToken("");
                    requestData.writeString(lsPath);
                    remote.transact(11, requestData, response, 0);
                    response.readException();
                }finally {
                    response.recycle();
                    requestData.recycle();
                }
            }

            final public void setUrl(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    data.writeString(url);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            final public void setTitle(String title) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    data.writeString(title);
                    remote.transact(10,data, reply, 0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            final public void setTimeout(long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    // The timeout is sent as a full 64-bit long without any conversion.
                    data.writeLong(time);
                    remote.transact(12, data, reply, 0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            final public void setVisible(boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    // Booleans are encoded with writeInt as 1 or 0; setEnabled uses the same
                    // scheme.
                    data.writeInt(flag?1:0);
                    remote.transact(15, data, reply, 0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            final public void sendMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    data.writeString(message);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            final public void setEnabled(boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    data.writeInt(flag?1:0);
                    remote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            final public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    // Only the interface token is sent. Like reset and connect, this call has no
                    // return value, so the reply is checked only for an exception.
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            final public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            final public String getAddress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    // readString returns null if the other side wrote a null string, so callers of
                    // getAddress, and likewise getVersion, may receive null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            final public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            final public void connect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
