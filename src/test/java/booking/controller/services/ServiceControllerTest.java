/*
 * Tests the booking services end to end: MockMvc runs over the program's own Spring context,
 * GreenMail stands in for the SMTP server, and direct Hibernate queries check the stored rows.
 * Before each test, setUp creates a new user with a unique email through create_user, so no test
 * depends on another's user. The call helper posts to a path with an optional HTTP session and
 * password parameter and returns the raw body, which the tests check as JSON text. The query and
 * user helpers read the database through the shared factory, each in its own committed
 * transaction.
 */
package booking.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import booking.controller.common.BookingInstance;
import booking.model.bo.ServicesBO;
import booking.model.entity.UserTO;
import booking.model.util.HibernateUtil;
import booking.model.util.LoadPropertiesUtil;
import booking.model.util.SecurityUtil;

import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.hibernate.Session;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The services through the program's own Spring context (surefire runs in target/)
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("../src/main/webapp")
@ContextConfiguration("file:../src/main/webapp/WEB-INF/booking-servlet.xml")
public class ServiceControllerTest {

	/**
	 * Loaded statically because the mail rule below needs the SMTP port at field initialisation.
	 * The same file also gives the recovery link prefix.
	 */
	static final Properties properties = LoadPropertiesUtil.loadProperties("booking.properties");

	/**
	 * The rule starts a fresh SMTP server before each test and stops it afterwards, so no mail
	 * carries over between tests. The zero-message check at the end relies on this.
	 */
	@Rule
	public final GreenMailRule mail = new GreenMailRule(new ServerSetup(
			Integer.parseInt(properties.getProperty("mail.smtp.port")), null, "smtp"));

	@Autowired
	WebApplicationContext context;

	@Autowired
	ServicesBO servicesBO;

	MockMvc mvc;

	String email;

	@Before
	public void setUp() throws Exception {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// The email column is unique and the database persists across tests, so nanoTime gives
		// each run its own address.
		email = "user" + System.nanoTime() + "@example.com";
		// The path holds sex, alias, name, surname, phone and email, then three lists. The tests
		// expect the middle list, here 8 and 9, to become LT rows, and the last list, here 20, to
		// add one more row.
		assertEquals("{\"action\":\"ok\",\"error\":\"\"}", call("/services/create_user/F/ali/Ana/Gil/600000001/"
				+ email + "/2/8,9/20", null, "secret"));
	}

	/**
	 * An empty password array sends no password parameter. A null session sends the request with
	 * no logged-in user.
	 */
	String call(final String path, final MockHttpSession session, final String... password) throws Exception {
		final MockHttpServletRequestBuilder request = session == null ? post(path) : post(path).session(session);
		return mvc.perform(password.length == 0 ? request : request.param("password", password)).andReturn().getResponse().getContentAsString();
	}

	/**
	 * The value fills the first positional ? in the HQL. Committing closes the helper's own
	 * transaction, so later isActive checks see only what the services left open.
	 */
	static List<?> query(final String hql, final Object value) {
		final Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		session.beginTransaction();
		final List<?> list = session.createQuery(hql).setParameter(0, value).list();
		session.getTransaction().commit();
		return list;
	}

	static UserTO user(final String email) {
		// get(0) throws if no user has that email.
		return (UserTO) query("from UserTO where email = ?", email).get(0);
	}

	@Test
	public void startMakesSchemaAndShowsMainPage() throws Exception {
		new BookingInstance().init(null);
		assertEquals(0, query("from UserPreferencesTO where idUser = ?", -1L).size());
		mvc.perform(get("/")).andExpect(forwardedUrl("/WEB-INF/jsp/main.jsp"));
	}

	@Test
	public void createUserStoresDigestAndPreferences() throws Exception {
		final UserTO userTO = user(email);
		assertEquals(SecurityUtil.encryptPassword("secret"), userTO.getPassword());
		assertEquals(3, userTO.getLoginAttempts());
		// Three rows: the two LT rows from 8 and 9, plus one from the last list.
		assertEquals(3, query("from UserPreferencesTO where idUser = ?", userTO.getId()).size());
		assertEquals(2, query("from UserPreferencesTO where name = 'LT' and idUser = ?", userTO.getId()).size());
	}

	@Test
	public void loginReserveUnlogin() throws Exception {
		final MockHttpSession session = new MockHttpSession();
		final String answer = call("/services/login/" + email, session, "secret");
		assertTrue(answer.contains("\"email\":\"" + email + "\""));
		// The login answer must not expose the password digest or the recovery hash.
		assertFalse(answer.contains("\"password\"") || answer.contains("recoveryPasswordHash"));
		assertEquals(email, ((UserTO) session.getAttribute("user")).getEmail());
		// A reserve only succeeds when the path email matches the user stored in the session. The
		// next two calls show it refused for another email and for no session at all.
		assertTrue(call("/services/reserve/" + email + "/10/11/1", session).contains("\"ok\""));
		assertTrue(call("/services/reserve/other@example.com/10/11/1", session).contains("\"ko\""));
		assertTrue(call("/services/reserve/" + email + "/10/11/1", null).contains("\"ko\""));
		assertTrue(call("/services/create_match/" + email, session).contains("\"ko\""));
		// Unlogin must invalidate the HTTP session itself, not just remove the attribute.
		assertTrue(call("/services/unlogin/" + email, session).contains("\"ok\""));
		assertTrue(session.isInvalid());
	}

	@Test
	public void wrongPasswordsBlockTheUser() throws Exception {
		for (int i = 0; i < 3; i++)
			assertTrue(call("/services/login/" + email, null, "wrong").contains("login.not.valid"));
		// Once three attempts are spent, even the correct password is refused until the password
		// is reset.
		assertTrue(call("/services/login/" + email, null, "wrong").contains("user.bloqued.need.to.reset.password"));
		assertTrue(call("/services/login/" + email, null, "secret").contains("user.bloqued.need.to.reset.password"));
	}

