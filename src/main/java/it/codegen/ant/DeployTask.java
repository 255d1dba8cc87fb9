/*
 * Runs an interactive deployment as an Ant task. It lists the files in sourceDir whose names end
 * with fileType, oldest first, and asks on standard input which ones to send. It then asks which
 * servers of the configured type should receive them. For each chosen server it copies that
 * server's connection settings into the inherited fields and calls deploy(choice), which uses SCP
 * when tranferMethod is "scp" in any case and FTP otherwise. getModuleChoice must run first,
 * because it fills the files array that both deploy methods index by one-based position.
 */
package it.codegen.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.net.FTP;
import org.apache.tools.ant.taskdefs.optional.ssh.Scp;
import org.apache.tools.ant.types.FileSet;

public class DeployTask extends Deploy {

	protected String				sourceDir;
	protected String				fileType;
	/**
	 * Filled by getModuleChoice in oldest-first order; every number shown in the menu is a
	 * position in this array plus one.
	 */
	protected File[]				files	= null;
	// one reader for both answers, so a line that it has read ahead is not lost
	private BufferedReader			input	= new BufferedReader(new InputStreamReader(System.in));

	public void execute() throws BuildException {

		deploy();

		System.out.println("Completed.............");
	}

	public File[] getFiles() {
		return files;
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	public void deploy() {

		String choice = getModuleChoice();
		// Stops before asking about servers when the answer is null, empty or blank, or when no
		// file matched the suffix.
		if (choice == null || choice.trim().equals("") || this.files == null || this.files.length == 0) return;

		List<Server> serverChoice = getServerChoice();

		for (Server server : serverChoice) {
			// Every chosen server overwrites the same fields, so after the loop they hold the last
			// server's settings.
			this.ftpServer = server.getFtpServer();
			this.ftpUser = server.getFtpUser();
			this.ftpPassword = server.getFtpPassword();
			this.ftpPath = server.getFtpPath();

			deploy(choice);
		}
	}

	public Vector<Integer> deploy(String choice) {
		if (tranferMethod != null && tranferMethod.equalsIgnoreCase("scp")) {
			return deploySCP(choice);
		} else {
			return deployFTP(choice);
		}
	}

	public List<Server> getServerChoice() {
		// Only servers whose type equals this.type exactly are offered, and the user picks them by
		// their one-based position in the printed list.
		List<Server> slist = getServerList(System.getProperty("user.dir") + File.separator + "tbxserverlist.xml", this.type);
		List<Server> offered = new ArrayList<Server>();
		for (Server server : slist) {
			if (server.getType().equals(this.type)) {
				offered.add(server);
			}
		}
		int count = 1;
		System.out.println("Please Select Servers to Deploy : ");
		for (Server server : offered) {
			System.out.println(count + "  : " + server.getName() + " [" + server.getFtpPath() + "]");
			count++;
		}
		String choice = null;
		try {
			System.out.println("Please Enter servers to be deployed : ");
			choice = input.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<Server> retSlist = new ArrayList<Server>();
		// At end of input the empty list is returned, so deploy() sends nothing.
		if (choice == null) return retSlist;

		// Each comma-separated token is a one-based position, so "1,3" picks the first and third
		// offered servers. A token that does not parse or is out of range prints a stack trace and
		// is skipped. Tokens are not trimmed, so " 3" fails to parse. A repeated number adds that
		// server twice.
		String[] indexes = choice.split(",");
		for (int i = 0; i < indexes.length; i++) {
			try {
				retSlist.add(offered.get(Integer.parseInt(indexes[i]) - 1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retSlist;
	}

	public String getModuleChoice() throws BuildException {
		String choice = null;
		// A sourceDir that is not an existing directory ends in the BuildException below; a null
		// sourceDir makes this constructor throw instead.
		File file = new File(this.sourceDir);
		if (file.exists() && file.isDirectory()) {
			this.files = file.listFiles(new FilenameFilter() {
				public boolean accept(File file, String name) {
					// This is a case-insensitive suffix test with no dot required, so fileType
					// "war" also matches a name such as "mywar".
					return name.toLowerCase().endsWith(DeployTask.this.fileType.toLowerCase());
				}
			});

			Vector<File> temp = new Vector<File>(this.files.length);
			for (File element : files) {
				temp.add(element);
			}
			// oldest first
			Collections.sort(temp, new Comparator<File>() {

				public int compare(File o1, File o2) {
					if (o1.lastModified() > o2.lastModified()) return 1;
					else if (o1.lastModified() < o2.lastModified()) return -1;
					else return 0;
				}
			});

			// Writes the sorted order back into files, so the menu numbers and the indexes used by
			// deployFTP and deploySCP refer to the same order.
			for (int i = 0; i < temp.size(); i++)
				files[i] = temp.elementAt(i);

			String padding = "                                   ";
			for (int i = 0; i < files.length; i++) {
				File aFile = files[i];
				String name = aFile.getName();
				// Names shorter than the 35-character padding are filled with spaces to 35
				// characters; longer names are printed whole.
				if (name.length() < padding.length()) {
					name = name + padding.substring(name.length());
				}

				System.out.println(String.format("%3d . %20s  %20s", (i + 1), name, new Date(aFile.lastModified()).toString()));

			}
		} else {
			throw new BuildException("ERROR : Invalid Directory : " + sourceDir);
		}
		// Typing "all" in any case sends every listed file.
		System.out.println("all. All Available");

		try {
			System.out.println("Please Enter the Items to be deployed");
			// The line is returned untrimmed, so " all" is not treated as "all"; it is null at end
			// of input.
			choice = input.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return choice;
	}

	public Vector<Integer> deployFTP(String choice) {

		Vector<Integer> deployedList = new Vector<Integer>();
		System.out.println("Deploying To : " + this.ftpUser + "@" + this.ftpServer + ":" + this.ftpPath);
		FTP ftp = new FTP();
		ftp.setProject(new Project());
		ftp.setServer(this.ftpServer);
		ftp.setUserid(this.ftpUser);
		ftp.setPassword(this.ftpPassword);
		ftp.setRemotedir(this.ftpPath);
		FTP.Action action = new FTP.Action();
		action.setValue("put");
		ftp.setAction(action);
		ftp.setVerbose(true);
		// Guards execute, so no FTP session is opened unless at least one file set was added.
		boolean found = false;
		if (choice != null) {
			if (choice.equalsIgnoreCase("all")) {
				for (int i = 0; i < this.files.length; i++) {

					File file = this.files[i];

					FileSet fs = new FileSet();
					System.out.println("Deploying : " + sourceDir + File.separator + file.getName());
					fs.setFile(new File(sourceDir + File.separator + file.getName()));
					ftp.addFileset(fs);
					found = true;
					// Recorded indexes are zero-based positions in files.
					deployedList.addElement(i);
				}
			} else {
				String[] indexes = choice.split(",");
				for (String indexStr : indexes) {
					// an item is either a single number or a range "start-end"
					String[] range = indexStr.split("-");
					try {
						// "2-4" gives index 2 and end 4, and the loop sends 2, 3 and 4. "5" runs
						// once. "4-2" also runs once, for 4, because do-while always runs its body
						// at least once. "3-" splits to just "3", while "-1" splits to an empty
						// first part and is reported as invalid.
						int index = Integer.parseInt(range[0]);
						int end = index;
						if (range.length > 1) end = Integer.parseInt(range[1]);
						do {
							if (index > 0 && index <= this.files.length) {
								FileSet fs = new FileSet();
								fs.setFile(new File(sourceDir + File.separator + this.files[index - 1].getName()));
								System.out.println("Deploying : " + sourceDir + File.separator + this.files[index - 1].getName());
								ftp.addFileset(fs);
								found = true;
								deployedList.addElement(index - 1);
							} else {
								System.out.println("File Not Found, Invalid Choice : " + indexStr);
							}
						} while (++index <= end);
					} catch (NumberFormatException e) {
						System.out.println("Invalid Choice : " + indexStr);
					}
				}

			}

		}
		if (found) {
			ftp.execute();
		}

		// The returned indexes are zero-based, in the order requested, and may repeat.
		return deployedList;
	}

	public Vector<Integer> deploySCP(String choice) {
		Vector<Integer> deployedList = new Vector<Integer>();
		Scp scp = new Scp();
		scp.setProject(new Project());
		scp.init();
		scp.setTrust(false);
		scp.setVerbose(true);
		// Builds the user:password@host:path form that Scp's todir takes for a remote target. With
		// trust off, the host key must already be known.
		scp.setTodir(this.ftpUser + ":" + this.ftpPassword + "@" + this.ftpServer + ":" + this.ftpPath);
		boolean found = false;
		if (choice != null) {
			if (choice.equalsIgnoreCase("all")) {
				for (int i = 0; i < this.files.length; i++) {

					File file = this.files[i];

					FileSet fs = new FileSet();
					System.out.println("Deploying : " + sourceDir + File.separator + file.getName());
					fs.setFile(new File(sourceDir + File.separator + file.getName()));
					scp.addFileset(fs);
					found = true;
					deployedList.addElement(i);
				}
			} else {
				// Unlike deployFTP, each token here must be a single number, so a range such as
				// "2-4" is reported as an invalid choice.
				String[] indexes = choice.split(",");
				for (String indexStr : indexes) {

					try {
						int index = Integer.parseInt(indexStr);
						if (index > 0 && index <= this.files.length) {
							FileSet fs = new FileSet();
							fs.setFile(new File(sourceDir + File.separator + this.files[index - 1].getName()));
							System.out.println("Deploying : " + sourceDir + File.separator + this.files[index - 1].getName());
							scp.addFileset(fs);
							found = true;
							deployedList.addElement(index - 1);
						} else {
							System.out.println("File Not Found, Invalid Choice : " + indexStr);
						}
					} catch (NumberFormatException e) {
						System.out.println("Invalid Choice : " + indexStr);
					}
				}

			}

		}
		if (found) {
			scp.execute();
		}

		return deployedList;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = ftpServer;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public void setFtpPath(String ftpPath) {
		this.ftpPath = ftpPath;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTranferMethod() {
		return tranferMethod;
	}

	public void setTranferMethod(String tranferMethod) {
		this.tranferMethod = tranferMethod;
	}

	/**
	 * Runs the interactive flow for war files under ./temp/service with server type service.
	 */
	public static void main(String[] args) {
		DeployTask dt = new DeployTask();
		dt.setFileType("war");
		dt.setSourceDir("./temp/service");
		dt.setType("service");
		dt.execute();
	}
}
