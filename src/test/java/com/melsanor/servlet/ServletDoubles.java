package com.melsanor.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/** Servlet API doubles: each call is answered by method name, anything else by null, 0 or false. */
final class ServletDoubles {

	static <T> T of(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object r = answer.apply(m.getName(), a);
			Class<?> t = m.getReturnType();
			// A proxy returning null for a primitive return type throws NullPointerException, so
			// the default is read from element 0 of a fresh one-element array of that type: 0,
			// false or the zero char. Void and reference returns pass null through.
			return (r != null || !t.isPrimitive() || t == void.class) ? r : Array.get(Array.newInstance(t, 1), 0);
		}));
	}

	static ServletConfig config(String... params) {
		Map<String, String> map = new HashMap<>();
		// Arguments are read as name, value pairs, so config("RootDir", path) makes
		// getInitParameter("RootDir") return path.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		// The context answers every call with null or a primitive default.
		ServletContext context = of(ServletContext.class, (m, a) -> null);
		return of(ServletConfig.class, (m, a) -> m.equals("getInitParameter") ? map.get(a[0])
			: m.equals("getServletContext") ? context : null);
	}

	static ServletInputStream input(byte[] bytes) {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		return new ServletInputStream() {
			public int read() { return in.read(); }
			// Turns true once every byte of the body has been read.
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
	}

	/** A response whose body goes to {@link #body} (stream) or {@link #text} (writer). */
	static final class Response {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final StringWriter text = new StringWriter();
		/**
		 * getWriter and getOutputStream build a new object on each call, both feeding the same two
		 * buffers; calls such as setContentType are ignored.
		 */
		final HttpServletResponse response = of(HttpServletResponse.class, (m, a) ->
			m.equals("getWriter") ? new PrintWriter(text)
			: m.equals("getOutputStream") ? new ServletOutputStream() {
				public void write(int b) { body.write(b); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener l) { }
			} : null);
	}
}
