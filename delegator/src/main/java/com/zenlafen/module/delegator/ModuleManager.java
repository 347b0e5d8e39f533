/*
 * Finds, unpacks, loads and starts versioned modules, each in its own class loader, and maps
 * application types to module ids read from a JSON configuration. A module version is looked for
 * first as an exploded directory under the deploy directory's module folder, then as an assembled
 * jar in module/stage, then optionally in the local Maven repository and over HTTP. The last two
 * sources only copy or download the assembled jar into stage and then hand off to the stage
 * loader, which explodes the nested jars into the version directory. Started modules are cached by
 * id and version so later lookups reuse them. The latest-version search walks the same sources in
 * the same order.
 */
package com.zenlafen.module.delegator;

import com.zenlafen.apps.common.repo.model.Artifact;
import com.zenlafen.apps.common.repo.model.ArtifactRoot;
import com.zenlafen.core.common.interfaces.ISerializer;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.core.common.util.StringUtil;
import com.zenlafen.core.common.util.URLUtil;
import com.zenlafen.core.common.util.VersionUtil;
import com.zenlafen.core.common.util.ZipUtil;
import com.zenlafen.module.common.classloader.ModuleClassLoader;
import com.zenlafen.module.common.interfaces.IModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Keeps one cache of started modules per manager instance. getModule and getModules synchronize on
 * the instance; the constructor's eager load runs before any caller can hold a reference.
 */
public class ModuleManager implements Literals {

    /**
     * Used as the logging tag in every LOGGER call below.
     */
    private static final String CLASS_NAME = ModuleManager.class.getName();

    /**
     * Maps a module id to a map of version string to started module. Only loadModuleFromFile and
     * loadModuleFromStage fill it, and a version that is already present is never replaced.
     */
    private Map<String, Map<String, IModule>> m_moduleMap = new HashMap<String, Map<String, IModule>> ();
    /**
     * Maps an application type to a module id and is filled once from the configuration. A type
     * listed twice keeps the module id of its last entry.
     */
    private Map<String, String> m_supportedMap = new HashMap<String, String> ();
    private ModuleManagerConfiguration m_configuration = null;
    private ZenlaFenContext m_context = null;

