/*
 * Ant task that deploys build outputs listed in a properties file to one named server without any
 * dialog. execute reads the file named by the tbx.build.info system property and finds the server
 * whose name equals serverRef in the list from Deploy.getServerList. It resolves each chosen entry
 * against the tbx.workspace directory, and deploy sends each archive through a DeployTask or
 * ClientDeployTask, set up as Deploy does. Missing build info, a missing workspace or an unknown
 * server each end the build with a BuildException.
 */
package it.codegen.ant;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DeployHelper extends Task {

	public String type;
	public String module;
	public String serverRef;

	public void execute() throws BuildException {
		List<Server> servers = Deploy.getServerList(type);
		Server selectedServer = null;
		String buildInfoPath = System.getProperty("tbx.build.info");
		if (buildInfoPath != null && !buildInfoPath.equals("")) {

			Properties buildInfo = new Properties();
			try {
				FileInputStream in = new FileInputStream(new File(buildInfoPath));
				buildInfo.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException(e.fillInStackTrace());
			}

			String workspacePath = System.getProperty("tbx.workspace");
			if (workspacePath != null && !workspacePath.equals("")) {
				// Every server with a matching name is processed, so duplicate names deploy the
				// same files more than once.
				for (Server server : servers) {
					if (server.getName().equals(serverRef)) {
						selectedServer = server;
						// With "all", every key starting with type plus an underscore is deployed,
						// e.g. type client and client_Hotel=out/Hotel.zip gives
						// workspace/out/Hotel.zip. Otherwise the single key type_module must
						// exist.
						if (module.equalsIgnoreCase("all")) {
							for (Enumeration keys = buildInfo.keys(); keys
									.hasMoreElements();) {

								String key = keys.nextElement().toString();
								if (key.startsWith(type + "_")) {
									File uploadFile = new File(workspacePath
											+ File.separator
											+ buildInfo.getProperty(key).trim());
									deploy(selectedServer, uploadFile);
								}
							}
						} else {
							File uploadFile = null;
							if (buildInfo.containsKey(type + "_" + module)) {
								uploadFile = new File(workspacePath
										+ File.separator
										+ buildInfo.getProperty(type + "_"
												+ module).trim());
								deploy(selectedServer, uploadFile);
							} else {
								throw new BuildException(
										"Build File Information not found for "
												+ type + "  " + module);
							}
						}
					}
				}
				// Checked only after the loop, so it fires only when no server name matched
				// serverRef.
				if (selectedServer == null) {
					throw new BuildException("Incorrect Server Specifie : "+serverRef);
				}
			} else {
				throw new BuildException(
						"TBX Workspace path not found please set the tbx.workspace path ");
			}
		} else {
			throw new BuildException(
					"Build location informations not found please set the tbx.build.info path ");
		}

	}

	/**
	 * The source directory is the archive's absolute path with its name removed, and each call
	 * deploys only that one file to the given server.
	 */
	public void deploy(Server selectedServer, File uploadFile) {
		DeployTask dt;
		if (type != null && type.equalsIgnoreCase("client")) {
			dt = new ClientDeployTask();
		} else {
			dt = new DeployTask();
		}

		System.out.println("Deploying to :  " + selectedServer);
		dt.setSourceDir(uploadFile.getAbsolutePath().substring(
				0,
				uploadFile.getAbsolutePath().length()
						- uploadFile.getName().length()));
		System.out.println(dt.sourceDir);
		dt.setFiles(new File[] { uploadFile });
		dt.setFtpServer(selectedServer.getFtpServer());
		dt.setFtpUser(selectedServer.getFtpUser());
		dt.setFtpPassword(selectedServer.getFtpPassword());
		dt.setFtpPath(selectedServer.getFtpPath());
		dt.setTranferMethod(selectedServer.getTranferMethod());
		dt.deploy("all");
		System.out.println("Deploying Completed :  " + selectedServer);

	}

	public String getServerRef() {
		return serverRef;
	}

	public void setServerRef(String serverRef) {
		this.serverRef = serverRef;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

}
