package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService extends IInterface {

    void connect() throws RemoteException;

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


    abstract class Stub extends Binder implements RemoteService {
        public static final int CODE_OK=0;

        public static final class Proxy implements RemoteService {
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
                    requestData.writeInterfaceToken("");
                    requestData.writeString(password);
                    requestData.writeString(storePath);
                    requestData.writeString(name);
                    requestData.writeString(surname);
                    requestData.writeString(email);
                    requestData.writeString(companyId);
                    if(!remote.transact(9, requestData, response, 0)) {
                        int code = CODE_OK;
                    }
                    response.readException();
                    return response.readInt() != 0;
                } finally {
                    response.recycle();
                    requestData.recycle();
                }
            }
            final public void enable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    data.writeInt(1);
                    if(!remote.transact(8, data, reply, 0)) {
                        int code = CODE_OK;
                    }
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
                    if(!remote.transact(11, requestData, response, 0)) {
                        int code = CODE_OK;
                    }
                    response.readException();
                }finally {
                    response.recycle();
                    requestData.recycle();
                }
            }

            final public void setUrl(String url) throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("");
                    localParcel1.writeString(url);
                    if (!remote.transact(4, localParcel1, localParcel2, 0)) {
                        int code = CODE_OK;
                    }
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            final public void setTitle(String title) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    data.writeString(title);
                    if(!remote.transact(10,data, reply, 0)) {
                        int code = CODE_OK;
                    }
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
                    data.writeLong(time);
                    if(!remote.transact(12, data, reply, 0)) {
                        int code = CODE_OK;
                    }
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
                    data.writeInt(flag?1:0);
                    if (!remote.transact(15, data, reply, 0)) {
                        int code = CODE_OK;
                    }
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
                    if(!remote.transact(3, data, reply, 0)) {
                        int code = CODE_OK;
                    }
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            final public void setEnabled(boolean flag) throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("");
                    localParcel1.writeInt(flag?1:0);
                    if (!remote.transact(14, localParcel1, localParcel2, 0)) {
                        int code = CODE_OK;
                    }
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            final public void close() throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("");
                    if (!remote.transact(6, localParcel1, localParcel2, 0)) {
                        int code = CODE_OK;
                    }
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
            final public void reset() throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("");
                    if (!remote.transact(7, localParcel1, localParcel2, 0)) {
                        int code = CODE_OK;
                    }
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
            final public String getAddress() throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("");
                    if (!remote.transact(2, localParcel1, localParcel2, 0)) {
                        int code = CODE_OK;
                    }
                    localParcel2.readException();
                    return localParcel2.readString();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }


            final public String getVersion() throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("");
                    if (!remote.transact(1, localParcel1, localParcel2, 0)) {
                        int code = CODE_OK;
                    }
                    localParcel2.readException();
                    return localParcel2.readString();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            final public void connect() throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("");
                    if (!remote.transact(5, localParcel1, localParcel2, 0)) {
                        int code = CODE_OK;
                    }
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }

    }
}
