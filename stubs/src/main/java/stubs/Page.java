/*
 * Stand-in for the supervisor's web page, which hosts the applet and so starts the program. It
 * creates the applet class named on its command line, gives it its <param>s (name=value arguments),
 * then init() and start(). As the page's window it prints each JavaScript function the applet calls.
 * Each line read from stdin, "method arg ...", calls the applet's public method of that name and
 * arity with the arguments converted to its parameter types, as page JavaScript does through
 * LiveConnect, and prints what it returns. At the end of input: stop() and destroy().
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import netscape.javascript.JSObject;

public class Page extends JSObject implements AppletStub
{
	public final Applet applet;
	/** The window's function calls, in order, as "name[arg, ...]". */
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	private final Map<String, String> parameters = new HashMap<String, String>();

	public Page(String appletClass, String... params) throws Exception
	{
		for (String param : params)
		{
			int eq = param.indexOf('=');
			parameters.put(param.substring(0, eq), param.substring(eq + 1));
		}
		applet = (Applet)Class.forName(appletClass).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		hosts(applet);
		applet.init();
		applet.start();
	}

	public Object call(String function, Object[] args)
	{
		String call = function + Arrays.toString(args == null ? new Object[0] : args);
		calls.add(call);
		System.out.println("page: " + call);
		return null;
	}

	/**
	 * Calls the applet's public method named by the line's first word, with the words after it as
	 * its arguments.
	 */
	public Object type(String line) throws Exception
	{
		String[] words = line.trim().split("\\s+");
		for (Method method : applet.getClass().getMethods())
		{
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1)
			{
				Object[] args = new Object[types.length];
				for (int i = 0; i < args.length; i++)
					args[i] = convert(words[i + 1], types[i]);
				return method.invoke(applet, args);
			}
		}
		throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
	}

	private static Object convert(String word, Class<?> type)
	{
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(word);
		if (type == float.class || type == Float.class)
			return Float.valueOf(word);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(word);
		return word;
	}

	public void close()
	{
		applet.stop();
		applet.destroy();
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return null;
	}

	public URL getCodeBase()
	{
		return null;
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}

	public static void main(String[] args) throws Exception
	{
		Page page = new Page(args[0], Arrays.copyOfRange(args, 1, args.length));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			if (line.trim().isEmpty())
				continue;
			try
			{
				Object result = page.type(line);
				if (result != null)
					System.out.println("page: " + line.trim() + " returned \"" + result + "\"");
			}
			catch (InvocationTargetException e)
			{
				System.out.println("page: " + line.trim() + " failed: " + e.getCause());
			}
			catch (Exception e)
			{
				System.out.println("page: " + line.trim() + " failed: " + e);
			}
		}
		page.close();
		System.exit(0);
	}
}
