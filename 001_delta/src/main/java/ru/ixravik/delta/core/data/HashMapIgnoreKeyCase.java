/*
 * String map that lowercases keys on put and on lookup, so "Code" and "CODE" share one entry.
 * While the map is empty, lookups skip key.toString(), so a null key returns null, false or the
 * default instead of throwing.
 */
package ru.ixravik.delta.core.data;

import java.util.HashMap;

public class HashMapIgnoreKeyCase extends HashMap<String, String>
{

	private static final long serialVersionUID = -2145293951028741976L;


	public String put(String key, String value) 
	{
		return super.put(key.toLowerCase(), value);
	}
	
	public String get(Object key)
	{
		return super.size() > 0? super.get(key.toString().toLowerCase()) : null;
	}

	public String getOrDefault(Object key, String defaultValue)
	{
		return  super.size() > 0? super.getOrDefault(key.toString().toLowerCase(), defaultValue) : defaultValue;
	}
	
	public boolean containsKey(Object key)
	{
		return  super.size() > 0? super.containsKey(key.toString().toLowerCase()) : false;
	}
	
}
