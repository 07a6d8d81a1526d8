/*
 * JAXB base for field-access models; now() gives a Calendar for the current moment in the default
 * time zone and locale.
 */
package com.obvelin.jira.model;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TimedModel {

	Calendar now() {
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		return now;
	}
}
