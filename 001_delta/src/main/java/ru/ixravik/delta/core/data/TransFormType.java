/*
 * Detects an input file's format from a single read of up to 16 KB. A trimmed text starting with
 * an XML declaration, "BEGIN_REPORT" or "UNH+" selects XML, KLIKO or UNEDIFACT. Otherwise exactly
 * six tabs on the first line select PSD. Anything else, or an empty file, raises IOException.
 */
package ru.ixravik.delta.core.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Типы файлов котрые поддерживаются преобразователем
 */
public enum TransFormType 
{
	/**
	 * Входящий файл имеет форму XML
	 */
	XML, 
	/**
	 * Входящий файл имеет форму КЛИКО
	 */
	KLIKO, 
	/**
	 * Входящий файл имеет форму PSD
	 */
	PSD,  
	/**
	 * Входящий файл в формате UNEDIFACT
	 */
	UNEDIFACT;
	
	public static TransFormType typeOf(File f) throws IOException
	{
		int n;
		try(FileInputStream fis = new FileInputStream(f))
		{
			byte[] buffer = new byte[1024*16];
			n = fis.read(buffer);
			
			if(n != -1)
			{
				// Decodes the whole buffer rather than only n bytes, so a short file is padded
				// with NUL characters; trim strips those along with leading whitespace.
				String raw = new String(buffer, StandardCharsets.UTF_8);
				String s = raw.trim();
			    if(s.indexOf("<?xml") == 0 ) 
			    	return TransFormType.XML;
			    if(s.indexOf("BEGIN_REPORT") == 0 ) 
			    	return TransFormType.KLIKO;
			    if (s.indexOf("UNH+") == 0)
			    	return UNEDIFACT;
			    
			    int delimChar = 0;
			    for (int i = 0; i < raw.length(); ++i) 
			    {
			        char c = raw.charAt(i);
			        if (c == '\t')
			        {
			        	++delimChar; 
			        }	
			        else if (c == '\r' || c == '\n')
			        	break;
			    }
			    // Tabs are counted on the first line of the untrimmed text, so a leading blank
			    // line yields 0. "a\tb\tc\td\te\tf\tg" has six tabs and gives PSD, while seven
			    // tabs raise the error with count 7.
			    switch (delimChar)
			    {
			    case 6:
			    	return TransFormType.PSD;

			    default: break;
			    }
			    throw new IOException("Неизвестный формат файла: " + Integer.toString(delimChar));
			}
			else
				throw new IOException("Файл пустой");
		}
	}
}
