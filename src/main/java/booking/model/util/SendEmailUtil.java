/*
 * Sends a password-recovery email to one user. SMTP settings, sender, credentials and message text
 * are read from booking.properties and copied into a fresh session configuration. The message is
 * then sent synchronously through Transport. Its body is the configured text followed by a link
 * built from the user's email and recovery hash.
 */
package booking.model.util;

import booking.model.entity.UserTO;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendEmailUtil {
	
	public static void sendRecoveryMail(UserTO userTO) throws AddressException, MessagingException{		
		Properties systemProperties = LoadPropertiesUtil.loadProperties("booking.properties");		
		String to = userTO.getEmail();
		String from = systemProperties.getProperty("mail.smtp.from");
	    final String username = systemProperties.getProperty("mail.smtp.username");
	    final String password = systemProperties.getProperty("mail.smtp.password");
		
		Properties props = new Properties();
		// Each of these four keys must exist in booking.properties, because putting a null value
		// into Properties throws NullPointerException.
		props.put("mail.smtp.auth", systemProperties.getProperty("mail.smtp.auth"));
        props.put("mail.smtp.starttls.enable", systemProperties.getProperty("mail.smtp.starttls.enable"));
        props.put("mail.smtp.host", systemProperties.getProperty("mail.smtp.host"));
        props.put("mail.smtp.port", systemProperties.getProperty("mail.smtp.port"));

		// The authenticator hands the configured username and password to the session whenever it
		// must log in, as when mail.smtp.auth is true.
		Session session = Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication(){return new PasswordAuthentication(username, password);}});

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.addRecipient(Message.RecipientType.TO,new InternetAddress(to));
		message.setSubject(systemProperties.getProperty("recovery.subject"));
		message.setText(systemProperties.getProperty("recovery.body") + systemProperties.getProperty("recovery.service") + userTO.getEmail() + "/" + userTO.getRecoveryPasswordHash());
		
		// Failures surface as MessagingException, so the console line prints only after a
		// successful send.
		Transport.send(message);	
		System.out.println("Sent message successfully....");		
		
	}
}
