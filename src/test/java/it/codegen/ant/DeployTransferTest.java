/*
 * Runs DeployTask, ClientDeployTask, DeployHelper and Deploy against the FTP and SCP servers that
 * StandInServers starts once for the class on 127.0.0.1. Both servers serve one root folder, and
 * the server list points at /upload/, so uploads are checked as files in root/upload. The class
 * replaces user.home, user.dir and System.in, and answers console prompts through System.in. After
 * the class, user.home and user.dir are restored and the tbx properties are cleared.
 */
package it.codegen.ant;

import static it.codegen.ant.DeployTasksTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The deploy jobs, against the stand-in FTP and SCP servers on localhost. */
public class DeployTransferTest {

	/**
	 * Static and shared by all tests. It holds the server root, .ssh/known_hosts and one work
	 * folder per test, and is deleted after the class.
	 */
	@ClassRule
	public static TemporaryFolder	tmp	= new TemporaryFolder();
	static StandInServers			servers;
	static File						upload;
	static File						work;
	static String					userDir	= System.getProperty("user.dir");
	static String					userHome	= System.getProperty("user.home");

	@BeforeClass
	public static void startServers() throws Exception {
		servers = new StandInServers(tmp.newFolder("root"));
		// known_hosts of the stand-in's host key, under the tests' own user.home
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
		write(new File(tmp.getRoot(), ".ssh/known_hosts"), servers.knownHostsLine() + "\n");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		servers.stop();
		System.setProperty("user.home", userHome);
		System.setProperty("user.dir", userDir);
		System.clearProperty("tbx.serverlist.path");
		System.clearProperty("tbx.autodeploy");
		System.clearProperty("tbx.build.info");
		System.clearProperty("tbx.workspace");
	}

	@Before
	public void newFolders() throws Exception {
		upload = new File(tmp.getRoot(), "root/upload");
		// Empties upload before each test, so that absence checks such as old.war or S.war are not
		// affected by earlier tests; only direct files are deleted.
		for (File old : upload.exists() ? upload.listFiles() : new File[0])
			old.delete();
		upload.mkdirs();
		work = tmp.newFolder();
		// DeployTask reads tbxserverlist.xml from the working directory
		System.setProperty("user.dir", work.getAbsolutePath());
		// Two servers, web of type service and agents of type client, both FTP to /upload/ on
		// localhost with the StandInServers user and password.
		File list = write(new File(work, "tbxserverlist.xml"), "<servers>" + server("web", "service", "ftp")
				+ server("agents", "client", "ftp") + "</servers>");
		System.setProperty("tbx.serverlist.path", list.getAbsolutePath());
	}

	static String server(String name, String type, String mode) {
		return "<server name=\"" + name + "\" type=\"" + type + "\" ip=\"localhost\" user=\"" + StandInServers.USER
				+ "\" passwd=\"" + StandInServers.PASSWORD + "\" path=\"/upload/\" mode=\"" + mode + "\"/>";
	}

