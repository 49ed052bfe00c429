/*
 * Holds a stored forum record. After loading, it turns the stored member JSON text into a list of
 * ids.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@Table("forum")
public class Forum extends AbstractUserSpecEntity {

    /**
     * Length limits for callers to check; this class does not enforce them.
     */
    public static final int MAX_NAME_LENGTH = 30;
    public static final int MAX_DESC_LENGTH = 140;

    @Column
    public String forumId;

    @Column
    public String owner;

    @Column
    public String name;

    @Column
    public String desc;

    @Column
    public String icon;

    @Column
    public Calendar createAt;

    @Column
    public int v;

    @Column
    public int memberCount;

    @Column
    public String memberString;

    /**
     * Not a column. Only buildSubFields fills it, so it stays null when memberString is null or
     * empty.
     */
    public List<String> members;

    @Override
    public void buildSubFields() throws JSONException {
        // Superclass fields are built first, then the member list.
        super.buildSubFields();
        if (memberString != null && memberString.length() > 0) {
            // Malformed memberString makes the JSONArray constructor throw JSONException, which
            // passes up to the caller.
            members = JSONProtocol.parseMember(new JSONArray(memberString));
        }
    }

}
