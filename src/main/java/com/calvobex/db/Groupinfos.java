/*
 * Mutable record for one cached group: a row id plus the group identifier, display name, the
 * user's own nickname in the group, portrait URI text and chat background. The full constructor
 * and the setters let rows be built whole or changed one field at a time before the object is
 * written back.
 */
package com.calvobex.db;

public class Groupinfos {

	private Long id;
	
	/**
	 * The group identifier that lookups go by; it is separate from the row id.
	 */
	private String groupId;
	private String groupname;
	private String groupmyname;
	private String portrait;
	/**
	 * Stored in the column BACKGROUD, the name existing databases have.
	 */
	private String background;

	public Groupinfos() {
	}

	public Groupinfos(Long id) {
		this.id = id;
	}

	public Groupinfos(Long id, String groupId, String groupname,
			String groupmyname, String portrait, String background) {
		this.id = id;
		this.groupId = groupId;
		this.groupname = groupname;
		this.groupmyname = groupmyname;
		this.portrait = portrait;
		this.background = background;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getGroupmyname() {
		return groupmyname;
	}

	public void setGroupmyname(String groupmyname) {
		this.groupmyname = groupmyname;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}



}
