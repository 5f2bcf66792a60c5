package com.dornemex.qing.monitor.broker;

import com.dornemex.bos.qing.monitor.util.EnvUtil;
import com.dornemex.qing.monitor.broker.listener.BrokerStartListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broker启动类
 *
 */
public class BrokerBootStrap {

    public static void main(String[] args) throws InterruptedException {
        // Properties are loaded first because the connector port below comes from the Http.Port
        // system property; if it is absent, Integer.valueOf throws NumberFormatException before
        // the server starts.
        EnvUtil.loadProperty("broker.init");
        EnvUtil.loadProperty("authenticationkey.properties");
        // 构建web服务器
        QueuedThreadPool threadPool = new QueuedThreadPool(10);
        threadPool.setName("http-request-pool");
        Server server = new Server(threadPool);
        // 设置http的监听端口，及connector参数
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(Integer.valueOf(System.getProperty("Http.Port")));
        // Idle connections close after 10000 ms, and at most 60 pending connections wait in the
        // accept queue.
        connector.setIdleTimeout(10000);
        connector.setAcceptQueueSize(60);
        server.addConnector(connector);
        // 设置处理的servlet路径，和容器，并添加监控配置
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath("/");
        ServletHolder servletHolder = ctx.addServlet(ServletContainer.class, "/qing/monitor/*");
        servletHolder.setInitOrder(1);
        StringBuilder packageBuilder = new StringBuilder();
        packageBuilder.append("com.fasterxml.jackson.jaxrs.json").append(",")
                .append("com.dornemex.qing.monitor.broker.restapi");
        servletHolder.setInitParameter("jersey.config.server.provider.packages", packageBuilder.toString());
        StringBuilder classNamesBuilder = new StringBuilder();
        classNamesBuilder.append("org.glassfish.jersey.jackson.JacksonFeature").append(",")
                .append("org.glassfish.jersey.media.multipart.MultiPartFeature");
        servletHolder.setInitParameter("jersey.config.server.provider.classnames", classNamesBuilder.toString());
        server.setHandler(ctx);
        Logger logger = LoggerFactory.getLogger(BrokerBootStrap.class);
        try {
            logger.info("begin start monitor broker");
            server.addLifeCycleListener(new BrokerStartListener());
            server.start();
            // join blocks until the server stops, so the end message is logged only on shutdown;
            // destroy in finally runs after a failed start as well as a normal stop.
            server.join();
            logger.info("monitor broker end");
        } catch (Throwable ex) {
            logger.error("start qing monitor broker server failed", ex);
        } finally {
            server.destroy();
        }
    }
}
