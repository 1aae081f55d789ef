package com.calvobex.db;

/**
 * Local row for a user: id is the database key, and userId is the user's own id used for
 * lookups.
 */
public class Userinfos {

	/**
	 * Stays null until the row is inserted; UserinfosDao then sets it to the new rowid.
	 */
	private Long id;

	/**
	 * Lookups by user go through this field, not through id.
	 */
	private String userId;
	private String username;
	private String portrait;
	private String type;
	/**
	 * Stored in the column BACKGROUD, the name existing databases have.
	 */
	private String background;

	public Userinfos() {
	}

	public Userinfos(Long id) {
		this.id = id;
	}

	/**
	 * Arguments follow the table's column order, which is the order UserinfosDao.readEntity passes
	 * them in.
	 */
	public Userinfos(Long id, String userId, String username, String portrait,
			String type, String background) {
		this.id = id;
		this.userId = userId;
		this.username = username;
		this.portrait = portrait;
		this.type = type;
		this.background = background;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

}
