/*
 * Gets the device advertising ID and its limit-ad-tracking flag by binding to the Google Play
 * services identifier service and speaking its Binder protocol by hand. The constructor does all
 * of the work at once. fetchAdvertisingId binds to the service and waits until onServiceConnected
 * passes the IBinder through a queue. It then wraps the binder in a proxy that marshals
 * transaction codes 1 and 2, reads both values and unbinds. If no ID comes back, an ID saved in
 * CouponPrefs is reused, or else a random UUID-based one is made. Whichever ID results is stored
 * back, so later runs see the same value.
 */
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

@TargetApi(9)
public class GoogleAdvertisingId implements AdvertisingId {

	public static final String TAG = "GoogleAdvertisingId";
	public static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	/**
	 * After construction this holds the fetched, saved or generated ID.
	 */
	public String advertisingId = null;
	/**
	 * Stays false when binding fails or any service call throws.
	 */
	public boolean limitAdTracking = false;

	private void fetchAdvertisingId(Context context) {
		AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		boolean connected = false;
		try {
			// bindService returns false when the service cannot be found or bound. A throw here is
			// logged and handled the same way, leaving connected false.
			connected = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Throwable e) {
			Logger.logException(e);
		}
		try {
			if (connected) {
				// takeBinder waits until onServiceConnected delivers the binder, so this line
				// returns only after the service connects.
				GoogleAdvertisingInfo adInfo = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.asInterface(connection
						.takeBinder());
				advertisingId = adInfo.getId();
				// The true default hint is sent to the service along with the request.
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
			// The fetched ID comes first, then the saved one, then a new UUID. For example, with
			// no Play services and nothing saved, a fresh ID is made and stored, and the next
			// launch reuses it.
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

	public GoogleAdvertisingId(Context context) {
		fetchAdvertisingId(context);
	}

	@Override
	public boolean isLimitAdTrackingEnabled() {
		return limitAdTracking;
	}

	@Override
	public String getId() {
		return advertisingId;
	}

	private class AdvertisingServiceConnection implements ServiceConnection {
		/**
		 * Makes takeBinder single-use: a second call throws IllegalStateException instead of
		 * waiting on the queue again.
		 */
		public boolean binderTaken = false;
		/**
		 * Passes the binder from the connection callback to the thread waiting in takeBinder.
		 */
		public final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>();

		public IBinder takeBinder() throws InterruptedException {
			if (binderTaken) {
				throw new IllegalStateException();
			}
			binderTaken = true;
			return binderQueue.take();
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The queue is an unbounded LinkedBlockingQueue, so this put does not wait for
				// space.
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
		boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException;

		String getId() throws RemoteException;

		public static abstract class GoogleAdvertisingInfoBinder extends Binder implements GoogleAdvertisingInfo {
			public static GoogleAdvertisingInfo asInterface(IBinder binder) {
				if (binder == null)
					return null;
				// Uses the object directly if the service lives in this process; otherwise it
				// wraps the remote binder in a proxy.
				IInterface localInterface = binder.queryLocalInterface(SERVICE_DESCRIPTOR);
				if (localInterface instanceof GoogleAdvertisingInfo)
					return (GoogleAdvertisingInfo) localInterface;
				return new GoogleAdvertisingInfoBinder.AdvertisingInfoProxy(binder);
			}

			public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
					throws RemoteException {
				// Server-side dispatch. Code 1 replies with the ID string. Code 2 reads the hint
				// as an int and replies with the flag as 1 or 0. Any other code goes to Binder.
				switch (code) {
				default:
					return super.onTransact(code, data, reply, flags);
				case 1:
					data.enforceInterface(SERVICE_DESCRIPTOR);
					String id = getId();
					reply.writeNoException();
					reply.writeString(id);
					return true;
				case 2:
					data.enforceInterface(SERVICE_DESCRIPTOR);
					boolean limited = isLimitAdTrackingEnabled(0 != data.readInt());
					reply.writeNoException();
					reply.writeInt(limited ? 1 : 0);
					return true;
				}
			}

			private static class AdvertisingInfoProxy implements GoogleAdvertisingInfo {
				public final IBinder remote;

				public AdvertisingInfoProxy(IBinder remote) {
					this.remote = remote;
				}

				public IBinder asBinder() {
					return this.remote;
				}

				public String getId() throws RemoteException {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						// The token must match the descriptor that the receiving side checks with
						// enforceInterface.
						data.writeInterfaceToken(SERVICE_DESCRIPTOR);
						this.remote.transact(1, data, reply, 0);
						// Rethrows any exception the service wrote into the reply, before the
						// result is read.
						reply.readException();
						return reply.readString();
					} finally {
						// Both parcels come from a pool, and recycling them in finally returns
						// them even when transact throws.
						reply.recycle();
						data.recycle();
					}
				}

				public boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(SERVICE_DESCRIPTOR);
						// A boolean travels as an int, 1 for true and 0 for false, and the reply
						// is decoded the same way.
						data.writeInt(defaultHint ? 1 : 0);
						this.remote.transact(2, data, reply, 0);
						reply.readException();
						return 0 != reply.readInt();
					} finally {
						reply.recycle();
						data.recycle();
					}
				}
			}
		}
	}
}
