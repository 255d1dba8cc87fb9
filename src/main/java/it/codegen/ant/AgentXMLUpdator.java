/*
 * Reads an agent XML file into a DOM, stamps each named module element with one shared version
 * string, and writes the whole document back over the same file. Names with no matching module
 * element get a new one appended under the root. Other modules are left as they were. The file is
 * rewritten only after every name has been handled, and not at all if parsing fails.
 */
package it.codegen.ant;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Updates the client agent file (agent.xml): each deployed module gets the time of the update as
 * its version.
 */
public class AgentXMLUpdator {

	public static void updateXML(String fileName, Vector<String> moduleNames) throws Exception {
		File agentFile = new File(fileName);
		DOMParser parser = new DOMParser();
		// do not resolve external entities from the agent file
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.parse(agentFile.getAbsolutePath());
		Document document = parser.getDocument();
		Element rootElement = document.getDocumentElement();
		// One timestamp for the whole call, a decimal string of milliseconds, so all modules
		// updated together get the same version.
		String version = String.valueOf(System.currentTimeMillis());

		for (String moduleName : moduleNames) {
			Element module = null;
			// Searches all descendants, not only direct children, and runs again for each name, so
			// an element appended for a duplicate name is found and reused.
			NodeList nodeList = rootElement.getElementsByTagName("module");
			for (int i = 0; i < nodeList.getLength() && module == null; i++) {
				if (((Element) nodeList.item(i)).getAttribute("name").equals(moduleName)) {
					module = (Element) nodeList.item(i);
				}
			}
			if (module == null) {
				module = document.createElement("module");
				module.setAttribute("name", moduleName);
				rootElement.appendChild(module);
			}
			System.out.println("Updating module : " + moduleName + " version " + version);
			module.setAttribute("version", version);
		}

		XMLSerializer serializer = new XMLSerializer();
		// Overwrites the parsed file in place, using the platform default charset of FileWriter.
		FileWriter fileWriter = new FileWriter(agentFile.getAbsolutePath());
		serializer.setOutputCharStream(fileWriter);
		serializer.serialize(document);
		fileWriter.flush();
		fileWriter.close();
	}
}
