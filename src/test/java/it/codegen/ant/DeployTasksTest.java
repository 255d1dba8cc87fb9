/*
 * Tests the Ant tasks that need no server. WaspUpdatorTask runs on a jar built in the temporary
 * folder, Deploy.getServerList reads a small server list, and DeployHelper is checked for its
 * failure messages. The write helper is also imported by DeployTransferTest. System properties set
 * by a test are cleared after each test, since they are JVM-wide and would otherwise carry into
 * the next test.
 */
package it.codegen.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs and rules that need no server. */
public class DeployTasksTest {

	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	/**
	 * Runs after every test, including failed ones, because deployHelperStopsWithItsMessage sets
	 * these properties and leaves them set.
	 */
	@After
	public void clearProperties() {
		System.clearProperty("tbx.build.info");
		System.clearProperty("tbx.workspace");
		System.clearProperty("tbx.serverlist.path");
	}

	static File write(File file, String text) throws Exception {
		// Creates missing parent folders, so callers can pass nested paths such as build/A.zip.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static byte[] entry(JarFile jar, String name) throws Exception {
		// Reads one entry whole; the caller must pass a name that exists in the jar.
		InputStream in = jar.getInputStream(jar.getEntry(name));
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	/**
	 * Builds a jar with three entries: the caller's package.xml, an old WSDL and a class. It also
	 * writes a replacement Company.wsdl two folders above the jar, so tmp/ws/Company.jar gets
	 * tmp/Company.wsdl. It then configures the task without running it.
	 */
	static WaspUpdatorTask waspUpdator(File jarFile, String packageXml) throws Exception {
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
		String[][] entries = { { "WASP-INF/package.xml", packageXml }, { "WASP-INF/wsdl/Company.wsdl", "<old/>" },
				{ "com/Company.class", "classbytes" } };
		for (String[] e : entries) {
			jar.putNextEntry(new JarEntry(e[0]));
			jar.write(e[1].getBytes(StandardCharsets.UTF_8));
		}
		jar.close();
		File wsdl = write(new File(jarFile.getParentFile().getParentFile(), "Company.wsdl"), "<new/>");

		WaspUpdatorTask task = new WaspUpdatorTask();
		task.setFilePath(jarFile.getAbsolutePath());
		task.setWsdlFilePath(wsdl.getAbsolutePath());
		task.setVersion("4.4.5");
		task.setPreload("true");
		return task;
	}

	@Test
	public void waspUpdatorRewritesPackageXmlAndWsdl() throws Exception {
		File jarFile = new File(tmp.newFolder("ws"), "Company.jar");
		// Expected: version and preload are written into package.xml, the WSDL entry takes the
		// file's content, and the class entry stays byte-for-byte the same.
		waspUpdator(jarFile, "<package version=\"1.0\"><service-instance name=\"s\"/></package>").execute();

		JarFile result = new JarFile(jarFile);
		String packageXml = new String(entry(result, "WASP-INF/package.xml"), StandardCharsets.UTF_8);
		assertTrue(packageXml, packageXml.contains("version=\"4.4.5\""));
		assertTrue(packageXml, packageXml.contains("preload=\"true\""));
		assertEquals("<new/>", new String(entry(result, "WASP-INF/wsdl/Company.wsdl"), StandardCharsets.UTF_8));
		assertArrayEquals("classbytes".getBytes(StandardCharsets.UTF_8), entry(result, "com/Company.class"));
		result.close();
	}

	@Test
	public void waspUpdatorFailsAndKeepsTheJarWhenPackageXmlHasNoServiceInstance() throws Exception {
		File dir = tmp.newFolder("ws");
		File jarFile = new File(dir, "Company.jar");
		// This package.xml has no service-instance element, and the test expects execute to throw
		// BuildException.
		WaspUpdatorTask task = waspUpdator(jarFile, "<package version=\"1.0\"/>");
		byte[] original = Files.readAllBytes(jarFile.toPath());
		try {
			task.execute();
			fail("no BuildException");
		} catch (BuildException e) {
			assertArrayEquals(original, Files.readAllBytes(jarFile.toPath()));
			// Besides the jar being unchanged, nothing named Company.jar. followed by a suffix may
			// be left in the folder after the failure.
			assertFalse(Arrays.toString(dir.list()), Arrays.toString(dir.list()).contains("Company.jar."));
		}
	}

	@Test
	public void serverListKeepsOnlyTheTypeInAnyCase() throws Exception {
		File list = write(new File(tmp.getRoot(), "tbxserverlist.xml"), "<servers>"
				+ "<server name=\"a\" type=\"Client\" ip=\"localhost\" user=\"u\" passwd=\"p\" path=\"/a/\" mode=\"scp\"/>"
				+ "<server name=\"b\" type=\"service\" ip=\"localhost\" user=\"u\" passwd=\"p\" path=\"/b/\" mode=\"ftp\"/>"
				+ "</servers>");
		// Expects only servers whose type matches "client" ignoring case: "Client" is kept and
		// "service" is dropped. Attribute path becomes ftpPath and mode becomes the transfer
		// method.
		List<Server> servers = Deploy.getServerList(list.getAbsolutePath(), "client");
		assertEquals(1, servers.size());
		assertEquals("a", servers.get(0).getName());
		assertEquals("/a/", servers.get(0).getFtpPath());
		assertEquals("scp", servers.get(0).getTranferMethod());
		// A missing list file is expected to give an empty list, not an exception.
		assertTrue(Deploy.getServerList(new File(tmp.getRoot(), "none.xml").getAbsolutePath(), "client").isEmpty());
	}

	@Test
	public void deployHelperStopsWithItsMessage() throws Exception {
		File list = write(new File(tmp.getRoot(), "tbxserverlist.xml"), "<servers><server name=\"s1\" type=\"service\" "
				+ "ip=\"localhost\" user=\"u\" passwd=\"p\" path=\"/upload/\" mode=\"ftp\"/></servers>");
		System.setProperty("tbx.serverlist.path", list.getAbsolutePath());
		File buildInfo = write(new File(tmp.getRoot(), "build.properties"), "service_A=build/A.war\n");
		List<String> messages = new ArrayList<String>();
		// Each row holds the build-info path, the workspace and the server name. A null leaves the
		// property from the previous row in place, so each row supplies one more piece. The four
		// runs then stop at four checks in turn: no tbx.build.info, no tbx.workspace, unknown
		// server s9, and no entry for module B of type service, since the file lists only
		// service_A.
		String[][] steps = { { null, null, "s1" }, { buildInfo.getAbsolutePath(), null, "s1" },
				{ buildInfo.getAbsolutePath(), tmp.getRoot().getAbsolutePath(), "s9" },
				{ buildInfo.getAbsolutePath(), tmp.getRoot().getAbsolutePath(), "s1" } };
		for (String[] step : steps) {
			if (step[0] != null) System.setProperty("tbx.build.info", step[0]);
			if (step[1] != null) System.setProperty("tbx.workspace", step[1]);
			DeployHelper helper = new DeployHelper();
			helper.setType("service");
			helper.setModule("B");
			helper.setServerRef(step[2]);
			try {
				helper.execute();
				fail("no BuildException for " + step[2]);
			} catch (BuildException e) {
				messages.add(e.getMessage());
			}
		}
		assertTrue(messages.get(0), messages.get(0).contains("tbx.build.info"));
		assertTrue(messages.get(1), messages.get(1).contains("tbx.workspace"));
		// Compared as exact text, so the message must keep this wording.
		assertEquals("Incorrect Server Specifie : s9", messages.get(2));
		assertTrue(messages.get(3), messages.get(3).startsWith("Build File Information not found for service"));
	}
}