	@Test
	public void unknownEmailLeavesNoTransactionOpen() throws Exception {
		assertTrue(call("/services/login/nobody@example.com", null, "secret").contains("login.not.valid"));
		// If the service left this transaction open, the next login could not begin its own. The
		// following login checks that it still works.
		assertFalse(HibernateUtil.getSessionFactory().getCurrentSession().getTransaction().isActive());
		assertTrue(call("/services/login/" + email, null, "secret").contains(email));
	}

	@Test
	public void duplicateEmailIsRefusedAndLeavesNoTransactionOpen() throws Exception {
		// Reusing an existing email is refused, and the original user must still log in
		// afterwards.
		assertTrue(call("/services/create_user/M/bob/Bob/Ruiz/600000002/" + email + "/1/7/21", null, "other").contains("\"ko\""));
		assertFalse(HibernateUtil.getSessionFactory().getCurrentSession().getTransaction().isActive());
		final String other = "other" + email;
		assertTrue(call("/services/create_user/M/bob/Bob/Ruiz/600000002/" + other + "/1/7/21", null, "other").contains("\"ok\""));
		// Moving a second user onto an existing email must return false and leave no transaction
		// active.
		assertFalse(servicesBO.updateUser(String.valueOf(user(other).getId()), "M", "bob", "Bob", "Ruiz", 600000002L, email,
				"other", "1", "7", "21"));
		assertFalse(HibernateUtil.getSessionFactory().getCurrentSession().getTransaction().isActive());
		assertTrue(call("/services/login/" + email, null, "secret").contains(email));
	}

	@Test
	public void getEventsAnswersSampleEventsOfTheSport() throws Exception {
		final String events = mvc.perform(get("/services/getEvents/7/" + email).param("start", "1").param("end", "2")
				.param("s", "3")).andReturn().getResponse().getContentAsString();
		assertTrue(events.startsWith("[{\"idUser\":\"9997\""));
	}

	@Test
	public void updateUserReplacesFieldsAndPreferences() throws Exception {
		final long id = user(email).getId();
		// Updating replaces the earlier preferences rather than adding to them: the tests expect
		// one LT row from 7 and two NLT rows from 21 and 22.
		assertTrue(servicesBO.updateUser(String.valueOf(id), "M", "bob", "Bob", "Ruiz", 600000002L, email, "other",
				"1", "7", "21,22"));
		final UserTO userTO = user(email);
		assertEquals("Ruiz", userTO.getSurname());
		assertEquals(SecurityUtil.encryptPassword("other"), userTO.getPassword());
		assertEquals(1, query("from UserPreferencesTO where name = 'LT' and idUser = ?", id).size());
		assertEquals(2, query("from UserPreferencesTO where name = 'NLT' and idUser = ?", id).size());
	}

	@Test
	public void recoveryMailLinkChangesPasswordAndUnblocks() throws Exception {
		// Four wrong logins leave the user blocked, so the test can show that recovery unblocks
		// them.
		for (int i = 0; i < 4; i++)
			call("/services/login/" + email, null, "wrong");
		assertTrue(call("/services/remember_user/" + email + "/2026-12-12", null).contains("\"ok\""));
		final MimeMessage[] messages = mail.getReceivedMessagesForDomain(email);
		assertEquals(1, messages.length);
		final String body = GreenMailUtil.getBody(messages[0]);
		// The mailed body must start with the configured prefix, the service path, the email and a
		// slash. The rest of the body, trimmed, is the hash.
		final String link = properties.getProperty("recovery.body") + properties.getProperty("recovery.service") + email + "/";
		assertTrue(body.startsWith(link));
		final String hash = body.substring(link.length()).trim();
		mvc.perform(get("/recover/password/" + email + "/" + hash)).andExpect(forwardedUrl("/WEB-INF/jsp/recovery.jsp"))
				.andExpect(request().attribute("hash", hash));
		// The new password replaces the old one and lifts the block. The hash is then spent, so
		// the second change_password with it answers ko.
		assertTrue(call("/services/change_password/" + email + "/" + hash, null, "renewed").contains("\"ok\""));
		assertTrue(call("/services/login/" + email, null, "secret").contains("login.not.valid"));
		assertTrue(call("/services/login/" + email, null, "renewed").contains(email));
		assertTrue(call("/services/change_password/" + email + "/" + hash, null, "again").contains("\"ko\""));
		mvc.perform(get("/recover/recovery_success")).andExpect(forwardedUrl("/WEB-INF/jsp/recovery_success.jsp"));
	}

	@Test
	public void wrongHashOrUnknownEmailFailsAndLeavesNoTransactionOpen() throws Exception {
		// An unknown hash forwards to the failure page and must not leave a transaction open.
		mvc.perform(get("/recover/password/" + email + "/0a1b")).andExpect(forwardedUrl("/WEB-INF/jsp/recovery_fail.jsp"));
		assertFalse(HibernateUtil.getSessionFactory().getCurrentSession().getTransaction().isActive());
		assertTrue(call("/services/change_password/" + email + "/0a1b", null, "renewed").contains("\"ko\""));
		// An unknown email still answers ok, the same as a known one, but no mail is sent, as the
		// count below checks.
		assertTrue(call("/services/remember_user/nobody@example.com/2026-12-12", null).contains("\"ok\""));
		assertFalse(HibernateUtil.getSessionFactory().getCurrentSession().getTransaction().isActive());
		assertEquals(0, mail.getReceivedMessages().length);
	}
}
