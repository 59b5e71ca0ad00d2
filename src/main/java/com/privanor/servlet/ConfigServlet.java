/*
 * Shows an HTML form for four PRIVANOR settings and writes submitted values back through
 * PrivanorConfig. GET renders the page from a snapshot of the current properties, with a success
 * message shown only once. POST trims the four parameters. If any is blank, or if save throws
 * IOException, it renders the page again with an error. Otherwise it puts a success message in the
 * session and redirects to GET, so a browser refresh does not resubmit the form.
 */
package com.privanor.servlet;

import com.privanor.config.PrivanorConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /config — simple config page for sysadmins to change PRIVANOR settings.
 */
public class ConfigServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // renderPage reads the four keys from this Properties object, not from PrivanorConfig
        // directly.
        Properties p = PrivanorConfig.getInstance().snapshot();
        // The message set by doPost is removed as soon as it is read, so reloading /config after a
        // save shows no banner. getSession() creates a session if none exists.
        String saved = (String) req.getSession().getAttribute("configSaved");
        if (saved != null) {
            req.getSession().removeAttribute("configSaved");
        }

        // The charset has to be set before getWriter is called, or the writer keeps the
        // container's default encoding.
        resp.setContentType("text/html; charset=UTF-8");
        PrintWriter out = resp.getWriter();
        renderPage(out, p, saved, null);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // This must run before the first getParameter call, because the body is decoded with
        // whatever encoding is set at that moment.
        req.setCharacterEncoding("UTF-8");
        // nullToEmpty also trims, so a field holding only spaces counts as empty in the check
        // below.
        String uraUrl    = nullToEmpty(req.getParameter("uraUrl"));
        String tin       = nullToEmpty(req.getParameter("tin"));
        String deviceNo  = nullToEmpty(req.getParameter("deviceNo"));
        String taxpayerID = nullToEmpty(req.getParameter("taxpayerID"));

        // The error page shows the currently stored values from the snapshot, not the values the
        // user just typed.
        if (uraUrl.isEmpty() || tin.isEmpty() || deviceNo.isEmpty() || taxpayerID.isEmpty()) {
            Properties p = PrivanorConfig.getInstance().snapshot();
            resp.setContentType("text/html; charset=UTF-8");
            renderPage(resp.getWriter(), p, null, "All fields are required.");
            return;
        }

        try {
            // The arguments go in the order url, tin, deviceNo, taxpayerID and must match the
            // parameter order of save.
            PrivanorConfig.getInstance().save(uraUrl, tin, deviceNo, taxpayerID);
            // The message is kept in the session because the redirect below makes the browser
            // issue a fresh GET, and doGet shows it from there.
            req.getSession().setAttribute("configSaved", "Settings saved. All subsequent PRIVANOR calls will use the new values.");
        } catch (IOException e) {
            Properties p = PrivanorConfig.getInstance().snapshot();
            resp.setContentType("text/html; charset=UTF-8");
            renderPage(resp.getWriter(), p, null, "Failed to save: " + e.getMessage());
            return;
        }

        // Reached only after a successful save. Adding the context path keeps the redirect correct
        // when the application is not deployed at the server root.
        resp.sendRedirect(req.getContextPath() + "/config");
    }

    /**
     * success and error may each be null, and a null one produces no banner; if both are given,
     * both banners appear.
     */
    private void renderPage(PrintWriter out, Properties p, String success, String error) {
        // A missing key falls back to a default: the URL comes from defaultUraUrl(), TIN and
        // device number become empty, and taxpayer ID becomes "1", which matches the hint shown
        // under that field.
        String uraUrl     = p.getProperty("privanor.ura.url",   PrivanorConfig.getInstance().defaultUraUrl());
        String tin        = p.getProperty("privanor.tin",       "");
        String deviceNo   = p.getProperty("privanor.deviceNo",  "");
        String taxpayerID = p.getProperty("privanor.taxpayerID", "1");
        String extPath    = PrivanorConfig.EXTERNAL_PATH;

        out.println("<!DOCTYPE html>");
        out.println("<html lang=\"en\">");
        out.println("<head>");
        out.println("<meta charset=\"UTF-8\"/>");
        out.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>");
        out.println("<title>PRIVANOR Configuration</title>");
        out.println("<style>");
        out.println("body{font-family:sans-serif;background:#f4f6f9;margin:0;padding:24px;color:#1e293b;}");
        out.println(".card{background:#fff;border-radius:10px;box-shadow:0 2px 8px rgba(0,0,0,.1);max-width:600px;margin:0 auto;padding:32px;}");
        out.println("h1{font-size:1.4rem;margin:0 0 4px;color:#1e293b;}");
        out.println(".sub{color:#64748b;font-size:.85rem;margin-bottom:24px;}");
        out.println("label{display:block;font-weight:600;font-size:.85rem;margin-bottom:4px;color:#374151;}");
        out.println("input[type=text]{width:100%;box-sizing:border-box;padding:10px 12px;border:1px solid #cbd5e1;border-radius:6px;font-size:1rem;margin-bottom:18px;}");
        out.println("input[type=text]:focus{outline:none;border-color:#6366f1;box-shadow:0 0 0 3px rgba(99,102,241,.15);}");
        out.println("button{background:#6366f1;color:#fff;border:none;padding:12px 28px;border-radius:6px;font-size:1rem;font-weight:600;cursor:pointer;width:100%;}");
        out.println("button:hover{background:#4f46e5;}");
        out.println(".alert{padding:12px 16px;border-radius:6px;margin-bottom:20px;font-size:.9rem;}");
        out.println(".alert-success{background:#dcfce7;color:#166534;border:1px solid #bbf7d0;}");
        out.println(".alert-error{background:#fee2e2;color:#991b1b;border:1px solid #fecaca;}");
        out.println(".hint{color:#64748b;font-size:.78rem;margin-top:-14px;margin-bottom:14px;}");
        out.println(".filepath{font-family:monospace;font-size:.78rem;color:#64748b;background:#f1f5f9;padding:6px 10px;border-radius:4px;margin-top:20px;word-break:break-all;}");
        out.println("</style>");
        out.println("</head><body>");
        out.println("<div class=\"card\">");
        out.println("<h1>&#9881;&#65039; PRIVANOR Configuration</h1>");
        out.println("<div class=\"sub\">Changes take effect immediately &mdash; no restart needed.</div>");

        if (success != null) {
            out.println("<div class=\"alert alert-success\">" + escape(success) + "</div>");
        }
        if (error != null) {
            out.println("<div class=\"alert alert-error\">" + escape(error) + "</div>");
        }

        // The form has no action attribute, so the browser posts to the current URL and the
        // request reaches doPost.
        out.println("<form method=\"post\">");
        out.println("<label for=\"tin\">TIN (Taxpayer Identification Number)</label>");
        // Every value placed inside a value attribute goes through escape, so a stored a"b is
        // written as a&quot;b and the attribute stays intact.
        out.println("<input type=\"text\" id=\"tin\" name=\"tin\" value=\"" + escape(tin) + "\" required/>");
        out.println("<label for=\"deviceNo\">Device Number</label>");
        out.println("<input type=\"text\" id=\"deviceNo\" name=\"deviceNo\" value=\"" + escape(deviceNo) + "\" required/>");
        out.println("<label for=\"taxpayerID\">Taxpayer ID</label>");
        out.println("<input type=\"text\" id=\"taxpayerID\" name=\"taxpayerID\" value=\"" + escape(taxpayerID) + "\" required/>");
        out.println("<div class=\"hint\">Usually 1 &mdash; only change if instructed by URA.</div>");
        out.println("<label for=\"uraUrl\">URA API URL</label>");
        out.println("<input type=\"text\" id=\"uraUrl\" name=\"uraUrl\" value=\"" + escape(uraUrl) + "\" required/>");
        out.println("<div class=\"hint\">Production: http://203.0.113.10:9880/efristcs/ws/tcsapp/getInformation</div>");
        out.println("<button type=\"submit\">Save Configuration</button>");
        out.println("</form>");

        out.println("<div class=\"filepath\">Saved to: " + escape(extPath) + "</div>");
        out.println("</div></body></html>");
    }

    /**
     * The & replacement runs first; otherwise the & in an already produced &lt; would be
     * rewritten, turning "<" into "&amp;lt;". A null input gives "".
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Besides mapping null to "", this trims, so " 123 " is saved as "123".
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}
