/*
 * Needs a live redis. Checks that StatUtil counters, events and entrance/exit counts reach redis,
 * and what each RedisClientHelper command returns. Also checks the fallback values those commands
 * give when redis is disabled or cannot be reached. The configuration is started once from the
 * classpath file before any test.
 */
package com.raltetec.scf.stat;

import static com.raltetec.scf.stat.RedisClientHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import com.raltetec.scf.configuration.SCFConfiguration;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** Needs redis-server on 127.0.0.1:6379, the address of the classpath scfconfig.properties. */
class StatUtilTest {
    private static final String REDIS = "servers=127.0.0.1:6379 enable=true";
    /**
     * A direct client, used only to clear and read keys apart from the helpers.
     */
    private static Jedis jedis = new Jedis("127.0.0.1", 6379);
    private static String member;

    @BeforeAll
    static void start() {
        // a named file that does not exist: the classpath scfconfig.properties is read
        System.setProperty("scf.config.file", "no-such-scfconfig.properties");
        // The host entry the stats should add to scf_host_set; it and the keys below are removed
        // first, so each await proves a fresh write.
        member = SCFConfiguration.LOCAL_IP + "," + SCFConfiguration.LOCAL_HOSTNAME + ","
                + SCFConfiguration.REGISTRY_IP + ",1.3.7";
        jedis.srem("scf_host_set", member);
        jedis.del("StatUtil_Count_t", "StatUtil_Count_h", "StatUtil_Event_e", "t_l", "t_s", "t_n", "t_h", "t_v");
        new SCFConfiguration().start();
    }

    @AfterAll
    static void close() {
        jedis.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms and fails once 10 s pass without the condition holding.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "not in redis after 10 s");
            Thread.sleep(100);
        }
    }

    @Test
    void statsReachRedis() throws Exception {
        // Two increments of t give 2 under StatUtil_Count_t; h@f counts 1 in field f of hash
        // StatUtil_Count_h.
        StatUtil.incNameStatAsync("t");
        StatUtil.incNameStatAsync("t");
        StatUtil.incNameStatAsync("h@f");
        // Two identical events leave one list entry, with #cnt# filled as 2 and #timeStamp# as 13
        // digits of milliseconds.
        StatUtil.recordEventAsync("e", "n=#cnt# at #timeStamp#");
        StatUtil.recordEventAsync("e", "n=#cnt# at #timeStamp#");
        // Two entrances and one exit are stored as 2,1 under a key holding the local IP.
        StatUtil.handleEntrance();
        StatUtil.handleEntrance();
        StatUtil.handleExit();
        await(() -> jedis.sismember("scf_host_set", member));
        await(() -> "2".equals(jedis.get("StatUtil_Count_t")));
        await(() -> "1".equals(jedis.hget("StatUtil_Count_h", "f")));
        await(() -> jedis.llen("StatUtil_Event_e") == 1);
        assertTrue(jedis.lindex("StatUtil_Event_e", 0).matches("n=2 at \\d{13}"));
        String inOut = "StatUtil_Count_" + SCFConfiguration.LOCAL_IP + ":handle_entrance_and_exit";
        await(() -> "2,1".equals(jedis.get(inOut)));
    }

    @Test
    void helperCommands() {
        // lpush returns the new length; rpush only reports success and refuses an empty value.
        assertEquals(1, lpush("t_l", "a"));
        assertEquals(2, lpush("t_l", "b"));
        assertTrue(rpush("t_l", "c"));
        assertFalse(rpush("t_l", ""));
        assertEquals(Arrays.asList("b", "a", "c"), getAllList("t_l"));
        assertEquals("b", getFirst("t_l"));
        assertEquals(1, lrem("t_l", "a"));
        assertEquals(2L, len("t_l"));
        assertEquals(2L, sAddMembers("t_s", "x", "y"));
        assertEquals(1, sAdd("t_s", "z"));
        assertTrue(sIsMember("t_s", "z"));
        assertFalse(sIsMember("t_s", "w"));
        assertEquals(1, incr("t_n"));
        assertEquals(6, incrBy("t_n", 5));
        assertEquals(6, get("t_n"));
        assertEquals(0, get("t_missing"));
        assertEquals(3, hincrBy("t_h", "f", 3));
        set("t_v", "abc");
        assertEquals("abc", jedis.get("t_v"));
        // A non-numeric value reads as -1, while the missing key above read as 0.
        assertEquals(-1, get("t_v"));
        // expire is true only for an existing key.
        assertTrue(expire("t_n", 100));
        assertTrue(jedis.ttl("t_n") > 90);
        assertFalse(expire("t_missing", 100));
        assertEquals(1, del("t_n"));
        assertTrue(Math.abs(nowMicroseconds() / 1000 - System.currentTimeMillis()) < 5000);
    }

    @Test
    void helperFallbacksWhenDisabledOrNoServer() {
        // A disabled config and an unreachable port give the same fallbacks: -1 for counts, 0 for
        // lrem and len, false for checks, and null for lists, sets and getFirst.
        for (String config : new String[] { "servers=127.0.0.1:6379 enable=false",
                "servers=127.0.0.1:1 enable=true" }) {
            RedisClientManager.refreshConfig(config, true);
            assertEquals(-1, lpush("t_l", "a"));
            assertEquals(0, lrem("t_l", "a"));
            assertFalse(rpush("t_l", "a"));
            assertFalse(sIsMember("t_s", "a"));
            assertNull(sAddMembers("t_s", "a"));
            assertEquals(-1, sAdd("t_s", "a"));
            assertNull(getAllList("t_l"));
            assertEquals(-1, incr("t_n"));
            assertEquals(-1, incrBy("t_n", 2));
            assertEquals(-1, hincrBy("t_h", "f", 2));
            assertEquals(-1, get("t_n"));
            set("t_v", "a");
            assertNull(getFirst("t_l"));
            assertEquals(-1, del("t_l"));
            assertEquals(0L, len("t_l"));
            assertFalse(expire("t_l", 1));
            assertEquals(-1, nowMicroseconds());
        }
        // Restores the working pool so tests run after this one still reach redis.
        RedisClientManager.refreshConfig(REDIS, true);
        assertTrue(nowMicroseconds() > 0);
        // a reconfiguration that builds no pool keeps the working one
        RedisClientManager.refreshConfig("servers=nohost enable=true", true);
        assertTrue(nowMicroseconds() > 0);
    }
}
