/*
 * Stand-in for netscape.javascript.JSObject, the LiveConnect class of the browser's Java plug-in
 * (the JDK's jdk.jsobject has no getWindow). A page that hosts an applet registers itself here as
 * that applet's window.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject
{
	private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

	/**
	 * Calls the JavaScript function of this object with the given arguments.
	 */
	public abstract Object call(String methodName, Object[] args);

	/**
	 * The window of the page that hosts the applet, or null when no page hosts it.
	 */
	public static JSObject getWindow(Applet applet)
	{
		synchronized (windows)
		{
			return windows.get(applet);
		}
	}

	protected void hosts(Applet applet)
	{
		synchronized (windows)
		{
			windows.put(applet, this);
		}
	}
}
