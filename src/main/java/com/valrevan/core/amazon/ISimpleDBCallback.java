/*
 * Declares a Binder callback with two calls that each carry one status string, plus the Stub and
 * Proxy that carry those calls between processes. A receiving process subclasses Stub and
 * implements both methods; onTransact reads each incoming parcel and dispatches on the transaction
 * code. A sending process calls asInterface on a binder it received and gets either the local
 * object or a Proxy that writes parcels and calls transact. statusAndControl is a two-way call
 * that returns an int. status is sent one-way, so its caller never waits for it.
 */
package com.valrevan.core.amazon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public  interface ISimpleDBCallback extends IInterface
{

	/**
	 * Two-way call: the proxy blocks until the implementation returns, and the int comes back in
	 * the reply parcel after the exception header.
	 */
	public int statusAndControl(String status) throws RemoteException;
	
	/**
	 * The proxy sends this with FLAG_ONEWAY, so the caller does not wait and receives no result or
	 * remote exception.
	 */
	public void status(String status) throws RemoteException;
	
	public static abstract class Stub extends Binder implements ISimpleDBCallback
	{

		/**
		 * The proxy writes this as the interface token and onTransact checks it with
		 * enforceInterface, so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.valrevan.core.amazon.ISimpleDBCallback";
		static final int TRANSACTION_statusAndControl = FIRST_CALL_TRANSACTION;
		/**
		 * Both sides dispatch on these codes: statusAndControl is the first call code and status
		 * is the next one.
		 */
		static final int TRANSACTION_status = FIRST_CALL_TRANSACTION + 0x00000001;

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISimpleDBCallback interface,
		 * generating a proxy if needed.
		 */
		public static ISimpleDBCallback asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}

			// A binder that lives in this process returns its own object here, so calls skip
			// parcel marshalling and run directly.
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);

			if (iface != null && iface instanceof ISimpleDBCallback)
			{
				return (ISimpleDBCallback) iface;
			}

			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_statusAndControl:
			{
				data.enforceInterface(DESCRIPTOR);
				String status = data.readString();
				int result = this.statusAndControl(status);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}

			case TRANSACTION_status:
			{
				data.enforceInterface(DESCRIPTOR);
				String status = data.readString();
				// No reply is written because this transaction arrives one-way and has no reply
				// parcel.
				this.status(status);
				return true;
			}
			}

			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Defines the proxy side implementation of the interface.
		 * 
		 */
		private static class Proxy implements ISimpleDBCallback
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public int statusAndControl(String status) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					// The token and then the string must be written in the same order that
					// onTransact reads them.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(status);
					mRemote.transact(TRANSACTION_statusAndControl, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void status(String status) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(status);
					mRemote.transact(TRANSACTION_status, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}
	}
}
