/*
 * Stand-in for the master server, which is not to be had here. It receives the brokers' monitor
 * data and job result files and prints them, and passes each line typed on its standard input to
 * the brokers on the job channel. Usage: MasterStandIn PORT [FILE_DIR]
 */
package com.dornemex.qing.monitor.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class MasterStandIn {

    private static final Set<Session> brokerSessions = new CopyOnWriteArraySet<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File fileDir = new File(args.length > 1 ? args[1] : "master-files");
        Server server = new Server(port);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath("/qing");
        ctx.addServlet(new ServletHolder(new DataUploadServlet()), "/rest/master/dataupload");
        ServletHolder fileHolder = new ServletHolder(new JobFileServlet(fileDir));
        fileHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(fileDir.getAbsolutePath()));
        ctx.addServlet(fileHolder, "/rest/master/jobfile");
        ctx.addServlet(new ServletHolder(new JobChannelServlet()), "/job-channel");
        server.setHandler(ctx);
        server.start();
        System.out.println("master stand-in listening on port " + port + "; type a JSON job request to send it to the brokers");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (brokerSessions.isEmpty()) {
                System.out.println("no broker connected");
            }
            for (Session session : brokerSessions) {
                session.getRemote().sendString(line);
            }
        }
        server.join();
    }

    /**
     * The user name of a Basic Authorization header, or "(none)".
     */
    private static String basicAuthUser(HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return "(none)";
        }
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.split(":", 2)[0];
    }

    static class DataUploadServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("dataupload from user " + basicAuthUser(req) + ": " + body);
            resp.setStatus(200);
        }
    }

    static class JobFileServlet extends HttpServlet {
        private final File fileDir;

        JobFileServlet(File fileDir) {
            this.fileDir = fileDir;
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                Part filePart = req.getPart("file");
                fileDir.mkdirs();
                File saved = new File(fileDir, new File(filePart.getSubmittedFileName()).getName());
                try (InputStream in = filePart.getInputStream()) {
                    Files.copy(in, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("jobfile jobId=" + req.getParameter("jobId") + " brokerIp=" + req.getParameter("brokerIp")
                        + " saved=" + saved.getAbsolutePath() + " size=" + saved.length());
                resp.setStatus(200);
            } catch (javax.servlet.ServletException e) {
                resp.sendError(400, e.getMessage());
            }
        }
    }

    static class JobChannelServlet extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            // the brokers keep the channel open while it is quiet, and so does the master
            factory.getPolicy().setIdleTimeout(Integer.MAX_VALUE);
            factory.register(BrokerChannel.class);
        }
    }

    @WebSocket
    public static class BrokerChannel {
        private Session session;

        @OnWebSocketConnect
        public void onConnect(Session session) {
            this.session = session;
            UpgradeRequest req = session.getUpgradeRequest();
            System.out.println("broker connected: brokerIp=" + req.getHeader("brokerIp") + " clusterName="
                    + req.getHeader("clusterName") + " productName=" + req.getHeader("productName"));
            brokerSessions.add(session);
        }

        @OnWebSocketMessage
        public void onMessage(String msg) {
            System.out.println("broker reply: " + msg);
        }

        @OnWebSocketClose
        public void onClose(int statusCode, String reason) {
            brokerSessions.remove(session);
            System.out.println("broker disconnected: " + statusCode + " " + reason);
        }
    }
}
