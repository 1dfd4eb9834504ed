/*
 * Command-line check of the XML binding: it unmarshals a sample node file into a NodeConfig and
 * prints a few of its values.
 */
package com.draralin.knime.dynamicnodes.nodeconfig;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class JAXBExample {
	public static void main(String[] args) {
		try {
			// The path is relative, so it is resolved against the working directory.
			File file = new File("nodeconfig/testnode.xml");
			file.getAbsolutePath();
			
			JAXBContext jaxbContext = JAXBContext.newInstance(NodeConfig.class);

			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			NodeConfig node = (NodeConfig) jaxbUnmarshaller.unmarshal(file);
			
			System.out.println(node.getBackend().getName());
			System.out.println(node.getId());
			// The quotes around the args show any leading or trailing whitespace.
			System.out.println("'" + node.getBackend().getArgs() + "'");
			
			// Prints the first type of the first input port.
			System.out.println(node.getInputConfig().getPorts().get(0).getTypes()[0]);
			
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
}
