package it.codegen.ant;

import javax.swing.JCheckBox;

/**
 * One server of the server list (tbxserverlist.xml), with the check box that the Deploy dialog
 * shows for it.
 */
public class Server {

	private String		name;
	private String		type;
	private String		ftpServer;
	private String		ftpUser;
	private String		ftpPassword;
	private String		ftpPath;
	private String		tranferMethod;
	private JCheckBox	checkBox;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public JCheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(JCheckBox checkBox) {
		this.checkBox = checkBox;
	}

	/**
	 * The check box label and the text of the "Deploying to" messages: never holds the password.
	 */
	public String toString() {
		return name + " [" + ftpServer + ":" + ftpPath + "]";
	}
}
