// Stand-in for the host integration server's Service: the registry of services by name and the
// response of the current invocation. Service "a.b.c:m" is the static method m(IData) of class
// a.b.c or, where no such class exists (a Java package has that name), of class a.b.c_2.
package com.wm.app.b2b.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;

public class Service {
    public static IData doInvoke(NSName name, IData pipeline) throws Exception {
        return doInvoke(name.getInterfaceName(), name.getNodeName(), pipeline);
    }

    public static IData doInvoke(String folder, String name, IData pipeline) throws Exception {
        Method m = find(folder, name);
        if (m == null) {
            throw new ServiceException("Service " + folder + ":" + name + " not found");
        }
        try {
            m.invoke(null, pipeline);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
        return pipeline;
    }

    /** The method that runs the service, or null when there is none. */
    static Method find(String folder, String name) {
        for (String cls : new String[] {folder, folder + "_2"}) {
            try {
                Method m = Class.forName(cls).getMethod(name, IData.class);
                if (Modifier.isStatic(m.getModifiers())) {
                    return m;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
                // try the next form of the name
            }
        }
        return null;
    }

    /** Sets the body of the current invocation's response. */
    public static void setResponse(byte[] body) {
        InvokeState.getCurrentState().setResponse(body);
    }

    public static HttpHeader getHttpResponseHeader() {
        return InvokeState.getCurrentState().getHttpResponseHeader();
    }
}
