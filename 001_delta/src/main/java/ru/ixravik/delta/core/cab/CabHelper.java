/*
 * Extracts every entry of a cab archive into a directory and returns the entry names. The archive
 * is opened once so that a CabParser can list its entries. It is then reopened for each entry, and
 * a parser built with that entry name returns its bytes through extractStream. Those bytes are
 * written to the file that resolveEntry has checked to lie inside the target directory. Any IO or
 * parser failure stops the loop and is rethrown wrapped in CoreCabException, so files already
 * written stay on disk.
 */
package ru.ixravik.delta.core.cab;

import dorkbox.cabParser.CabException;
import dorkbox.cabParser.CabParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

public class CabHelper {
	
	/**
	 * Распаковывает файл в папку extractPathName
	 * @param cabFileName - полное имя файла, из которого выполняется распаковка.
	 * @param extractPathName - полное имя (путь) директории, в которую выполняется распаковка.
	 * @return - список файлов, распакованных из cab-файла
	 * @throws CoreCabException
	 */
	public ArrayList<String> cabExtract(String cabFileName, String extractPathName) throws CoreCabException 
	{
		// Stays null only when an exception is thrown, and in that case the method throws instead
		// of returning.
		ArrayList<String> outFiles = null;
		try
		{
			try (FileInputStream cabFin = new FileInputStream(new File(cabFileName))) 
			{
				outFiles = new ArrayList<String>();
				{
					CabParser cabRoot = new CabParser(cabFin, new File(extractPathName)); //Получаем список файлов из cab-файла
					Enumeration<Object> outFileList = cabRoot.entries();
					while (outFileList.hasMoreElements())
						outFiles.add(outFileList.nextElement().toString());
					//Извлекаем файлы
					for (String frString : outFiles)
					{
						// Each entry gets its own FileInputStream on the archive, so each parser
						// starts reading from the beginning of the file.
						try (FileOutputStream fostr = new FileOutputStream(resolveEntry(extractPathName, frString));
						     FileInputStream entryFin = new FileInputStream(new File(cabFileName)))
						{
			            CabParser cab = new CabParser(entryFin, frString);
			            ByteArrayOutputStream boas = cab.extractStream();			            
			            fostr.write(boas.toByteArray());
			            fostr.close();
			            boas.reset();
						}
					}
				}

			} 
		}
		catch (IOException | CabException e) 
		{
			throw new CoreCabException(e);
		}
		return outFiles;
	}

	private static File resolveEntry(String extractPathName, String entryName) throws IOException
	{
		File base = new File(extractPathName).getCanonicalFile();
		// The entry name is appended with no separator, so extractPathName must end with one:
		// "out/" + "a.txt" gives "out/a.txt", but "out" + "a.txt" gives "outa.txt", which fails
		// the prefix check and is rejected.
		File target = new File(extractPathName + entryName).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as "out2" from passing as a prefix match for
		// "out", and it also rejects a target equal to the base directory itself.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!target.getPath().startsWith(basePath))
			throw new IOException("Недопустимое имя файла в cab-архиве: " + entryName);
		return target;
	}

}
