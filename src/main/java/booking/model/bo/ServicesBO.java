/*
 * Holds the account logic behind the controllers: login with an attempt counter, password recovery
 * through a hash with a 24-hour deadline, user creation and update with their timesheet
 * preferences, and fixed sample events. Each persistence method works inside a transaction it
 * opens on a Hibernate session, and catches and logs exceptions instead of throwing them. Recovery
 * runs in order: recoveryPassword stores the hash and deadline, checkRecoveryPassword tests them,
 * and changePassword clears them, resets the counter and stores the new password.
 */
package booking.model.bo;

import booking.model.entity.UserPreferencesTO;
import booking.model.entity.UserTO;
import booking.model.util.HibernateUtil;
import booking.model.util.SecurityUtil;
import booking.model.util.SendEmailUtil;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class ServicesBO {

	private static Logger logger = Logger.getLogger(ServicesBO.class);

	public ServicesBO() {

	}

	/**
	 * Returns true only when checkRecoveryPassword accepts the pair and the user row is found and
	 * updated; an exception is logged and gives false. The check opens and commits its own
	 * transaction first, and a second transaction is then opened for the change.
	 */
	public boolean changePassword(final String login, final String hash,
			final String password) {

		boolean change = false;

		try {

			if (checkRecoveryPassword(login, hash)) {
				final Session session = HibernateUtil.getSessionFactory()
						.getCurrentSession();
				session.beginTransaction();
				final Query query = session
						.createQuery("from UserTO where email = :email ");

				query.setParameter("email", login);
				final List<UserTO> list = query.list();

				if (!list.isEmpty()) {
					final UserTO userTO = list.get(0);
					// Clearing the hash and deadline makes the same link fail the check
					// afterwards, and setting the attempts back to 3 lifts the lock that login
					// applies once the counter goes negative.
					userTO.setRecoveryPasswordHash(null);
					userTO.setRecoveryPasswordTimestamp(null);
					userTO.setLoginAttempts(3);
					userTO.setPassword(SecurityUtil.encryptPassword(password));
					session.update(userTO);
					session.getTransaction().commit();
					change = true;
				}
			}

		} catch (final Exception e) {
			logger.error(e);
		}

		return change;

	}

	/**
	 * True only when a user with this email exists, the hash equals the stored one and the current
	 * time is before the stored deadline; a deadline stored 24 hours after the request passes for
	 * a day and fails after that. A null hash argument, or a matching hash with no stored
	 * deadline, throws inside the try, which is logged and gives false.
	 */
	public boolean checkRecoveryPassword(final String login,
			final String hash) {

		boolean check = false;

		try {
			final Session session = HibernateUtil.getSessionFactory()
					.getCurrentSession();
			session.beginTransaction();
			final Query query = session
					.createQuery("from UserTO where email = :email ");
			query.setParameter("email", login);
			final List<UserTO> list = query.list();
			if (!list.isEmpty()) {
				final UserTO userTO = list.get(0);

				if (hash.equals(userTO.getRecoveryPasswordHash())
						&& new Date().before(userTO
								.getRecoveryPasswordTimestamp())) {
					check = true;
				}

			}
			session.getTransaction().commit();
		} catch (final Exception e) {
			logger.error(e);
		}

		return check;

	}

	/**
	 * This method starts the password recovery if the email is registered:
	 * it stores a recovery hash valid for 24 hours and sends the recovery mail
	 * 
	 * @param email
	 * @return true if the email is registered in the system, false otherwise
	 */
	public boolean recoveryPassword(final String email) {

		boolean recoveredPassword = false;

		try {
			final Session session = HibernateUtil.getSessionFactory()
					.getCurrentSession();
			session.beginTransaction();
			final Query query = session
					.createQuery("from UserTO where email = :email ");
			query.setParameter("email", email);
			final List<UserTO> list = query.list();
			if (!list.isEmpty()) {
				final UserTO userTO = list.get(0);

				// The stored hash is the encrypted form of a SecureRandom number from 0 to
				// 999,999,999, and checkRecoveryPassword compares the link's hash with this stored
				// text.
				final Random randomGenerator = new SecureRandom();
				final int randomInt = randomGenerator.nextInt(1000000000);
				userTO.setRecoveryPasswordHash(SecurityUtil
						.encryptPassword(String.valueOf(randomInt)));

				final Date incrementedDate = DateUtils
						.addHours(new Date(), 24);
				userTO.setRecoveryPasswordTimestamp(incrementedDate);

				// The mail is sent before the update, so if sending throws, the update is skipped
				// and the method returns false.
				SendEmailUtil.sendRecoveryMail(userTO);
				session.update(userTO);
				recoveredPassword = true;
			} else
				logger.info("recoveryPassword: User Not found [" + email + "]");
			// An unknown email still commits and returns false, yet the controller answers ok
			// either way.
			session.getTransaction().commit();

		} catch (final Exception e) {
			logger.error(e);
		}

		return recoveredPassword;

	}

	/**
	 * This method create the user indicated
	 * 
	 * @param sex
	 * @param alias
	 * @param name
	 * @param surname
	 * @param phone
	 * @param email
	 * @param password
	 * @param level
	 * @param laboralTimesheet
	 * @param nolaboralTimesheet
	 * @return
	 */
	public boolean createUser(final String sex, final String alias,
			final String name, final String surname, final long phone,
			final String email, final String password, final String level,
			final String laboralTimesheet, final String nolaboralTimesheet) {

		boolean saved = false;
		try {

			logger.debug("createUser(" + sex + ", " + alias + ", " + name + ", "
					+ surname + ", " + phone + ", " + email + ", ****"
					+ "," + level + "[" + laboralTimesheet + "],["
					+ nolaboralTimesheet + "])");

			final Session session = HibernateUtil.getSessionFactory()
					.getCurrentSession();
			session.beginTransaction();

			final UserTO userTO = new UserTO();
			userTO.setAlias(alias);
			userTO.setEmail(email);
			userTO.setName(name);
			userTO.setSurname(surname);
			userTO.setPassword(SecurityUtil.encryptPassword(password));
			userTO.setPhone(phone);
			userTO.setSex(sex);
			userTO.setLevel(level);
			// Saving the user first assigns its id, which every preference row below needs as
			// idUser.
			session.save(userTO);

			// laboral timesheet
			if (laboralTimesheet != null && !laboralTimesheet.isEmpty()) {
				// A value without commas becomes one LT row; otherwise each comma-separated token
				// becomes its own row, so "a,b" gives rows "a" and "b". StringTokenizer skips
				// empty tokens, so "a,,b" also gives two rows.
				if (!laboralTimesheet.contains(",")) {
					final UserPreferencesTO userPreferencesTO = new UserPreferencesTO();
					userPreferencesTO.setIdUser(userTO.getId());
					userPreferencesTO.setName("LT");
					userPreferencesTO.setValue(laboralTimesheet);
					session.save(userPreferencesTO);
				} else {
					final StringTokenizer st = new StringTokenizer(
							laboralTimesheet, ",");
					while (st.hasMoreElements()) {
						final UserPreferencesTO userPreferencesTO = new UserPreferencesTO();
						userPreferencesTO.setIdUser(userTO.getId());
						userPreferencesTO.setName("LT");
						userPreferencesTO.setValue((String) st.nextElement());
						session.save(userPreferencesTO);
					}
				}
			}

			// no laboral timesheet
			if (nolaboralTimesheet != null && !nolaboralTimesheet.isEmpty()) {
				// The non-working timesheet is split the same way into rows named NLT.
				if (!nolaboralTimesheet.contains(",")) {
					final UserPreferencesTO userPreferencesTO = new UserPreferencesTO();
					userPreferencesTO.setIdUser(userTO.getId());
					userPreferencesTO.setName("NLT");
					userPreferencesTO.setValue(nolaboralTimesheet);
					session.save(userPreferencesTO);
				} else {

					final StringTokenizer st = new StringTokenizer(
							nolaboralTimesheet, ",");
					while (st.hasMoreElements()) {
						final UserPreferencesTO userPreferencesTO = new UserPreferencesTO();
						userPreferencesTO.setIdUser(userTO.getId());
						userPreferencesTO.setName("NLT");
						userPreferencesTO.setValue((String) st.nextElement());
						session.save(userPreferencesTO);
					}
				}
			}

			session.getTransaction().commit();
			saved = true;

		} catch (final Exception e) {
			logger.error(e);
			// A failure anywhere, including while saving preferences, rolls back the user insert
			// too, and false is returned.
			HibernateUtil.getSessionFactory().getCurrentSession().getTransaction().rollback();
		}
		return saved;

	}

	/**
	 * This method updates the user indicated
	 * 
	 * @param id
	 * @param sex
	 * @param alias
	 * @param name
	 * @param surname
	 * @param phone
	 * @param email
	 * @param password
	 * @param level
	 * @param laboralTimesheet
	 * @param nolaboralTimesheet
	 * @return
	 */
	public boolean updateUser(final String id, final String sex, final String alias,
			final String name, final String surname, final long phone,
			final String email, final String password, final String level, final String laboralTimesheet,
			final String nolaboralTimesheet) {

		boolean saved = false;
		try {

			logger.debug("updateUser(" + id + "," + sex + ", " + alias + ", " + name + ", "
					+ surname + ", " + phone + ", " + email + ", ****"
					+ "," + level + "[" + laboralTimesheet + "],["
					+ nolaboralTimesheet + "])");

			final Session session = HibernateUtil.getSessionFactory()
					.getCurrentSession();
			session.beginTransaction();

			final UserTO userTO = new UserTO();
			// A new object carrying the given id is updated rather than a loaded one, so the row
			// is written from the values set here. A non-numeric id throws NumberFormatException,
			// which rolls back and returns false.
			userTO.setId(Long.valueOf(id));
			userTO.setAlias(alias);
			userTO.setEmail(email);
			userTO.setName(name);
			userTO.setSurname(surname);
			userTO.setPassword(SecurityUtil.encryptPassword(password));
			userTO.setPhone(phone);
			userTO.setSex(sex);
			userTO.setLevel(level);
			session.update(userTO);

			// borramos la configuracion anterior de UserPreferences
			final String hql = "delete from UserPreferencesTO where idUser= :idUser";
			// All of the user's old preference rows are deleted before the new ones are inserted,
			// so an empty or null timesheet leaves the user with none of that kind.
			session.createQuery(hql).setLong("idUser", Long.valueOf(id)).executeUpdate();
			
			// laboral timesheet
			if (laboralTimesheet != null && !laboralTimesheet.isEmpty()) {
				if (!laboralTimesheet.contains(",")) {
					final UserPreferencesTO userPreferencesTO = new UserPreferencesTO();
					userPreferencesTO.setIdUser(userTO.getId());
					userPreferencesTO.setName("LT");
					userPreferencesTO.setValue(laboralTimesheet);
					session.save(userPreferencesTO);
				} else {
					final StringTokenizer st = new StringTokenizer(
							laboralTimesheet, ",");
					while (st.hasMoreElements()) {
						final UserPreferencesTO userPreferencesTO = new UserPreferencesTO();
						userPreferencesTO.setIdUser(userTO.getId());
						userPreferencesTO.setName("LT");
						userPreferencesTO.setValue((String) st.nextElement());
						session.save(userPreferencesTO);
					}
				}
			}

			// no laboral timesheet
			if (nolaboralTimesheet != null && !nolaboralTimesheet.isEmpty()) {
				if (!nolaboralTimesheet.contains(",")) {
					final UserPreferencesTO userPreferencesTO = new UserPreferencesTO();
					userPreferencesTO.setIdUser(userTO.getId());
					userPreferencesTO.setName("NLT");
					userPreferencesTO.setValue(nolaboralTimesheet);
					session.save(userPreferencesTO);
				} else {

					final StringTokenizer st = new StringTokenizer(
							nolaboralTimesheet, ",");
					while (st.hasMoreElements()) {
						final UserPreferencesTO userPreferencesTO = new UserPreferencesTO();
						userPreferencesTO.setIdUser(userTO.getId());
						userPreferencesTO.setName("NLT");
						userPreferencesTO.setValue((String) st.nextElement());
						session.save(userPreferencesTO);
					}
				}
			}

			session.getTransaction().commit();
			saved = true;

		} catch (final Exception e) {
			logger.error(e);
			HibernateUtil.getSessionFactory().getCurrentSession().getTransaction().rollback();
		}
		return saved;

	}

	/**
	 * This method returns the events for a sport; start and end are not used,
	 * fixed sample events are returned
	 * @param sport sport of the events
	 * @param start start date 
	 * @param end end date
	 * @return
	 */
	public String getEvents(final int sport, final String start,
			final String end) {
		// The range arguments are unused; sport is appended into each idUser, so sport 2 gives
		// "9992" and "99912".
		return "[{\"idUser\":\"999"
				+ sport
				+ "\",\"title\":\"Repeating Event\",\"start\":\"2014-12-09T16:00:00\",\"color\":\"#a94442\",\"background\":\"#f2dede\"},{\"idUser\":\"9991"
				+ sport
				+ "\",\"title\":\"Repeating Event\",\"start\":\"2014-12-10T16:00:00\"}]";
	}

	/**
	 * This method tries to login an user
	 * @param email
	 * @param password
	 * @param session
	 * @return
	 */
	public UserTO login(final String email, final String password, final Session session) {

		UserTO userTOResponse = null;
		try {

			// The transaction is opened on the session passed in by the caller, which the services
			// controller takes as the factory's current session.
			session.beginTransaction();
			final Query query = session
					.createQuery("from UserTO where email = :email ");
			query.setParameter("email", email);
			final List<UserTO> list = query.list();
			
			if (! list.isEmpty()) {
				userTOResponse = list.get(0);
				// A locked account (counter below 0) or a wrong password lowers the counter, while
				// a right password on an unlocked account resets it to 3. Starting from 3, four
				// wrong tries give 2, 1, 0 and -1, after which even the right password keeps
				// lowering it until changePassword resets it.
				if (userTOResponse.getLoginAttempts() < 0 ||  
						(! userTOResponse.getPassword().equals(SecurityUtil.encryptPassword(password)))) {
					userTOResponse.setLoginAttempts(userTOResponse.getLoginAttempts() - 1);
				} else {
					userTOResponse.setLoginAttempts(3);
				}
				session.save(userTOResponse);
			}
			session.getTransaction().commit();

		} catch (final Exception e) {
			logger.error(e);
		}
		
		// The found user is returned whether or not the password matched, and the controller
		// treats a counter of 3 or more as success; an unknown email gives null.
		return userTOResponse;
		
	}
	
	
}