    /**
     * Reads the configuration as JSON from a context property, registers application types, makes
     * sure module/stage exists, and, when active load is set, starts every module already exploded
     * under the deploy directory. Any failure, including a missing or malformed property, is
     * logged and rethrown as IllegalStateException, so the constructor never completes with a
     * half-built manager.
     */
    public ModuleManager (ZenlaFenContext context) {
        try {
            m_context = context;

            ObjectMapper mapper = new ObjectMapper();
            m_configuration =
                mapper.readValue(context.getProperty("com.zenlafen.module.manager.configuration"),
                ModuleManagerConfiguration.class);

            loadSupportedApplicationTypes(m_configuration.getModuleApplicationMaps());

            // The stage directory must exist before a download or a local copy writes an assembled
            // jar into it, because FileOutputStream does not create missing parent directories.
            File moduleStageDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                                    File.separator + "module" +
                                                    File.separator + "stage");
            if (! moduleStageDirectory.exists()) {
                moduleStageDirectory.mkdirs();
            }

            // Without active load, each id and version is loaded lazily on its first getModule
            // call.
            if (m_configuration.getActiveLoad()) {
                loadModules ();
            }
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Flattens all versions of all modules into one list and returns null, not an empty list, when
     * nothing has been loaded yet. For example, foo at 1.0 and 1.1 plus bar at 2.0 gives three
     * entries, in map iteration order.
     */
    protected synchronized List<Object> getModules () {
        if ((m_moduleMap != null) && (m_moduleMap.size() > 0)) {
            List<Object> objectList = new ArrayList<Object> ();
            for(Map<String, IModule> moduleMap : m_moduleMap.values()) {
                for(IModule module : moduleMap.values()) {
                    objectList.add(module);
                }
            }
            return objectList;
        }
        return null;
    }

    public boolean isSupported(String applicationType) {
        return m_supportedMap.containsKey(applicationType);
    }

    /**
     * Returns null for an application type that no configuration entry names.
     */
    public String getModuleId(String applicationType) {
        return m_supportedMap.get(applicationType);
    }

    /**
     * Returns the version that findLatestVersion picks, or null when no source has one. Nothing is
     * loaded or started by this call.
     */
    public String getLatestVersion (String moduleId) {
        String version = null;
        try {
            version = findLatestVersion(moduleId);
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        return version;
    }

    /**
     * Returns the cached module for this exact version string; otherwise runs the source chain in
     * loadModule. Returns null when no source yields the module or when loading throws. Version
     * strings are compared exactly as given, so 1.0 and 1.0.0 are separate entries.
     */
    public synchronized IModule getModule (String moduleId, String forcedVersion) {
        IModule module = null;
        try {
            Map<String, IModule> versionMap = m_moduleMap.get(moduleId);
            if ((versionMap != null) &&
                (versionMap.containsKey(forcedVersion))) {
                module = versionMap.get(forcedVersion);
            }
            else {
                /** check file */
                module = loadModule(moduleId, forcedVersion);
            }
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        return module;
    }

    private void loadSupportedApplicationTypes (List<ModuleManagerConfiguration.ModuleApplicationMap> applicationMapList) {
        for(ModuleManagerConfiguration.ModuleApplicationMap applicationMap : applicationMapList) {
            m_supportedMap.put(applicationMap.getApplicationType(),
                                applicationMap.getModuleId());
        }
    }
    
    /**
     * Eager load run from the constructor; failures are logged and do not stop construction.
     */
    private void loadModules () {
        try {
            File moduleDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                File.separator + "module");

            /** check file */
            loadModules (moduleDirectory);
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
        }        
    }

    /**
     * Treats each subdirectory of the given directory as a module id and each entry inside it as a
     * version. Plain files at module level are deleted, and an empty module directory is removed
     * with its contents. loadModuleFromFile rebuilds its path from the deploy property, so the
     * directory passed here must be that same module folder.
     */
    private void loadModules(File directory) {
        try {
            // list() returns null when the directory is missing or unreadable, and in that case
            // nothing is loaded.
            String[] moduleList = directory.list();
            if ((moduleList != null) &&
                (moduleList.length > 0)) {
                for(String module : moduleList) {
                    // stage holds assembled jars, not module directories, so it is never treated
                    // as a module id.
                    if ((module.equals(".")) ||
                        (module.equals("..")) ||
                        (module.equals("stage"))) {
                        continue;
                    }
                    File moduleDirectory = new File(directory, module);
                    if (! moduleDirectory.isDirectory()) {
                        LOGGER.error(CLASS_NAME, "invalid module directory[" + moduleDirectory.getAbsolutePath() + "] ... removing");
                        moduleDirectory.delete();
                        continue;
                    }
                    String[] versionList = moduleDirectory.list();
                    if ((versionList != null) &&
                        (versionList.length > 0)) {
                        for(String version : versionList) {
                            if ((module.equals(".")) ||
                                (module.equals(".."))) {
                                continue;
                            }
                            /** load module version */
                            loadModuleFromFile(module, version);
                        }
                    }
                    else {
                        LOGGER.error(CLASS_NAME, "empty module directory[" + moduleDirectory.getAbsolutePath() + "] ... removing");
                        FileUtil.deleteDirectory(moduleDirectory);
                    }
                }
            }
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    /**
     * Tries the sources in order and stops at the first that yields a started module: the exploded
     * version directory, an assembled jar already in stage, the local Maven repository if enabled,
     * then the network repository if enabled. The last two go through loadModuleFromStage, so a
     * module fetched once is found as an exploded directory on the next run.
     */
    private IModule loadModule (String moduleId, String forcedVersion) {

        IModule module = null;

        /** check file */
        module = loadModuleFromFile(moduleId, forcedVersion);
        if (module == null) {
            /** check stage */
            module = loadModuleFromStage(moduleId, forcedVersion);
        }
        if (module == null) {
            if (m_configuration.getLoadFromLocal()) {
                /** fetch from local repository */
                module = loadModuleFromLocal(moduleId, forcedVersion);
            }
        }
        if (module == null) {
            if (m_configuration.getLoadFromNet()) {
                /** fetch from network repository */
                module = loadModuleFromNet(moduleId, forcedVersion);
            }
        }
        
        return module;
    }

    /**
     * Loads a module from deploy/module/<id>/<version>, where the jars exploded by an earlier
     * stage load live. The directory is cleaned while it is read: subdirectories, non-jar files
     * and jars ending in assembled-<version>.jar are deleted. A version directory that is empty,
     * lacks <id>-<version>.jar, or whose main jar names no module class is deleted whole, so the
     * next lookup falls through to stage or a repository.
     */
    private IModule loadModuleFromFile (String moduleId, String forcedVersion) {
        IModule module = null;
        try {
            LOGGER.info(CLASS_NAME, "load module from file module[" + moduleId + "] version[" + forcedVersion + "]");

            File moduleDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                    File.separator + "module" +
                                    File.separator + moduleId);
            File versionDirectory = new File(moduleDirectory, forcedVersion);
            // A missing directory is logged only at info level, because this is the normal case
            // before the first stage load.
            if (! versionDirectory.exists()) {
                LOGGER.info(CLASS_NAME, "version directory not found[" + versionDirectory.getAbsolutePath() + "]");
                return null;
            }
            if (! versionDirectory.isDirectory()) {
                LOGGER.error(CLASS_NAME, "invalid version directory[" + versionDirectory.getAbsolutePath() + "] ... removing");
                versionDirectory.delete();
                return null;
            }
            String[] jarList = versionDirectory.list();
            if ((jarList == null) || (jarList.length <= 0)) {
                LOGGER.error(CLASS_NAME, "empty version directory[" + versionDirectory.getAbsolutePath() + "] ... removing");
                FileUtil.deleteDirectory(versionDirectory);
                return null;
            }

            File mainJar = null;
            List<File> jars = new ArrayList<File> ();

            // For example, id foo and version 1.2 look for exactly foo-1.2.jar. Other jars go on
            // the class path, but only this one is searched for the module class name.
            String mainJarName = moduleId + "-" + forcedVersion + ".jar";
            LOGGER.info(CLASS_NAME, "searching for main jar[" + mainJarName + "]");

            for(String jar : jarList) {
                if ((jar.equals(".")) ||
                    (jar.equals(".."))) {
                    continue;
                }
                File jarFile = new File(versionDirectory, jar);
                // Because a nested directory is deleted rather than skipped, only flat jar files
                // survive in a version directory.
                if (jarFile.isDirectory()) {
                    LOGGER.error(CLASS_NAME, "invalid jar file[" + jarFile.getAbsolutePath() + "] ... removing");
                    FileUtil.deleteDirectory(jarFile);
                    continue;
                }
                if (!jar.endsWith(".jar")) {
                    LOGGER.error(CLASS_NAME, "invalid jar file[" + jarFile.getAbsolutePath() + "] .... removing");
                    jarFile.delete();
                    continue;
                }
                if (jar.endsWith("assembled-" + forcedVersion + ".jar")) {
                    LOGGER.info(CLASS_NAME, "assembled jar[" + jar + "] .... removing");
                    jarFile.delete();
                    continue;
                }
                jars.add(jarFile);
                if (jar.equals(mainJarName)) {
                    LOGGER.info(CLASS_NAME, "main jar found[" + jar + "]");
                    mainJar = jarFile;
                }
            }

            // All jars that were kept, the main jar included, share one ModuleClassLoader. The
            // module class must have a public no-argument constructor for newInstance.
            if (mainJar != null) {
                String moduleClassName = getModuleClassName(mainJar);
                if (moduleClassName != null) {
                    ModuleClassLoader classLoader = getModuleClassLoader(URLUtil.getUrls(jars));
                    Class moduleClass = classLoader.loadClass(moduleClassName);
                    module = (IModule)moduleClass.newInstance();
                    module.setClassLoader(classLoader);
                    module.setPath(versionDirectory.getAbsolutePath());
                    module.setVersion(forcedVersion);
                    // The first instance stored for a version stays in the cache. If one is
                    // already there, this new instance is still started and returned but is not
                    // cached.
                    Map<String, IModule> versionMap = null;
                    if (m_moduleMap.containsKey(moduleId)) {
                        versionMap = m_moduleMap.get(moduleId);
                    }
                    else {
                        versionMap = new HashMap<String, IModule> ();
                        m_moduleMap.put(moduleId, versionMap);
                    }
                    if (! versionMap.containsKey(forcedVersion)) {
                        versionMap.put(forcedVersion, module);
                    }
                    // start runs after the module has been cached. A module whose start throws
                    // therefore stays in the cache even though this method returns null.
                    module.start(m_context);
                    LOGGER.info(CLASS_NAME, "module loaded[" + moduleId + "]");
                }
                else {
                    LOGGER.error(CLASS_NAME, "module classname not found[" + versionDirectory.getAbsolutePath() + "] ... removing");
                    // Deleting the directory makes the next lookup rebuild it from stage or a
                    // repository.
                    FileUtil.deleteDirectory(versionDirectory);
                }
            }
            else {
                LOGGER.error(CLASS_NAME, "main jar not found[" + versionDirectory.getAbsolutePath() + "] ... removing");
                FileUtil.deleteDirectory(versionDirectory);
            }
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        return module;
    }

    /**
     * Turns deploy/module/stage/<id>-<version>-assembled.jar into deploy/module/<id>/<version>.
     * Nested jars are written into the version directory and together form the class path. The
     * assembled jar stays in stage, so the exploded directory can be rebuilt from it. Returns null
     * when the stage jar is absent, nothing could be exploded, or the main jar yields no module
     * class name.
     */
    private IModule loadModuleFromStage (String moduleId, String forcedVersion) {
        IModule module = null;
        try {
            /** check file */
            File moduleStageDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                    File.separator + "module" +
                                    File.separator + "stage");
            String moduleName = moduleId + "-" + forcedVersion + "-" + "assembled" + ".jar";
            File moduleAssembledFile = new File(moduleStageDirectory, moduleName);

            if (! moduleAssembledFile.exists()) {
                return null;
            }

            File targetDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                                    File.separator + "module" +
                                                    File.separator + moduleId +
                                                    File.separator + forcedVersion);
            if (! targetDirectory.exists()) {
                targetDirectory.mkdirs();
            }

            // isFirst true keeps the assembled jar itself off the class path, so only the jars
            // inside it, and jars nested within those, are listed. A null result means an
            // extraction failed.
            List<File> jarList = getUrls(targetDirectory,
                                          moduleAssembledFile,
                                          true);
            if ((jarList == null) || (jarList.size() <= 0)) {
                LOGGER.error(CLASS_NAME, "failed to explode jars[" + moduleAssembledFile.getAbsolutePath() + "]");
                return null;
            }
            
            // The main jar must be a root entry named <id>-<version>.jar in the assembled jar,
            // because entry paths are flattened with _ on extraction. For example, lib/foo-1.2.jar
            // would land as lib_foo-1.2.jar and not be found here.
            moduleName = moduleId + "-" + forcedVersion + ".jar";
            File moduleFile = new File(targetDirectory, moduleName);

            // When the main jar is absent or has no Module line, the class name is null and the
            // load fails. Unlike loadModuleFromFile, this path deletes nothing.
            String moduleClassName = getModuleClassName(moduleFile);
            if (moduleClassName != null) {
                ModuleClassLoader classLoader = getModuleClassLoader(URLUtil.getUrls(jarList));
                Class moduleClass = classLoader.loadClass(moduleClassName);
                module = (IModule)moduleClass.newInstance();
                module.setClassLoader(classLoader);
                module.setPath(targetDirectory.getAbsolutePath());
                module.setVersion(forcedVersion);
                Map<String, IModule> versionMap = null;
                if (m_moduleMap.containsKey(moduleId)) {
                    versionMap = m_moduleMap.get(moduleId);
                }
                else {
                    versionMap = new HashMap<String, IModule> ();
                    m_moduleMap.put(moduleId, versionMap);
                }
                if (! versionMap.containsKey(forcedVersion)) {
                    versionMap.put(forcedVersion, module);
                }
                module.start(m_context);
                LOGGER.info(CLASS_NAME, "module loaded[" + moduleId + "]");
            }
            else {
                LOGGER.error(CLASS_NAME, "module load failed[" + moduleAssembledFile.getAbsolutePath() + "]");
                return null;
            }
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        return module;
    }

    /**
     * Downloads <id>-<version>-assembled.jar from the configured host, under the path
     * repository/package/id/version, into stage, then loads it through loadModuleFromStage. An
     * error status, a connection failure or a short body returns null.
     */
    private IModule loadModuleFromNet (String moduleId, String forcedVersion) {
        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        File moduleAssembledFile = null;
        InputStream is = null;
        IModule module = null;

        try {
            String host = m_configuration.getHost();
            String repository = m_configuration.getRepository();
            String pack = m_configuration.getPackage();

            String moduleName = moduleId + "-" + forcedVersion + "-" + "assembled" + ".jar";
            String moduleUrl = "http://" + host + "/" + repository + "/" + pack + "/" + moduleId + "/" + forcedVersion + "/" + moduleName;
            LOGGER.info(CLASS_NAME, "fetching module[" + moduleUrl + "]");
            
            File moduleStageDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                    File.separator + "module" +
                                    File.separator + "stage");
            moduleAssembledFile = new File(moduleStageDirectory, moduleName);

            URL repoUrl = new URL(moduleUrl);

            connection = (HttpURLConnection) repoUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);

            connection.connect();

            // getInputStream throws for an error status such as 404, which is the normal answer
            // when the repository lacks this version; the finally block still disconnects.
            try {
                is = connection.getInputStream();
            }
            catch(Exception ignore) {
                return null;
            }

            byte[] bytes = new byte[8196];
            int bytesRead = -1;
            // -1 when the server sends no Content-Length: the jar then ends with the stream
            long totalBytes = connection.getContentLengthLong();
            long totalBytesRead = 0;

            fos = new FileOutputStream(moduleAssembledFile);
            // Reading stops at the announced length or at end of stream, whichever comes first.
            // For example, Content-Length 20000 with the stream closing after 15000 bytes leaves
            // totalBytesRead at 15000, so the check below rejects the file.
            while (((totalBytes < 0) || (totalBytesRead < totalBytes)) &&
                   ((bytesRead = is.read(bytes)) != -1)) {
                totalBytesRead += bytesRead;
                fos.write(bytes, 0, bytesRead);
            }
            // fos is still non-null on this path, which sends it through the deleting branch of
            // the finally block.
            if ((totalBytes >= 0) && (totalBytesRead < totalBytes)) {
                LOGGER.error(CLASS_NAME, "incomplete module[" + moduleName + "] bytes[" + totalBytesRead + "] of[" + totalBytes + "] ... removing");
                return null;
            }
            LOGGER.info(CLASS_NAME, "downloaded module[" + moduleName + "] bytes[" + totalBytesRead + "]");
            // Setting fos to null after closing marks the download as complete, so the finally
            // block keeps the file.
            fos.flush();
            fos.close();
            fos = null;

            // If this stage load fails, the downloaded jar still stays in stage, where the next
            // lookup finds it before any repository.
            module = loadModuleFromStage(moduleId, forcedVersion);
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (fos != null) {
                    // the download broke off or came short: no partial jar stays in the stage
                    fos.close();
                    moduleAssembledFile.delete();
                }
                if (is != null) {
                    is.close();
                }
            }
            catch(Exception ex){}
        }
        return module;
    }

