/*
 * Builds the shared Hibernate session factory when the servlet starts and closes it when the
 * servlet is destroyed, logging failures instead of rethrowing them so the container keeps going.
 */
package booking.controller.common;

import booking.model.util.HibernateUtil;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class BookingInstance extends HttpServlet {

	private static final long serialVersionUID = 4711544753973923779L;

	private static Logger logger = Logger.getLogger(BookingInstance.class);

	@Override
	public void init(ServletConfig config) throws ServletException {

		try {
			// Forzamos a que se cree la instancia
			HibernateUtil.getSessionFactory();
		} catch (Throwable t) {
			// Catching Throwable keeps even errors out of init, so the servlet still counts as
			// started.
			logger.error("[init] Error en el proceso de arranque" , t);
		}

	}

	@Override
	public void destroy() {

		try {
			HibernateUtil.getSessionFactory().close();
		} catch (Exception e) {
			logger.error("[destroy] Error en el proceso de parada" ,e);
		}

	}

	
}
