/*
 * Extends the base deploy so that, after archives are sent to a server, the server's agent.xml is
 * fetched into the current directory. It is then handed to AgentXMLUpdator with the names of the
 * modules just deployed, sent back and deleted locally. Transfer uses scp when tranferMethod is
 * "scp" in any letter case and FTP otherwise. Both use the server, path and login fields inherited
 * from the base task.
 */
package it.codegen.ant;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.optional.net.FTP;
import org.apache.tools.ant.taskdefs.optional.ssh.Scp;
import org.apache.tools.ant.types.FileSet;

public class ClientDeployTask extends DeployTask {

	@Override
	public Vector<Integer> deploy(String choice) throws BuildException {
		// The returned values are used below as indices into files, so they pick out the archives
		// the base deploy reports as sent.
		Vector<Integer> deployedFiles = super.deploy(choice);
		updateAgentXML(deployedFiles);
		return deployedFiles;
	}

	/**
	 * Module names are the archive names with their last four characters cut off, e.g. "Hotel.zip"
	 * becomes "Hotel". Nothing is fetched or changed when the list is empty.
	 */
	private void updateAgentXML(Vector<Integer> deployedFiles) {
		Vector<String> moduleNames = new Vector<String>();
		for (Integer deployedFile : deployedFiles) {
			moduleNames.addElement(files[deployedFile].getName().substring(0,
					files[deployedFile].getName().length() - ".zip".length()));
		}
		if (deployedFiles.size() > 0) {
			downloadAgentXML();

			try {
				// Runs between download and upload so the edited copy is what gets sent back; any
				// failure ends the build before the upload.
				AgentXMLUpdator.updateXML("agent.xml", moduleNames);
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException(e);
			}
			uploadAgentXML();
			Delete delete = new Delete();
			delete.setFile(new File("agent.xml"));
			// Removes the local working copy once it has been sent back.
			delete.execute();
		}
	}

	/**
	 * Fetches agent.xml from ftpPath into the current directory. ftpPath is joined to the file
	 * name as is, so it must end with a separator, e.g. "/home/app/" gives "/home/app/agent.xml".
	 */
	private void downloadAgentXML() throws BuildException {
		System.out.println("Downloading : " + ftpServer + ":" + ftpPath
				+ "agent.xml");
		if (tranferMethod != null && tranferMethod.equalsIgnoreCase("scp")) {
			Scp scp = new Scp();
			scp.setProject(new Project());
			scp.init();
			scp.setVerbose(true);
			// Ant's scp remote form user:password@host:path names the remote file to copy.
			scp.setFile(ftpUser + ":" + ftpPassword + "@" + ftpServer + ":"
					+ ftpPath + "agent.xml");
			scp.setTodir(".");
			scp.execute();
		} else {

			FTP ftp = new FTP();
			ftp.setProject(new Project());
			ftp.setServer(ftpServer);
			ftp.setUserid(ftpUser);
			ftp.setPassword(ftpPassword);
			ftp.setRemotedir(ftpPath);
			FTP.Action action = new FTP.Action();
			action.setValue("get");
			ftp.setAction(action);
			ftp.setVerbose(true);
			FileSet fs = new FileSet();
			fs.setFile(new File("agent.xml"));
			fs.setDir(new File("."));
			ftp.addFileset(fs);
			ftp.execute();
		}
	}

	/**
	 * Mirror of the download: sends the local agent.xml to the ftpPath directory, choosing scp or
	 * FTP the same way.
	 */
	private void uploadAgentXML() throws BuildException {
		System.out.println("Uploading : " + ftpServer + ":" + ftpPath
				+ "agent.xml");
		if (tranferMethod != null && tranferMethod.equalsIgnoreCase("scp")) {
			Scp scp = new Scp();
			scp.setProject(new Project());
			scp.init();
			scp.setVerbose(true);
			scp.setTodir(ftpUser + ":" + ftpPassword + "@" + ftpServer + ":"
					+ ftpPath);
			FileSet fs = new FileSet();
			fs.setFile(new File("agent.xml"));
			fs.setDir(new File("."));
			scp.addFileset(fs);
			scp.execute();
		} else {
			FTP ftp = new FTP();
			ftp.setProject(new Project());
			ftp.setServer(ftpServer);
			ftp.setUserid(ftpUser);
			ftp.setPassword(ftpPassword);
			ftp.setRemotedir(ftpPath);
			FTP.Action action = new FTP.Action();
			action.setValue("put");
			ftp.setAction(action);
			ftp.setVerbose(true);
			FileSet fs = new FileSet();
			fs.setFile(new File("agent.xml"));
			fs.setDir(new File("."));
			ftp.addFileset(fs);
			ftp.execute();
		}
	}

	/**
	 * Runs one scp download and upload against fixed settings, without updating the file in
	 * between.
	 */
	public static void main(String[] args) {
		ClientDeployTask cdt = new ClientDeployTask();
		cdt.setFtpServer("192.168.0.97");
		cdt.setFtpPath("/home/deployuser/");
		cdt.setFtpUser("deployuser");
		cdt.setFtpPassword("<ftp-password>");
		cdt.setTranferMethod("scp");
		cdt.downloadAgentXML();
		cdt.uploadAgentXML();
	}
}
