package booking.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import booking.controller.common.BookingInstance;
import booking.model.bo.ServicesBO;
import booking.model.entity.UserTO;
import booking.model.util.HibernateUtil;
import booking.model.util.SecurityUtil;

import java.util.List;

import org.hibernate.Session;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The services through the program's own Spring context (surefire runs in target/)
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("../src/main/webapp")
@ContextConfiguration("file:../src/main/webapp/WEB-INF/booking-servlet.xml")
public class ServiceControllerTest {

	@Autowired
	WebApplicationContext context;

	@Autowired
	ServicesBO servicesBO;

	MockMvc mvc;

	String email;

	@Before
	public void setUp() throws Exception {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		email = "user" + System.nanoTime() + "@example.com";
		assertEquals("{\"action\":\"ok\",\"error\":\"\"}", call("/services/create_user/F/ali/Ana/Gil/600000001/"
				+ email + "/2/secret/8,9/20", null));
	}

	String call(final String path, final MockHttpSession session) throws Exception {
		return mvc.perform(session == null ? post(path) : post(path).session(session))
				.andReturn().getResponse().getContentAsString();
	}

	static List<?> query(final String hql, final Object value) {
		final Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		session.beginTransaction();
		final List<?> list = session.createQuery(hql).setParameter(0, value).list();
		session.getTransaction().commit();
		return list;
	}

	static UserTO user(final String email) {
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
		assertEquals(3, query("from UserPreferencesTO where idUser = ?", userTO.getId()).size());
		assertEquals(2, query("from UserPreferencesTO where name = 'LT' and idUser = ?", userTO.getId()).size());
	}

	@Test
	public void loginReserveUnlogin() throws Exception {
		final MockHttpSession session = new MockHttpSession();
		assertTrue(call("/services/login/" + email + "/secret", session).contains("\"email\":\"" + email + "\""));
		assertEquals(email, ((UserTO) session.getAttribute("user")).getEmail());
		assertTrue(call("/services/reserve/" + email + "/10/11/1", session).contains("\"ok\""));
		assertTrue(call("/services/reserve/other@example.com/10/11/1", session).contains("\"ko\""));
		assertTrue(call("/services/reserve/" + email + "/10/11/1", null).contains("\"ko\""));
		assertTrue(call("/services/create_match/" + email, session).contains("\"ko\""));
		assertTrue(call("/services/unlogin/" + email, session).contains("\"ok\""));
		assertTrue(session.isInvalid());
	}

	@Test
	public void wrongPasswordsBlockTheUser() throws Exception {
		for (int i = 0; i < 3; i++)
			assertTrue(call("/services/login/" + email + "/wrong", null).contains("login.not.valid"));
		assertTrue(call("/services/login/" + email + "/wrong", null).contains("user.bloqued.need.to.reset.password"));
		assertTrue(call("/services/login/" + email + "/secret", null).contains("user.bloqued.need.to.reset.password"));
	}

	@Test
	public void unknownEmailLeavesNoTransactionOpen() throws Exception {
		assertTrue(call("/services/login/nobody@example.com/secret", null).contains("login.not.valid"));
		assertFalse(HibernateUtil.getSessionFactory().getCurrentSession().getTransaction().isActive());
		assertTrue(call("/services/login/" + email + "/secret", null).contains(email));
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
		assertTrue(servicesBO.updateUser(String.valueOf(id), "M", "bob", "Bob", "Ruiz", 600000002L, email, "other",
				"1", "7", "21,22"));
		final UserTO userTO = user(email);
		assertEquals("Ruiz", userTO.getSurname());
		assertEquals(SecurityUtil.encryptPassword("other"), userTO.getPassword());
		assertEquals(1, query("from UserPreferencesTO where name = 'LT' and idUser = ?", id).size());
		assertEquals(2, query("from UserPreferencesTO where name = 'NLT' and idUser = ?", id).size());
	}
}
