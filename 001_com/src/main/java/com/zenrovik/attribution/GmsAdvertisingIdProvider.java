package com.zenrovik.attribution;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(9)
class GmsAdvertisingIdProvider implements AdvertisingIdProvider {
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
        final AdServiceConnection connection = new AdServiceConnection();
        boolean ok = false;
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        try {
            ok = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable ignore) {
        }

        if (ok) {
            try {
                IAdvertisingIdService service = IAdvertisingIdService.Stub.asInterface(connection.takeBinder());
                advertisingId = service.getAdvertisingId();
                limitTrackingEnabled = service.isLimitTrackingEnabled(true);
            } catch (Throwable ignored) {
            } finally {
                if (ok) {
                    context.unbindService(connection);
                }
                if (TextUtils.isEmpty(advertisingId)) {
                    String tmp = AdvertisingIdStorage.loadAdvertisingId();
                    if (!TextUtils.isEmpty(tmp)) {
                        advertisingId = tmp;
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
            if (!TextUtils.isEmpty(advertisingId)) {
                AdvertisingIdStorage.saveAdvertisingId(advertisingId);
            } else {
                String tmp = AdvertisingIdStorage.loadAdvertisingId();
                if (TextUtils.isEmpty(tmp)) {
                    advertisingId = "wudi_" + UUID.randomUUID().toString();
                    AdvertisingIdStorage.saveAdvertisingId(advertisingId);
                } else {
                    advertisingId = tmp;
                }
            }
        }
    }

    private interface IAdvertisingIdService extends IInterface {
        String getAdvertisingId() throws RemoteException;

        boolean isLimitTrackingEnabled(boolean paramBoolean) throws RemoteException;

        abstract class Stub extends Binder implements IAdvertisingIdService {
            static IAdvertisingIdService asInterface(IBinder iBinder) {
                if (iBinder == null) {
                    return null;
                }
                IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                return (iInterface instanceof IAdvertisingIdService) ? ((IAdvertisingIdService) iInterface) : new Proxy(iBinder);
            }

            @Override
            public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2)
                    throws RemoteException {
                switch (i) {
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);

                    case 1: {
                        parcel.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        String s = getAdvertisingId();
                        parcel2.writeNoException();
                        parcel2.writeString(s);
                        return true;
                    }

                    case 2: {
                        parcel.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        boolean bool = isLimitTrackingEnabled(parcel.readInt() != 0);
                        parcel2.writeNoException();
                        parcel2.writeInt(bool ? 1 : 0);
                        return true;
                    }
                }
            }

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
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        remote.transact(1, parcel, parcel2, 0);
                        parcel2.readException();
                        return parcel2.readString();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                }

                @Override
                public boolean isLimitTrackingEnabled(boolean paramBoolean) throws RemoteException {
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        parcel.writeInt(paramBoolean ? 1 : 0);
                        remote.transact(2, parcel, parcel2, 0);
                        parcel2.readException();
                        return parcel2.readInt() != 0;
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                }
            }
        }
    }

    private class AdServiceConnection implements ServiceConnection {

        boolean connected = false;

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
            if (connected) {
                throw new IllegalStateException();
            } else {
                connected = true;
                return binderQueue.take();
            }
        }
    }
}
