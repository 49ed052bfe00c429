/*
 * Builds a family from a JSON array of members, each with a type, id and icode, as seen by one
 * user ("me"). That user's id is passed in or taken from the current profile. While members are
 * added, any entry whose id matches that user sets myRole and collects its icode, so role-based
 * queries depend on that user being in the array. The array text serves as the object's identity:
 * equals, hashCode and copy all work from it.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.exception.HztException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Family {
	
	/**
	 * A non-static inner class, so each Member holds a reference to its Family.
	 */
	public class Member {
		public String id;
		public int type;
		public String icode;
		public Member(int type, String id, String icode) {
			this.id = id;
			this.type = type;
			this.icode = icode;
		}
        
        
	}
	
	// Member types
	public final static int MEMBER_KID = 0;
	public final static int MEMBER_DAD = 1;
	public final static int MEMBER_MOM = 2;
	public final static int MEMBER_OTHER = 3;
	/**
	 * Set only by the JSONArray constructor and kept as the exact array text. Two families with
	 * the same members in a different order are therefore not equal.
	 */
	private String jsonString = null;
	
	// me
	private int myRole = -1;
	/**
	 * When no entry matches myId, myRole stays -1, and that counts as non-kid in every role test.
	 */
	private String myId;
	private int membersToComplete = 0;
	
	private List<String> icodes = new ArrayList<String>();
	private List<Member> memberList = new ArrayList<Family.Member>();
    
    /**
     * Requires a current profile, whose id becomes "me".
     */
    public static Family buildFamilyFromJSONString(String string) throws JSONException{
        String currentProfileId = ProfileDao.getCurrent().id;
        return Family.buildFamilyFromJSONString(currentProfileId, string);
    }
	
	public static Family buildFamilyFromJSONString(String userId, String string) throws JSONException{
		JSONArray json = new JSONArray(string);
		return new Family(userId, json);
	}
	
	/**
	 * Rebuilds from the stored text rather than sharing lists, so members added to the copy do not
	 * reach the original. A JSON failure is rethrown as an HztException.
	 */
	public Family copy() {
		try {
			return Family.buildFamilyFromJSONString(myId, jsonString);
		} catch (JSONException e) {
			throw new HztException(HztException.JSON_ERROR, e);
		}
	}
	
	public Family (String userId, JSONArray json) {
		this(userId);
		int count = json.length();
		for (int i = 0; i < count; i++) {
			JSONObject pk = json.optJSONObject(i);
			// A missing icode becomes an empty string. A missing type becomes 0, which is
			// MEMBER_KID.
			addMember(pk.optInt("type"), pk.optString("id"), pk.optString("icode", ""));
		}
		// Stored after the loop; equals and hashCode compare this text.
		jsonString = json.toString();
		// Decided after every member is added. A role of -1 (me absent) takes the two-type rule.
		if(myRole == MEMBER_KID){
			membersToComplete = 3;
		} else {
			membersToComplete = 2;
		}
	}
	
    public Family(JSONArray json) {
        this(ProfileDao.getCurrent().id, json);
    }

	/**
	 * Only sets myId; the lists start empty and jsonString stays null.
	 */
	private Family(String userId) {
		myId = userId;
	}
    
    /**
     * True once at least one member type is present, that is, once the array held any member.
     */
    public boolean isBinded(){
        return this.getFamilyMemberTypeCount() == 0 ? false : true;
    }
    
    /**
     * Return whether the family has at least as many member types as needed to be complete
     * (three when the current user is a kid, otherwise two).
     */
    public boolean isCompleted(){
        return this.getFamilyMemberTypeCount()>=this.membersToComplete ? true : false;
    }

	/**
	 * Called after construction, it changes membership but not jsonString, so equals and copy
	 * still see the original array. Each entry matching myId replaces myRole, so the last match
	 * wins, while every matching icode is kept.
	 */
	public void addMember(int type, String id, String icode) {
		memberList.add(new Member(type, id, icode));
		if (myId.equals(id)){
			icodes.add(icode);
			myRole = type;
		}
	}
	/**
	 * Return myRole
	 * @return myRole
	 */
	public int getMyRole() {
		return myRole;
	}
	
	/**
	 * Return string to serialize object.
	 * @return string to serialize object
	 */
	public String getJSON() {
		return jsonString;
	}
	
	public List<String> getMyICodes() {
		return icodes;
	}
	
	/**
	 * Get user type of specific friend.
	 * @param id - id of user to check.
	 * @return user type
	 */
	public int getUserType(String id){
		// "Me" is answered from myRole without a scan. For anyone else the first entry with that
		// id decides, and an unknown id gets MEMBER_OTHER.
		if (!id.equals(myId)){
			for (Member m : memberList) {
				if (m.id.equals(id))
					return m.type;
			}
		} else {
			return myRole;
		}
		
		return MEMBER_OTHER;
	}
	
	public Set<String> getMemberIds(){
		// Duplicate ids collapse, so the set can be smaller than the member list.
		Set<String> IdSet = new HashSet<String>();
		for(Member m : memberList){
			IdSet.add(m.id);
		}
		
		return IdSet;
	}
	
	public List<String> getKids(){
        // A set removes repeated kid ids before the list is made, so the list does not follow
        // array order.
        Set<String> result = new HashSet<String>();
		for(Member m : memberList){
			if(m.type == MEMBER_KID){
				result.add(m.id);
			}
		}
		return new ArrayList<String>(result);
	}
	
	public String getMemberId(int type) {
		// A null icode returns the first member of the type, whatever that member's icode.
		return this.getMemberId(type, null);
	}
	
	/**
	 * Example: with myRole MEMBER_DAD, asking for MEMBER_DAD returns myId at once. A kid viewer,
	 * or a null icode, takes the first member of the type. A non-kid with an icode needs both type
	 * and icode to match. No match returns an empty string, not null.
	 */
	public String getMemberId(int type, String icode) {
		if(this.myRole == type){
			return this.myId;
		}
		if(this.myRole == MEMBER_KID || icode == null){
			for(Member m : memberList){
				if(type == m.type){
					return m.id;
				}
			}
			return "";
		}
		for(Member m : memberList) {
			if(type == m.type && icode.equals(m.icode)){
				return m.id;
			}
		}
		return "";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Family)) return false;
		Family f = (Family)o;
		// Families are equal when their stored array text matches exactly; which user is "me"
		// plays no part.
		return f == null ? false : this.getJSON().equals(f.getJSON());
	}

	@Override
	public int hashCode() {
		return this.getJSON() == null ? 0 : this.getJSON().hashCode();
	}
	
	public int getFamilyMemberTypeCount(){
		// Counts distinct types, not people: two kids and a dad give 2.
		Set<Integer> typeSet = new HashSet<Integer>();
		for(Member m : memberList){
			typeSet.add(m.type);
		}
		return typeSet.size();
	}
	
	public int getFamilyMemberCount(){
	    // Counts distinct ids, so a repeated entry counts once.
	    Set<String> idSet = new HashSet<String>();
	    for(Member m : memberList){
	        idSet.add(m.id);
	    }
	    return idSet.size();
	}
	
	public boolean isAKid(String id){
		boolean isAKid = false;
		// Only a non-kid asking about someone else can get true. A kid viewer always gets false,
		// even for a sibling.
		if(this.myRole != MEMBER_KID && !myId.equals(id)){
			List<String> kidIdList = this.getKids();
			if(kidIdList.contains(id)){
				isAKid = true;
			}
		}
		return isAKid;
	}
	
	public boolean isInFamily(String id){
	    // "Me" counts as being in the family even when absent from the array.
	    if(myId.equals(id)){
	        return true;
	    }
	    for(Member m : memberList){
			if(m.id.equals(id) ) return true;
		}
	    return false;
	}
	
	public boolean isAParent(String id){
		boolean isAParent = false;
		// Only a kid viewer asking about another id can get true. Any non-kid type counts as a
		// parent, MEMBER_OTHER included.
		if(this.myRole == MEMBER_KID && !myId.equals(id)){
			for(Member m : memberList){
				if(m.type != MEMBER_KID && m.id.equals(id) ) {
					isAParent = true;
					break;
				}
			}
		}
		
		return isAParent;
	}
}
