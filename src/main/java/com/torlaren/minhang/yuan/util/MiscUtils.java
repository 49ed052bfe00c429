/*
 * Builds and parses string ids for notes. Draft ids are a fixed ten-character prefix followed by a
 * 14-digit zero-padded creation time, and combined ids are the 14-digit time, an underscore and an
 * object id. The binary search helpers find or place a combined id in a NoteStoreItem list that is
 * sorted ascending or descending by combinId string order. For non-negative times of up to 14
 * digits the fixed padding makes string order match numeric time order. The class also reports
 * whether the current account is a demo account and turns strings into uppercase hex MD5 through
 * one shared, locked digest.
 */
package com.torlaren.minhang.yuan.util;

import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.exception.HztException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class MiscUtils {

    /**
     * Width of the zero-padded creation time in both id formats; both parsers return -1 for
     * strings shorter than this.
     */
    private static final int NOTE_CREATE_AT_STRING_LENGTH = 14;

    /**
     * Ten characters long, which is why createAtFromDraftId starts parsing at index 10.
     */
    private static final String DRAFT_ID_PREFIX = "ffffffffff";

    public static String buildDraftId(long createAt) {
        // For example, createAt 1234 gives the prefix followed by "00000000001234". A value with
        // more than 14 digits is not cut, so the id just gets longer.
        return String.format("%s%014d", DRAFT_ID_PREFIX, createAt);
    }

    public static boolean matchDraftIdPattern(String id) {
        // Only the prefix is checked, not whether a parsable time follows it. A null id throws
        // NullPointerException.
        return id.startsWith(DRAFT_ID_PREFIX);
    }

    public static long createAtFromDraftId(String id) {
        // Stays -1 for a null id, an id under 14 characters, or text after the prefix that is not
        // a long.
        long result = -1;
        if (id != null && id.length() >= NOTE_CREATE_AT_STRING_LENGTH) {
            // Everything after the ten-character prefix is parsed, so the prefix plus
            // "00000000001234" yields 1234.
            String createAtString = id.substring(10);
            try {
                result = Long.parseLong(createAtString);
            } catch (NumberFormatException nfe) {
                // ignored
            }
        }
        return result;
    }

    public static String getCombinId(long createAt, String objId){
        // For example, createAt 1234 and objId "abc" give "00000000001234_abc".
        String ca = String.format("%014d", createAt);
        return String.format("%s_%s", ca, objId);
    }

    public static long createAtFromCombinId(String combinId) {
        long result = -1;
        if (combinId != null && combinId.length() >= NOTE_CREATE_AT_STRING_LENGTH) {
            // Only the first 14 characters are read, so "00000000001234_abc" yields 1234.
            String createAtString = combinId.substring(0, NOTE_CREATE_AT_STRING_LENGTH);
            try {
                result = Long.parseLong(createAtString);
            } catch (NumberFormatException nfe) {
                // ignored
            }
        }
        return result;
    }

    public static String idFromCombinId(String combinId) {
        // Skips the 14 digits and the underscore, so "00000000001234_abc" gives "abc". An id of
        // exactly 15 characters gives an empty string, and a null or shorter id gives null.
        return combinId != null && combinId.length() >= NOTE_CREATE_AT_STRING_LENGTH + 1
                ? combinId.substring(NOTE_CREATE_AT_STRING_LENGTH + 1) : null;
    }

    /**
     * Looks for an exact combinId match and returns its index, which requires the list to be
     * sorted in the stated direction. Returns -1 when there is no match, when the list is null or
     * empty, or when a probed item or its combinId is null.
     */
    public static int binarySearchIndex(String combinId, boolean isDescending, ArrayList<NoteStoreItem> noteItems) {
        int low = 0;
        int upper;
        int mid = -1;

        if (null != noteItems && 0 != noteItems.size()) {
            upper = noteItems.size() - 1;

            // In descending order, a probe smaller than the target means the target lies to the
            // left, so the upper bound moves down. The ascending branch mirrors this.
            if (isDescending) {
                while(low <= upper) {
                    mid = (low + upper) / 2;
                    NoteStoreItem storeItem = noteItems.get(mid);
                    if (null == storeItem || null == storeItem.combinId) {
                        return -1;
                    }
                    int result = storeItem.combinId.compareTo(combinId);
                    if (result < 0) {
                        upper = mid - 1;
                    } else if (result > 0) {
                        low = mid + 1;
                    } else {
                        return mid;
                    }
                }
            } else {
                while(low <= upper) {
                    mid = (low + upper) / 2;
                    NoteStoreItem storeItem = noteItems.get(mid);
                    if (null == storeItem || null == storeItem.combinId) {
                        return -1;
                    }
                    int result = storeItem.combinId.compareTo(combinId);
                    if (result < 0) {
                        low = mid + 1;
                    } else if (result > 0) {
                        upper = mid - 1;
                    } else {
                        return mid;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Returns the position where combinId keeps the list sorted, or 0 for a null or empty list. An
     * equal id returns the slot after the match, so the new id goes after the existing one. Unlike
     * binarySearchIndex, every probed item and its combinId must be non-null, or this throws
     * NullPointerException.
     */
    public static int binaryInsertIndex(String combinId, boolean isDescending, ArrayList<NoteStoreItem> noteItems) {
        int low = 0;
        int upper;
        int mid = 0;

        if (null != noteItems && 0 != noteItems.size()) {
            upper = noteItems.size() - 1;
            if (isDescending) {
                // In descending order the first element is the largest, so a larger target goes
                // straight to the front and a target smaller than the last element goes to the
                // end.
                NoteStoreItem maxStoreItem = noteItems.get(low);
                if (maxStoreItem.combinId.compareTo(combinId) < 0) {
                    return 0;
                }

                NoteStoreItem minStoreItem = noteItems.get(upper);
                if (minStoreItem.combinId.compareTo(combinId) > 0) {
                    return noteItems.size();
                }

                // after the last probe, mid is the insertion index
                while(low <= upper) {
                    mid = (low + upper) / 2;
                    NoteStoreItem storeItem = noteItems.get(mid);
                    int result = storeItem.combinId.compareTo(combinId);
                    if (result < 0) {
                        upper = mid - 1;
                    } else if (result > 0) {
                        low = mid + 1;
                        // Advancing mid together with low means that when the loop ends, mid
                        // already holds the insertion point.
                        mid += 1;
                    } else {
                        return mid + 1;
                    }
                }
            } else {
                NoteStoreItem minStoreItem = noteItems.get(low);
                if (minStoreItem.combinId.compareTo(combinId) > 0) {
                    return 0;
                }

                NoteStoreItem maxStoreItem = noteItems.get(upper);
                if (maxStoreItem.combinId.compareTo(combinId) < 0) {
                    return noteItems.size();
                }

                // after the last probe, mid is the insertion index
                while(low <= upper) {
                    mid = (low + upper) / 2;
                    NoteStoreItem storeItem = noteItems.get(mid);
                    int result = storeItem.combinId.compareTo(combinId);
                    if (result < 0) {
                        low = mid + 1;
                        // Trace for ascending ids a, c, e with target d: mid=1 gives c<d, so low=2
                        // and mid=2; then e>d sets upper=1, the loop ends, and 2 is returned. With
                        // target b: c>b sets upper=0; then a<b sets low and mid to 1, and 1 is
                        // returned.
                        mid += 1;
                    } else if (result > 0) {
                        upper = mid - 1;
                    } else {
                        return mid + 1;
                    }
                }
            }
        }

        return mid;
    }

    public static boolean isDemoAccount() {
        Account account = AccountDao.getCurrent();
        // A missing current account also counts as demo.
        return account == null || account.isDemo();
    }

    /**
     * One digest is shared by every makeMD5 call and created during class initialisation.
     * MessageDigest is not thread-safe, so makeMD5 locks on it.
     */
    private final static MessageDigest MD5I =  getMD5Instance();
    private final static char[] mHexList = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Either returns the MD5 digest or throws HztException with UNKNOWN_ERROR wrapping the lookup
     * failure.
     */
    private static MessageDigest getMD5Instance() {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException nsae) {
            throw new HztException(HztException.UNKNOWN_ERROR, nsae);
        } catch (NullPointerException npe) {
            throw new HztException(HztException.UNKNOWN_ERROR, npe);
        }

        return md5;
    }

    public static String makeMD5(String url) {
        String md5String = null;
        try {
            byte[] md5bytes;
            // update and digest must run under the same lock, because digest() also resets the
            // shared instance; interleaved callers would otherwise hash mixed input.
            synchronized(MD5I) {
                MD5I.update(url.getBytes("UTF-8"));
                md5bytes = MD5I.digest();
            }
            char[] md5chars = new char[32];
            int i = 0;
            // Each of the 16 digest bytes becomes two uppercase hex characters, high nibble first,
            // so byte 0x3A gives "3A". Masking before the shift keeps the index within 0..15 even
            // for negative bytes.
            for (i=0; i<16; ++i) {
                md5chars[ (i * 2 )] = mHexList[(md5bytes[i] & 0xf0) >> 4];
                md5chars[ (i * 2 + 1 )] = mHexList[md5bytes[i] & 0x0f];
            }
            md5String = new StringBuilder().append(md5chars).toString();

        } catch (Exception e) {
            // Any failure, including a null url failing in getBytes, is rethrown as HztException.
            throw new HztException(HztException.UNKNOWN_ERROR, e);

        }

        return md5String;
    }

}
