/*
 * Checks where the host finds module jars: versioned folders in the deploy directory, assembled
 * jars in the stage folder, an .m2/repository tree under user.home, and a network repository over
 * HTTP. It also checks ModuleUtil's upload and its argument checks. Each test builds its own
 * temporary deploy directory and starts the host through HostTestSupport. It then checks that an
 * echo request answers and which modules were loaded. Load flags are turned on by rewriting the
 * module manager's JSON setting, and restoreHome puts back user.home after every test.
 */
package com.zenlafen.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlafen.apps.repo.RepositoryServer;
import com.zenlafen.core.common.interfaces.IModuleService;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.module.common.interfaces.IModule;
import com.zenlafen.module.common.util.ModuleUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

/** Loading modules from the deploy directory, the stage, a local and a network repository; ModuleUtil upload. */
public class ModuleLoadingTest extends HostTestSupport
{
    /**
     * Read once when the class loads, before any test changes user.home.
     */
    private static final String HOME = System.getProperty("user.home");
    /**
     * The property whose JSON value configure() rewrites.
     */
    private static final String MANAGER = "com.zenlafen.module.manager.configuration";

    @After
    public void restoreHome()
    {
        // localRepository points user.home into the deploy directory; resetting it after every
        // test keeps that from leaking into later tests.
        System.setProperty("user.home", HOME);
    }

    @Test
    public void theHighestVersionIsTakenAndAForcedVersionIsUsedAsGiven() throws Exception
    {
        newDeploy();
        File mvc = new File(deploy, "module/zenlafen-module-mvc");
        // The 0.1.0 jar is copied as 0.9.0 and 0.10.0. The expected 0.10.0 shows that versions
        // compare by number, since as strings 0.9.0 would sort above 0.10.0.
        for (String version : new String[] { "0.9.0", "0.10.0" })
        {
            new File(mvc, version).mkdirs();
            Files.copy(new File(mvc, "0.1.0/zenlafen-module-mvc-0.1.0.jar").toPath(),
                new File(mvc, version + "/zenlafen-module-mvc-" + version + ".jar").toPath());
        }
        exampleApp("mvc");
        // old forces 0.9.0 while mvc takes the highest version, so two versions of one module are
        // loaded together.
        app("example", "old", "{\"type\":\"application.type.mvc\",\"forcedModuleVersion\":\"0.9.0\",\"actions\":"
            + "{\"echo\":{\"mapping\":\"/echo\",\"className\":\"com.zenlafen.example.actions.EchoAction\"}}}");
        start(properties());
        assertEcho("mvc");
        assertEcho("old");
        // 0.1.0 is absent: only versions some application uses are expected to be loaded.
        assertEquals(Set.of("zenlafen-module-mvc 0.10.0", "zenlafen-module-mvc 0.9.0"), modules());
    }

    @Test
    public void anAssembledJarInTheStageIsExplodedAndLoaded() throws Exception
    {
        newDeploy();
        // With the exploded noserver folder removed, the stage jar is the only source left.
        FileUtil.deleteDirectory(new File(deploy, "module/zenlafen-module-noserver"));
        stage("noserver", "zenlafen-module-noserver");
        exampleApp("noserver");
        start(properties());
        assertEcho("noserver");
        // A dependency jar inside the assembled jar is expected in the exploded version folder.
        assertTrue(new File(deploy, "module/zenlafen-module-noserver/0.1.0/cron4j-2.2.5.jar").isFile());
    }

    @Test
    public void loadFromLocalCopiesTheLatestAssembledJarOfTheLocalRepositoryToTheStage() throws Exception
    {
        newDeploy();
        // With mvc removed from the deploy directory, it can only come from the local repository.
        FileUtil.deleteDirectory(new File(deploy, "module/zenlafen-module-mvc"));
        localRepository();
        exampleApp("mvc");
        start(configure(properties(), "loadFromLocal", ""));
        assertEcho("mvc");
        // Version 0.1.0 is expected to win over the empty 0.0.9, and its assembled jar to be
        // copied into the stage.
        assertTrue(new File(deploy, "module/stage/zenlafen-module-mvc-0.1.0-assembled.jar").isFile());
    }

