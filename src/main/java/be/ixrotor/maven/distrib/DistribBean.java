package be.ixrotor.maven.distrib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.apache.maven.project.Dependency;
import org.apache.maven.repository.GenericArtifact;

/**
 * A class to generate HTML tables based on the contents of a jar folder.  The
 * folder is assumed to contain jar files within it.  
 * 
 */
public class DistribBean {
	
	/**
	 * Path to the folder containing the jar files.
	 */
	private String iFolder = null;
	
	/**
	 * The ID of this project.
	 */
	String iProjectID = null;
	
	/**
	 * Path to the distributions HTML file.
	 */
	private String iDestinationFile = null;
	
	/**
	 * Contents of an already existing distributions HTML file (if any).
	 */
	private String iDestinationFileContents = null;
	
	/**
	 * A date formatter to tell on what date the release was created.
	 */
	private SimpleDateFormat iSDF = null;
	
	/**
	 * Generates a distrib HTML table of all jar files in the folder for the 
	 * current project using the default date format.
	 */
	public String createDistribTable(String aFolder, String aID, String aDestinationFile) {
		// Default day-first date pattern for the "Last modified on" column, e.g. 03/07/2006.
		return createDistribTable(aFolder, aID, aDestinationFile, "dd/MM/yyyy");
	}
	
	/**
	 * Generates a disrib HTML table of all jar files in the folder for the 
	 * current project. 
	 */
	public String createDistribTable(String aFolder, String aID, String aDestinationFile, String aDateFormat) {
		System.out.println("");
		
		// Backslashes become forward slashes so the logged folder reads the same on every
		// platform; the File built from it later accepts either separator.
		iFolder = aFolder.replace('\\', '/');
		iProjectID = aID;
		iDestinationFile = aDestinationFile;
		
		// This must run before generateHTMLTable, because attemptDescriptionRetrieval reads the
		// cached contents while each row is being built.
		cacheDestinationFile();
		
		System.out.println("    [distrib] Creating distribution report based on the project jars in the '" + iFolder + "' folder.");
		
		// Create the simple date format we will be
		// using for the modified date of the files.
		iSDF = new SimpleDateFormat(aDateFormat);
		System.out.println("    [distrib] Using date format: " + aDateFormat + ".");
		
		return generateHTMLTable();
	}
	
	/**
	 * Generates an HTML table with links for all passed dependencies.
	 */
	public String createDependenciesTable(Collection aDependencies) {
		// An empty or null collection still yields a notice in italics, so the page always gets
		// some content at this spot.
		StringBuffer result = new StringBuffer();
		
		if (aDependencies != null && aDependencies.size() > 0) {
			System.out.println("    [distrib] " + aDependencies.size() + " dependencies found. Creating table of links.");
			
			// start the table
			result.append("\n\n\n<table>\n    <tr>\n        <th>Direct download link</th>\n        <th>Project homepage link</th>\n    </tr>\n");
			
			// go over all the dependencies
			Iterator iter = aDependencies.iterator();
			while (iter.hasNext()) {
				// Each element must be a GenericArtifact; anything else throws ClassCastException
				// here.
				GenericArtifact ga = (GenericArtifact)iter.next();
				String filename = ga.getFile().getName();
				Dependency dp = ga.getDependency();
				String description = dp.getGroupId();
				String url = dp.getUrl();
				
				result.append("    <tr>\n");
				result.append("        <td><a href=\"" + filename + "\">" + filename + "</a></td>\n");
				// The homepage cell shows the group id as its link text and the dependency URL as
				// its target.
				result.append("        <td><a href=\"" + url + "\">" + description + "</a></td>\n");
				result.append("    </tr>\n");
			}
			
			// close the table
			result.append("</table>\n\n\n");
		} else {
			System.out.println("    [distrib] No dependencies found. Omitting table of links.");
			
			result.append("<i>No dependencies defined in this project</i>");
		}
		
		return result.toString();
	}	
	
	/**
	 * Writes the distributions HTML table file to a local StringBuffer cache so
	 * that we can reuse previously given descriptions for the same version numbers.
	 */
	private void cacheDestinationFile() {
		File output = new File(iDestinationFile);
		if (output.exists()) {
			StringBuffer temp = new StringBuffer();
			BufferedReader br;
				try {
					br = new BufferedReader(new FileReader(iDestinationFile));
					String line = null;
					
					// readLine strips line terminators, so "\n" is appended again to keep the
					// cached text line-based.
					while ((line = br.readLine()) != null) {
						temp.append(line + "\n");
					}
					// Assigned only after the whole file is read; if reading fails, the field
					// keeps its previous value and every row gets the default description.
					iDestinationFileContents = temp.toString();
					System.out.println("    [distrib] Existing output file found and read.");
					br.close();
				} catch (IOException ioe) {
					System.err.println("    [distrib] IOException while attempting to read '" + iDestinationFile + "': " + ioe.getMessage());
				}
		} else {
			System.out.println("    [distrib] No existing output file found.");
		}
	}
	
