/*
 * Serves the password recovery pages. The link route checks the login and hash pair against the
 * stored recovery data and, when it matches, hands both to the recovery view; otherwise it shows
 * the failure view. The success and failure routes just return their fixed views.
 */
package booking.controller.common;

import booking.model.bo.ServicesBO;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.ServletContextAware;

/**
 * Controller for the password recovery pages
 */
@Controller
@RequestMapping("/recover")
public class RecoveryPasswordController implements ServletContextAware {

	protected ServletContext servletContext;
	
	@Autowired
	ServicesBO servicesBO;

	public void setServletContext(final ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@RequestMapping("/recovery_success")
	public String goRecoverySuccessPage(final HttpServletRequest request,
			final HttpServletResponse response, final Model model) {
		return "recovery_success";
	}
	
	@RequestMapping("/recovery_fail")
	public String goRecoveryFailPage(final HttpServletRequest request,
			final HttpServletResponse response, final Model model) {
		return "recovery_fail";
	}
	
	/**
	 * Reached by GET with the login and hash in the path. ServicesBO.changePassword checks the
	 * same pair again when the new password is posted, so passing it on here does not by itself
	 * allow a change.
	 */
	@RequestMapping(value="/password/{login}/{hash}", method = RequestMethod.GET)
	public String goRecoveryPage(final HttpServletRequest request,
			final HttpServletResponse response, final Model model, @PathVariable("login") final String login, @PathVariable("hash") final String hash) {
		if (servicesBO.checkRecoveryPassword(login, hash)){
			request.setAttribute("login", login);
			request.setAttribute("hash", hash);
			return "recovery";
		} else 
			return "recovery_fail";
	}

}