    /**
     * Copies <id>-<version>-assembled.jar from the local Maven repository into stage and loads it
     * from there. The repository root is M2_REPO when that variable is set, non-empty and exists,
     * and otherwise ~/.m2/repository under user.home. For example, id foo-bar at version 1.0 is
     * looked for at <repo>/com/foo/bar/foo-bar/1.0/foo-bar-1.0-assembled.jar.
     */
    private IModule loadModuleFromLocal (String moduleId, String forcedVersion) {
        IModule module = null;

        try {
            String m2Repo = System.getenv("M2_REPO");
            File m2RepoDirectory = null;
            if (m2Repo != null) {
                m2RepoDirectory = new File(m2Repo);
            }
            if ((m2Repo == null) ||
                (m2Repo.length() <= 0) ||
                !m2RepoDirectory.exists()) {
                m2Repo = System.getProperty("user.home") + File.separator + ".m2" + File.separator + "repository";
                m2RepoDirectory = new File(m2Repo);
            }

            LOGGER.info(CLASS_NAME, "loading module[" + moduleId + "] from[" + m2Repo + "]");

            if (!m2RepoDirectory.exists()) {
                LOGGER.error(CLASS_NAME, "directory[" + m2Repo + "] not found ...");
                return null;
            }

            File moduleDirectory = new File(m2Repo + File.separator +
                                            getPackage(moduleId) +
                                            moduleId);
            if (!moduleDirectory.exists()) {
                LOGGER.error(CLASS_NAME, "module directory not found[" + moduleDirectory.getAbsolutePath() + "]");
                return null;
            }
            if (!moduleDirectory.isDirectory()) {
                LOGGER.error(CLASS_NAME, "invalid module directory[" + moduleDirectory.getAbsolutePath() + "]");
                return null;
            }

            File versionDirectory = new File(moduleDirectory, forcedVersion);
            if (!versionDirectory.exists()) {
                LOGGER.error(CLASS_NAME, "version directory not found[" + versionDirectory.getAbsolutePath() + "]");
                return null;
            }
            if (!versionDirectory.isDirectory()) {
                LOGGER.error(CLASS_NAME, "invalid version directory[" + versionDirectory.getAbsolutePath() + "]");
                return null;
            }

            String moduleName = moduleId + "-" + forcedVersion + "-" + "assembled" + ".jar";
            File sourceFile = new File(versionDirectory, moduleName);
            if (! sourceFile.exists()) {
                LOGGER.error(CLASS_NAME, "module[" + sourceFile.getAbsolutePath() + "] not found");
                return null;
            }

            File targetDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                    File.separator + "module" +
                                    File.separator + "stage");
            File targetFile = new File(targetDirectory, moduleName);

            LOGGER.info(CLASS_NAME, "fetching module[file://" + sourceFile.getAbsolutePath() + "]");

            FileUtil.copyFile(sourceFile, targetFile);

            // If this stage load fails, the copied jar stays in stage, and the next lookup finds
            // it there before reaching the local repository.
            module = loadModuleFromStage(moduleId, forcedVersion);
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        return module;
    }

