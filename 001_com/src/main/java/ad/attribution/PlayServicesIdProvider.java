/*
 * Looks up the advertising id once, at construction, by binding to the Play services identifier
 * service and speaking its binder protocol by hand. takeBinder blocks until the connection
 * arrives, and the proxy then makes the getId transaction. The service is always unbound
 * afterwards. A fresh id is saved to AdIdStore. When none can be read, the stored id is reused, or
 * a random one is created and stored, so getAdvertisingId never returns an empty value.
 */
package ad.attribution;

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
class PlayServicesIdProvider implements IdProvider {

    private String id = null;

    PlayServicesIdProvider(Context context) {

        bindAndFetchId(context);
    }

    /**
     * Runs on the constructing thread and blocks on the binder queue, and nothing bounds how long
     * it waits. Any exception from binding or from the remote calls is swallowed, so the code
     * falls through to the stored or generated fallback.
     */
    private void bindAndFetchId(Context context) {

        AdServiceConnection connection = new AdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable ignored) {
        }
        if (bound) {
            try {
                // asInterface returns null for a null binder, and the resulting
                // NullPointerException is caught by the same handler.
                AdIdService service = AdIdService.AdIdServiceStub.asInterface(connection.takeBinder());
                id = service.getId();
                service.isLimitTrackingEnabled(true);

            } catch (Throwable ignored) {
            } finally {
                // Unbinding in finally releases the connection even when a remote call throws.
                context.unbindService(connection);
            }
        } else {
            // A refused bind still holds the connection until it is unbound.
            try {
                context.unbindService(connection);
            } catch (Throwable ignored) {
            }
        }
        // Fall back to the stored id, or generate and store a new one
        if (!TextUtils.isEmpty(id)) {
            AdIdStore.setAdvertisingId(id);
        } else {
            String adId = AdIdStore.getAdvertisingId();
            if (TextUtils.isEmpty(adId)) {
                // Gives the prefix followed by a 36-character random UUID, for example wudi_ plus
                // 123e4567-e89b-12d3-a456-426614174000, and stores it so later runs reuse it.
                id = "wudi_" + UUID.randomUUID().toString();
                AdIdStore.setAdvertisingId(id);
            } else {
                id = adId;
            }
        }
    }

    @Override
    public String getAdvertisingId() {
        return id;
    }

    /**
     * Passes the binder from the connection callback thread to the thread waiting in
     * bindAndFetchId.
     */
    private class AdServiceConnection implements ServiceConnection {
        private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();
        boolean binderTaken = false;

        /**
         * Can be taken only once, and a second call throws IllegalStateException. take() waits
         * until onServiceConnected has queued a binder.
         */
        IBinder takeBinder() throws InterruptedException {
            if (binderTaken) {
                throw new IllegalStateException();
            }
            binderTaken = true;
            return binderQueue.take();
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // The queue is unbounded, so put does not block the callback thread.
                binderQueue.put(iBinder);
            } catch (Throwable ignored) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    private interface AdIdService extends IInterface {

        boolean isLimitTrackingEnabled(boolean defaultHint) throws RemoteException;

        String getId() throws RemoteException;

        abstract class AdIdServiceStub extends Binder implements AdIdService {

            /**
             * Returns the local implementation when the binder lives in this process, and a
             * Parcel-based proxy otherwise.
             */
            static AdIdService asInterface(IBinder iBinder) {
                if (iBinder == null) {
                    return null;
                }
                IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                if (localInterface instanceof AdIdService) {
                    return (AdIdService) localInterface;
                }
                return new AdIdServiceProxy(iBinder);
            }

            private static class AdIdServiceProxy implements AdIdService {

                private final IBinder remote;

                AdIdServiceProxy(IBinder iBinder) {
                    remote = iBinder;
                }

                @Override
                public IBinder asBinder() {
                    return remote;
                }

                @Override
                public boolean isLimitTrackingEnabled(boolean defaultHint) throws RemoteException {

                    // Each call writes the interface token and its arguments, then transacts with
                    // the code the service expects (2 here, 1 for getId). readException rethrows
                    // any exception the service reported. Both parcels go back to the pool in
                    // finally.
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

                @Override
                public String getId() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        remote.transact(1, data, reply, 0);
                        reply.readException();
                        // The id arrives as the only string in the reply.
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            }
        }
    }
}
