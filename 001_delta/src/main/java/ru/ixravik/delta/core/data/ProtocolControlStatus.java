/*
 * Severity levels whose toString gives a label prefix. GetErrStat returns ERROR if either value
 * contains "!", otherwise WARNING if either contains "?", otherwise MESSAGE; for example, ("ok?",
 * "x!") gives ERROR.
 */
package ru.ixravik.delta.core.data;

public enum ProtocolControlStatus 
{
	MESSAGE(""),
	WARNING("Предупреждение "),
	ERROR("Ошибка ");


	private final String name;

	@Override
	public String toString() {
		return name;
	}
	
	public static ProtocolControlStatus GetErrStat(String vol1, String vol2)
	{
		return !vol1.contains("!") && !vol2.contains("!")? (
			    		!vol1.contains("?") && !vol2.contains("?") ? MESSAGE : WARNING
			    		) : ERROR;
	}
	
	public static ProtocolControlStatus GetErrStat(String vol)
	{
		return GetErrStat(vol, "");
	}
	
	private ProtocolControlStatus(final String name) {
		this.name = name;
	}


	public String getName() {
		return name;
	}
};
