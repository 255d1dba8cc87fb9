/*
 * Rewrites a jar in place as an Ant task. The jar is first renamed aside, and each entry is then
 * streamed into a new jar under the original name. The descriptor entry is instead extracted
 * beside the jar, edited as a DOM document and added back, and the edited file is left on disk. On
 * any failure both files are closed, the new jar is deleted, the renamed original is restored and
 * a BuildException is thrown.
 */
package it.codegen.ant;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Rewrites the jar at filePath. Entries are copied unchanged, except that the WSDL entry is
 * replaced by the file at wsdlFilePath, when set, and WASP-INF/package.xml gets new version and
 * preload values.
 */
public class WaspUpdatorTask extends Task {

	private String				filePath;
	private String				wsdlFilePath;
	private String				version;
	private String				preload;
	static OutputStream			output		= System.out;

	public void execute() throws BuildException {
		changePackageXML();
	}

	public void changePackageXML() {
		// The original is renamed to filePath.<millis> and read from there, while the new jar
		// is written under the original name. If the rewrite fails, the original is put back.
		String tempFileName = filePath + "." + System.currentTimeMillis();
		JarFile jarFile = null;
		OutputStream fileOut = null;
		try {
			File packageFile = new File(filePath);
			// The result of renameTo is not checked. If the rename fails, opening tempFileName
			// throws, and the catch finds no temp file to restore, so the jar at filePath is left
			// as it was.
			packageFile.renameTo(new File(tempFileName));

			jarFile = new JarFile(tempFileName);
			// getParent is null when filePath has no directory part; new File(null) then throws
			// and control goes to the restore path.
			File rootDir = new File(packageFile.getParent());

			File newPackageFile = new File(filePath);
			fileOut = new FileOutputStream(newPackageFile);
			JarOutputStream jarOut = new JarOutputStream(fileOut);
			File wsdlFile = wsdlFilePath == null ? null : new File(wsdlFilePath);
			for (Enumeration<JarEntry> en = jarFile.entries(); en.hasMoreElements();) {
				JarEntry ent = en.nextElement();

				InputStream entryStream = jarFile.getInputStream(ent);

				// With no wsdlFilePath, wsdlEntry is null and no entry name equals it, so every
				// entry but the descriptor is copied as is.
				String wsdlEntry = wsdlFile == null ? null : "WASP-INF/wsdl/" + wsdlFile.getName();

				if (!ent.getName().equals("WASP-INF/package.xml")) {

					if (ent.getName().equals(wsdlEntry)) {
						writeToJar(wsdlFile, ent.getName(), jarOut);

					} else {
						try {

							// A fresh JarEntry carries only the name, so the source entry's time,
							// size and compression settings are not carried over.
							jarOut.putNextEntry(new JarEntry(ent.getName()));
							byte[] buffer = new byte[1024];

							int bytesRead;
							while ((bytesRead = entryStream.read(buffer)) != -1) {
								jarOut.write(buffer, 0, bytesRead);
							}
							jarOut.flush();
						} finally {
							entryStream.close();
						}
					}
				} else {
					File packageXmlFile;
					File base = new File(rootDir.getAbsolutePath() + File.separator + "WASP-INF");
					// Only WASP-INF itself is created; its parent is the jar's own directory,
					// which already exists.
					if (!base.exists()) base.mkdir();

					packageXmlFile = new File(rootDir.getAbsolutePath() + File.separator + ent.getName());

					FileOutputStream fout = new FileOutputStream(packageXmlFile);
					try {

						byte[] buffer = new byte[1024];

						int bytesRead;
						while ((bytesRead = entryStream.read(buffer)) != -1) {
							fout.write(buffer, 0, bytesRead);
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						fout.flush();
						fout.close();
					}

					DOMParser parser = new DOMParser();
					// External entities and external DTD loading are switched off, so parsing
					// reads only the extracted file.
					parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					parser.parse(packageXmlFile.getAbsolutePath());

					Document document = parser.getDocument();
					Element rootElement = document.getDocumentElement();
					// Sets or replaces version on the root element, whatever that element's name
					// is.
					rootElement.setAttribute("version", this.version);
					// Only the first service-instance element gets the preload attribute. If
					// there is none, the rewrite fails.
					Element serviceElement = (Element) rootElement.getElementsByTagName("service-instance").item(0);
					serviceElement.setAttribute("preload", this.preload);

					XMLSerializer serializer = new XMLSerializer();
					FileWriter fileWriter = new FileWriter(packageXmlFile.getAbsolutePath());
					serializer.setOutputCharStream(fileWriter);

					serializer.serialize(document);
					fileWriter.flush();
					fileWriter.close();

					// The edited file goes back into the new jar under the same entry name it came
					// from.
					writeToJar(packageXmlFile, ent.getName(), jarOut);
				}
			}

			jarOut.flush();
			jarOut.close();
			fileOut.close();
			jarFile.close();

			File temp = new File(tempFileName);
			// deleteOnExit stays registered as a second attempt if the immediate delete below
			// fails.
			temp.deleteOnExit();
			temp.delete();

		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				if (fileOut != null) fileOut.close();
				if (jarFile != null) jarFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File temp = new File(tempFileName);
			if (temp.exists()) {
				// The partly written jar is deleted first, so that filePath is free when the
				// original is renamed back.
				new File(filePath).delete();
				temp.renameTo(new File(filePath));
			}
			throw new BuildException(e1);
		}
	}

	private static void writeToJar(File file, String entryName, JarOutputStream jarOut) throws IOException {

		byte[] fileBytes = getFileBytes(file);

		String fileName = file.getName();
		System.out.println("Adding file..." + fileName);

		JarEntry entry = new JarEntry(entryName); // entry in jar file
		jarOut.putNextEntry(entry);
		jarOut.write(fileBytes); // write the file contents into the jar
		jarOut.flush();
	}

	private static byte[] getFileBytes(File file) throws IOException {
		long fileSize = file.length();
		// The whole file is held in memory, and the int cast bounds this to files below 2 GiB.
		byte[] arr = new byte[(int) fileSize];
		FileInputStream fileIn = new FileInputStream(file);
		fileIn.read(arr);
		fileIn.close();
		return arr;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setPreload(String preload) {
		this.preload = preload;
	}

	public void setWsdlFilePath(String wsdlFilePath) {
		this.wsdlFilePath = wsdlFilePath;
	}

	/**
	 * Sets version 4.4.5 and preload true on a jar without replacing any WSDL, then calls
	 * changePackageXML directly instead of going through execute.
	 */
	public static void main(String[] args) {
		WaspUpdatorTask updator = new WaspUpdatorTask();
		updator.setFilePath("E:\\projects\\TestApp\\webservices\\Company\\Company.jar");
		updator.setVersion("4.4.5");
		updator.setPreload("true");
		updator.changePackageXML();
	}
}
