/*
 * Four gantt dependency kinds, each with a numeric code from 0 to 3 and a label. fromCode reverses
 * getCode through an array indexed by code, filled once when the class loads.
 */
package com.obvelin.jira.model;

public enum DependencyType {
	StartToStart(0, "Start-to-Start Dependency"),
	StartToFinish(1, "Start-to-Finish Dependency"),
	FinishToStart(2, "Finish-to-Start Dependency"),
	FinishToFinish(3, "Finish-to-Finish Dependency");

	private int		code;
	private String	label;
	/**
	 * Enum constants are singletons, so a lag set here is seen by every holder of that constant.
	 */
	private Long	lag;

	private static final DependencyType[]	BY_CODE	= new DependencyType[4];
	static {
		for (DependencyType type : values()) {
			BY_CODE[type.code] = type;
		}
	}

	private DependencyType(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public static DependencyType fromCode(int code) {
		// A code outside 0..3 throws ArrayIndexOutOfBoundsException.
		return BY_CODE[code];
	}

	public int getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public Long getLag() {
		return lag;
	}

	public void setLag(Long lag) {
		this.lag = lag;
	}

	public String getAbbreviation() {
		switch (this) {
			case FinishToFinish:
				return "FF";
			case StartToFinish:
				return "SF";
			case StartToStart:
				return "SS";
			case FinishToStart:
				// Finish-to-start has an empty abbreviation.
				return "";
			default:
				throw new RuntimeException("Dependency type " + label + "is unknown.");
		}
	}
}