    /**
     * Returns the highest version of the first source that has any, in the same order as
     * loadModule, not the highest across all sources. For example, with 1.0 exploded on disk and
     * 2.0 on the network, 1.0 is returned.
     */
    private String findLatestVersion (String moduleId) {
        String version = null;

        /** check file */
        version = findLatestVersionFromFile(moduleId);
        if (version == null) {
            /** check stage */
            version = findLatestVersionFromStage(moduleId);
        }

        if (version == null) {
            if (m_configuration.getLoadFromLocal()) {
                version = findLatestVersionFromLocal(moduleId);
            }
        }

        if (version == null) {
            if (m_configuration.getLoadFromNet()) {
                /** fetch from network repository */
                version = findLatestVersionFromNet(moduleId);
            }
        }
        return version;
    }

    /**
     * Lists the version subdirectories of deploy/module/<id>. Plain files are ignored, and so are
     * names whose first character StringUtil.isNumeric rejects. VersionUtil.getHighestVersion
     * picks among the rest.
     */
    private String findLatestVersionFromFile (String moduleId) {
        String latestVersion = null;
        try {
            File moduleDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                    File.separator + "module" +
                                    File.separator + moduleId);
            if ((!moduleDirectory.exists()) ||
                (!moduleDirectory.isDirectory())) {
                LOGGER.info(CLASS_NAME, "module[" + moduleId + "] not loaded");
                return null;
            }

            String[] versionList = moduleDirectory.list();
            if ((versionList == null) || (versionList.length <= 0)) {
                return null;
            }
            List<String> versions = new ArrayList<String> ();
            for(String version : versionList) {
                if ((version.equals(".")) ||
                    (version.equals(".."))) {
                    continue;
                }
                if (! StringUtil.isNumeric(version.substring(0, 1))) {
                    continue;
                }
                File versionDirectory = new File(moduleDirectory, version);
                if (versionDirectory.isDirectory()) {
                    LOGGER.info(CLASS_NAME, "found version from file[" + version + "]");
                    versions.add(version);
                }
            }
            if (versions.size() <= 0) {
                return null;
            }
            latestVersion = VersionUtil.getHighestVersion(versions);
            LOGGER.info(CLASS_NAME, "latest version from file[" + latestVersion + "]");
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        return latestVersion;
    }

