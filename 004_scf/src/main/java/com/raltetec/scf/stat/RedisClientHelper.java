/*
 * Static wrappers around single Redis commands, each borrowing a Jedis connection from
 * RedisClientManager, running one command and closing the connection in a finally block so it goes
 * back to the pool. When the manager hands out no client (disabled, or borrowing failed) or the
 * command throws, nothing propagates: the method logs and returns a sentinel instead, usually -1,
 * false, null or 0 depending on the method. The push methods also cap list growth by trimming once
 * the length reaches LIST_MAX_SIZE. The statistics schedulers call these in loops and rely on them
 * never throwing.
 */
package com.raltetec.scf.stat;

import redis.clients.jedis.Jedis;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisClientHelper {

    private static final Logger LOG = LoggerFactory.getLogger(RedisClientHelper.class);
    private static final long LIST_START_INDEX = 0L;
    /**
     * Length at which the push methods start trimming; public so callers can read the cap.
     */
    public static final long LIST_MAX_SIZE = 100000L;
    /**
     * Status reply Redis gives for a successful LTRIM, compared against the trim result.
     */
    private static final String TIRM_STATE = "OK";

    /**
     * Pushes to the head and returns the new length, or -1 when there is no client or on error;
     * once the length reaches LIST_MAX_SIZE the list is trimmed and LIST_MAX_SIZE is returned
     * instead of the real length.
     */
    public static long lpush(String key, String value) {
        long result = -1;
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return result;
            }
            result = redisClient.lpush(key, value);
            if (result < LIST_MAX_SIZE) {
                return result;
            }
            // LTRIM keeps indices 0 through 100000 inclusive, the newest entries at the head, so a
            // list that a push made 100005 long ends at 100001 with the oldest tail entries
            // dropped.
            String resultStatus = redisClient.ltrim(key, LIST_START_INDEX, LIST_MAX_SIZE);
            resultStatus.equals(TIRM_STATE);
            return LIST_MAX_SIZE;
        } catch (Exception e) {
            LOG.error("lpush cause exception: ", e);
            return -1;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Closing a pooled Jedis returns it to the pool; errors here are only logged so they never
     * replace the result the caller already returned.
     */
    private static void close(Jedis redisClient) {
        try {
            if (redisClient != null) {
                redisClient.close();
            }
        } catch (Exception e) {
            LOG.error("close cause exception:", e);
        }
    }

    /**
     * Removes one occurrence of value, searching from the tail because the count is -1; returns
     * the number removed, 0 when no client is available, -1 on error.
     */
    public static long lrem(String key, String value) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return 0;
            }

            return redisClient.lrem(key, -1, value);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.lrem have exception.", e);
            return -1;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Appends to the tail; a null or empty value is refused up front, and true means the push
     * succeeded and, past the cap, that the trim did too.
     */
    public static boolean rpush(String key, String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return false;
            }
            Long resutl = redisClient.rpush(key, value);

            // Example: with LIST_MAX_SIZE 100000, a push that makes the length 99999 returns true
            // without trimming; one that reaches 100000 goes on to the trim.
            if (resutl < RedisClientHelper.LIST_MAX_SIZE) {
                return true;
            }
            // Keeping indices 1 through 100001 drops the head element, the oldest entry of a
            // tail-appended list, so each push past the cap discards one entry from the front.
            String resultStatus = redisClient.ltrim(key, 1, RedisClientHelper.LIST_MAX_SIZE + 1);
            return resultStatus.equals(TIRM_STATE);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.rpush have exception.", e);
            return false;
        } finally {
            close(redisClient);
        }
    }

    /**
     * False covers both "not a member" and "no client or error", so callers cannot tell these
     * apart.
     */
    public static boolean sIsMember(String key, String member) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return false;
            }
            return redisClient.sismember(key, member);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.sIsMember have exception.", e);
            return false;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Same as sAdd but signals failure with null rather than -1; otherwise returns how many
     * members were newly added, so re-adding existing members gives 0.
     */
    public static Long sAddMembers(String key, String... members) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return null;
            }
            return redisClient.sadd(key, members);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.sIsMember have exception.", e);
            return null;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Returns the count of members newly added, or -1 when there is no client or on error.
     */
    public static long sAdd(String key, String... member) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return -1;
            }
            return redisClient.sadd(key, member);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.sAdd have exception.", e);
            return -1;
        } finally {
            close(redisClient);
        }
    }

    /**
     * LRANGE 0 to -1 fetches the whole list; null means no client or an error, while a missing key
     * yields the empty list Redis returns.
     */
    public static List<String> getAllList(String key) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return null;
            }
            return redisClient.lrange(key, 0L, -1L);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.getAllList have exception.", e);
            return null;
        } finally {
            close(redisClient);
        }
    }

    /**
     * INCR treats a missing key as 0 before adding, so the first call on a new key returns 1.
     */
    public static long incr(String key) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return -1;
            }
            return redisClient.incr(key);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.incr have exception.", e);
            return -1;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Used by the count scheduler to add a batched count in one call; a missing key starts at 0.
     */
    public static long incrBy(String key, long step) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return -1;
            }
            return redisClient.incrBy(key, step);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.incrBy have exception.", e);
            return -1;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Adds step to one field of a hash, creating the hash and field at 0 when absent.
     */
    public static long hincrBy(String key, String field, long step) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return -1;
            }
            return redisClient.hincrBy(key, field, step);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.hincrBy have exception.", e);
            return -1;
        } finally {
            close(redisClient);
        }
    }


    /**
     * Reads a counter as a number: a missing key gives 0, and a value that is not a decimal long
     * makes parseLong throw, which is logged and returns -1, the same as having no client.
     */
    public static long get(String key) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return -1;
            }
            String val = redisClient.get(key);
            if (null == val) {
                return 0;
            }
            return Long.parseLong(val);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.get have exception: ", e);
            return -1;
        } finally {
            close(redisClient);
        }
    }


    /**
     * Writes a plain string value; failures are only logged, so callers get no sign that the write
     * was lost.
     */
    public static void set(String key, String val) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return;
            }
            redisClient.set(key, val);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.get have exception: ", e);
        } finally {
            close(redisClient);
        }
    }

    /**
     * LINDEX 0 reads the head element without removing it; null for an empty list, a missing key,
     * no client or an error.
     */
    public static String getFirst(String key) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return null;
            }
            return redisClient.lindex(key, 0L);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.getFirst have exception.", e);
            return null;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Returns the number of keys removed (0 or 1 for one key), -1 on no client or error.
     */
    public static long del(String key) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return -1;
            }
            return redisClient.del(key);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.del have exception.", e);
            return -1;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Returns 0 both for an empty or missing list and when no client is available or the call
     * fails.
     */
    public static Long len(String key) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return 0L;
            }
            return redisClient.llen(key);
        } catch (Exception e) {
            LOG.error("RedisClientHelper.len have exception.", e);
            return 0L;
        } finally {
            close(redisClient);
        }
    }

    /**
     * EXPIRE answers 1 when the timeout was set and 0 when the key does not exist, so false also
     * covers a missing key.
     */
    public static boolean expire(String key, int seconds) {
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return false;
            }
            return redisClient.expire(key, seconds) == 1L;
        } catch (Exception e) {
            LOG.error("RedisClientHelper.expire have exception.", e);
            return false;
        } finally {
            close(redisClient);
        }
    }

    /**
     * Uses the Redis server clock rather than the local one, so hosts sharing the server agree on
     * time.
     */
    public static long nowMicroseconds() {
        long result = -1;
        Jedis redisClient = null;
        try {
            redisClient = RedisClientManager.getRedisClient();
            if (redisClient == null) {
                return -1;
            }
            List<String> time = redisClient.time();
            if (time != null && time.size() == 2) {
                // TIME returns seconds and microseconds as two strings; for ["12", "345"] this
                // gives 12 * 1,000,000 + 345 = 12000345. Any other reply shape leaves the result
                // at -1.
                result = TimeUnit.SECONDS.toMicros(Long.parseLong(time.get(0))) + Long.parseLong(time.get(1));
            }
        } catch (Exception e) {
            LOG.error("RedisClientHelper.nowMicroseconds have exception.", e);
        } finally {
            if (redisClient != null) {
                close(redisClient);
            }
        }

        return result;
    }
}