    @Test
    public void loadFromNetDownloadsTheLatestVersionUploadedWithModuleUtil() throws Exception
    {
        // No newDeploy here: the deploy directory starts with no modules, so mvc must come from
        // the network repository.
        deploy = Files.createTempDirectory("deploy").toFile();
        File repository = Files.createTempDirectory("repository").toFile();
        RepositoryServer server = new RepositoryServer(repository);
        // Port 0 lets the server pick a free port, and start returns that port.
        String repositoryPort = Integer.toString(server.start(0));
        try
        {
            File jar = assembled("mvc", "zenlafen-module-mvc");
            ModuleUtil.upload("127.0.0.1", repositoryPort, "zenlafen-module-mvc/0.1.0", jar.getPath());
            // under a lower version, a jar of another name: loading fails if this version is taken
            ModuleUtil.upload("127.0.0.1", repositoryPort, "zenlafen-module-mvc/0.0.9", jar.getPath());
            // The uploaded bytes are expected under the moduleId/version folder given to upload,
            // with the jar's own file name.
            assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(
                new File(repository, "zenlafen-module-mvc/0.1.0/zenlafen-module-mvc-0.1.0-assembled.jar").toPath()));
            exampleApp("mvc");
            // The host, repository and package members are appended after loadFromNet's value,
            // inside the same JSON object.
            start(configure(properties(), "loadFromNet",
                ",\"host\":\"127.0.0.1:" + repositoryPort + "\",\"repository\":\"repo\",\"package\":\"artifact\""));
            assertEcho("mvc");
            assertTrue(new File(deploy, "module/stage/zenlafen-module-mvc-0.1.0-assembled.jar").isFile());
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void loadFromNetDropsACutJarAndTakesOneSentWithoutContentLength() throws Exception
    {
        deploy = Files.createTempDirectory("deploy").toFile();
        byte[] jar = Files.readAllBytes(assembled("mvc", "zenlafen-module-mvc").toPath());
        // Switches the fake repository between its two answers; it is atomic because the serving
        // thread reads it.
        AtomicBoolean cut = new AtomicBoolean(true);
        // a repository that sends half the jar under its whole length while cut is set, else the jar and no Content-Length
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread(() -> {
            while (!server.isClosed())
            {
                try (Socket socket = server.accept())
                {
                    InputStream in = socket.getInputStream();
                    // Reads byte by byte, shifting each byte into an int, until the last four
                    // bytes are CR LF CR LF (the end of the request headers) or the stream ends.
                    for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) != -1; last = (last << 8) | b);
                    OutputStream out = socket.getOutputStream();
                    // When cut is set, Content-Length gives the full length but only half the
                    // bytes follow. Otherwise there is no length, and the body ends when the try
                    // block closes the socket.
                    out.write((cut.get() ? "HTTP/1.1 200 OK\r\nContent-Length: " + jar.length : "HTTP/1.1 200 OK\r\nConnection: close").getBytes());
                    out.write("\r\n\r\n".getBytes());
                    out.write(jar, 0, cut.get() ? jar.length / 2 : jar.length);
                }
                catch (Exception e)
                {
                }
            }
        });
        // Daemon, so the serving loop cannot keep the JVM alive.
        serving.setDaemon(true);
        serving.start();
        try
        {
            // The version is forced to 0.1.0; the fake server sends the same answer to every
            // request it gets.
            app("example", "mvc", "{\"type\":\"application.type.mvc\",\"forcedModuleVersion\":\"0.1.0\",\"actions\":"
                + "{\"echo\":{\"mapping\":\"/echo\",\"className\":\"com.zenlafen.example.actions.EchoAction\"}}}");
            Properties properties = configure(properties(), "loadFromNet",
                ",\"host\":\"127.0.0.1:" + server.getLocalPort() + "\",\"repository\":\"repo\",\"package\":\"artifact\"");
            start(properties);
            // The cut jar is expected to fail to load: the request answers 503 and nothing is left
            // in the stage.
            assertEquals("503", status(get("/mvc/echo/hi", "Host: example")));
            assertEquals(0, new File(deploy, "module/stage").list().length);
            // Stopped by hand before restarting with the same properties; the @After then stops
            // the second host.
            host.stop();

            cut.set(false);
            start(properties);
            assertEcho("mvc");
        }
        finally
        {
            // Closing the socket makes the pending accept throw and ends the serving loop.
            server.close();
        }
    }

    @Test
    public void activeLoadLoadsEveryModuleAtStartAndLeavesTheStageToLaterLoads() throws Exception
    {
        newDeploy();
        FileUtil.deleteDirectory(new File(deploy, "module/zenlafen-module-noserver"));
        FileUtil.deleteDirectory(new File(deploy, "module/zenlafen-module-mvc"));
        stage("noserver", "zenlafen-module-noserver");
        localRepository();
        exampleApp("noserver");
        // configure is applied twice to the same properties, turning on both flags.
        start(configure(configure(properties(), "activeLoad", ""), "loadFromLocal", ""));
        // no application uses the servlet module: only activeLoad loads it
        assertEquals(Set.of("zenlafen-module-servlet 0.1.0", "zenlafen-module-noserver 0.1.0"), modules());
        assertEcho("noserver");
        // mvc is added after start and loaded on demand, and its module is expected to be found
        // for this later load.
        exampleApp("mvc");
        host.getLoaderService().load("example", "mvc");
        assertEcho("mvc");
    }

    @Test
    public void moduleUtilReportsAMissingJarAndExitsOnWrongArguments() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // The jar path does not exist. Since nothing catches here, upload is expected to print
            // an ERROR line rather than throw.
            ModuleUtil.upload("127.0.0.1", "18799", "zenlafen-module-mvc/0.1.0", "no-such.jar");
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("ERROR: invalid jar file["));
        // Too few arguments for upload, and a bare download. Each runs ModuleUtil in a new JVM on
        // this class path, so its exit cannot end the test's JVM.
        for (String[] args : new String[][] { { "upload", "127.0.0.1", "18799" }, { "download" } })
        {
            ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ModuleUtil.class.getName());
            builder.command().addAll(Arrays.asList(args));
            // stderr is merged into stdout, so one read gets the usage text whichever stream
            // prints it; reading before waitFor keeps a full pipe from blocking the child.
            Process process = builder.redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            // Exit status 255 and a USAGE line are expected for both argument lists.
            assertEquals(output, 255, process.waitFor());
            assertTrue(output, output.startsWith("USAGE: ModuleUtil"));
        }
    }

    private void assertEcho(String context) throws Exception
    {
        String response = get("/" + context + "/echo/hi", "Host: example");
        assertEquals(response, "200", status(response));
        assertEquals("echo from " + context + ": /" + context + "/echo/hi", body(response));
    }

    /** The modules loaded, each as "<moduleId> <version>". */
    private Set<String> modules()
    {
        // Each entry is "<id> <version>", so two versions of one module give two entries.
        Set<String> modules = new TreeSet<String>();
        IModuleService service = (IModuleService) host.getContext().serviceContext().getService(IModuleService.class.getName());
        for (Object module : service.getModules())
        {
            modules.add(((IModule) module).getModuleId() + " " + ((IModule) module).getVersion());
        }
        return modules;
    }

    private static File assembled(String folder, String moduleId)
    {
        // Relative to the example project's working directory: the sibling project's build output,
        // named <moduleId>-0.1.0-assembled.jar.
        return new File("../" + folder + "/target/" + moduleId + "-0.1.0-assembled.jar");
    }

    private void stage(String folder, String moduleId) throws Exception
    {
        new File(deploy, "module/stage").mkdirs();
        // Copied into module/stage under the same file name.
        Files.copy(assembled(folder, moduleId).toPath(), new File(deploy, "module/stage/" + moduleId + "-0.1.0-assembled.jar").toPath());
    }

    /** user.home holds a local repository with the mvc module at 0.1.0, and an empty lower version. */
    private void localRepository() throws Exception
    {
        // user.home moves into the temporary deploy directory, so the repository is deleted along
        // with it.
        System.setProperty("user.home", new File(deploy, "home").getPath());
        File versions = new File(deploy, "home/.m2/repository/com/zenlafen/module/mvc/zenlafen-module-mvc");
        // 0.0.9 stays empty, so taking it would leave no jar to copy.
        new File(versions, "0.0.9").mkdirs();
        new File(versions, "0.1.0").mkdirs();
        Files.copy(assembled("mvc", "zenlafen-module-mvc").toPath(),
            new File(versions, "0.1.0/zenlafen-module-mvc-0.1.0-assembled.jar").toPath());
    }

    /** Turns a load flag of the module manager's settings on, followed by more settings. */
    private static Properties configure(Properties properties, String flag, String more)
    {
        // Replaces "flag":"false" with "flag":"true" followed by more, so more must begin with a
        // comma to add members. With flag loadFromLocal and empty more, the result is
        // "loadFromLocal":"true". If host.properties lacks "flag":"false", nothing changes.
        properties.setProperty(MANAGER, properties.getProperty(MANAGER).replace("\"" + flag + "\":\"false\"", "\"" + flag + "\":\"true\"" + more));
        return properties;
    }
}
