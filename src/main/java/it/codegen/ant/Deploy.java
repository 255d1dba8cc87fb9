/*
 * Ant task that sends one archive to the servers of a given type read from an XML server list.
 * Unless auto deploy is on with a named server, execute shows a modal dialog of check boxes, one
 * per server, and blocks until the Ok button, Enter or Escape closes it. The listener methods set
 * cancelled, which decides whether anything is sent. Each chosen server gets its own DeployTask,
 * or a ClientDeployTask for type "client". The names of the servers deployed to are saved to a
 * per-user preferences file that preselects the boxes on the next run.
 */
package it.codegen.ant;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Deploy extends Task implements ActionListener, KeyListener {

	/**
	 * Preferences file in the user profile: keys are server names to preselect, plus an optional
	 * auto_deploy flag.
	 */
	String prefFile = System.getenv().get("USERPROFILE") + File.separator
			+ "sereverselection.txt";
	protected String type;
	protected String file;
	protected String serverRef;
	protected String ftpServer;
	protected String ftpUser;
	protected String ftpPassword;
	protected String ftpPath;
	protected String tranferMethod;
	JButton btn;
	JDialog dlg;
	/**
	 * Set true before the dialog opens, so closing it without Ok or Enter counts as a cancel; it
	 * keeps its default of false when no dialog is shown.
	 */
	boolean cancelled;
	boolean textMode = false;
	boolean autodeploy = false;

	public void execute() throws BuildException {
		List<Server> servers = getServerList(type);

		Properties prop = new Properties();

		if (new File(prefFile).exists())
			try {
				FileInputStream in = new FileInputStream(prefFile);
				prop.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		// Auto deploy is on when either the tbx.autodeploy system property or the auto_deploy
		// preference is exactly "true".
		autodeploy = (System.getProperty("tbx.autodeploy") != null && System
				.getProperty("tbx.autodeploy").equals("true"))
				|| (prop.containsKey("auto_deploy") && prop.get("auto_deploy")
						.equals("true"));

		File dfile = new File(file);
		System.out.println("Deploying to Server Ref " + serverRef);
		// The dialog is skipped only when auto deploy is on and serverRef is set to something
		// other than the unresolved Ant placeholder.
		if (!autodeploy || serverRef == null || serverRef.equals("${server}")) {

			// A 1x1 frame at the screen centre owns the modal dialog and carries its icon; it is
			// disposed once the dialog closes.
			JFrame jf = new JFrame("Deploying : " + dfile.getName());
			jf.setSize(1, 1);
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			jf.setLocation(screenSize.width / 2, screenSize.height / 2);
			jf.setIconImage(new ImageIcon(Deploy.class.getResource("ico.gif"))
					.getImage());
			cancelled = true;
			jf.setVisible(true);

			dlg = new JDialog(jf, "Deploying : " + dfile.getName(), true);
			dlg.setSize(600, 400);

			JScrollPane scrollPane = new JScrollPane();
			JPanel pan = new JPanel();
			pan.setLayout(new GridBagLayout());
			dlg.setLocationRelativeTo(jf);
			scrollPane.getViewport().add(pan);
			dlg.getContentPane().add(scrollPane);
			dlg.addKeyListener(this);
			pan.addKeyListener(this);
			int i = 0;
			for (Server server : servers) {
				JCheckBox chk = new JCheckBox(server.toString());
				server.setCheckBox(chk);
				chk.addKeyListener(this);
				// Preselects the servers whose names were saved by the previous run.
				chk.setSelected(prop.containsKey(server.getName()));
				pan.add(chk, new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(2, 2, 2, 2), 0, 0));
			}
			btn = new JButton("Ok");
			btn.setSize(80, 22);
			btn.requestFocusInWindow();
			pan.add(btn, new GridBagConstraints(0, i++, 1, 1, 1.0, 1.0,
					GridBagConstraints.SOUTH, GridBagConstraints.NONE,
					new Insets(3, 3, 3, 3), 0, 0));
			btn.addActionListener(this);
			btn.addKeyListener(this);
			jf.setVisible(true);
			// The dialog is modal, so this call returns only after okAction or cancelAction
			// disposes it.
			dlg.setVisible(true);
			jf.dispose();
		}

		if (!cancelled) {
			Properties pr = new Properties();
			for (Server server : servers) {
				// Because && binds tighter than ||, a server is used when its name equals
				// serverRef or its box is ticked. In auto mode no boxes exist, so only the named
				// server matches.
				if (serverRef != null && serverRef.equals(server.getName())
						|| server.getCheckBox() != null
						&& server.getCheckBox().isSelected()) {
					DeployTask dt;

					if (type != null && type.equalsIgnoreCase("client")) {
						dt = new ClientDeployTask();
					} else {
						dt = new DeployTask();
					}

					System.out.println("Deploying to :  " + server);
					// The source dir is the absolute path minus the file name, keeping the
					// trailing separator, e.g. /build/App.zip gives /build/.
					dt.setSourceDir(dfile.getAbsolutePath().substring(
							0,
							dfile.getAbsolutePath().length()
									- dfile.getName().length()));
					System.out.println(dt.sourceDir);
					dt.setFiles(new File[] { dfile });
					dt.setFtpServer(server.getFtpServer());
					dt.setFtpUser(server.getFtpUser());
					dt.setFtpPassword(server.getFtpPassword());
					dt.setFtpPath(server.getFtpPath());
					dt.setTranferMethod(server.getTranferMethod());
					dt.deploy("all");
					System.out.println("Deploying Completed :  " + server);
					// Only servers deployed to in this run are recorded.
					pr.put(server.getName(), server.toString());
				}
			}
			try {
				// Overwrites the preferences file, so it keeps just the servers from this run, and
				// an auto_deploy entry is not carried over.
				FileOutputStream out = new FileOutputStream(prefFile, false);
				pr.store(out, "");
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("Completed.............");
	}

	/**
	 * Uses ../BuildInfo/tbxserverlist.xml under the working directory unless the
	 * tbx.serverlist.path system property gives another path.
	 */
	public static List<Server> getServerList(String type) {
		String serverListFilePath = System.getProperty("user.dir")
				+ File.separator + ".." + File.separator + "BuildInfo"
				+ File.separator + "tbxserverlist.xml";
		if (System.getProperty("tbx.serverlist.path") != null)
			serverListFilePath = System.getProperty("tbx.serverlist.path");

		System.out.println("Server List File Path = " + serverListFilePath);
		return getServerList(serverListFilePath, type);
	}

	/**
	 * Returns an empty list when the file does not exist, when type is null, or when no server
	 * element's type attribute matches type ignoring case. A parse error becomes a BuildException.
	 */
	public static List<Server> getServerList(String serverListFilePath,
			String type) {
		List<Server> servers = new ArrayList<Server>();
		if (new File(serverListFilePath).exists()) {
			try {
				DOMParser parser = new DOMParser();
				// do not resolve external entities from the server list
				parser.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				parser.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				parser.parse("file:///" + serverListFilePath);
				Document document = parser.getDocument();
				NodeList nodeList = document.getElementsByTagName("server");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element xmlElement = (Element) nodeList.item(i);
					String stype = xmlElement.getAttribute("type");
					// DOM getAttribute yields an empty string for a missing attribute, so a server
					// without a type never matches a non-empty type.
					if (stype != null && stype.equalsIgnoreCase(type)) {
						Server server = new Server();
						server.setName(xmlElement.getAttribute("name"));
						server.setType(stype);
						server.setFtpServer(xmlElement.getAttribute("ip"));
						server.setFtpUser(xmlElement.getAttribute("user"));
						server.setFtpPassword(xmlElement.getAttribute("passwd"));
						server.setFtpPath(xmlElement.getAttribute("path"));
						server.setTranferMethod(xmlElement
								.getAttribute("mode"));
						servers.add(server);
					}
				}
				return servers;
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException(e);
			}
		}
		return servers;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btn) {
			okAction();
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {

	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Escape cancels and Enter confirms. Both dispose the dialog, which ends the blocking
		// setVisible call in execute.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelAction();
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			okAction();
		}
	}

	private void cancelAction() {
		System.out.println("Deploy Cancelled ");
		cancelled = true;
		dlg.dispose();
	}

	private void okAction() {
		cancelled = false;
		dlg.dispose();
	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	/**
	 * Opens the dialog for client servers with a fixed archive path.
	 */
	public static void main(String[] args) {
		Deploy d = new Deploy();
		d.setType("client");
		d.setFile("E:\\workspace\\build\\AccommodationLoading\\AccommodationLoadingClient.zip");
		d.execute();
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = ftpServer;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public String getFtpPath() {
		return ftpPath;
	}

	public void setFtpPath(String ftpPath) {
		this.ftpPath = ftpPath;
	}

	public String getTranferMethod() {
		return tranferMethod;
	}

	public void setTranferMethod(String tranferMethod) {
		this.tranferMethod = tranferMethod;
	}

	public String getServerRef() {
		return serverRef;
	}

	public void setServerRef(String serverRef) {
		this.serverRef = serverRef;
	}

}
