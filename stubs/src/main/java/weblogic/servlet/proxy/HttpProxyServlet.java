// Stand-in for WebLogic's weblogic.servlet.proxy.HttpProxyServlet (not the product): forwards requests to init parameter redirectURL, minus PathTrim.
package weblogic.servlet.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpProxyServlet extends HttpServlet {

    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String target = getInitParameter("redirectURL");
        if (target == null) {
            throw new ServletException("HttpProxyServlet: no redirectURL");
        }
        String path = req.getRequestURI();
        String trim = getInitParameter("PathTrim");
        if (trim != null && path.startsWith(trim)) {
            path = path.substring(trim.length());
        }
        boolean form = req.getContentType() != null && req.getContentType().startsWith("application/x-www-form-urlencoded");
        String query = req.getQueryString();
        HttpURLConnection con = (HttpURLConnection) new URL(target + path + (query != null && !form ? "?" + query : "")).openConnection();
        con.setRequestMethod(req.getMethod());
        con.setInstanceFollowRedirects(false);
        for (Enumeration<String> names = req.getHeaderNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            if (!"host".equalsIgnoreCase(name) && !"content-length".equalsIgnoreCase(name) && !"transfer-encoding".equalsIgnoreCase(name)) {
                con.setRequestProperty(name, req.getHeader(name));
            }
        }
        if ("POST".equals(req.getMethod()) || "PUT".equals(req.getMethod())) {
            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            if (form) { // the body may already have been read as parameters
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
                    for (String v : e.getValue()) {
                        body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
                    }
                }
                out.write(body.toString().getBytes("UTF-8"));
            } else {
                copy(req.getInputStream(), out);
            }
            out.close();
        }
        int status = con.getResponseCode();
        resp.setStatus(status);
        for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
            if (h.getKey() != null && !"transfer-encoding".equalsIgnoreCase(h.getKey())) {
                for (String v : h.getValue()) {
                    resp.addHeader(h.getKey(), v);
                }
            }
        }
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        if (in != null) {
            copy(in, resp.getOutputStream());
            in.close();
        }
        resp.flushBuffer();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
        }
    }
}
