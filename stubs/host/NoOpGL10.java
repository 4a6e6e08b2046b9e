/*
 * Stand-in for the GL surface's GL context under Robolectric (which starts no GL rendering):
 * a GL10 whose every call does nothing and returns the type's default (0, false, null).
 */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class NoOpGL10 {

	private NoOpGL10() {
	}

	public static GL10 create() {
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getDeclaringClass() == Object.class) {
					if ("equals".equals(method.getName())) {
						return proxy == args[0];
					}
					if ("hashCode".equals(method.getName())) {
						return System.identityHashCode(proxy);
					}
					return "NoOpGL10";
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return false;
				}
				if (type == int.class) {
					return 0;
				}
				if (type == long.class) {
					return 0L;
				}
				if (type == float.class) {
					return 0f;
				}
				if (type == double.class) {
					return 0d;
				}
				if (type == short.class) {
					return (short) 0;
				}
				if (type == byte.class) {
					return (byte) 0;
				}
				if (type == char.class) {
					return (char) 0;
				}
				return null;
			}
		};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, handler);
	}
}
