package com.melsanor.jvueserver.collaboration;

import com.melsanor.jvueserver.logger.JVueLogger;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * CollaborationIDFactory.
 * It generates IDs for users and sessions.
 * To implement cluster support you might want to extend this class and provide
 * more constraints on ranges.
 */
public final class CollaborationIDFactory
    {
    /*
    * Collections of User ids and session ids.
    */
    private static Set userIds = new HashSet();
    /**
     * These sets are shared by all callers with no synchronization, so concurrent generate, grab
     * and free calls are not coordinated.
     */
    private static Set sessionIds = new HashSet();

    /**
     * Id for session Pipe name.
     */
    private static String pipeId;

    /**
     * id for the group for multicast.
     */
    private static String groupId;

    /**
     * Random related variables.
     */
    private static SecureRandom random = null;

    /**
     * flag for random initialization (not thread safe).
     */
    private static boolean randomInitialized = false;
    
    /**
     * Logger for the class.
     */
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration");

    private static long lastGeneratedId = -1;

    /**
     * Creates a unique UserID in the range [min,max].
     *
     * @param min minimum value of the user id range.
     * @param max maximum value of the user id range.
     *
     * @return long a newly generated user ID. In case of failures -1 is returned
     */
    public static long createUserID(long min, long max)
        {
        return generateID(min, max, userIds);
        }

    /**
     * Creates a unique SessionID in the range [min,max].
     *
     * @param min minimum value of the session id range.
     * @param max maximum value of the session id range.
     * @return long a newly generated session ID. In case of failures -1 is returned
     */
    public static long createSessionID(long min, long max)
        {
        return generateID(min, max, sessionIds);
        }


    /**
     * Generates Pipe ID, once for the process.
     *
     * @return a pipe ID
     */
    public static String generatePipeID()
        {
        if (pipeId == null)
            {
            pipeId = generateRandomID();
            }
        return pipeId;
        }

    /**
     * Generates Group ID, once for the process.
     *
     * @return a group ID
     */
    public static String generateGroupID()
        {
        if (groupId == null)
            {
            groupId = generateRandomID();
            }
        return groupId;
        }

    /**
     * @return 128 random bits as 32 upper case hexadecimal digits.
     */
    private static String generateRandomID()
        {
        return String.format("%032X", new BigInteger(128, getRandom()));
        }

    /**
     * Signals that the user ID has been used.
     * @param userID the user id to use.
     */
    public static void grabUserID(long userID)
        {
        grabID(userIds, userID);
        }

    /**
     * Signals that the session ID has been used.
     *
     * @param sessionID the session id to use.
     */
    public static void grabSessionID(long sessionID)
        {
        grabID(sessionIds, sessionID);
        }

    /**
     * Signals that the user id has been released.
     *
     * @param userID the user id to release.
     */
    public static void freeUserID(long userID)
        {
        freeID(userIds, userID);
        }

    /**
     * Signals that the session id has been released.
     *
     * @param sessionID the session id to release.
     */
    public static void freeSessionID(long sessionID)
        {
        freeID(sessionIds, sessionID);
        }

    /**
     * Generic method to create an id.
     * @param min minimum value of the id range.
     * @param max maximum value of the id range.
     * @param ids hash set of used ids.
     * @return a newly generated ID in the range of [min, max] or -1 in case of failures
     */
    private static long generateID(long min, long max, Set ids)
        {
        // max itself is never drawn at random, since nextDouble is below 1; only the linear scan
        // below can return max.
        long range = (max - min);
        // Makes at least 10 random tries, or a tenth of the range if larger; e.g. range 1000
        // allows 100 tries before falling back to a scan.
        long retries = Math.max(10, (int) (range / 10.0));
        long newID = -1;
        boolean isOverTen = false;

        for (long i = 0; i < retries; i++)
            {
            // getRandom() returns null if SHA1PRNG is unavailable, so this call would then throw.
            newID = min + (long) (range * getRandom().nextDouble());
            if (!ids.contains(new Long(newID)))
                {
                isOverTen = true;
                break;
                }
            }

        // in case we haven't succeed in getting a random number we now try
        // to find ones that are available.
        if (!isOverTen)
            {
            // Random tries all hit used IDs, so scan upward from min for the first free one; -1
            // means the whole range is taken.
            newID = min;
            while (ids.contains(new Long(newID)))
                {
                newID++;
                if (newID > max)
                    {
                    return -1;
                    }
                }
            }
        // The returned ID is reserved at once, so it stays taken until freeID is called.
        ids.add(new Long(newID));
        return newID;
        }

    /**
     * @return the SecureRandom used by the Factory. Lazily create the Random number.
     */
    private static SecureRandom getRandom()
        {
        // Initialized once only; after a failure null is kept and creation is not tried again.
        if (!randomInitialized)
            {
            try
                {
                random = SecureRandom.getInstance("SHA1PRNG");
                }
            catch (NoSuchAlgorithmException e)
                {
                getLogger().error("Failed to initialize random in CollaborationIDFactory.");
                random = null;
                }
            randomInitialized = true;
            }
        return random;
        }

    /**
     * Frees ID
     *
     * @param ids hash map
     * @param id  id
     */
    private static void freeID(Set ids, long id)
        {
        ids.remove(new Long(id));
        }

    /**
     * Grabs an ID
     *
     * @param ids hash map
     * @param id  id
     */
    private static void grabID(Set ids, long id)
        {
        ids.add(new Long(id));
        }

    /**
     * @return Logger
     **/
    private static JVueLogger getLogger()
        {
        return logger;
        }
    }