	/**
	 * Creates an HTML of all jars in the specified folder matching
	 * the specified ID and containing a version number.
	 * 
	 * @return String	<br>	The HTML table of all - version dependent - jars in the folder.
	 */
	private String generateHTMLTable() {
		StringBuffer table = new StringBuffer();
		
		// Start the table.
		table.append("\n\n\n<table>\n    <tr>\n        <th>File download link</th>\n        <th>Last modified on</th>\n        <th>Description</th>\n    </tr>\n");
		
		// Get the distribution folder.
		File folder = new File(iFolder);
		
		// First check if the user specified a valid folder.
		if (!folder.exists()) { 
			// getCanonicalPath can itself throw, hence the nested try just to build the message.
			try {
				System.err.println("    [distrib] The folder you specified (" + folder.getCanonicalPath() + ") was not created by the Jelly script! Empty distributions table will be included.");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} else if (!folder.isDirectory()) {
			System.err.println("    [distrib] The path you specified for writing the XDOC distribution xml page is not a folder! Empty distributions table will be included.");
		} else {
			// Get all relevant jar files for listing.
			File[] toInclude = folder.listFiles(
				// The anonymous decider.
				new FilenameFilter() {
					public boolean accept(File dir, String name) {
						boolean result = false;
						// Only names that start with the project ID and end in ".jar" pass. The
						// comparator depends on this to cut the ID prefix and the ".jar" suffix
						// safely.
						if ((name.startsWith(iProjectID)) && (name.endsWith(".jar"))) {
							result = true;
						}
						return result;
					}
				}		
			);
			// Rows are emitted in this order, highest version first.
			Arrays.sort(toInclude, new InnerDescendingFileVersionComparator());
			
			// Add all found jar file to the table.
			for (int i = 0; i < toInclude.length; i++) {
				addTableRow(table, toInclude[i]);
			}			
		}
		
		// Close the table.
		table.append("</table>\n\n\n");		
		
		return table.toString();
	}
	
	/**
	 * Appends a table row for the given parameters.
	 * 
	 * @param aTable			StringBuffer	The table to append the row to
	 * @param aFile				File			The file to refer to
	 */
	private void addTableRow(StringBuffer aTable, File aFile) {
		String filename = aFile.getName();
		
		// attemptDescriptionRetrieval = yes - get the description or return supplied String when not found (never "error" or something)
		String description = attemptDescriptionRetrieval(filename);
		
		aTable.append("    <tr>\n");
		aTable.append("        <td><a href=\"" + filename + "\">" + filename + "</a></td>\n");
		// The row's date is the file's last-modified time, formatted with the pattern given to
		// createDistribTable.
		aTable.append("        <td>" + iSDF.format(new Date(aFile.lastModified())) + "</td>");
		// The comment markers around the description are what attemptDescriptionRetrieval searches
		// for on the next run. Changing their spelling breaks reuse of hand-edited descriptions.
		aTable.append("        <td><!-- " + filename + " -->" + description + "<!-- /" + filename + " --></td>\n");
		aTable.append("    </tr>\n");
	}
	
	/**
	 * The point is that when we already have an old version of the XDOC file present, we don't want
	 * to lose the description fields for which the user has manually edited a description an will
	 * never be retrieved automatically by the script!
	 * 
	 * @param aFilename	String	The file name to look up the description tag for
	 * @return			String	The existing description, or a standard one when none was found
	 */
	private String attemptDescriptionRetrieval(String aFilename) {
		// Fill result with a standard description based on the
		// passed file name.
		String result = aFilename + " version.";
		
		// Without an existing output file, every jar gets the default "<name> version." text.
		if (iDestinationFileContents != null) {
			// Description retrieval is necessary.
			// Find the starting tag.
			int start = iDestinationFileContents.indexOf("<!-- " + aFilename + " -->");
			// 9 is 5 for "<!-- " plus 4 for " -->". For "x-1.0.jar" (9 characters), the text
			// begins 18 characters after the tag start. When start is -1 this value is
			// meaningless, but the check below rejects it.
			int descriptionStart = start + aFilename.length() + 9; // The + 9 is the length of the '<!-- ' and ' -->' parts of the tag.
			
			// Find the closing tag.
			int end = iDestinationFileContents.indexOf("<!-- /" + aFilename + " -->", descriptionStart);
			
			// All three must hold: both markers found, and the closing marker lies after the
			// opening tag. Otherwise the default text is kept.
			if ((start >= 0) && (end >= 0) && (descriptionStart < end)) {
				// Surrounding whitespace is trimmed, so the text written back inside the markers
				// carries no padding from the previous file.
				result = iDestinationFileContents.substring(descriptionStart, end).trim();
				
				System.out.println("    [distrib] Found existing description tag for '" + aFilename + "'!");
			} else {
				System.out.println("    [distrib] Existing description tag for '" + aFilename + "' was not found.");
			}
		}
		
		return result;
	}
	
	/**
	 * This comparator compares the version value of File objects and sorts the array
	 * of File objects on descending version number, so from high to low.
	 * 
	 * For example, versions 1.0.1, 1.0.0, 1.1.1, 0.2.3, 1.0 will be sorted as:
	 * 
	 * 1.1.1
	 * 1.0.1
	 * 1.0.0
	 * 1.0
	 * 0.2.3
	 */	
	private class InnerDescendingFileVersionComparator implements Comparator {	
		/**
		 * Both names are cut to the part between the project ID and ".jar", leading hyphens are
		 * dropped, and dot-separated segments are then compared left to right.
		 */
		public int compare(Object o1, Object o2) {
			int result = 0;
			
			// Subtract project id from filename and filetype extension.
			String a = ((File)o1).getName();
			String b = ((File)o2).getName();
			
			a = a.substring(iProjectID.length(), a.lastIndexOf(".jar"));
			b = b.substring(iProjectID.length(), b.lastIndexOf(".jar"));
			
			// Get rid of all starting hyphens.
			while (a.startsWith("-")) {
				a = a.substring(1);
			}
			while (b.startsWith("-")) {
				b = b.substring(1);
			}
			
			// Now make local copies of strings 'a' and 'b' while we
			// stop at version number delimiter '.'.
			boolean lbContinue = true;
			while (lbContinue) {
				// Equal only when both versions run out together after every segment matched.
				if ((a.equals("")) && (b.equals(""))) {
					result = 0;
					lbContinue = false;
				} else {				
					String tempA = a;
					int startA = -1;
					
					if ((startA = a.indexOf(".")) >= 0) {
						// Strip the temp version of 'a' on the right from the '.'.
						tempA = a.substring(0, startA);
						
						// Strip the original 'a' on the left of the '.'.
						a = a.substring(startA);
						
						// Strip the whole version number completely
						// (left of the '.') from 'a'.
						if (a.length() > 1) {
							a = a.substring(1);
						} else {
							a = "";
						}						
					} else {
						// Last part of the version number.
						a = "";
					}
					
					String tempB = b;
					int startB = -1;
					if ((startB = b.indexOf(".")) >= 0) {
						// Strip the temp version of 'b' on the right from the '.'.
						tempB = b.substring(0, startB);
						
						// Strip the original 'b' on the left of the '.'.
						b = b.substring(startB);
						
						// Strip the whole version number completely
						// (left of the '.') from 'b'.
						if (b.length() > 1) {
							b = b.substring(1);
						} else {
							b = "";
						}						
					} else {
						// Last part of the version number.
						b = "";
					}
					
					// Segments that both begin with digits are compared by that number first, so
					// "10" ranks above "9" and "2-SNAPSHOT" below "10"; any other pair, or an equal
					// number, is compared as text.
					int tempResult = tempA.compareTo(tempB);
					String numberA = tempA.replaceFirst("[^0-9].*", "");
					String numberB = tempB.replaceFirst("[^0-9].*", "");
					if ((numberA.length() > 0) && (numberB.length() > 0) && (new BigInteger(numberA).compareTo(new BigInteger(numberB)) != 0)) {
						tempResult = new BigInteger(numberA).compareTo(new BigInteger(numberB));
					}
					if (tempResult != 0) {
						// The first differing segment decides. When one version runs out, its
						// empty segment sorts before any non-empty one, so 1.0.0 ranks above 1.0.
						result = tempResult;
						lbContinue = false;
					}
				}
			}
					
			// The result is negated so Arrays.sort gives descending order, highest version first.
			return -result;
		}
	}	
}
