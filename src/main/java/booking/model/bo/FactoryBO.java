/*
 * Registers one container-wide ServicesBO named servicesBO, which the controllers get by
 * autowiring.
 */
package booking.model.bo;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class FactoryBO {

	@Bean(name = "servicesBO")
	@Scope("singleton")
	public ServicesBO servicesBO() {
		return new ServicesBO();
	}
}
