/*
 * Stand-in servers, for tests and for trying the tasks by hand: no FTP or SSH server runs on these
 * machines. It starts, on 127.0.0.1, an FTP server on port 21 (Apache FtpServer) and an SSH server
 * with SCP on port 22 (Apache MINA SSHD), one user and password, both serving one folder as their
 * root "/", so that a server-list path such as /upload/ lands in <folder>/upload.
 */
package it.codegen.ant;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class StandInServers {

	public static final String	USER		= "deploy";
	public static final String	PASSWORD	= "deploy";

	private FtpServer			ftp;
	private SshServer			ssh;

	public StandInServers(File root) throws Exception {
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		ftpFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(root.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		ftpFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		ftpFactory.getUserManager().save(user);
		ftp = ftpFactory.createServer();
		ftp.start();

		ssh = SshServer.setUpDefaultServer();
		ssh.setHost("127.0.0.1");
		ssh.setPort(22);
		// the host key is kept between starts, so that its known_hosts line stays good
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
				new File(System.getProperty("java.io.tmpdir"), "standin-hostkey.ser").toPath()));
		ssh.setPasswordAuthenticator((name, password, session) -> USER.equals(name) && PASSWORD.equals(password));
		ssh.setFileSystemFactory(new VirtualFileSystemFactory(root.getAbsoluteFile().toPath()));
		ssh.setCommandFactory(new ScpCommandFactory());
		ssh.start();
	}

	/** The known_hosts line for the SSH server's host key, as "localhost <type> <key>". */
	public String knownHostsLine() throws Exception {
		return "localhost " + PublicKeyEntry.toString(ssh.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
	}

	public void stop() throws Exception {
		ssh.stop();
		ftp.stop();
	}

	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 0 ? args[0] : "deploy-root");
		new File(root, "upload").mkdirs();
		StandInServers servers = new StandInServers(root);
		System.out.println("FTP on 127.0.0.1:21 and SCP on 127.0.0.1:22, user " + USER + ", password " + PASSWORD
				+ ", serving " + root.getAbsolutePath());
		System.out.println(servers.knownHostsLine());
		Thread.currentThread().join();
	}
}
