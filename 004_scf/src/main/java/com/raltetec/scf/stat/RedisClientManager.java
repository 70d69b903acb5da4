/*
 * Holds one shared Jedis pool and an on/off switch, both built from a space-separated
 * configuration string passed to refreshConfig. The first load builds the pool directly; later
 * loads with isReConfig set build a replacement, swap it in and destroy the old pool, and keep the
 * current pool when the new settings build nothing. getRedisClient is how RedisClientHelper
 * obtains every connection, and it returns null whenever the switch is off or borrowing fails.
 * Both fields are volatile so borrowers see a swap without taking a lock.
 */
package com.raltetec.scf.stat;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import java.io.StringReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理静态类,勿初始化.
 */
public class RedisClientManager {
    private static final Logger LOG = LoggerFactory.getLogger(RedisClientManager.class);

    private static final long MAX_WAIT_MILLIS = 1000;
    private static final int DEFAULT_MAX_TOTAL = 20;
    private static final int DEFAULT_TIMEOUT = 1000;

    private static volatile JedisPool pool;
    private static volatile boolean enable;

    /**
     * Synchronized so two reloads cannot build and swap pools at the same time; null or blank
     * content leaves the current state untouched.
     */
    public static synchronized void refreshConfig(String content, boolean isReConfig) {
        if (null == content) {
            return;
        }
        content = content.trim();
        if ("".equals(content)) {
            return;
        }
        // 以空格分隔的配置项转换为properties格式
        String[] configs = content.split(" ");
        content = "";
        // Example: "enable=true servers=host:6380 maxTotal=50" becomes three lines that Properties
        // reads as key=value pairs; repeated spaces produce blank lines, which Properties skips,
        // and no value can contain a space.
        for (int i = 0; i < configs.length; i++) {
            content += configs[i] + "\n";
        }

        try {
            Properties props = new Properties();
            props.load(new StringReader(content));
            // The switch is set before the pool is built, and any value other than "true"
            // (ignoring case), including a missing one, turns off all Redis access.
            enable = Boolean.parseBoolean(props.getProperty("enable"));
            if (isReConfig) {
                restartRedisClient(props);
            } else {
                // On the first load whatever buildCient returns is stored, so an unusable server
                // setting leaves pool null.
                pool = buildCient(props);
            }
        } catch (Exception ex) {
            LOG.error("refreshConfig cause error :  ", ex);
        }
    }

    /**
     * Each setting is parsed in its own try block, so a malformed number for one of them logs and
     * keeps that setting's default while the others still apply.
     */
    private static JedisPool buildCient(Properties props) {
        //read serverinfo
        String serverIp = null;
        int port = 0;
        long maxWaitMillis = MAX_WAIT_MILLIS;
        int maxTotal = DEFAULT_MAX_TOTAL;
        int timeout = DEFAULT_TIMEOUT;
        try {
            String serversStr = props.getProperty("servers", "").trim();
            if ("".equals(serversStr)) {
                serversStr = null;
            }
            if (serversStr != null) {
                String[] hostCfg = serversStr.split(":");
                // servers must be exactly host:port; anything else leaves port at 0 and the method
                // returns null below.
                if (hostCfg != null && hostCfg.length == 2) {
                    serverIp = hostCfg[0].trim();
                    port = Integer.parseInt(hostCfg[1]);
                }
            }
        } catch (NumberFormatException e) {
            LOG.error("parse  servers  Config cause error: ", e);
        }

        //read maxWaitMillis
        try {
            String maxWaitMillisStr = props.getProperty("maxWaitMillis", "").trim();
            if ("".equals(maxWaitMillisStr)) {
                maxWaitMillisStr = null;
            }
            if (maxWaitMillisStr != null) {
                maxWaitMillis = Long.parseLong(maxWaitMillisStr);
            }
        } catch (NumberFormatException e) {
            LOG.error("parse   maxWaitMillis cause error: ", e);
        }


        //read maxTotal
        try {
            String maxTotalStr = props.getProperty("maxTotal", "").trim();
            if ("".equals(maxTotalStr)) {
                maxTotalStr = null;
            }

            if (maxTotalStr != null) {
                maxTotal = Integer.parseInt(maxTotalStr);
            }
        } catch (NumberFormatException e) {
            LOG.error("parse maxTotal cause error: ", e);
        }

        //read timeout
        try {
            String timeoutStr = props.getProperty("timeout", "").trim();
            if ("".equals(timeoutStr)) {
                timeoutStr = null;
            }
            if (timeoutStr != null) {
                timeout = Integer.parseInt(timeoutStr);
            }
        } catch (NumberFormatException e) {
            LOG.error("parse timeoutStr cause error: ", e);
        }


        //build pool
        if (serverIp == null || port == 0) {
            LOG.error(" serverInfo is error");
            return null;
        }

        try {
            //new client
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(maxTotal);
            // The idle limit equals the total limit, so connections returned to the pool are kept
            // rather than closed.
            config.setMaxIdle(maxTotal);
            config.setTestOnBorrow(false);
            config.setMaxWaitMillis(maxWaitMillis);

            return new JedisPool(config, serverIp, port, timeout);
        } catch (Exception e) {
            LOG.error("redis init fail.", e);
            return null;
        }
    }

    /**
     * 读取配置,并根据配置创建
     *
     * @param props
     */
    private static void restartRedisClient(Properties props) {
        try {
            JedisPool newPool = buildCient(props);
            if (newPool == null) {
                // a configuration that builds no pool keeps the working one
                return;
            }
            JedisPool oldPool = pool;
            pool = newPool;
            // The new pool is published before the old one is destroyed, so borrowers move to it
            // first.
            oldPool.destroy();
            reInitOther();
        } catch (Exception e) {
            LOG.error("restartRedisClient cause error: ", e);
        }
    }

    public static void shutdown() {
        if (pool != null) {
            try {
                pool.destroy();
            } catch (Exception e) {
                LOG.error("restartRedisClient cause error: ", e);
            }
        }
    }

    private static void reInitOther() {
    }

    /**
     * If no pool was ever built, getResource fails and the catch returns null like any other
     * borrow failure.
     */
    public static Jedis getRedisClient() {
        if (!enable) {
            return null;
        }
        try {
            return pool.getResource();
        } catch (Exception e) {
            LOG.error("getRedisClient fail.", e);
            return null;
        }
    }
}
