/*
 * Builds the single SessionFactory from hibernate.cfg.xml at class load. Every caller shares it
 * through getSessionFactory.
 */
package booking.model.util;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Holds the one SessionFactory, built from hibernate.cfg.xml
 */
public class HibernateUtil {

	private static final SessionFactory sessionFactory = new Configuration()
			.configure().buildSessionFactory();

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}
}
