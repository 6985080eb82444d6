/*
 * Reads the XML reply to initialization into public fields through JAXB. It covers a version
 * attribute on the root, the path and interface version, build information, and a wrapped list of
 * adapters, each with its own build and capture UI details. parse is the entry point: it trims the
 * text with the inherited helper and rejects an empty result before binding.
 */
package com.taltalor.pmiiwrapper.xml.results;

import com.taltalor.pmiiwrapper.exceptions.XmlParseException;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_initialize_results")
public class InitializeResults extends Results {

	@XmlAttribute(name = "version")
	public String version;

	@XmlElement(name = "path")
	public String path;

	@XmlElement(name = "interface_version")
	public String interfaceVersion;

	@XmlElement(name = "build_info")
	public BuildInfo buildInfo;

	/**
	 * Each adapter arrives as an adapter element inside an adapters wrapper; with no wrapper the
	 * list stays null.
	 */
	@XmlElementWrapper(name = "adapters")
	@XmlElement(name = "adapter")
	public ArrayList<Adapter> adapters;

	public static InitializeResults parse(String resultsXml) throws XmlParseException {
		String trimmedResultsXml = removeExtraCharactersFromEnd(resultsXml);
		// Checked after trimming, so input that trims to nothing fails here with XmlParseException
		// rather than inside JAXB.
		if (trimmedResultsXml.isEmpty())
			throw new XmlParseException("Initialize resultsXml is emtpy");

		// JAXB.unmarshal reports malformed XML by throwing its own unchecked exception, not
		// XmlParseException.
		return JAXB.unmarshal(new StringReader(trimmedResultsXml), InitializeResults.class);
	}

	public static class BuildInfo {
		@XmlElement(name = "version")
		public String version;

		@XmlElement(name = "build_no")
		public int buildNumber;

		@XmlElement(name = "commit_no")
		public int commitNumber;

		@XmlElement(name = "commit_branch")
		public String commitBranch;

		@XmlElement(name = "commit_hash")
		public String commitHash;

		@XmlElement(name = "commit_date")
		public String commitDate;

		@XmlElement(name = "tag")
		public String tag;

		@XmlElement(name = "profile")
		public String profile;
	}
	
	public static class CuiInfo {
		@XmlElement(name = "path")
		public String path;
		
		@XmlElement(name = "version")
		public String version;
		
		@XmlElement(name = "git_hash")
		public String gitHash;
	}
	
	public static class Adapter {
		@XmlElement(name = "name")
		public String name;
		
		@XmlElement(name = "path")
		public String path;
		
		@XmlElement(name = "interface_version")
		public String interfaceVersion;
		
		@XmlElement(name = "adapter_interface_version")
		public String adapterInterfaceVersion;
		
		@XmlElement(name = "build_info")
		public BuildInfo buildInfo;
		
		@XmlElement(name = "cui_info")
		public CuiInfo cuiInfo;
	}
	
	
}