	/** All answers at once, as a pipe gives them. */
	static void answer(String... lines) {
		// Joins the lines with newlines and adds a final one, so answer("2", "1") gives "2\n1\n";
		// each call replaces System.in.
		System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Fixed modification times give the files a known age order; deployTaskSendsTheChosenFileByFtp
	 * expects new.war, the later one, to be sent and old.war not.
	 */
	static File file(File dir, String name, long modified) throws Exception {
		File f = write(new File(dir, name), "content of " + name);
		f.setLastModified(modified);
		return f;
	}

	static String agentXml() throws Exception {
		return new String(Files.readAllBytes(new File(upload, "agent.xml").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Sets only type, file extension and the work folder as source; callers add the transfer
	 * method or server details.
	 */
	static DeployTask consoleTask(DeployTask task, String type, String fileType) {
		task.setType(type);
		task.setFileType(fileType);
		task.setSourceDir(work.getAbsolutePath());
		return task;
	}

	@Test
	public void deployTaskSendsTheChosenFileByFtp() throws Exception {
		file(work, "old.war", 1000000000000L);
		file(work, "new.war", 1100000000000L);
		answer("2", "1");
		consoleTask(new DeployTask(), "service", "war").execute();
		assertTrue(new File(upload, "new.war").exists());
		assertFalse(new File(upload, "old.war").exists());
	}

	@Test
	public void deployTaskSendsByScp() throws Exception {
		file(work, "app.war", 1000000000000L);
		answer("1", "1");
		DeployTask task = consoleTask(new DeployTask(), "service", "war");
		task.setTranferMethod("scp");
		task.execute();
		assertEquals("content of app.war", new String(Files.readAllBytes(new File(upload, "app.war").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void choiceRules() throws Exception {
		DeployTask task = consoleTask(new DeployTask(), "service", "war");
		task.setFiles(new File[] { file(work, "a.war", 1L), file(work, "b.war", 2L), file(work, "c.war", 3L) });
		task.setFtpServer("localhost");
		task.setFtpUser(StandInServers.USER);
		task.setFtpPassword(StandInServers.PASSWORD);
		task.setFtpPath("/upload/");
		// Expected zero-based indices: over three files, "2-4" gives 1 and 2, so the range counts
		// from one and is clipped to the file count. "ALL" gives every file and "4,x" gives none.
		assertEquals(Arrays.asList(1, 2), task.deployFTP("2-4"));
		assertEquals(Arrays.asList(0, 1, 2), task.deployFTP("ALL"));
		assertEquals(Arrays.asList(), task.deployFTP("4,x"));
		// For SCP the test expects a range such as "1-2" to give nothing, while the single number
		// "2" gives index 1.
		assertEquals(Arrays.asList(), task.deploySCP("1-2"));
		assertEquals(Arrays.asList(1), task.deploySCP("2"));
	}

	@Test
	public void clientDeployTaskUpdatesAgentXml() throws Exception {
		write(new File(upload, "agent.xml"), "<agent><module name=\"Other\" version=\"1\"/></agent>");
		file(work, "Booking.zip", 1000000000000L);
		answer("1", "1");
		DeployTask task = consoleTask(new ClientDeployTask(), "client", "zip");
		task.setTranferMethod("scp");
		task.execute();
		assertTrue(new File(upload, "Booking.zip").exists());
		// (?s) lets .* cross line breaks; Booking must get a numeric version, while the existing
		// Other module keeps version 1.
		assertTrue(agentXml(), agentXml().matches("(?s).*<module name=\"Booking\" version=\"\\d+\"/>.*"));
		assertTrue(agentXml(), agentXml().contains("<module name=\"Other\" version=\"1\"/>"));
		// Checks that no agent.xml is left at the relative path agent.xml once the task has
		// finished.
		assertFalse(new File("agent.xml").exists());
	}

	@Test
	public void deployHelperSendsAllClientModules() throws Exception {
		write(new File(upload, "agent.xml"), "<agent><module name=\"A\" version=\"1\"/></agent>");
		file(work, "build/A.zip", 1L);
		file(work, "build/B.zip", 1L);
		file(work, "build/S.war", 1L);
		File buildInfo = write(new File(work, "build.properties"),
				"client_A=build/A.zip\nclient_B=build/B.zip\nservice_S=build/S.war\n");
		System.setProperty("tbx.build.info", buildInfo.getAbsolutePath());
		System.setProperty("tbx.workspace", work.getAbsolutePath());
		DeployHelper helper = new DeployHelper();
		helper.setType("client");
		// Module "all" with type client is expected to send every client_ entry of
		// build.properties and skip service_S. In agent.xml, A's old version is replaced and B is
		// added.
		helper.setModule("all");
		helper.setServerRef("agents");
		helper.execute();
		assertTrue(new File(upload, "A.zip").exists());
		assertTrue(new File(upload, "B.zip").exists());
		assertFalse(new File(upload, "S.war").exists());
		assertFalse(agentXml(), agentXml().contains("version=\"1\""));
		assertTrue(agentXml(), agentXml().matches("(?s).*<module name=\"B\" version=\"\\d+\"/>.*"));
	}

	@Test
	public void deployAutodeploysToServerRef() throws Exception {
		File war = file(work, "site.war", 1L);
		// With tbx.autodeploy true and serverRef web, the test expects the upload to happen with
		// no console answers, and the server name to be stored as a key in sereverselection.txt
		// under the USERPROFILE folder.
		System.setProperty("tbx.autodeploy", "true");
		Deploy deploy = new Deploy();
		deploy.setType("service");
		deploy.setFile(war.getAbsolutePath());
		deploy.setServerRef("web");
		deploy.execute();
		assertTrue(new File(upload, "site.war").exists());
		Properties remembered = new Properties();
		remembered.load(Files.newInputStream(new File(System.getenv("USERPROFILE"), "sereverselection.txt").toPath()));
		assertTrue(remembered.containsKey("web"));
	}
}
