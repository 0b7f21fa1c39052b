/*
 * JPA entity for one named preference row per user, linked to UserTO only by the plain idUser
 * number. The tests count these rows by user and by name LT or NLT.
 */
package booking.model.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * One preference of a user: name LT (laboral timesheet) or NLT (no laboral timesheet)
 */
@Entity
public class UserPreferencesTO {

	/**
	 * Generated key. Each preference gets its own row, so one user can own several LT or NLT rows.
	 */
	@Id
	@GeneratedValue
	long id;
	long idUser;
	String name;
	String value;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public long getIdUser() {
		return idUser;
	}

	public void setIdUser(final long idUser) {
		this.idUser = idUser;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
