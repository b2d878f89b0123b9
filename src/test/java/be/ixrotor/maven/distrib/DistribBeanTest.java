package be.ixrotor.maven.distrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;

import org.apache.maven.project.Dependency;
import org.apache.maven.repository.GenericArtifact;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DistribBeanTest {
    private static final String HEADER = "\n\n\n<table>\n    <tr>\n        <th>File download link</th>\n"
        + "        <th>Last modified on</th>\n        <th>Description</th>\n    </tr>\n";
    private static final String FOOTER = "</table>\n\n\n";

    /** Midday, so the day does not move with the time zone. */
    private static final long MODIFIED = new GregorianCalendar(2006, 6, 3, 12, 0).getTimeInMillis();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder(String[] aNames) throws IOException {
        File folder = tmp.newFolder("dist");
        for (int i = 0; i < aNames.length; i++) {
            File file = new File(folder, aNames[i]);
            file.createNewFile();
            file.setLastModified(MODIFIED);
        }
        return folder;
    }

    private static String row(String aName, String aDate, String aDescription) {
        return "    <tr>\n        <td><a href=\"" + aName + "\">" + aName + "</a></td>\n        <td>" + aDate
            + "</td>        <td><!-- " + aName + " -->" + aDescription + "<!-- /" + aName + " --></td>\n    </tr>\n";
    }

    @Test
    public void distribTableListsProjectJarsHighestVersionFirst() throws IOException {
        File folder = folder(new String[] {"proj-1.0.jar", "proj-1.0.0.jar", "proj-0.2.3.jar", "proj-1.1.1.jar",
            "proj-1.9.jar", "proj-1.10.jar", "proj-1.9b.jar", "other-2.0.jar", "proj-notes.txt"});
        String page = new File(tmp.getRoot(), "distributions.xml").getPath();
        String[] order = {"proj-1.10.jar", "proj-1.9b.jar", "proj-1.9.jar", "proj-1.1.1.jar",
            "proj-1.0.0.jar", "proj-1.0.jar", "proj-0.2.3.jar"};
        StringBuffer expected = new StringBuffer(HEADER);
        for (int i = 0; i < order.length; i++) {
            expected.append(row(order[i], "03/07/2006", order[i] + " version."));
        }
        expected.append(FOOTER);

        assertEquals(expected.toString(), new DistribBean().createDistribTable(folder.getPath(), "proj", page));
        assertTrue(new DistribBean().createDistribTable(folder.getPath(), "proj", page, "yyyy-MM-dd")
            .indexOf(row("proj-1.0.jar", "2006-07-03", "proj-1.0.jar version.")) >= 0);
    }

    @Test
    public void editedDescriptionIsKeptOnTheNextRun() throws IOException {
        File folder = folder(new String[] {"proj-1.0.jar", "proj-1.1.jar"});
        File page = new File(tmp.getRoot(), "distributions.xml");
        String first = new DistribBean().createDistribTable(folder.getPath(), "proj", page.getPath());
        FileWriter writer = new FileWriter(page);
        writer.write(first.replaceFirst("proj-1.0.jar version.", "\n  First public release.  \n"));
        writer.close();

        String second = new DistribBean().createDistribTable(folder.getPath(), "proj", page.getPath());

        assertEquals(HEADER + row("proj-1.1.jar", "03/07/2006", "proj-1.1.jar version.")
            + row("proj-1.0.jar", "03/07/2006", "First public release.") + FOOTER, second);
    }

    @Test
    public void missingOrPlainFileFolderGivesEmptyTable() throws IOException {
        String page = new File(tmp.getRoot(), "distributions.xml").getPath();
        File plainFile = tmp.newFile("proj-1.0.jar");

        assertEquals(HEADER + FOOTER, new DistribBean().createDistribTable(
            new File(tmp.getRoot(), "missing").getPath(), "proj", page));
        assertEquals(HEADER + FOOTER, new DistribBean().createDistribTable(plainFile.getPath(), "proj", page));
    }

    private static GenericArtifact artifact(String aGroupId, String aArtifactId, String aVersion, String aUrl) {
        Dependency dependency = new Dependency();
        dependency.setGroupId(aGroupId);
        dependency.setArtifactId(aArtifactId);
        dependency.setVersion(aVersion);
        dependency.setType("jar");
        dependency.setUrl(aUrl);
        GenericArtifact artifact = new GenericArtifact(dependency);
        artifact.setPath(artifact.generatePath());
        return artifact;
    }

    @Test
    public void dependenciesTableLinksEachArtifactOrGivesNotice() {
        Collection artifacts = new ArrayList();
        artifacts.add(artifact("commons-lang", "commons-lang", "2.0", "https://commons.example/lang/"));
        artifacts.add(artifact("junit", "junit", "3.8.1", "https://junit.example/"));

        assertEquals("\n\n\n<table>\n    <tr>\n        <th>Direct download link</th>\n"
            + "        <th>Project homepage link</th>\n    </tr>\n"
            + "    <tr>\n        <td><a href=\"commons-lang-2.0.jar\">commons-lang-2.0.jar</a></td>\n"
            + "        <td><a href=\"https://commons.example/lang/\">commons-lang</a></td>\n    </tr>\n"
            + "    <tr>\n        <td><a href=\"junit-3.8.1.jar\">junit-3.8.1.jar</a></td>\n"
            + "        <td><a href=\"https://junit.example/\">junit</a></td>\n    </tr>\n"
            + FOOTER, new DistribBean().createDependenciesTable(artifacts));
        assertEquals("<i>No dependencies defined in this project</i>",
            new DistribBean().createDependenciesTable(new ArrayList()));
    }
}
