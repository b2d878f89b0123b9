import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.maven.project.Dependency;
import org.apache.maven.repository.GenericArtifact;

import be.ixrotor.maven.distrib.DistribBean;

/**
 * Does the part of a Maven 1 build's Jelly script: creates the DistribBean, hands it the
 * project's folder, ID and page plus its dependency artifacts, and writes the page as xdoc.
 * Maven 1 itself is not rebuilt here; the Maven 1 classes used are the real ones.
 * 
 * Usage: DistribPage FOLDER PROJECT_ID PAGE [GROUP_ID:ARTIFACT_ID:VERSION:URL ...]
 * The system property distrib.dateFormat, when set, replaces the default date pattern.
 */
public class DistribPage {
	public static void main(String[] aArgs) throws IOException {
		if (aArgs.length < 3) {
			System.err.println("Usage: DistribPage FOLDER PROJECT_ID PAGE [GROUP_ID:ARTIFACT_ID:VERSION:URL ...]");
			System.exit(1);
		}
		
		// Each dependency becomes an artifact whose path is set as Maven 1 sets it.
		Collection artifacts = new ArrayList();
		for (int i = 3; i < aArgs.length; i++) {
			String[] parts = aArgs[i].split(":", 4);
			Dependency dependency = new Dependency();
			dependency.setGroupId(parts[0]);
			dependency.setArtifactId(parts[1]);
			dependency.setVersion(parts[2]);
			dependency.setType("jar");
			dependency.setUrl(parts[3]);
			GenericArtifact artifact = new GenericArtifact(dependency);
			artifact.setPath(artifact.generatePath());
			artifacts.add(artifact);
		}
		
		// The distributions table comes first: it reads the existing page for kept descriptions.
		DistribBean bean = new DistribBean();
		String dateFormat = System.getProperty("distrib.dateFormat");
		String distribTable = (dateFormat == null)
			? bean.createDistribTable(aArgs[0], aArgs[1], aArgs[2])
			: bean.createDistribTable(aArgs[0], aArgs[1], aArgs[2], dateFormat);
		String dependenciesTable = bean.createDependenciesTable(artifacts);
		
		FileWriter writer = new FileWriter(aArgs[2]);
		writer.write("<document><body><section name=\"Distributions\">" + distribTable
			+ "</section><section name=\"Dependencies\">" + dependenciesTable
			+ "</section></body></document>\n");
		writer.close();
	}
}
