/*
 * Gets the advertising ID by binding the Google Play services identifier service and calling it
 * over a hand-written Binder proxy. The constructor does the whole fetch and blocks until the
 * service connects, which is why the holder is first used from init's worker thread. Whatever the
 * outcome, the ID ends up non-empty. A fetched ID is saved to AdvertisingIdStorage. Otherwise the
 * stored one is reused, and if none exists a random "wudi_"-prefixed UUID is generated and saved,
 * so later runs keep the same fallback.
 */
package com.zenrovik.attribution;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class GmsAdvertisingIdProvider implements AdvertisingIdProvider {
    /**
     * Set once by fetchAdvertisingId in the constructor and only read afterwards.
     */
    private String advertisingId = null;
    private boolean limitTrackingEnabled = false;

    GmsAdvertisingIdProvider(Context context) {
        fetchAdvertisingId(context);
    }

    @Override
    public String getAdvertisingId() {
        return advertisingId;
    }

    private void fetchAdvertisingId(Context context) {
        // The connection's queue hands the binder from the main-thread callback over to this
        // thread.
        final AdServiceConnection connection = new AdServiceConnection();
        boolean bound = false;
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        try {
            // bindService can throw as well as return false; both leave bound false and go to the
            // fallback branch.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable ignore) {
        }

        if (bound) {
            try {
                // takeBinder waits with no timeout until onServiceConnected delivers the binder.
                IAdvertisingIdService service = IAdvertisingIdService.Stub.asInterface(connection.takeBinder());
                advertisingId = service.getAdvertisingId();
                limitTrackingEnabled = service.isLimitTrackingEnabled(true);
            } catch (Throwable ignored) {
            } finally {
                if (bound) {
                    context.unbindService(connection);
                }
                // Runs even when the remote call threw, so an empty ID is always replaced by the
                // stored or a generated one.
                if (TextUtils.isEmpty(advertisingId)) {
                    String storedId = AdvertisingIdStorage.loadAdvertisingId();
                    if (!TextUtils.isEmpty(storedId)) {
                        advertisingId = storedId;
                    } else {
                        advertisingId = "wudi_" + UUID.randomUUID().toString();
                        AdvertisingIdStorage.saveAdvertisingId(advertisingId);
                    }
                } else {
                    AdvertisingIdStorage.saveAdvertisingId(advertisingId);
                }
            }
        } else {
            // A refused bind still holds the connection until it is unbound.
            try {
                context.unbindService(connection);
            } catch (Throwable ignore) {
            }
            // Falls back the same way as the bound path: a non-empty ID is saved, otherwise the
            // stored ID is reused or a new one is generated and saved.
            if (!TextUtils.isEmpty(advertisingId)) {
                AdvertisingIdStorage.saveAdvertisingId(advertisingId);
            } else {
                String storedId = AdvertisingIdStorage.loadAdvertisingId();
                if (TextUtils.isEmpty(storedId)) {
                    advertisingId = "wudi_" + UUID.randomUUID().toString();
                    AdvertisingIdStorage.saveAdvertisingId(advertisingId);
                } else {
                    advertisingId = storedId;
                }
            }
        }
    }

    /**
     * Mirrors the service's AIDL interface: transaction 1 returns the ID string, and transaction 2
     * sends an int hint and returns an int flag.
     */
    private interface IAdvertisingIdService extends IInterface {
        String getAdvertisingId() throws RemoteException;

        boolean isLimitTrackingEnabled(boolean defaultHint) throws RemoteException;

        abstract class Stub extends Binder implements IAdvertisingIdService {
            /**
             * queryLocalInterface finds an implementation only when the service lives in this
             * process; for the remote service the Proxy is used.
             */
            static IAdvertisingIdService asInterface(IBinder iBinder) {
                if (iBinder == null) {
                    return null;
                }
                IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                return (iInterface instanceof IAdvertisingIdService) ? ((IAdvertisingIdService) iInterface) : new Proxy(iBinder);
            }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // Server side of the same two codes; any other code goes to Binder's default
                // handling.
                switch (code) {
                    default:
                        return super.onTransact(code, data, reply, flags);

                    case 1: {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        String id = getAdvertisingId();
                        reply.writeNoException();
                        reply.writeString(id);
                        return true;
                    }

                    case 2: {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // The boolean travels as an int: 0 is false and anything else is true.
                        boolean limited = isLimitTrackingEnabled(data.readInt() != 0);
                        reply.writeNoException();
                        reply.writeInt(limited ? 1 : 0);
                        return true;
                    }
                }
            }

            /**
             * Client side that writes the interface token and arguments into Parcels and reads the
             * reply in the same order.
             */
            private static class Proxy implements IAdvertisingIdService {
                private final IBinder remote;

                Proxy(IBinder iBinder) {
                    remote = iBinder;
                }

                @Override
                public IBinder asBinder() {
                    return remote;
                }

                @Override
                public String getAdvertisingId() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        remote.transact(1, data, reply, 0);
                        // readException rethrows an error the service wrote into the reply before
                        // any value is read.
                        reply.readException();
                        return reply.readString();
                    } finally {
                        // Both pooled Parcels are recycled even when transact or reading throws.
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isLimitTrackingEnabled(boolean defaultHint) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeInt(defaultHint ? 1 : 0);
                        remote.transact(2, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            }
        }
    }

    /**
     * Moves the binder from the connection callback to the thread that waits in
     * fetchAdvertisingId.
     */
    private class AdServiceConnection implements ServiceConnection {

        boolean binderTaken = false;

        /**
         * Unbounded, so put never waits; take blocks until a binder arrives.
         */
        private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                binderQueue.put(iBinder);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }

        IBinder takeBinder() throws InterruptedException {
            // Each connection hands out its binder once; a second call throws instead of waiting
            // forever.
            if (binderTaken) {
                throw new IllegalStateException();
            } else {
                binderTaken = true;
                return binderQueue.take();
            }
        }
    }
}
