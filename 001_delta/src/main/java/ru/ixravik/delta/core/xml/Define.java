/*
 * Holds shared string constants; four are wrapped in dollar signs, while XML_STRCODE is bare text.
 */
package ru.ixravik.delta.core.xml;

public class Define {

	public final static String XML_CODE = "$XML$";
	public final static String XML_STRCODE = "XML";
	public final static String NODE_ROOT = "$NodeRoot$";
	public final static String NODE_ROOT_NAME = "$NodeRootName$";
	public final static String PARSE_LIST = "$ParseList$";

}