    /**
     * Derives versions from the names of assembled jars in stage. Only names that start with the
     * id, end in .jar and contain assembled are considered.
     */
    private String findLatestVersionFromStage (String moduleId) {
        String latestVersion = null;

        try {
            File moduleStageDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") +
                                    File.separator + "module" +
                                    File.separator + "stage");
            if ((!moduleStageDirectory.exists()) ||
                (!moduleStageDirectory.isDirectory())) {
                LOGGER.info(CLASS_NAME, "module[" + moduleId + "] not loaded");
                return null;
            }

            String[] jarFiles = moduleStageDirectory.list();
            if ((jarFiles == null) || (jarFiles.length <= 0)) {
                return null;
            }

            List<String> versionList = new ArrayList<String> ();

            for(String jarFile : jarFiles) {
                if ((jarFile.equals(".")) ||
                    (jarFile.equals(".."))) {
                    continue;
                }
                if ((!jarFile.startsWith(moduleId)) ||
                    (!jarFile.endsWith(".jar"))) {
                    continue;
                }
                if (jarFile.indexOf("assembled") == -1) {
                    continue;
                }
                // <moduleId>-<version>-assembled.jar
                String suffix = "-assembled.jar";
                // For example, id foo and file foo-1.2.0-assembled.jar: dropping the first four
                // characters gives 1.2.0-assembled.jar, and cutting before -assembled.jar leaves
                // 1.2.0.
                String s = jarFile.substring(moduleId.length() + 1);
                String version = s.substring(0, s.indexOf(suffix));
                LOGGER.info(CLASS_NAME, "add version from stage[" + version + "]");

                if (! StringUtil.isNumeric(version.substring(0, 1))) {
                    continue;
                }

                versionList.add(version);
            }

            if (versionList.size() <= 0) {
                return null;
            }

            latestVersion = VersionUtil.getHighestVersion(versionList);
            LOGGER.info(CLASS_NAME, "latest version from stage[" + latestVersion + "]");
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }

