/*
 * JPA entity for one registered account, loaded by email and saved through Hibernate. Email is
 * unique, and the password column holds the SHA-256 hex digest from SecurityUtil, not the clear
 * text. LoginAttempts and the two recovery fields carry the lockout and password-reset state
 * between requests.
 */
package booking.model.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Registered user; loginAttempts starts at 3 and counts down with each failed login
 */
@Entity
public class UserTO {

	@Id
	@GeneratedValue
	long id;
	String sex;
	String alias;
	String name;
	String surname;
	long phone;
	/**
	 * The unique constraint makes a second insert or update with the same email fail in the
	 * database. The tests expect create_user and updateUser to answer ko or false in that case.
	 */
	@Column(unique = true)
	String email;
	/**
	 * Stores SecurityUtil.encryptPassword of the submitted text, so a login must digest its input
	 * before comparing.
	 */
	String password;
	String level;
	/**
	 * The field starts at 3 only for objects built in Java; rows loaded from the database keep
	 * their stored value. The tests expect three wrong logins to answer login.not.valid and the
	 * fourth to answer as blocked.
	 */
	int loginAttempts = 3;
	/**
	 * After remember_user, the hash is the last path segment of the mailed link. The tests expect
	 * change_password to accept it once and refuse it on reuse.
	 */
	String recoveryPasswordHash;
	Date recoveryPasswordTimestamp;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(final String sex) {
		this.sex = sex;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(final String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(final String surname) {
		this.surname = surname;
	}

	public long getPhone() {
		return phone;
	}

	public void setPhone(final long phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(final String level) {
		this.level = level;
	}

	public int getLoginAttempts() {
		return loginAttempts;
	}

	public void setLoginAttempts(final int loginAttempts) {
		this.loginAttempts = loginAttempts;
	}

	public String getRecoveryPasswordHash() {
		return recoveryPasswordHash;
	}

	public void setRecoveryPasswordHash(final String recoveryPasswordHash) {
		this.recoveryPasswordHash = recoveryPasswordHash;
	}

	public Date getRecoveryPasswordTimestamp() {
		return recoveryPasswordTimestamp;
	}

	public void setRecoveryPasswordTimestamp(final Date recoveryPasswordTimestamp) {
		this.recoveryPasswordTimestamp = recoveryPasswordTimestamp;
	}
}
