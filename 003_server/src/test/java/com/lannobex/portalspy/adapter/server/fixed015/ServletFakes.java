package com.lannobex.portalspy.adapter.server.fixed015;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Minimal servlet container objects for tests: each answers the calls the
 * adapter makes from plain maps; anything else returns null/0/false.
 */
final class ServletFakes {

    /** Response state written by the servlet under test. */
    static final class Recorded {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final Map<String, String> headers = new HashMap<String, String>();
        int status = 200;
    }

    private ServletFakes() {
    }

    static <T> T fake(Class<T> type, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(ServletFakes.class.getClassLoader(), new Class[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        String key = m.getName() + (args != null && args.length == 1 && args[0] instanceof String ? ":" + args[0] : "");
                        if (answers.containsKey(key)) {
                            return answers.get(key);
                        }
                        if (answers.containsKey(m.getName())) {
                            return answers.get(m.getName());
                        }
                        Class<?> r = m.getReturnType();
                        if (r == boolean.class) {
                            return Boolean.FALSE;
                        } else if (r == int.class) {
                            return Integer.valueOf(0);
                        } else if (r == long.class) {
                            return Long.valueOf(0L);
                        }
                        return null;
                    }
                }));
    }

    static ServletConfig config(String name) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("getServerInfo", "fake container");
        ServletContext context = fake(ServletContext.class, ctx);
        Map<String, Object> cfg = new HashMap<String, Object>();
        cfg.put("getServletName", name);
        cfg.put("getServletContext", context);
        return fake(ServletConfig.class, cfg);
    }

    static HttpServletRequest request(String method, Map<String, String> params, Map<String, String> headers) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        Map<String, Object> s = new HashMap<String, Object>();
        HttpSession session = (HttpSession) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
                new Class[] { HttpSession.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getAttribute")) {
                            return attrs.get(args[0]);
                        } else if (m.getName().equals("setAttribute")) {
                            attrs.put((String) args[0], args[1]);
                        } else if (m.getName().equals("removeAttribute")) {
                            attrs.remove(args[0]);
                        }
                        return null;
                    }
                });
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("getMethod", method);
        r.put("getSession", session);
        for (Map.Entry<String, String> e : params.entrySet()) {
            r.put("getParameter:" + e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            r.put("getHeader:" + e.getKey(), e.getValue());
        }
        return fake(HttpServletRequest.class, r);
    }

    static HttpServletResponse response(final Recorded rec) {
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) throws IOException {
                rec.body.write(b);
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
                new Class[] { HttpServletResponse.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getOutputStream")) {
                            return out;
                        } else if (m.getName().equals("setStatus")) {
                            rec.status = ((Integer) args[0]).intValue();
                        } else if (m.getName().equals("setHeader") || m.getName().equals("setContentType")) {
                            rec.headers.put(args.length == 2 ? (String) args[0] : "Content-Type", String.valueOf(args[args.length - 1]));
                        }
                        return null;
                    }
                });
    }
}