        return latestVersion;
    }

    /**
     * Requests the listing at repository/package/<id> and deserializes it into an ArtifactRoot,
     * using the serializer that matches the response's Content-Type. Each artifact path is treated
     * as a version string, so the listing's paths must be bare versions. Returns null on an error
     * status, a failed parse or any other exception.
     */
    private String findLatestVersionFromNet (String moduleId) {
        HttpURLConnection connection = null;
        InputStream is = null;
        String version = null;

        try {
            String host = m_configuration.getHost();
            String repository = m_configuration.getRepository();
            String pack = m_configuration.getPackage();

            String moduleUrl = "http://" + host + "/" + repository + "/" + pack + "/" + moduleId;
            LOGGER.info(CLASS_NAME, "fetching versions[" + moduleUrl + "]");

            URL repoUrl = new URL(moduleUrl);

            connection = (HttpURLConnection) repoUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);

            connection.connect();

            try {
                is = connection.getInputStream();
            }
            catch(Exception ignore) {
                return null;
            }

            byte[] bytes = new byte[1024];
            int bytesRead = -1;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((bytesRead = is.read(bytes)) != -1) {
                baos.write(bytes, 0, bytesRead);
            }

            // The body is decoded with the platform default charset.
            String json = new String(baos.toByteArray());
            ISerializer serializer = SerializerFactory.get(connection.getHeaderField("Content-Type"));
            ArtifactRoot artifactRoot = (ArtifactRoot) serializer.deserialize(json);
            List<Artifact> artifactList = artifactRoot.getArtifacts();
            List<String> versionList = new ArrayList<String> ();
            for(Artifact artifact : artifactList) {
                 LOGGER.info(CLASS_NAME, "artifact path[" + artifact.getPath() + "] " +
                            "type[" + artifact.getType() + "]");
                 // The artifact type is logged but never used to filter; every path counts as a
                 // candidate version.
                 versionList.add(artifact.getPath());
            }
            version = VersionUtil.getHighestVersion(versionList);

        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
            }
            catch(Exception ex){}
        }

        return version;
    }

    /**
     * Uses the same repository-root rule and path layout as loadModuleFromLocal. It lists the
     * version subdirectories of <repo>/com/.../<id> and keeps those whose first character passes
     * StringUtil.isNumeric. Only directory names count; whether an assembled jar exists inside is
     * checked only when the module is loaded.
     */
    private String findLatestVersionFromLocal (String moduleId) {
        String latestVersion = null;
        try {
            String m2Repo = System.getenv("M2_REPO");
            File m2RepoDirectory = null;
            if (m2Repo != null) {
                m2RepoDirectory = new File(m2Repo);
            }
            if ((m2Repo == null) ||
                (m2Repo.length() <= 0) ||
                !m2RepoDirectory.exists()) {
                m2Repo = System.getProperty("user.home") + File.separator + ".m2" + File.separator + "repository";
                m2RepoDirectory = new File(m2Repo);
            }

            LOGGER.info(CLASS_NAME, "loading module[" + moduleId + "] from[" + m2Repo + "]");

            if (!m2RepoDirectory.exists()) {
                LOGGER.error(CLASS_NAME, "directory[" + m2Repo + "] not found ...");
                return null;
            }

            File moduleDirectory = new File(m2Repo + File.separator +
                                            getPackage(moduleId) +
                                            moduleId);
            LOGGER.info(CLASS_NAME, "searching module from[" + moduleDirectory.getAbsolutePath() + "]");
            if (!moduleDirectory.exists()) {
                LOGGER.error(CLASS_NAME, "module directory[" + moduleDirectory.getAbsolutePath() + "] not found ...");
                return null;
            }
            if (!moduleDirectory.isDirectory()) {
                LOGGER.error(CLASS_NAME, "not a directory[" + moduleDirectory.getAbsolutePath() + "]");
                return null;
            }
            String[] versionList = moduleDirectory.list();
            if ((versionList == null) || (versionList.length <= 0)) {
                return null;
            }
            List<String> versions = new ArrayList<String> ();
            for(String version : versionList) {
                if ((version.equals(".")) ||
                    (version.equals(".."))) {
                    continue;
                }

                if (! StringUtil.isNumeric(version.substring(0, 1))) {
                    continue;
                }

                File versionDirectory = new File(moduleDirectory, version);
 
                if (versionDirectory.isDirectory()) {
                    versions.add(version);
                }
            }
            if (versions.size() <= 0) {
                return null;
            }
            latestVersion = VersionUtil.getHighestVersion(versions);
            LOGGER.info(CLASS_NAME, "version["+latestVersion+"] found");
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            return null;
        }
        return latestVersion;
    }

    /**
     * Reads MANIFEST.MF from the jar through ZipUtil and returns the value of its Module line.
     * Returns null when the entry is missing or empty, or on any exception, which is logged.
     */
    private String getModuleClassName(File file) {
        String moduleClassName = null;

        try {
            byte[] bytes = ZipUtil.extractFile(file, "MANIFEST.MF");
            if ((bytes == null) || (bytes.length <= 0)) {
                return null;
            }
            String manifest = new String (bytes);
            moduleClassName = getModuleClassName (manifest);
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
        }
        return moduleClassName;
    }

    /**
     * Takes the first line that, once trimmed, starts with Module and contains a colon, and
     * returns the trimmed text between the first and second colon. For example, Module-Class:
     * pkg.FooModule gives pkg.FooModule. Splitting on a newline alone works for CRLF manifests
     * too, because trim strips the trailing carriage return.
     */
    private String getModuleClassName(String manifest) {
        String moduleClassName = null;
        String[] nameValues = manifest.split("\n");

        if ((nameValues == null) ||
            (nameValues.length < 1)) {
            return null;
        }

        for(String nameValue : nameValues) {
            String nv = nameValue.trim();
            if (!nv.startsWith("Module")) {
                continue;
            }
            String[] parts = nv.split(":");
            if ((parts != null) && (parts.length >= 2)) {
                moduleClassName = parts[1].trim();
                break;
            }
        }

        return moduleClassName;
    }

    /**
     * Wraps addJarResource so that any extraction error yields null rather than a partial list.
     * Otherwise the list holds every jar that was written out, in the order found.
     */
    private List<File> getUrls(File moduleDirectory,
                                 File moduleFile,
                                 boolean isFirst) {
        List<File> fileList = new ArrayList<File> ();
        try {
            fileList = addJarResource(fileList,
                                        moduleDirectory,
                                        moduleFile,
                                        isFirst);
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
            // a jar left unexploded: the module is not loaded without it
            return null;
        }
        return fileList;
    }

    /**
     * Walks the jar's entries, writes each nested entry whose name ends in .jar (any letter case)
     * into moduleDirectory, and recurses into each written file with isFirst false. Jars at any
     * nesting depth are therefore extracted and added, each one before its own children. For
     * example, an assembled jar holding foo-1.2.jar and lib/bar.jar adds foo-1.2.jar and
     * lib_bar.jar, while the assembled jar itself is never added.
     */
    private List<File> addJarResource(List<File> fileList,
                                     File moduleDirectory,
                                     File file,
                                     boolean isFirst) throws IOException {
        JarFile jarFile = new JarFile(file);
        if (! isFirst) {
            LOGGER.info(CLASS_NAME, "module classloader[" + file.getName() + "]");
            fileList.add(file);
        }
        else {
            // This changes only this call's local copy, which makes the recursive calls below pass
            // false.
            isFirst = false;
        }
        Enumeration<JarEntry> jarEntries = jarFile.entries();
        while (jarEntries.hasMoreElements()) {
            JarEntry jarEntry = jarEntries.nextElement();
            if (!jarEntry.isDirectory() && isJar(jarEntry.getName())) {
                addJarResource(fileList, moduleDirectory, jarEntryAsFile(jarFile, jarEntry, moduleDirectory), isFirst);
            }
        }
        // Closed once every nested jar has been extracted and walked.
        jarFile.close();
        return fileList;
    }

    /**
     * Writes one entry into moduleDirectory under its path with every / replaced by _, so all
     * nested jars land flat in one directory. An existing file of that name is overwritten, and
     * two entries that flatten to the same name leave the later one.
     */
    private File jarEntryAsFile(JarFile jarFile, JarEntry jarEntry, File moduleDirectory) throws IOException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            String name = jarEntry.getName().replace("/", "_");
            File file = new File(moduleDirectory, name);

            inputStream = jarFile.getInputStream(jarEntry);

            outputStream = new FileOutputStream(file);

            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return file;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    private boolean isJar(String fileName) {
        return (fileName != null) && (fileName.toLowerCase().endsWith(".jar"));
    }
    
    /**
     * Turns a hyphenated id into a Maven group path under com: foo-bar gives com/foo/bar/, using
     * the platform separator and ending with a separator, and callers append the id itself. The
     * regex escapes the hyphen so that it is matched literally.
     */
    private String getPackage (String moduleId) {
        StringBuffer sb = new StringBuffer();
        sb.append("com" + File.separator);
        String[] parts = moduleId.split("\\-");
        for(String part : parts) {
            sb.append(part + File.separator);
        }
        return sb.toString();
    }

    /**
     * Builds the module's class loader with ModuleClassLoader's own loader as parent. The third
     * argument comes from the com.zenlafen.system.deploy.encrypted system property and is true
     * only when that property reads true, ignoring case. Returns null if construction throws.
     */
    private ModuleClassLoader getModuleClassLoader (URL[] urls) {
        ModuleClassLoader classLoader = null;
        try {
            String isEncrypted = System.getProperty("com.zenlafen.system.deploy.encrypted");
            if ((isEncrypted != null) && Boolean.valueOf(isEncrypted)) {
                classLoader = new ModuleClassLoader(urls, ModuleClassLoader.class.getClassLoader(), true);
            }
            else {
                classLoader = new ModuleClassLoader(urls, ModuleClassLoader.class.getClassLoader(), false);
            }
        }
        catch(Exception e) {
            LOGGER.logStackTrace(e);
        }
        return classLoader;
    }

    /**
     * Private, so every instance is built by the context constructor that reads the configuration.
     */
    private ModuleManager () {}
}
