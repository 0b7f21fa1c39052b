/*
 * Answers the site root with the view named main and keeps the servlet context that Spring hands
 * in, which subclasses such as the services controller inherit.
 */
package booking.controller.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.ServletContextAware;

/**
 * Default Controller to Root context, shows the main page
 */
@Controller
@RequestMapping("/")
public class DefaultController implements ServletContextAware {

	/**
	 * Protected so that subclasses can read the context set through setServletContext.
	 */
	protected ServletContext servletContext;

	public void setServletContext(final ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@RequestMapping
	public String goMainPage(final HttpServletRequest request,
			final HttpServletResponse response, final Model model) {
		return "main";
	}

}
