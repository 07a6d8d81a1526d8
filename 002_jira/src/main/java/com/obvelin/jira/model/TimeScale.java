/*
 * Chart time scales, from quarter-minutes up to a year, each paired with a fixed camel-case label
 * string that getLabel returns.
 */
package com.obvelin.jira.model;

public enum TimeScale {
    QuarterMinutes("quarterMinutes"), 
    Hour("hour"), 
    HourAndDay("hourAndDay"), 
    DayAndHours("dayAndHours"), 
    Day("day"), 
    DayAndWeeks("dayAndWeeks"), 
    DayAndMonths("dayAndMonths"), 
    DayWeekAndMonths("dayWeekAndMonths"), 
    Week("week"), 
    WeekAndMonths("weekAndMonths"), 
    WeekAndDays("weekAndDays"), 
    Month("month"), 
    MonthAndQuarters("monthAndQuarters"), 
    Year("year"), 
    ;
    
    /**
     * Set once by the constructor. Each label is the constant's name with a lowercase first
     * letter, so DayAndWeeks gives "dayAndWeeks".
     */
    private String label;

    private TimeScale(final String label) {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }
}
