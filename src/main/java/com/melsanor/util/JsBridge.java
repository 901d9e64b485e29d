package com.melsanor.util;

import java.applet.Applet;

/**
 * Java script bridge that invokes methods of the JSObject class
 * via reflection, so that the class is only needed at runtime.
 *
 */
public class JsBridge {

  private static final String JS_OBJECT_CLASS_NAME = "netscape.javascript.JSObject";

  /** Applet for which the window should be found */
  private final Applet applet;

  private Class jsObjectClass = null;

  /**
   * Constructor
   */
  public JsBridge(Applet applet) {
    super();
    this.applet = applet;
  }

  private final Applet getApplet() {
    return this.applet;
  }

  private Class loadJsObjectClass()
    throws Exception {

    // The class is looked up once on first use and reused afterwards.
    if (this.jsObjectClass == null) {
      try {
        jsObjectClass = Class.forName(JS_OBJECT_CLASS_NAME);
      }
      catch (Throwable t) {
        throw new Exception("JAVA Script class not found");
      }
    }
    return this.jsObjectClass;
  }

  public final Object invokeMethod(String method, Object target, Object arg)
    throws Exception {

    return invokeMethod(method, target, new Object[] {arg});
  }

  public final Object invokeMethod(String method, Class argClass, Object target, Object arg)
    throws Exception {

    return invokeMethod(method, new Class[] {argClass}, target, new Object[] {arg});
  }

  public final Object invokeMethod(String method, Object target, Object[] args)
    throws Exception {

    Class paramClasses[] = null;
    if (args != null) {
      paramClasses = new Class[args.length];
      for (int i = 0; i < args.length; i++) {
        // Parameter types come from the runtime classes, so a null element throws and the method
        // must be declared with exactly these types.
        paramClasses[i] = args[i].getClass();
      }
    }
    return invokeMethod(method, paramClasses, target, args);
  }

  public final Object invokeMethod(String method, Class paramClasses[], Object target, Object args[])
    throws Exception {

    // Passing null as target invokes a static method, as getWindow does.
    return loadJsObjectClass().getMethod(method, paramClasses).invoke(target, args);
  }

  public final Object getWindow()
    throws Exception {

    // Applet.class is given explicitly because the applet's runtime class is a subclass and would
    // not match the declared signature.
    return invokeMethod("getWindow", Applet.class, null, applet);
  }
}
