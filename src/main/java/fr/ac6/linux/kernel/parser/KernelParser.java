/*
 * Reads and writes key=value text files in the Eclipse workspace, turning them into a string map
 * that backs a KernelProject and back again. read splits each line at its first "=". The two write
 * overloads, one taking a KernelProject's map and one a plain map, both emit one "key=value" line
 * per entry and then replace or create the target file. I/O and CoreException failures are printed
 * and swallowed, so read still returns a project holding whatever lines were parsed before the
 * error.
 */
package fr.ac6.linux.kernel.parser;

import fr.ac6.linux.kernel.core.KernelProject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class KernelParser {
	
	private static final String SEPARATOR = "=";
	private static final String EMPTY_CHAR = "";
	private static final char NEWLINE_CHAR = '\n';
	
	/**
	 * Skips lines without "=". Duplicate keys keep the last line read, because HashMap.put
	 * replaces the earlier value.
	 */
	public static KernelProject read(IFile inputFile) {
		BufferedReader br = null;
		Map<String, String> mapData=new HashMap<String, String>();
		try {
			InputStream input = inputFile.getContents();
			// InputStreamReader without a charset decodes with the platform default, matching the
			// getBytes() encoding used by write.
			br = new BufferedReader(new InputStreamReader(input));
			String sCurrentLine;

			while ((sCurrentLine = br.readLine()) != null) {
				if(!sCurrentLine.isEmpty() && sCurrentLine.contains(SEPARATOR)) {
					// The limit of 2 keeps any further "=" inside the value: "CMD=a=b" gives key
					// "CMD" and value "a=b", and "KEY=" gives key "KEY" and value "".
					String[] line = sCurrentLine.split(SEPARATOR,2);
					if(line.length > 1) {
						mapData.put(line[0], line[1]);
					}
					else {
						mapData.put(line[0], null);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch(CoreException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the BufferedReader also closes the workspace content stream it wraps.
				if (br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A new project is built even after a read failure, from the partial or empty map.
		return new KernelProject(mapData);
	}
	
	/**
	 * Lines come out in the map's iteration order, not the order of the file that was read. A null
	 * value is written as "KEY=", which read later parses back as an empty string rather than
	 * null.
	 */
	public static void write(KernelProject kernel, IFile outputFile) {
		try {
			Map<String, String> mapData=kernel.getData();
			StringBuilder builder=new StringBuilder();
			for (Map.Entry<String, String> entry : mapData.entrySet()) {
				builder.append(entry.getKey());
				builder.append(SEPARATOR);
				if(entry.getValue()!=null) {
					builder.append(entry.getValue());
				}
				else {
					builder.append(EMPTY_CHAR);
				}
				builder.append(NEWLINE_CHAR);
			}
			InputStream source = new ByteArrayInputStream(builder.toString().getBytes());
			if(outputFile.exists()) {
				// force=true writes even if the resource is out of sync with the file system;
				// keepHistory=false adds no local-history entry.
				outputFile.setContents(source, true, false, new NullProgressMonitor());
			}
			else {
				outputFile.create(source, true, new NullProgressMonitor());
			}
		} catch (CoreException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Writes the same format as the KernelProject overload, for callers that hold only a map.
	 */
	public static void write(Map<String, String> mapData, IFile outputFile) {
		try {
			StringBuilder builder=new StringBuilder();
			for (Map.Entry<String, String> entry : mapData.entrySet()) {
				builder.append(entry.getKey());
				builder.append(SEPARATOR);
				if(entry.getValue()!=null) {
					builder.append(entry.getValue());
				} else {
					builder.append(EMPTY_CHAR);
				}
				builder.append(NEWLINE_CHAR);
			}
			InputStream source = new ByteArrayInputStream(builder.toString().getBytes());
			if(outputFile.exists()) {
				outputFile.setContents(source, true, false, new NullProgressMonitor());
			}
			else {
				outputFile.create(source, true, new NullProgressMonitor());
			}
		} catch (CoreException e) {
			e.printStackTrace();
		} 
	}
	
}
