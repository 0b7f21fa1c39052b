package booking.controller.services;

import booking.controller.common.DefaultController;
import booking.model.bo.ServicesBO;
import booking.model.entity.UserTO;
import booking.model.util.HibernateUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * JSON endpoints under /services. Most answers are a ServiceControllerResponse serialized with
 * json-lib, whose action is "ok" or "ko".
 */
@Controller
@RequestMapping("/services")
public class ServiceController extends DefaultController {

	private static Logger logger = Logger.getLogger(ServiceController.class);

	@Autowired
	ServicesBO servicesBO;

	/**
	 * This method reserve a timesheet for the user; the user is taken from
	 * the session
	 * 
	 * @param request
	 * @param response
	 * @param user
	 * @param start
	 * @param end
	 * @param sport
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/reserve/{user}/{start}/{end}/{sport}", method = RequestMethod.POST)
	public @ResponseBody
	String reserve(final HttpServletRequest request,
			final HttpServletResponse response, @PathVariable("user") final String user,
			@PathVariable("start") final String start, @PathVariable("end") final String end,
			@PathVariable("sport") final int sport, final Model model) {

		logger.debug("reserve(" + user + ", " + start + ", " + end + ", " + sport + ")");

		// Only a logged-in user whose email equals the path user gets "ok". A missing session
		// user, or a different email, gets "ko".
		final UserTO userTO = (UserTO) request.getSession().getAttribute("user");
		
		if (userTO == null || ! userTO.getEmail().equals(user)) {
			return JSONObject.fromObject(
					new ServiceControllerResponse("ko")).toString();
		}
		
		return JSONObject.fromObject(
				new ServiceControllerResponse("ok")).toString();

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
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/create_user/{sex}/{alias}/{name}/{surname}/{phone}/{email}/{level}/{laboralTimesheet}/{nolaboralTimesheet}", method = RequestMethod.POST)
	public @ResponseBody
	String createUser(final HttpServletRequest request,
			final HttpServletResponse response, @PathVariable("sex") final String sex,
			@PathVariable("alias") final String alias,
			@PathVariable("name") final String name,
			@PathVariable("surname") final String surname,
			@PathVariable("phone") final long phone,
			@PathVariable("email") final String email,
			@PathVariable("level") final String level,
			@RequestParam("password") final String password,
			@PathVariable("laboralTimesheet") final String laboralTimesheet,
			@PathVariable("nolaboralTimesheet") final String nolaboralTimesheet,
			final Model model) {

		// The password arrives as a request parameter rather than in the path, and it is masked as
		// **** in the log.
		logger.debug("createUser(" + sex + ", " + alias + ", " + name + ", "
				+ surname + ", " + phone + ", " + email + ", ****"
				+ ", " + level + ", [" + laboralTimesheet + "],["
				+ nolaboralTimesheet + "])");

		final ServiceControllerResponse serviceResponse = new ServiceControllerResponse();
		// A false result and an exception both answer "ko"; only an exception fills error, with
		// its message.
		try {
			if (servicesBO.createUser(sex, alias, name, surname, phone, email,
					password, level, laboralTimesheet, nolaboralTimesheet))
				serviceResponse.setAction("ok");
			else
				serviceResponse.setAction("ko");

		} catch (final Exception e) {
			serviceResponse.setAction("ko");
			serviceResponse.setError(e.getMessage());
		}

		return JSONObject.fromObject(serviceResponse).toString();

	}

	/**
	 * This method tries to login an user
	 * 
	 * @param request
	 * @param response
	 * @param login
	 * @param password
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/login/{login}", method = RequestMethod.POST)
	public @ResponseBody
	String login(final HttpServletRequest request,
			final HttpServletResponse response,
			@PathVariable("login") final String login,
			@RequestParam("password") final String password, final Model model) {

		logger.debug("login(" + login + ", ****)");

		final ServiceControllerResponse serviceResponse = new ServiceControllerResponse();
		
		// servicesBO.login begins and commits the transaction on this session itself.
		final Session session = HibernateUtil.getSessionFactory()
				.getCurrentSession();
		final UserTO userTO = servicesBO.login(login, password, session);
		
		if (userTO != null) {
			// This reads the count after servicesBO.login has updated it. A negative count means
			// blocked. Below 3 means a wrong password: 3 becomes 2, and 0 becomes -1, which is
			// blocked. Exactly 3 means success, because login resets it to 3.
			if (userTO.getLoginAttempts() < 0) {
				serviceResponse.setAction("ko");
				serviceResponse.setError("user.bloqued.need.to.reset.password");
				
				return JSONObject.fromObject(serviceResponse).toString();
			} else if (userTO.getLoginAttempts() < 3) {
				serviceResponse.setAction("ko");
				serviceResponse.setError("login.not.valid");
				
				return JSONObject.fromObject(serviceResponse).toString();
			} else {
				// reserve and createMatch look up this session attribute to find the logged-in
				// user.
				request.getSession().setAttribute("user", userTO);
				
				final JsonConfig jsonConfig = new JsonConfig();
				// The password and recovery hash are kept out of the JSON sent back to the client.
				jsonConfig.setExcludes(new String[] { "password", "recoveryPasswordHash" });
				return JSONObject.fromObject(userTO, jsonConfig).toString();
			}
		} else {
			// An unknown email gets the same error key as a wrong password.
			serviceResponse.setAction("ko");
			serviceResponse.setError("login.not.valid");
			
			return JSONObject.fromObject(serviceResponse).toString();
		}
	}

	/**
	 * This method remove user session
	 * 
	 * @param request
	 * @param response
	 * @param user
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/unlogin/{user}", method = RequestMethod.POST)
	public @ResponseBody
	String unlogin(final HttpServletRequest request,
			final HttpServletResponse response, @PathVariable("user") final String user,
			final Model model) {

		logger.debug("unlogin(" + user + ")");
		
		// getSession() creates a session if there is none, so this answers "ok" even when nobody
		// is logged in.
		request.getSession().removeAttribute("user");
		request.getSession().invalidate();
		
		final ServiceControllerResponse serviceResponse = new ServiceControllerResponse();
		serviceResponse.setAction("ok");
		return JSONObject.fromObject(
				serviceResponse).toString();

	}

	/**
	 * This method starts the password recovery of the user, which sends a
	 * recovery email
	 * 
	 * @param request
	 * @param response
	 * @param login
	 * @param date
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/remember_user/{login}/{date}", method = RequestMethod.POST)
	public @ResponseBody
	String rememberUser(final HttpServletRequest request,
			final HttpServletResponse response, @PathVariable("login") final String login,
			@PathVariable("date") final String date, final Model model) {

		logger.debug("rememberUser(" + login + ")");

		// The result is not checked, so the answer is "ok" whether or not the email is registered.
		servicesBO.recoveryPassword(login);

		return JSONObject.fromObject(
				new ServiceControllerResponse("ok")).toString();

	}

	/**
	 * This method changes the password of the user if the recovery hash is
	 * valid
	 * 
	 * @param request
	 * @param response
	 * @param login
	 * @param hash
	 * @param password
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/change_password/{login}/{hash}", method = RequestMethod.POST)
	public @ResponseBody
	String changePassword(final HttpServletRequest request,
			final HttpServletResponse response, @PathVariable("login") final String login,
			@PathVariable("hash") final String hash,
			@RequestParam("password") final String password, final Model model) {

		logger.debug("changePassword(" + login + ")");

		// Answers "ok" only when the hash is valid and unexpired and the user row was updated.
		if (servicesBO.changePassword(login, hash, password))
			return JSONObject.fromObject(
					new ServiceControllerResponse("ok")).toString();
		else
			return JSONObject.fromObject(
					new ServiceControllerResponse("ko")).toString();

	}

	/**
	 * This method should create a new match for the user; it currently
	 * always answers ko
	 * @param request
	 * @param response
	 * @param login
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/create_match/{login}", method = RequestMethod.POST)
	public @ResponseBody
	String createMatch(final HttpServletRequest request,
			final HttpServletResponse response, @PathVariable("login") final String login,
			final Model model) {

		logger.debug("createMatch(" + login + ")");

		if (request.getSession()
				.getAttribute("user") == null)
			return JSONObject.fromObject(
					new ServiceControllerResponse("ko")).toString();

		return JSONObject.fromObject(
				new ServiceControllerResponse("ko")).toString();

	}

	/**
	 * start, end and s are required request parameters, so Spring rejects a request that lacks
	 * one. The JSON array string from servicesBO is returned as it is.
	 */
	@RequestMapping(value = "/getEvents/{sport}/{user}",method = RequestMethod.GET)
	public @ResponseBody
	String getEvents(final HttpServletRequest request,
			final HttpServletResponse response,@PathVariable("sport") int sport, @PathVariable("user") String user,  @RequestParam String start,
			  @RequestParam String end, @RequestParam String s, final Model model)   {

		logger.debug("getEvents(" + sport + ", " + start + ", " + end);
		
		
		return servicesBO.getEvents(sport, start, end);

	}

}
