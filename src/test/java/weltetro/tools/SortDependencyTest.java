/*
 * Tests the sortdependency Ant resource collection by building a throwaway project in a temporary
 * folder, where a target concatenates the collection's resources into one output file. Each test
 * writes its source files first and then runs the target through concat. It then checks either the
 * order of the concatenated text or the message of the thrown BuildException.
 */
package weltetro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SortDependencyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the name/content pairs, concatenates them through sortdependency around the given resources. */
    private String concat(String resources, String... files) throws Exception {
        // Arguments alternate name then content, so each name must be followed by its content or
        // files[i + 1] runs past the end.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(tmp.getRoot(), files[i]);
            file.getParentFile().mkdirs();
            // A newline is appended so each file's text ends its own line; every expected string
            // relies on that trailing newline.
            Files.write(file.toPath(), (files[i + 1] + "\n").getBytes("UTF-8"));
        }
        File build = new File(tmp.getRoot(), "build.xml");
        Files.write(build.toPath(), ("<project default='c'><typedef name='sortdependency' classname='weltetro.tools.SortDependency'/>"
                + "<target name='c'><concat destfile='out'><sortdependency>" + resources + "</sortdependency></concat></target></project>").getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        // The base directory makes dir='.' and destfile='out' resolve inside the temporary folder.
        project.setBasedir(tmp.getRoot().getPath());
        ProjectHelper.configureProject(project, build);
        project.executeTarget("c");
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "out").toPath()), "UTF-8");
    }

    @Test
    public void sortsFilesAfterWhatTheyInherit() throws Exception {
        // The expected output puts package.js first and then follows the inherit chain T, A, B, C,
        // D, where a.D also needs a.T and b/c.js both needs and supplies names.
        String out = concat("<fileset dir='.' includes='**/*.js'/>",
                "a/d.js", "a.D = a.C.inherit(a.T, {});",
                "b/c.js", "a.B = a.A.inherit({});\na.C = a.B.inherit({});",
                "c/b.js", "a.A = Object.inherit(a.T, {});",
                "d/a.js", "a.T = Object.inherit({});",
                "package.js", "var a = {};");
        assertEquals("var a = {};\na.T = Object.inherit({});\na.A = Object.inherit(a.T, {});\n"
                + "a.B = a.A.inherit({});\na.C = a.B.inherit({});\na.D = a.C.inherit(a.T, {});\n", out);
        // A single file with no inherit call comes out unchanged apart from its added newline.
        assertEquals("var u = 1;\n", concat("<fileset dir='u'/>", "u/u.js", "var u = 1;"));
    }

    @Test
    public void reportsMissingFileAndGoesOn() throws Exception {
        // missing.js is never written, yet the build completes and b.js still moves after a.js.
        String out = concat("<filelist dir='.' files='b.js,missing.js,a.js'/>",
                "b.js", "a.B = a.A.inherit({});",
                "a.js", "a.A = Object.inherit({});");
        assertEquals("a.A = Object.inherit({});\na.B = a.A.inherit({});\n", out);
    }

    @Test
    public void failsOnCycle() {
        BuildException e = assertThrows(BuildException.class, () -> concat("<fileset dir='.' includes='*.js'/>",
                "a.js", "a.A = a.B.inherit({});",
                "b.js", "a.B = a.A.inherit({});"));
        assertEquals("Cycle dependency detected", e.getMessage());
        // Here the inherit call spans a line break, and the cycle through a.B is still detected.
        assertEquals("Cycle dependency detected", assertThrows(BuildException.class, () -> concat("<fileset dir='t'/>",
                "t/a.js", "a.A = Object.inherit(\n  a.B, {});",
                "t/b.js", "a.B = a.A.inherit({});")).getMessage());
    }
}
