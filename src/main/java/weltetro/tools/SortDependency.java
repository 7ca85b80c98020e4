/*
 * Orders JavaScript resources for an Ant build so that each file comes after the files declaring
 * the names it inherits from or mixes in. createDependencies scans each file for declarations
 * shaped like "Name = Base.inherit(Traits, {". It records where each name is declared and which
 * names each file needs. createDependency then walks those needs depth-first and appends each file
 * after its prerequisites. Resources named package.js are not scanned and lead the result in their
 * original order.
 */
package weltetro.tools;

import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.BaseResourceCollectionWrapper;
import org.apache.tools.ant.types.resources.FileResource;

public class SortDependency extends BaseResourceCollectionWrapper {

    /**
     * Groups are the declared name, the base name and the trait list up to the brace; "Foo =
     * Bar.inherit(Mixin, {" yields Foo, Bar and "Mixin, ".
     */
    private Pattern pattern = Pattern.compile("([\\w\\.]*)\\s*=\\s*([\\w\\.]*)\\s*\\.\\s*inherit\\s*\\(([\\w\\.\\s,]*)\\{", Pattern.MULTILINE);

    /**
     * A null value marks a file whose walk is still in progress.
     */
    private Map<FileResource, Set<String>> depends;

    /**
     * Names missing here are not looked up, so they never affect the order.
     */
    private Map<String, FileResource> classDeclaredIn;

    private List<Resource> dependencyList;

    @Override
    protected Collection<Resource> getCollection() {
        // All state is rebuilt on each call.
        depends = new HashMap<>();
        classDeclaredIn = new HashMap<>();
        dependencyList = new LinkedList<>();

        // Scanning must finish first so that every declaration is known before any lookup.
        createDependencies();

        for (FileResource fileRes : depends.keySet()) {
            createDependency(fileRes);
        }

        return dependencyList;
    }

    public void createDependency(FileResource fileRes) {
        // Placed files are finished, which also keeps the loop in getCollection from adding them
        // twice.
        if (dependencyList.contains(fileRes))
            return;

        Set<String> dependingClasses = depends.get(fileRes);

        // A null set means this file is already on the current walk path, so reaching it again is
        // a cycle.
        if (dependingClasses == null)
            throw new BuildException("Cycle dependency detected");

        depends.put(fileRes, null);

        for (String dependingClass : dependingClasses) {
            FileResource declaredIn = classDeclaredIn.get(dependingClass);

            if (declaredIn != null) {
                createDependency(declaredIn);
            }
        }

        // The file is appended only after all its prerequisites, which gives a topological order.
        if (!dependencyList.contains(fileRes)) {
            dependencyList.add(fileRes);
        }
    }

    public void createDependencies() {
        Iterator<Resource> iter = getResourceCollection().iterator();

        while (iter.hasNext()) {
            FileResource res = iter.next().as(FileResource.class);

            if (res.getName().equals("package.js")) {
                dependencyList.add(res);
                continue;
            }

            try {
                Set<String> depend = new HashSet<>();
                // The file is registered before it is read, so it is ordered with whatever was
                // found even if reading fails.
                depends.put(res, depend);

                String content = new String(Files.readAllBytes(res.getFile().toPath()), "UTF-8");

                Matcher matcher = pattern.matcher(content);

                while (matcher.find()) {
                    String className = matcher.group(1);
                    String extending = matcher.group(2);
                    String traitList = matcher.group(3);

                    classDeclaredIn.put(className, res);

                    // "Mixin, " trims to "Mixin,", and split drops the trailing empty string,
                    // leaving ["Mixin"]; an empty list gives [""], which is skipped below.
                    String[] traits = traitList.trim().split("\\s*,\\s*");

                    FileResource definedIn = classDeclaredIn.get(extending);

                    // Only a name already declared earlier in this same file is skipped.
                    if (definedIn == null || !definedIn.equals(res)) {
                        depend.add(extending);
                    }

                    for (String trait : traits) {
                        if (!trait.isEmpty()) {
                            definedIn = classDeclaredIn.get(trait);

                            if (definedIn == null || !definedIn.equals(res)) {
                                depend.add(trait);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A file that fails to read is reported and still handed on, and the remaining
                // files are still scanned.
                e.printStackTrace();
            }
        }
    }
}
