/*
 * Holds one calendar event's id, title, dates, editability, colors and owner id.
 */
package booking.view.calendar;

import java.util.Date;

public class EventTO {
			
	long id;
	String title;
	Date startDate;
	Date endDate;
	Boolean editable;
	String className;
	String color;
	String backgroundColor;
	String borderColor;
	String textColor;
	long owner;
}
