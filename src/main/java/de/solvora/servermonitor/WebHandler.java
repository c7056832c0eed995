/*
 * Answers every request of an embedded JDK HTTP server by path prefix: paths under /api/ return
 * JSON produced by ServerMonitorMod, paths starting with /admin go through a cookie-based admin
 * login and a layout and theme editor, and all other paths get the public dashboard HTML. The
 * admin part reads and writes the shared ServerMonitorMod.config fields (adminLayout,
 * publicLayout, defaultTheme, adminUser, adminPassword) and persists changes through
 * saveConfigPublic. A successful login POST creates a session token stored in the SM_ADMIN cookie,
 * and each later admin request except login and logout is checked against that session before it
 * is routed. The editor page served at /admin/ui carries a script that calls /admin/getLayout and
 * /admin/saveLayout on the same handler. Every response is sent with sendResponseHeaders, using
 * the exact UTF-8 byte length, before its body is written.
 */
package de.solvora.servermonitor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebHandler implements HttpHandler {

    /**
     * Gson instances are thread-safe, so this single instance serves concurrent requests for
     * layouts, theme maps and the translation table embedded in the editor page.
     */
    private final Gson gson = new Gson();

    /**
     * Exceptions thrown by any branch are caught here, so the server still answers the request
     * instead of leaving the exchange open.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // getPath excludes the query string, so /admin/getLayout?type=admin is matched as
        // /admin/getLayout, and the query is read separately in getQueryParam.
        String path = exchange.getRequestURI().getPath();
        try {
            // The trailing slash matters: a bare /api does not match here and falls through to the
            // public HTML page.
            if (path.startsWith("/api/")) {
                handleApiPaths(exchange, path);
            } else if (path.startsWith("/admin")) {
                handleAdminPaths(exchange, path);
            } else {
                handleHtmlRequest(exchange);
            }
        } catch (Exception e) {
            // getMessage can be null, in which case the body reads "Internal error: null"; the
            // body is encoded first so the declared length is its byte count.
            byte[] resp = ("Internal error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, resp.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(resp); }
        }
    }

    // --- API HANDLING ---
    private void handleApiPaths(HttpExchange e, String path) throws IOException {
        // The match is exact, so /api/stats/ with a trailing slash or any other subpath goes to
        // the 404 default.
        switch (path) {
            case "/api/history":
                handleApiRequest(e, ServerMonitorMod.getHistoricalStatsJson());
                break;
            case "/api/stats":
                handleApiRequest(e, ServerMonitorMod.getLatestStatsJson());
                break;
            case "/api/players":
                handleApiRequest(e, ServerMonitorMod.getServerPlayersJson());
                break;
            default:
                sendNotFound(e);
        }
    }

    /**
     * Sends the supplied JSON as a 200 reply and allows every origin through the CORS header, so
     * pages served elsewhere can fetch these endpoints; a null json string raises a
     * NullPointerException that handle turns into a 500.
     */
    private void handleApiRequest(HttpExchange e, String json) throws IOException {
        e.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        e.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        // The length must be taken from the encoded bytes, not the string: "ä" is one char but two
        // UTF-8 bytes, and a char count would cut the body short.
        byte[] response = json.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(200, response.length);
        try (OutputStream os = e.getResponseBody()) { os.write(response); }
    }

    // --- ADMIN HANDLING ---
    private void handleAdminPaths(HttpExchange e, String path) throws IOException {
        // Redirects
        if (path.equals("/admin") || path.equals("/admin/")) { redirect(e, "/admin/ui"); return; }
        // Login is handled before the session check so that it stays reachable without a cookie;
        // GET shows the form, POST checks credentials and any other method gets 405.
        if (path.equals("/admin/login")) {
            if ("GET".equalsIgnoreCase(e.getRequestMethod())) serveLoginPage(e, null);
            else if ("POST".equalsIgnoreCase(e.getRequestMethod())) handleLoginPost(e);
            else sendMethodNotAllowed(e);
            return;
        }
        // Logout also runs without a valid session; the token may be null when no cookie is sent,
        // and it is passed to invalidateAdminSession as is.
        if (path.equals("/admin/logout")) {
            String token = getCookieToken(e, "SM_ADMIN");
            ServerMonitorMod.invalidateAdminSession(token);
            // The expiring cookie header has to be added before redirect, because redirect sends
            // the headers and nothing can be added after that.
            e.getResponseHeaders().add("Set-Cookie", "SM_ADMIN=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax");
            redirect(e, "/admin/login");
            return;
        }

        // Auth Check
        String token = getCookieToken(e, "SM_ADMIN");
        // Every branch below requires a valid session; a missing or unknown SM_ADMIN token sends
        // the browser to the login page with a 303.
        if (!ServerMonitorMod.isValidAdminSession(token)) { redirect(e, "/admin/login"); return; }

        if (path.equals("/admin/dashboard")) {
            // Uses the same page generator as the public site, only with the admin layout list, so
            // both dashboards render the same widget ids.
            byte[] response = ServerMonitorMod.generateHtmlPage(ServerMonitorMod.config.adminLayout).getBytes(StandardCharsets.UTF_8);
            e.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            e.sendResponseHeaders(200, response.length);
            try (OutputStream os = e.getResponseBody()) { os.write(response); }
            return;
        }

        if (path.equals("/admin/ui")) { serveAdminUi(e); return; }

        // API: GET Layout
        if (path.equals("/admin/getLayout")) {
            // Any type other than exactly "admin", including a missing query, selects the public
            // layout, the same rule saveLayout uses.
            String type = getQueryParam(e, "type");
            List<String> layout = "admin".equals(type) ? ServerMonitorMod.config.adminLayout : ServerMonitorMod.config.publicLayout;
            String json = gson.toJson(layout);
            e.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            byte[] response = json.getBytes(StandardCharsets.UTF_8);
            e.sendResponseHeaders(200, response.length);
            try (OutputStream os = e.getResponseBody()) { os.write(response); }
            return;
        }

        // API: GET Theme
        if (path.equals("/admin/getTheme")) {
            // Produces a one-field object, for example {"theme":"modern"}; a null defaultTheme is
            // left out by Gson's default settings, giving {}.
            String json = gson.toJson(Collections.singletonMap("theme", ServerMonitorMod.config.defaultTheme));
            e.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            byte[] response = json.getBytes(StandardCharsets.UTF_8);
            e.sendResponseHeaders(200, response.length);
            try (OutputStream os = e.getResponseBody()) { os.write(response); }
            return;
        }

        // API: Save Layout
        if (path.equals("/admin/saveLayout") && "POST".equalsIgnoreCase(e.getRequestMethod())) {
            // The method is part of the condition, so a GET to /admin/saveLayout skips this block
            // and ends in the 404 at the bottom.
            String type = getQueryParam(e, "type");
            String body = readRequestBody(e);
            try {
                // A JSON array of strings is expected, for example ["tps","cpuChart","empty"]; an
                // empty body or a literal null yields null and falls through to 400, and malformed
                // JSON throws and is caught below, also giving 400.
                List<String> layout = gson.fromJson(body, new TypeToken<List<String>>(){}.getType());
                // An empty array is non-null and is stored, which leaves that dashboard with no
                // widgets; element values are not checked against the known widget ids.
                if (layout != null) {
                    if ("admin".equals(type)) ServerMonitorMod.config.adminLayout = layout;
                    else ServerMonitorMod.config.publicLayout = layout;
                    
                    // The in-memory layout is replaced first and then written out, so later page
                    // renders see the new list.
                    ServerMonitorMod.saveConfigPublic();
                    
                    byte[] response = "ok".getBytes(StandardCharsets.UTF_8);
                    e.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                    e.sendResponseHeaders(200, response.length);
                    try (OutputStream os = e.getResponseBody()) { os.write(response); }
                    return;
                }
            } catch (Exception ex) { ex.printStackTrace(); }
            sendBadRequest(e);
            return;
        }

        // API: Save Theme
        if (path.equals("/admin/saveTheme") && "POST".equalsIgnoreCase(e.getRequestMethod())) {
            String body = readRequestBody(e);
            try {
                // The body must be a JSON object such as {"theme":"retro"}; a missing theme key, a
                // null result or a parse error all end in the 400 below.
                Map<String, String> m = gson.fromJson(body, new TypeToken<Map<String, String>>(){}.getType());
                if (m != null && m.containsKey("theme")) {
                    String theme = m.get("theme");
                    // Only these three names are accepted because they are the body classes the
                    // login page styles; any other value is rejected with 400 and the stored theme
                    // is left unchanged.
                    if ("modern".equals(theme) || "normal".equals(theme) || "retro".equals(theme)) {
                        ServerMonitorMod.config.defaultTheme = theme;
                        
                        ServerMonitorMod.saveConfigPublic();
                        
                        byte[] response = "ok".getBytes(StandardCharsets.UTF_8);
                        e.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                        e.sendResponseHeaders(200, response.length);
                        try (OutputStream os = e.getResponseBody()) { os.write(response); }
                        return;
                    }
                }
            } catch (Exception ex) { ex.printStackTrace(); }
            sendBadRequest(e);
            return;
        }

        // Reached by any authenticated admin path not matched above, including the save endpoints
        // called with a method other than POST.
        sendNotFound(e);
    }

    // --- HELPERS ---

    private void serveLoginPage(HttpExchange e, String error) throws IOException {
        // Falls back to "modern" when config or its theme is null; the value becomes the body
        // class that selects one of the three style blocks below.
        String themeClass = (ServerMonitorMod.config != null && ServerMonitorMod.config.defaultTheme != null) ? ServerMonitorMod.config.defaultTheme : "modern";
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + Localization.get("admin.login.title") + "</title>"
                + "<style>body{font-family:Arial,Helvetica,sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;margin:0} .box{padding:20px;border-radius:8px;width:320px} "
                + "input{width:100%;padding:8px;margin:6px 0;border-radius:4px;border:1px solid #ccc} button{width:100%;padding:10px;margin-top:8px;border-radius:4px;border:none;color:#fff} .err{color:#b91c1c;margin-bottom:8px;font-size:0.9rem}"
                + "body.modern{background:#111827;color:#e5e7eb} body.modern .box{background:#1f2937;border:1px solid #374151} body.modern input{background:#111827;color:#e5e7eb;border:1px solid #374151} body.modern button{background:#10b981}"
                + "body.normal{background:#f8f9fa;color:#212529} body.normal .box{background:#ffffff;border:1px solid #dee2e6} body.normal input{background:#fff;color:#212529;border:1px solid #ced4da} body.normal button{background:#007bff}"
                + "body.retro{background:#3A6EA5;color:#000} body.retro .box{background:#ECE9D8;border:2px outset #fff} body.retro input{background:#ECE9D8;color:#000;border:1px solid #aaa} body.retro button{background:#E14739}"
                + "</style></head><body class=\"" + themeClass + "\"><div class=\"box\"><h2>" + Localization.get("admin.login.title") + "</h2>";
        // error is non-null only when handleLoginPost rejects the credentials; the fixed "Invalid
        // credentials" text is swapped for its localized message, and any other text is shown
        // escaped.
        if (error != null) { 
            String displayError;
            if (error.equals("Invalid credentials")) displayError = Localization.get("admin.login.error");
            else displayError = error;
            
            html += "<div class=\"err\">" + escapeHtml(displayError) + "</div>"; 
        }
        // The user field is prefilled with the configured admin user name, escaped so quotes in it
        // cannot end the value attribute.
        html += "<form method=\"post\" action=\"/admin/login\"><input name=\"user\" placeholder=\"" + Localization.get("admin.login.user") + "\" value=\"" + escapeHtml(ServerMonitorMod.config.adminUser) + "\">"
                + "<input name=\"pass\" type=\"password\" placeholder=\"" + Localization.get("admin.login.pass") + "\"><button type=\"submit\">" + Localization.get("admin.login.button") + "</button></form></div></body></html>";
        byte[] resp = html.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        e.sendResponseHeaders(200, resp.length);
        try (OutputStream os = e.getResponseBody()) { os.write(resp); }
    }

    /**
     * Reads the URL-encoded form; missing fields default to an empty string so the comparisons
     * cannot throw, and both checks are exact, case-sensitive string equality.
     */
    private void handleLoginPost(HttpExchange e) throws IOException {
        String body = readRequestBody(e);
        Map<String,String> params = parseForm(body);
        String user = params.getOrDefault("user", "");
        String pass = params.getOrDefault("pass", "");
        if (user.equals(ServerMonitorMod.config.adminUser) && pass.equals(ServerMonitorMod.config.adminPassword)) {
            String token = ServerMonitorMod.createAdminSession();
            // The cookie has no Max-Age, so the browser keeps it only for its session; the header
            // is added before redirect sends the headers.
            e.getResponseHeaders().add("Set-Cookie", "SM_ADMIN=" + token + "; Path=/; HttpOnly; SameSite=Lax");
            // A 303 makes the browser follow with a GET, so a reload of /admin/ui does not resend
            // the login form.
            redirect(e, "/admin/ui");
        } else { serveLoginPage(e, "Invalid credentials"); }
    }

    /**
     * Builds the layout editor as one HTML page whose inline script keeps the layout being edited
     * in memory and talks to /admin/getLayout and /admin/saveLayout.
     */
    private void serveAdminUi(HttpExchange e) throws IOException {
        // The translation table is serialized with Gson so the script can read it as a JavaScript
        // object literal named I18N.
        String translationsJson = gson.toJson(Localization.getJsTranslations());
        StringBuilder sb = new StringBuilder();
        sb.append("<!doctype html><html><head><meta charset=\"utf-8\"><title>").append(Localization.get("admin.editor.title")).append("</title>");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
        sb.append("<link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/font-awesome/6.5.1/css/all.min.css\">");
        sb.append("<style>");
        sb.append("body { font-family: 'Segoe UI', sans-serif; background: #0f172a; color: #e2e8f0; margin: 0; padding: 20px; }");
        sb.append(".container { max-width: 1200px; margin: 0 auto; }");
        sb.append("h1, h2 { color: #fff; }");
        sb.append(".layout-editor { display: flex; gap: 20px; flex-direction: column; }");
        sb.append("@media (min-width: 768px) { .layout-editor { flex-direction: row; } }");
        sb.append(".panel { background: #1e293b; padding: 20px; border-radius: 12px; border: 1px solid #334155; flex: 1; }");
        sb.append(".available-list { display: flex; flex-wrap: wrap; gap: 10px; }");
        sb.append("#current-layout { display: grid; grid-template-columns: repeat(4, 1fr); gap: 10px; padding: 10px; background: #0f172a; border-radius: 8px; min-height: 100px; }");
        sb.append(".widget-item { background: #3b82f6; color: white; padding: 10px; border-radius: 6px; cursor: grab; display: flex; flex-direction: column; justify-content: space-between; position: relative; min-height: 80px; grid-column: span 1; }");
        sb.append(".widget-item.is-chart { background: #8b5cf6; grid-column: span 2; }");
        sb.append(".widget-item.is-empty { background: transparent; border: 2px dashed #475569; color: #94a3b8; }");
        sb.append(".widget-item:active { cursor: grabbing; opacity: 0.8; }");
        sb.append(".widget-item .title { font-weight: bold; font-size: 0.9rem; }");
        sb.append(".widget-item .type { font-size: 0.7rem; opacity: 0.8; }");
        sb.append(".remove-btn { position: absolute; top: 5px; right: 5px; background: rgba(0,0,0,0.2); border: none; color: #fff; border-radius: 50%; width: 20px; height: 20px; cursor: pointer; display: flex; align-items: center; justify-content: center; }");
        sb.append(".remove-btn:hover { background: #ef4444; }");
        sb.append(".avail-item { background: #334155; padding: 10px; border-radius: 6px; display: flex; flex-direction: column; gap: 5px; min-width: 120px; }");
        sb.append(".btn-add { background: #10b981; border: none; color: white; padding: 5px; border-radius: 4px; cursor: pointer; font-size: 0.8rem; }");
        sb.append(".btn-add:hover { background: #059669; }");
        sb.append(".actions { margin-bottom: 20px; display: flex; justify-content: space-between; align-items: center; }");
        sb.append(".save-btn { background: #2563eb; color: white; border: none; padding: 10px 20px; border-radius: 6px; cursor: pointer; font-size: 1rem; }");
        sb.append(".save-btn:hover { background: #1d4ed8; }");
        
        sb.append(".settings-wrapper { position: relative; margin-left: auto; margin-right: 15px; }");
        sb.append(".settings-icon { font-size: 1.5rem; color: #94a3b8; cursor: pointer; transition: color 0.2s; }");
        sb.append(".settings-icon:hover { color: #e2e8f0; }");
        sb.append(".settings-menu { position: absolute; right: 0; top: 30px; background: #1e293b; border: 1px solid #334155; border-radius: 8px; width: 220px; display: none; z-index: 10; box-shadow: 0 4px 6px -1px rgba(0,0,0,0.5); }");
        sb.append(".settings-menu.open { display: block; }");
        sb.append(".settings-item { padding: 10px 15px; color: #e2e8f0; cursor: pointer; border-bottom: 1px solid #334155; }");
        sb.append(".settings-item:hover { background: #334155; }");
        sb.append(".settings-item:last-child { border-bottom: none; }");
        sb.append(".settings-item.active { background: #0f172a; font-weight: bold; border-left: 3px solid #10b981; }");

        sb.append("</style>");
        // Here a null config falls back to "modern", but a non-null config with a null theme
        // writes the text "null" as the class.
        sb.append("</head><body class=\"").append(ServerMonitorMod.config != null ? ServerMonitorMod.config.defaultTheme : "modern").append("\">");
        sb.append("<div class=\"container\">");
        sb.append("<h1>").append(Localization.get("admin.editor.title")).append("</h1>");
        
        sb.append("<div class=\"actions\">");
        sb.append("<a href=\"/\" target=\"_blank\" style=\"color:#60a5fa; margin-right:15px\">").append(Localization.get("admin.editor.link.public")).append("</a>");
        sb.append("<a href=\"/admin/dashboard\" target=\"_blank\" style=\"color:#a78bfa\">").append(Localization.get("admin.editor.link.admin")).append("</a>");
        
        sb.append("<div class=\"settings-wrapper\">");
        sb.append("<i class=\"fas fa-cog settings-icon\" onclick=\"toggleSettings()\"></i>");
        sb.append("<div id=\"settingsMenu\" class=\"settings-menu\">");
        sb.append("<div class=\"settings-item active\" id=\"opt-public\" onclick=\"switchMode('public')\">").append(Localization.get("admin.editor.menu.public")).append("</div>");
        sb.append("<div class=\"settings-item\" id=\"opt-admin\" onclick=\"switchMode('admin')\">").append(Localization.get("admin.editor.menu.admin")).append("</div>");
        sb.append("</div>");
        sb.append("</div>");

        sb.append("<button class=\"save-btn\" id=\"saveBtn\">").append(Localization.get("admin.editor.save")).append("</button>");
        sb.append("</div>");

        sb.append("<h2 id=\"edit-title\">").append(Localization.get("admin.editor.view.public")).append("</h2>");
        sb.append("<div class=\"layout-editor\">");
        sb.append("<div class=\"panel\"><h2>").append(Localization.get("admin.editor.available")).append("</h2><div id=\"available\" class=\"available-list\"></div></div>");
        sb.append("<div class=\"panel\"><h2>").append(Localization.get("admin.editor.preview")).append("</h2><p style=\"font-size:0.8rem; color:#94a3b8\">").append(Localization.get("admin.editor.preview.desc")).append("</p><div id=\"current-layout\"></div></div>");
        sb.append("</div></div>");

        sb.append("<script>\n");
        sb.append("const I18N = ").append(translationsJson).append(";\n");
        // The keys are the base widget ids; a chart variant is the same id with "Chart" appended,
        // for example cpu becomes cpuChart.
        sb.append("const widgetsMeta = { tps: I18N['stat.tps.title'], ram: I18N['stat.ram.title'], cpu: I18N['stat.cpu.title'], players: I18N['stat.players.title'], uptime: I18N['stat.uptime.title'], storage: I18N['stat.storage.title'], empty: I18N['admin.editor.item.empty'] };\n");
        sb.append("let currentLayout = [];\n");
        sb.append("let editMode = 'public';\n");
        sb.append("window.toggleSettings = function() { document.getElementById('settingsMenu').classList.toggle('open'); };\n");
        // editMode is the value sent as the type query on load and save, so switching it and
        // calling load shows the other dashboard's layout.
        sb.append("window.switchMode = function(mode) { editMode = mode; document.getElementById('settingsMenu').classList.remove('open'); document.getElementById('opt-public').className = mode==='public'?'settings-item active':'settings-item'; document.getElementById('opt-admin').className = mode==='admin'?'settings-item active':'settings-item'; document.getElementById('edit-title').textContent = mode==='public'?I18N['admin.editor.view.public']:I18N['admin.editor.view.admin']; load(); };\n");
        sb.append("function renderAvailable() {\n");
        sb.append("  const container = document.getElementById('available'); container.innerHTML='';\n");
        sb.append("  const emptyDiv = document.createElement('div'); emptyDiv.className='avail-item'; emptyDiv.innerHTML = `<strong>${I18N['admin.editor.item.placeholder']}</strong><button class='btn-add' style='background:#64748b' onclick='add(\"empty\")'>+ ${I18N['admin.editor.item.empty']} (1x1)</button>`; container.appendChild(emptyDiv);\n");
        // Each widget except the placeholder, which was added just above, gets one button for a
        // one-cell card and one for a two-cell chart.
        sb.append("  Object.keys(widgetsMeta).forEach(k => { if(k === 'empty') return; const div = document.createElement('div'); div.className='avail-item'; div.innerHTML = `<strong>${widgetsMeta[k]}</strong><button class='btn-add' onclick='add(\"${k}\")'>+ ${I18N['admin.editor.item.card']} (1x1)</button><button class='btn-add' style='background:#8b5cf6' onclick='add(\"${k}Chart\")'>+ ${I18N['admin.editor.item.chart']} (2x1)</button>`; container.appendChild(div); });\n");
        sb.append("}\n");
        // Setting textContent and reading innerHTML back returns the text with its markup
        // characters escaped by the browser.
        sb.append("function escText(s) { const d = document.createElement('span'); d.textContent = String(s); return d.innerHTML; }\n");
        sb.append("function renderLayout() {\n");
        sb.append("  const container = document.getElementById('current-layout'); container.innerHTML='';\n");
        sb.append("  currentLayout.forEach((id, index) => {\n");
        sb.append("    if (id === 'empty') { const el = document.createElement('div'); el.className='widget-item is-empty'; el.draggable=true; el.dataset.index=index; el.innerHTML=`<span class='title'>${I18N['admin.editor.item.empty']}</span><span class='type'>${I18N['admin.editor.item.placeholder']}</span><button class='remove-btn' onclick='remove(${index})'>×</button>`; addDnD(el); container.appendChild(el); return; }\n");
        // A trailing "Chart" marks a two-column chart; removing it gives the base id for the
        // label, so "ramChart" shows the ram title, and an unknown id is shown by its raw name.
        sb.append("    const isChart = id.endsWith('Chart'); const baseName = isChart ? id.replace('Chart','') : id; const label = widgetsMeta[baseName] || baseName;\n");
        sb.append("    const el = document.createElement('div'); el.className = 'widget-item' + (isChart ? ' is-chart' : ''); el.draggable = true; el.dataset.index = index; el.innerHTML = `<span class='title'>${escText(label)}</span><span class='type'>${isChart ? I18N['admin.editor.item.chart'] : I18N['admin.editor.item.card']}</span><button class='remove-btn' onclick='remove(${index})'>×</button>`;\n");
        sb.append("    addDnD(el); container.appendChild(el);\n");
        sb.append("  });\n");
        sb.append("}\n");
        sb.append("function addDnD(el) { el.addEventListener('dragstart', handleDragStart); el.addEventListener('dragover', handleDragOver); el.addEventListener('drop', handleDrop); el.addEventListener('dragenter', e => e.preventDefault()); }\n");
        sb.append("window.add = function(id) { currentLayout.push(id); renderLayout(); };\n");
        sb.append("window.remove = function(index) { currentLayout.splice(index, 1); renderLayout(); };\n");
        sb.append("let dragSrcEl = null;\n");
        // The dragged element is kept in dragSrcEl because handleDrop needs its data-index, which
        // says where the item sits in currentLayout.
        sb.append("function handleDragStart(e) { dragSrcEl = this; e.dataTransfer.effectAllowed = 'move'; }\n");
        // The drop target must cancel dragover, otherwise the browser does not fire the drop
        // event.
        sb.append("function handleDragOver(e) { if (e.preventDefault) e.preventDefault(); e.dataTransfer.dropEffect = 'move'; return false; }\n");
        // The item is removed first and then inserted at the target's index; with [a,b,c],
        // dragging a onto c gives [b,c] and then [b,c,a], and re-rendering refreshes every
        // data-index.
        sb.append("function handleDrop(e) { if (e.stopPropagation) e.stopPropagation(); if (dragSrcEl !== this) { const oldIdx = parseInt(dragSrcEl.dataset.index); const newIdx = parseInt(this.dataset.index); const item = currentLayout.splice(oldIdx, 1)[0]; currentLayout.splice(newIdx, 0, item); renderLayout(); } return false; }\n");
        // If the session has expired the fetch follows the redirect to the HTML login page,
        // res.json throws, and the error is only logged while the previous layout stays on screen.
        sb.append("async function load() { try { const res = await fetch('/admin/getLayout?type=' + editMode); currentLayout = await res.json(); renderLayout(); } catch(e) { console.error(e); } }\n");
        // The body is the bare JSON array; the type query selects which layout the server
        // replaces. A 400, or the redirect to the login page once the session has expired, alerts
        // the error.
        sb.append("document.getElementById('saveBtn').onclick = async () => { try { const res = await fetch('/admin/saveLayout?type=' + editMode, {method:'POST', body:JSON.stringify(currentLayout)}); if (!res.ok || res.redirected) throw new Error(res.status); alert(I18N['admin.editor.alert.saved']); } catch(e) { alert(I18N['admin.editor.alert.error']); } };\n");
        // Clicks on the cog icon are excluded, otherwise the same click that toggleSettings uses
        // to open the menu would close it again.
        sb.append("window.onclick = function(event) { if (!event.target.matches('.settings-icon')) { var dropdowns = document.getElementsByClassName('settings-menu'); for (var i = 0; i < dropdowns.length; i++) { var openDropdown = dropdowns[i]; if (openDropdown.classList.contains('open')) { openDropdown.classList.remove('open'); } } } }\n");
        // The available list needs no server data and renders at once, while load fills the
        // preview when the fetch returns.
        sb.append("renderAvailable(); load();\n");
        sb.append("</script></body></html>");
        byte[] resp = sb.toString().getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        e.sendResponseHeaders(200, resp.length);
        try (OutputStream os = e.getResponseBody()) { os.write(resp); }
    }

    /**
     * Serves the public layout for every path outside /api/ and /admin, so any unknown path also
     * gets the dashboard page with a 200.
     */
    private void handleHtmlRequest(HttpExchange e) throws IOException {
        byte[] response = ServerMonitorMod.generateHtmlPage(ServerMonitorMod.config.publicLayout).getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        e.sendResponseHeaders(200, response.length);
        try (OutputStream os = e.getResponseBody()) { os.write(response); }
    }

    /**
     * Each of these three helpers sends a fixed plain-text body whose byte length is known before
     * the headers go out.
     */
    private void sendNotFound(HttpExchange e) throws IOException { byte[] resp = "Not found".getBytes(StandardCharsets.UTF_8); e.sendResponseHeaders(404, resp.length); try(OutputStream os=e.getResponseBody()){os.write(resp);} }
    private void sendBadRequest(HttpExchange e) throws IOException { byte[] resp = "Bad request".getBytes(StandardCharsets.UTF_8); e.sendResponseHeaders(400, resp.length); try(OutputStream os=e.getResponseBody()){os.write(resp);} }
    private void sendMethodNotAllowed(HttpExchange e) throws IOException { byte[] resp = "Method not allowed".getBytes(StandardCharsets.UTF_8); e.sendResponseHeaders(405, resp.length); try(OutputStream os=e.getResponseBody()){os.write(resp);} }
    /**
     * Length -1 tells HttpExchange that no body follows; closing the stream completes the
     * exchange, and 303 makes the browser fetch the Location with GET.
     */
    private void redirect(HttpExchange e, String location) throws IOException { e.getResponseHeaders().add("Location", location); e.sendResponseHeaders(303, -1); OutputStream os = e.getResponseBody(); if(os!=null) os.close(); }
    /**
     * Lines are joined without their separators, so a body "a\nb" arrives as "ab"; this does not
     * change the JSON and form bodies the handler expects, where a newline only separates tokens.
     */
    private String readRequestBody(HttpExchange e) throws IOException { try(BufferedReader r=new BufferedReader(new InputStreamReader(e.getRequestBody(), StandardCharsets.UTF_8))){StringBuilder sb=new StringBuilder();String line;while((line=r.readLine())!=null)sb.append(line);return sb.toString();}}
    /**
     * Splits on & before decoding, so encoded characters stay in their value: "user=a%26b&pass=x"
     * gives user "a&b"; pairs without a key, such as "=x", are skipped, a repeated key keeps its
     * last value, and '+' decodes to a space.
     */
    private Map<String,String> parseForm(String body){Map<String,String>map=new HashMap<>();if(body==null||body.isEmpty())return map;String[]parts=body.split("&");for(String p:parts){int idx=p.indexOf('=');if(idx>0){String k=urlDecode(p.substring(0,idx));String v=urlDecode(p.substring(idx+1));map.put(k,v);}}return map;}
    /**
     * Returns the first matching value, an empty string for a bare key such as ?type, and null
     * when the query or key is absent; URI.getQuery has already decoded percent escapes.
     */
    private String getQueryParam(HttpExchange e, String key) {
        String query = e.getRequestURI().getQuery();
        if (query == null) return null;
        for (String param : query.split("&")) {
            String[] pair = param.split("=");
            if (pair.length > 0 && pair[0].equals(key)) return pair.length > 1 ? pair[1] : "";
        }
        return null;
    }
    /**
     * URLDecoder throws on a malformed escape such as "%zz"; the raw text is then used unchanged.
     */
    private String urlDecode(String s){try{return URLDecoder.decode(s,"UTF-8");}catch(Exception e){return s;}}
    /**
     * One Cookie header can carry several name=value pairs separated by semicolons; the split is
     * limited to two parts so a value containing '=' stays whole, and the first match is returned.
     */
    private String getCookieToken(HttpExchange e,String name){List<String>cookies=e.getRequestHeaders().get("Cookie");if(cookies==null)return null;for(String header:cookies){String[]pairs=header.split(";");for(String p:pairs){String[]kv=p.trim().split("=",2);if(kv.length==2&&kv[0].equals(name))return kv[1];}}return null;}
    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time; null becomes an empty string.
     */
    private String escapeHtml(String s){if(s==null)return "";return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");}
}
