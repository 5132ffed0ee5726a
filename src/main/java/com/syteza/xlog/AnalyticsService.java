/*
 * Declares the calls the SDK makes on the analytics service and a Binder Stub that carries them
 * without generated code. Both sides number the methods the same way: they sort the interface's
 * declared methods by name, then by parameter count. The proxy from asInterface writes the
 * arguments as one array into a Parcel and sends the method's index as the transaction code.
 * onTransact reads that array back and invokes the matching method on the implementation by
 * reflection. It then writes the return value, or null for void, into the reply.
 */
package com.syteza.xlog;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The Binder contract between the SDK and the analytics service app, written by hand as aidl refuses
 * the overloaded trackEventWithKey. The proxy sends the arguments and gets the result as Parcel values.
 */
public interface AnalyticsService extends IInterface {
    void register(String appKey) throws RemoteException;

    void unregister(String appKey) throws RemoteException;

    Map<String, Boolean> getEventFilter() throws RemoteException;

    void trackEventWithKey(String appKey, String channel, int platform, String sourceTag, int sessionId,
            int visitCount, String category, String action, String label, int value) throws RemoteException;

    void trackEventWithKey(String appKey, String channel, int platform, String sourceTag, int sessionId,
            int visitCount, String category, String action, String label, int value, String key0, String value0,
            String key1, String value1, String key2, String value2, String key3, String value3, String key4,
            String value4) throws RemoteException;

    void trackPause(String appKey, String channel, int platform, String sourceTag, int sessionId, int visitCount,
            String page) throws RemoteException;

    void trackResume(String appKey, String channel, int platform, String sourceTag, int sessionId, int visitCount,
            String page) throws RemoteException;

    abstract class Stub extends Binder implements AnalyticsService {
        /**
         * Written as the interface token on every call and checked in onTransact. It is also the
         * key for the local-interface lookup, so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.syteza.xlog.AnalyticsService";
        /** Method i has transaction code FIRST_CALL_TRANSACTION + i, each overload its own. */
        private static final List<Method> METHODS = Arrays.stream(AnalyticsService.class.getDeclaredMethods())
                .sorted(Comparator.comparing(Method::getName).thenComparingInt(Method::getParameterCount))
                .collect(Collectors.toList());

        /**
         * Attaching lets queryLocalInterface on a binder in this process return this object, which
         * skips the proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that transacts. */
        public static AnalyticsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AnalyticsService) {
                return (AnalyticsService) local;
            }
            // Only reached for a binder with no local interface, such as one from another process.
            return (AnalyticsService) Proxy.newProxyInstance(AnalyticsService.class.getClassLoader(),
                    new Class<?>[] {AnalyticsService.class}, (proxy, method, args) -> {
                        // asBinder comes from IInterface, and equals, hashCode and toString come
                        // from Object. asBinder returns the wrapped binder, and the others run on
                        // it, so two proxies of one binder compare equal.
                        if (method.getDeclaringClass() != AnalyticsService.class) {
                            return method.getName().equals("asBinder") ? binder : method.invoke(binder, args);
                        }
                        return transact(binder, method, args);
                    });
        }

        /**
         * For a call with no arguments, such as getEventFilter, args is null. writeArray then
         * writes a null array, readArray returns null and invoke accepts that as no arguments.
         */
        private static Object transact(IBinder binder, Method method, Object[] args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeArray(args);
                // Sorted order: getEventFilter 0, register 1, trackEventWithKey with 10 parameters
                // 2, with 20 parameters 3, trackPause 4, trackResume 5, unregister 6. So the
                // 20-argument event goes as FIRST_CALL_TRANSACTION plus 3. Adding or renaming a
                // method shifts the codes, so both apps must be built from the same interface.
                binder.transact(FIRST_CALL_TRANSACTION + METHODS.indexOf(method), data, reply, 0);
                reply.readException();
                // A Map reply is rebuilt as a new map, and for a void method this is null.
                return reply.readValue(null);
            } finally {
                // Both parcels go back to the pool even when transact throws.
                data.recycle();
                reply.recycle();
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the table, such as Binder's own interface and ping queries, go to
            // Binder's default handling.
            int index = code - FIRST_CALL_TRANSACTION;
            if (index < 0 || index >= METHODS.size()) {
                return super.onTransact(code, data, reply, flags);
            }
            // A token other than DESCRIPTOR makes enforceInterface throw before any method runs.
            data.enforceInterface(DESCRIPTOR);
            Method method = METHODS.get(index);
            try {
                // Integer arguments arrive boxed, and invoke unboxes them for the int parameters.
                Object result = method.invoke(this, data.readArray(null));
                reply.writeNoException();
                reply.writeValue(result);
            } catch (ReflectiveOperationException e) {
                // A RemoteException thrown by the implementation comes wrapped in
                // InvocationTargetException, so it is unwrapped to keep its type. Any other
                // failure, including argument types that don't match, becomes
                // IllegalStateException.
                if (e.getCause() instanceof RemoteException) {
                    throw (RemoteException) e.getCause();
                }
                throw new IllegalStateException(e);
            }
            return true;
        }
    }
}
