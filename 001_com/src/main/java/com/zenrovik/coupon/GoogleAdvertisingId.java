package com.zenrovik.coupon;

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

/**
 * Reads the advertising ID from Google Play services over a raw binder, without the Play services
 * client library.
 */
@TargetApi(9)
public class GoogleAdvertisingId implements AdvertisingId {

	public static final String TAG = "GoogleAdvertisingId";
	public static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public String advertisingId = null;
	public boolean limitAdTracking = false;

	/**
	 * Blocks until the service connects. It must not run on the main thread: Android delivers
	 * onServiceConnected there, so takeBinder would wait forever.
	 */
	private void fetchAdvertisingId(Context context) {
		AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		boolean connected = false;
		try {
			// A failed or refused bind leaves connected false, so the lookup is skipped and the
			// fallback below supplies an ID.
			connected = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Throwable e) {
			Logger.logException(e);
		}
		try {
			if (connected) {
				GoogleAdvertisingInfo adInfo = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.asInterface(connection
						.takeBinder());
				advertisingId = adInfo.getId();
				limitAdTracking = adInfo.isLimitAdTrackingEnabled(true);
			}
		} catch (Throwable e) {
			Logger.logException(e);
		} finally {
			// A refused bind still holds the connection until it is unbound; unbinding one whose
			// bind threw may throw.
			try {
				context.unbindService(connection);
			} catch (Throwable e) {
				Logger.logException(e);
			}
			// set advertisingId, falling back to the saved or a generated one
			Logger.logDebug(TAG, "google advertising id = " + advertisingId);
			// Fallback order: service ID, then the saved ID, then a new "wudi_" + random UUID.
			// Each new value is saved, so the next run without the service reuses it.
			if (TextUtils.isEmpty(advertisingId)) {
				String savedAdId = CouponPrefs.getSavedAdvertisingId();
				if (!TextUtils.isEmpty(savedAdId)) {
					advertisingId = savedAdId;
				} else {
					advertisingId = "wudi_" + UUID.randomUUID().toString();
					CouponPrefs.setProp("advertising_id", advertisingId);
				}
			} else {
				CouponPrefs.setProp("advertising_id", advertisingId);
			}
		}
	}

	/**
	 * The constructor does the whole lookup, so it blocks just as fetchAdvertisingId does.
	 */
	public GoogleAdvertisingId(Context context) {
		fetchAdvertisingId(context);
	}

	/**
	 * Returns the limit-ad-tracking flag. It is false whenever the service lookup failed.
	 */
	@Override
	public boolean isEnabled() {
		return limitAdTracking;
	}

	@Override
	public String getId() {
		return advertisingId;
	}

	/**
	 * Hands the binder from the callback thread to the waiting caller through a blocking queue.
	 */
	private class AdvertisingServiceConnection implements ServiceConnection {
		public boolean connected = false;
		public final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>();

		/**
		 * Single use: a second call throws IllegalStateException. take() waits with no timeout.
		 */
		public IBinder takeBinder() throws InterruptedException {
			if (connected) {
				throw new IllegalStateException();
			}
			connected = true;
			return binderQueue.take();
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				binderQueue.put(service);
			} catch (InterruptedException e) {
				Logger.logException(e);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// nothing
		}
	}

	private interface GoogleAdvertisingInfo extends IInterface {
		boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException;

		String getId() throws RemoteException;

		public static abstract class GoogleAdvertisingInfoBinder extends Binder implements GoogleAdvertisingInfo {
			/**
			 * A null binder gives null. An in-process object is used directly, and anything else
			 * gets the parcel proxy.
			 */
			public static GoogleAdvertisingInfo asInterface(IBinder paramIBinder) {
				if (paramIBinder == null)
					return null;
				IInterface localIInterface = paramIBinder.queryLocalInterface(SERVICE_DESCRIPTOR);
				if ((localIInterface instanceof GoogleAdvertisingInfo))
					return (GoogleAdvertisingInfo) localIInterface;
				return new GoogleAdvertisingInfoBinder.AdvertisingInfoProxy(paramIBinder);
			}

			public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
					throws RemoteException {
				// Transaction codes 1 (getId) and 2 (isLimitAdTrackingEnabled) must match the
				// proxy below.
				switch (paramInt1) {
				default:
					return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
				case 1:
					paramParcel1.enforceInterface(SERVICE_DESCRIPTOR);
					String str = getId();
					paramParcel2.writeNoException();
					paramParcel2.writeString(str);
					return true;
				case 2:
					paramParcel1.enforceInterface(SERVICE_DESCRIPTOR);
					boolean bool = isLimitAdTrackingEnabled(0 != paramParcel1.readInt());
					paramParcel2.writeNoException();
					paramParcel2.writeInt(bool ? 1 : 0);
					return true;
				}
			}

			private static class AdvertisingInfoProxy implements GoogleAdvertisingInfo {
				public final IBinder remote;

				public AdvertisingInfoProxy(IBinder paramIBinder) {
					this.remote = paramIBinder;
				}

				public IBinder asBinder() {
					return this.remote;
				}

				public String getId() throws RemoteException {
					Parcel localParcel1 = Parcel.obtain();
					Parcel localParcel2 = Parcel.obtain();
					try {
						localParcel1.writeInterfaceToken(SERVICE_DESCRIPTOR);
						this.remote.transact(1, localParcel1, localParcel2, 0);
						localParcel2.readException();
						String str = localParcel2.readString();
						return str;
					} finally {
						// Both parcels are recycled even when transact or readException throws.
						localParcel2.recycle();
						localParcel1.recycle();
					}
				}

				public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
					Parcel localParcel1 = Parcel.obtain();
					Parcel localParcel2 = Parcel.obtain();
					try {
						localParcel1.writeInterfaceToken(SERVICE_DESCRIPTOR);
						// Booleans cross the binder as ints: 1 for true, 0 for false.
						localParcel1.writeInt(paramBoolean ? 1 : 0);
						this.remote.transact(2, localParcel1, localParcel2, 0);
						localParcel2.readException();
						boolean bool = 0 != localParcel2.readInt();
						return bool;
					} finally {
						localParcel2.recycle();
						localParcel1.recycle();
					}
				}
			}
		}
	}
}
